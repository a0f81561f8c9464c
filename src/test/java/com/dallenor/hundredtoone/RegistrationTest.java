/*
 * Drives sign-up and sign-in on Robolectric against the shared test game server. An unregistered
 * GameslistActivity hands over to RegistrationActivity, which starts SignInTypeActivity for
 * result. Its rows lead to the device id, VK through OAuthActivity's web view, or a device Google
 * account through GoogleTokenActivity. Activities built separately do not pass results to each
 * other, so each helper takes the inner activity's result and feeds it to the outer one with
 * receiveResult. The tests then type a login and check toasts, PrefsStore credentials, the
 * server's user record, and the HMAC error after the password is changed.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The application context, used to read strings and shared preferences.
	 */
	private Context ctx;
	/**
	 * Saved by openSignIn so deliverResult can answer that exact request. openSignIn must
	 * therefore run before deliverResult.
	 */
	private Intent signInIntent;

	@Before
	public void setUp() throws Exception {
		// The result is unused. The call starts the server once, sets ANDROID_ID and clears the
		// caches.
		TestSupport.server();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registrationScreenShowsItsResources() {
		// Built without the redirect intent, this checks only the layout's title, login field and
		// button text.
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		assertEquals(activity.getString(R.string.title_registration),
			((TextView) activity.findViewById(R.id.title_id)).getText().toString());
		assertNotNull(activity.findViewById(R.id.reg_login));
		assertEquals(activity.getString(R.string.button_register_short),
			((Button) activity.findViewById(R.id.button_register_id)).getText().toString());
	}

	/** Opens Play unregistered, as the app does, and goes on to the registration screen. */
	private RegistrationActivity openRegistration() {
		Activity games = Robolectric.buildActivity(GameslistActivity.class).setup().get();
		// With no saved credentials, GameslistActivity finishes at once and starts registration.
		// This holds at the start of a test or after credentials are blanked.
		assertTrue(games.isFinishing());
		Intent reg = shadowOf(games).getNextStartedActivity();
		return Robolectric.buildActivity(RegistrationActivity.class, reg).setup().get();
	}

	/** The sign-in screen the registration starts, with its provider rows' titles. */
	private SignInTypeActivity openSignIn(RegistrationActivity reg, List<String> titles) {
		// getNextStartedActivityForResult removes the intent it returns, so it is read once here
		// and kept.
		signInIntent = shadowOf(reg).getNextStartedActivityForResult().intent;
		SignInTypeActivity signIn = Robolectric.buildActivity(SignInTypeActivity.class, signInIntent).setup().get();
		// Fills the caller's list with each row's title.
		for (Map<String, ?> item : signIn.getItems()) titles.add((String) item.get("title"));
		return signIn;
	}

	/**
	 * Finds the row by title, not by position, and fails with "no provider row" if the title is
	 * absent.
	 */
	private void clickProvider(SignInTypeActivity signIn, int titleId) {
		ListView list = signIn.getListView();
		for (int i = 0; i < signIn.getItems().size(); i++) {
			if (ctx.getString(titleId).equals(signIn.getItems().get(i).get("title"))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no provider row");
	}

	/** Hands the sign-in screen's result back to the registration. */
	private void deliverResult(Activity signIn, Activity reg) {
		// receiveResult needs the original request intent to match the request code the
		// registration used.
		shadowOf(reg).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	private void typeAndRegister(RegistrationActivity reg, String login) {
		((EditText) reg.findViewById(R.id.reg_login)).setText(login);
		reg.findViewById(R.id.button_register_id).performClick();
	}

	@Test
	public void newUserSignsUpWithTheDeviceId() throws Exception {
		RegistrationActivity reg = openRegistration();
		List<String> titles = new ArrayList<String>();
		SignInTypeActivity signIn = openSignIn(reg, titles);
		// The device-id row is offered. The Google row is absent here, while the Google test shows
		// it once an account exists on the device.
		assertTrue(titles.contains(ctx.getString(R.string.authorizer_none)));
		assertFalse(titles.contains(ctx.getString(R.string.authorizer_gt)));
		clickProvider(signIn, R.string.authorizer_none);
		assertTrue(signIn.isFinishing());
		// The user id is the ANDROID_ID that TestSupport.server() set.
		assertEquals("a1b2c3d4e5f60718", shadowOf(signIn).getResultIntent().getStringExtra("userId"));
		deliverResult(signIn, reg);

		String login = TestSupport.newLogin();
		typeAndRegister(reg, login);
		// The registration reply comes from a network thread, so the test waits for the activity
		// to finish.
		TestSupport.waitFor(() -> reg.isFinishing());
		assertEquals(ctx.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
		assertEquals(login, PrefsStore.getCredentials(ctx).getLogin());
		assertFalse(RegistrationActivity.isRegistrationRequired(ctx));
		// The server records the authorizer code "device_id" for this login.
		assertEquals("device_id", TestSupport.server().users.get(login).authorizer);
	}

	@Test
	public void emptyOrTakenLoginIsRefused() throws Exception {
		// register() saves credentials. Blanking them and clearing the "settings" file makes the
		// app see no registration, so GameslistActivity redirects again. The last check expects
		// getCredentials to return null.
		String taken = TestSupport.register();
		PrefsStore.saveCredentials(ctx, new PrefsStore.Credentials("", "", ""));
		ctx.getSharedPreferences("settings", 0).edit().clear().commit();

		RegistrationActivity reg = openRegistration();
		SignInTypeActivity signIn = openSignIn(reg, new ArrayList<String>());
		clickProvider(signIn, R.string.authorizer_none);
		deliverResult(signIn, reg);

		typeAndRegister(reg, "");
		TestSupport.waitFor(() -> ctx.getString(R.string.error_data_not_specified).equals(ShadowToast.getTextOfLatestToast()));

		// Focus moves to the button first, so the later hasFocus check shows that the refusal put
		// focus back on the login field.
		reg.findViewById(R.id.button_register_id).requestFocus();
		typeAndRegister(reg, taken);
		TestSupport.waitFor(() -> ctx.getString(R.string.error_user_exists).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reg.findViewById(R.id.reg_login).hasFocus());
		assertFalse(reg.isFinishing());
		// A refused login saves nothing.
		assertNull(PrefsStore.getCredentials(ctx));
	}

	/** Signs in with VK through OAuthActivity, the provider's redirect played into the web view. */
	private RegistrationActivity signInWithVk(String code) {
		RegistrationActivity reg = openRegistration();
		SignInTypeActivity signIn = openSignIn(reg, new ArrayList<String>());
		clickProvider(signIn, R.string.authorizer_vk);
		// The VK row starts OAuthActivity for result, carrying the intent its result must answer.
		Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		WebView web = findWebView(oauth);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.vk.com/oauth/authorize"));
		// Plays the provider's redirect by calling onPageFinished with the blank page URL, with
		// the code in the fragment. OAuthActivity then finishes with its result.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://oauth.vk.com/blank.html#code=" + code);
		assertTrue(oauth.isFinishing());
		// The result travels two hops: from OAuth to the sign-in screen, then from the sign-in
		// screen to the registration.
		shadowOf(signIn).receiveResult(intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		deliverResult(signIn, reg);
		return reg;
	}

	private WebView findWebView(Activity activity) {
		// The activity sets the web view as its content, so it is the first child of the content
		// frame.
		return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void oauthSignInRegistersThenRestoresTheAccount() throws Exception {
		// A code unique to this run: "c0de" plus a fresh login without its "user" prefix, so login
		// "user5x12345" gives "c0de5x12345".
		String code = "c0de" + TestSupport.newLogin().substring(4);
		RegistrationActivity reg = signInWithVk(code);
		// unknown to the server: the user stays on the form to register
		TestSupport.waitFor(() -> reg.findViewById(R.id.reg_login).hasFocus());
		assertFalse(reg.isFinishing());
		String login = TestSupport.newLogin();
		typeAndRegister(reg, login);
		TestSupport.waitFor(() -> reg.isFinishing());
		// The password is produced during registration and kept to compare after the restore.
		String password = PrefsStore.getCredentials(ctx).getPassword();

		// a new install signs in through the same provider and code: the account comes back
		ctx.getSharedPreferences("settings", 0).edit().clear().commit();
		RegistrationActivity again = signInWithVk(code);
		// This time the server knows the code, so registration finishes with no login typed.
		TestSupport.waitFor(() -> again.isFinishing());
		assertEquals(login, PrefsStore.getCredentials(ctx).getLogin());
		assertEquals(password, PrefsStore.getCredentials(ctx).getPassword());
		assertEquals("vk", TestSupport.server().users.get(login).authorizer);
	}

	@Test
	public void refusedOauthSignInReturnsNothing() throws Exception {
		// OAuthActivity is started directly with authorizerCode "facebook", without the sign-in
		// screen.
		Intent intent = new Intent(ctx, OAuthActivity.class).putExtra("authorizerCode", "facebook");
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, intent).setup().get();
		WebView web = findWebView(oauth);
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.facebook.com/dialog/oauth?x=1");
		// An intermediate page of the provider's dialog does not end the activity.
		assertFalse(oauth.isFinishing());
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.facebook.com/connect/login_success.html?error=access_denied");
		// The success URL carrying error=access_denied ends the activity with no result intent and
		// an invalid-token toast.
		assertTrue(oauth.isFinishing());
		assertNull(shadowOf(oauth).getResultIntent());
		assertEquals(ctx.getString(R.string.error_invalid_oauth_token), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googleAccountOnTheDeviceSignsUp() throws Exception {
		// The shadow account manager needs the "com.google" authenticator before the account is
		// added. setAuthToken stores the first token for the email scope.
		AccountManager am = AccountManager.get(ctx);
		Account account = new Account("player@example.com", "com.google");
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", "token-1");

		RegistrationActivity reg = openRegistration();
		List<String> titles = new ArrayList<String>();
		SignInTypeActivity signIn = openSignIn(reg, titles);
		assertTrue(titles.contains(ctx.getString(R.string.authorizer_gt)));
		clickProvider(signIn, R.string.authorizer_gt);
		Intent intent = shadowOf(signIn).getNextStartedActivityForResult().intent;
		GoogleTokenActivity google = Robolectric.buildActivity(GoogleTokenActivity.class, intent).setup().get();
		// the token is refreshed once: the account asks for the user's consent on its own screen
		TestSupport.waitFor(() -> shadowOf(google).peekNextStartedActivityForResult() != null);
		Intent consent = shadowOf(google).getNextStartedActivityForResult().intent;
		// The new token is stored before RESULT_OK returns, so a retry after consent finds
		// "token-2".
		am.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", "token-2");
		shadowOf(google).receiveResult(consent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> google.isFinishing());
		Intent data = shadowOf(google).getResultIntent();
		assertEquals("player@example.com", data.getStringExtra("userId"));
		// The result carries the account email as userId and "google_token" as the authorizer
		// code.
		assertEquals("google_token", data.getStringExtra("authorizerCode"));
		shadowOf(signIn).receiveResult(intent, shadowOf(google).getResultCode(), data);
		deliverResult(signIn, reg);

		TestSupport.waitFor(() -> reg.findViewById(R.id.reg_login).hasFocus());
		String login = TestSupport.newLogin();
		typeAndRegister(reg, login);
		TestSupport.waitFor(() -> reg.isFinishing());
		// The server keeps the account email as the user's id.
		assertEquals("player@example.com", TestSupport.server().users.get(login).userId);
	}

	@Test
	public void wrongPasswordFailsTheHmacCheck() throws Exception {
		TestSupport.register();
		// The first load, with the right password, shows that answers do arrive.
		Activity answers = Robolectric.buildActivity(AnswerslistActivity.class).setup().get();
		TestSupport.waitFor(() -> ((AnswerslistActivity) answers).getItems().size() > 0);

		PrefsStore.Credentials creds = PrefsStore.getCredentials(ctx);
		// The saved password no longer matches the one the server holds for this login.
		PrefsStore.saveCredentials(ctx, new PrefsStore.Credentials(creds.getLogin(), creds.getLogin(), "wrong"));
		// Clearing the cache makes the next screen ask the server again instead of showing what it
		// already holds.
		AnswersCache.clear();
		Activity again = Robolectric.buildActivity(AnswerslistActivity.class).setup().get();
		// The server rejects the signed request, and the screen closes with the HMAC error toast.
		TestSupport.waitFor(() -> again.isFinishing());
		assertEquals(ctx.getString(R.string.error_invalid_hmac), ShadowToast.getTextOfLatestToast());
	}
}
