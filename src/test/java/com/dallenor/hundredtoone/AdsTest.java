/*
 * Robolectric tests of the ad path. GameActivity's ad placeholder is filled according to the ad
 * schema lines that the GameServer hands out, and falls back to the legacy
 * `old.com.google.ads.AdView` or the Play Services AdView. Separate tests cover the norlenia
 * banner request, `Browser` and `InterstitialActivity`. `setUp` copies `server.adSchema` and
 * `tearDown` writes the copy back. `resetAdManager` runs at both ends, so each test starts with
 * AdManager holding no cached schema and a zero load count. The banner's request URL is checked
 * through the lines it writes to Robolectric's ShadowLog.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norlenia.activity.Browser;
import com.norlenia.activity.InterstitialActivity;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.request.Banner;
import com.norlenia.request.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private GameServer server;
	/**
	 * Copy of `server.adSchema` taken before the test, because `setSchema` clears and refills that
	 * same list in place.
	 */
	private List<String> schema;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		schema = new ArrayList<>(server.adSchema);
		resetAdManager();
	}

	@After
	public void tearDown() {
		server.adSchema.clear();
		server.adSchema.addAll(schema);
		resetAdManager();
	}

	/** The ad schema is cached in statics that live on across tests: start each test with none. */
	private static void resetAdManager() {
		// The static fields are named by string, so renaming them in AdManager makes `setUp` and
		// `tearDown` throw here.
		ReflectionHelpers.setStaticField(com.dallenor.ad.AdManager.class, "cachedDescriptor", null);
		ReflectionHelpers.setStaticField(com.dallenor.ad.AdManager.class, "loadsCounter", 0);
	}

	/**
	 * Replaces the whole schema. With no arguments the schema is left empty, which the fallback
	 * tests use.
	 */
	private void setSchema(String... lines) {
		server.adSchema.clear();
		server.adSchema.addAll(Arrays.asList(lines));
	}

	/** Opens the board of game 2 and waits for the game and its banner. */
	private ActivityController<GameActivity> board() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra(GameActivity.EXTRA_GAME_ID, 2);
		// `setup()` drives the activity through create, start and resume, so the ad load has
		// already begun when `waitFor` starts polling.
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity a = c.get();
		// Waits for both conditions together, so callers see a loaded question and an ad view at
		// the same time.
		TestSupport.waitFor(() -> placeholder(a).getChildCount() > 0
			&& ((TextView) a.findViewById(R.id.question_id)).getText().length() > 0);
		return c;
	}

	private static ViewGroup placeholder(BaseBoardActivity a) {
		return (ViewGroup) a.findViewById(R.id.ad_placeholder_id);
	}

	private View banner() throws Exception {
		// Each call builds a new GameActivity, so in the reuse test each call is one more ad load
		// counted by AdManager.
		ViewGroup ads = placeholder(board().get());
		assertEquals(1, ads.getChildCount());
		return ads.getChildAt(0);
	}

	/**
	 * Matches substrings of messages under one tag. Logs build up over a test until
	 * `ShadowLog.clear` is called.
	 */
	private static boolean logged(String tag, String part) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
	}

	@Test
	public void gameBoardShowsTheSchemasBannerAndAnswersBoardNone() throws Exception {
		TestSupport.register();
		ActivityController<GameActivity> c = board();
		GameActivity game = c.get();
		assertEquals("Назовите домашнее животное", ((TextView) game.findViewById(R.id.question_id)).getText().toString());
		AdStaticView view = (AdStaticView) placeholder(game).getChildAt(0);
		assertEquals("Реклама", ((TextView) view.getChildAt(0)).getText().toString());
		// The logged request must carry the partner id 12345 in its `p` parameter and must end
		// with `valid=true`.
		assertTrue(ShadowLog.getLogsForTag("NORLENIA:AdStaticView").stream()
			.anyMatch(l -> l.msg.contains("&p=12345&") && l.msg.endsWith("valid=true")));

		// Destroying the board must empty both the placeholder and the AdStaticView's own
		// children.
		c.pause().stop().destroy();
		assertEquals(0, placeholder(game).getChildCount());
		assertEquals(0, view.getChildCount());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswersActivity.class);
		intent.putExtra(AnswersActivity.EXTRA_GAME_ID, 1);
		AnswersActivity answers = Robolectric.buildActivity(AnswersActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> ((TextView) answers.findViewById(R.id.question_id)).getText().length() > 0);
		// The answers board of game 1 hides the ad frame and never adds a banner.
		assertEquals(View.GONE, answers.findViewById(R.id.ad_frame).getVisibility());
		assertEquals(0, placeholder(answers).getChildCount());
	}

	@Test
	public void bannerRequestSendsTheLocationUntilItIsDisabled() throws Exception {
		Location gps = new Location("gps");
		gps.setLatitude(55.75);
		gps.setLongitude(37.62);
		AdRequest request = new AdRequest.Builder().setGps(gps).getRequest();
		AdStaticView view = new AdStaticView(RuntimeEnvironment.getApplication(), Dimension.MAD_SIZE_320x50, "12345");
		view.showBanners(request);
		// 55.75 and 37.62 are joined by a comma, which URL encoding turns into `%2C`.
		assertTrue(logged("NORLENIA:AdStaticView", "&gps=55.75%2C37.62"));

		// Cleared so that the assertions below see only the second request.
		ShadowLog.clear();
		request.disableLocation();
		view.showBanners(request);
		// After `disableLocation` the request still goes out with the partner id but with no `gps`
		// parameter at all.
		assertTrue(logged("NORLENIA:AdStaticView", "&p=12345&"));
		assertFalse(logged("NORLENIA:AdStaticView", "gps="));
	}

	@Test
	public void bannerLeftWithZeroHeightIsReplacedByTheSchemasLegacyOne() throws Exception {
		TestSupport.register();
		GameActivity game = board().get();
		ViewGroup ads = placeholder(game);
		// the ad network served nothing: after the wait the schema's zero-size replacement shows
		ads.getChildAt(0).setVisibility(View.GONE);
		// The hidden banner is swapped rather than joined by a second view: the count below stays
		// 1.
		TestSupport.waitFor(() -> ads.getChildAt(0) instanceof old.com.google.ads.AdView);
		assertEquals(1, ads.getChildCount());
	}

	@Test
	public void emptyUnknownOrFailedSchemaShowsTheDefaultLegacyBanner() throws Exception {
		TestSupport.register();
		// An empty schema gives the legacy AdView.
		setSchema();
		assertTrue(banner() instanceof old.com.google.ads.AdView);

		resetAdManager();
		// One madnet line whose ID is not all digits and one line naming another provider; the
		// board still falls back to the legacy AdView.
		setSchema("Provider:madnet;ID:12x;PartnerID:1;", "Provider:other;ID:1;");
		assertTrue(banner() instanceof old.com.google.ads.AdView);

		// The adselector cannot be reached: the default schema, and the next load asks again.
		resetAdManager();
		// Puts the original schema back, so only the unreachable selector can cause the fallback
		// below.
		setSchema(schema.toArray(new String[0]));
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getPath().endsWith("adselector.php")
					? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
					: Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			assertTrue(banner() instanceof old.com.google.ads.AdView);
		} finally {
			// The default ProxySelector is JVM-wide, so it is restored even when the assertion
			// fails.
			ProxySelector.setDefault(direct);
		}
		// There is no `resetAdManager` before this load: the failed fetch cached nothing, so this
		// load asks the selector again and now gets the AdStaticView.
		assertTrue(banner() instanceof AdStaticView);
	}

	@Test
	public void schemaIsReusedForFiveLoadsAndAskedAgainOnTheSixth() throws Exception {
		TestSupport.register();
		// The first load fetches the schema and caches it.
		assertTrue(banner() instanceof AdStaticView);
		// Changing the server's schema has no effect while the cached one is still in use.
		setSchema("Provider:admob_legacy;ID:a1b2c3;");
		for (int i = 0; i < 5; i++) {
			assertTrue("load " + i, banner() instanceof AdStaticView);
		}
		// Only the load after the loop's five picks up the new admob_legacy line and shows the
		// legacy AdView.
		assertTrue(banner() instanceof old.com.google.ads.AdView);
	}

	@Test
	public void playServicesBannerFollowsPauseResumeAndDestroy() throws Exception {
		TestSupport.register();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A package named `com.google.android.gms` in the shadow PackageManager; together with the
		// empty schema, the board then shows the Play Services AdView.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		setSchema();
		ActivityController<GameActivity> c = board();
		ViewGroup ads = placeholder(c.get());
		assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

		c.pause();
		// The AdView's lifecycle calls are checked through its log lines; pausing must not also
		// log a resume.
		assertTrue(logged("AdView", "pause"));
		assertFalse(logged("AdView", "resume"));
		c.resume();
		assertTrue(logged("AdView", "resume"));
		c.pause().stop().destroy();
		assertTrue(logged("AdView", "destroy"));
		// Destroying the activity also removes the AdView from the placeholder.
		assertEquals(0, ads.getChildCount());
	}

	@Test
	public void browserLoadsTheUrlAndShowsItsButtons() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Browser.class);
		intent.putExtra(Browser.URL_EXTRA, "https://ads.example/landing");
		intent.putExtra(Browser.SHOW_FORWARD_EXTRA, false);
		Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
		// `mWebView` is a private field read by reflection.
		WebView web = ReflectionHelpers.getField(browser, "mWebView");
		assertEquals("https://ads.example/landing", shadowOf(web).getLastLoadedUrl());

		// The button bar is looked up by the literal id 100 and appears after setup, hence the
		// wait.
		TestSupport.waitFor(() -> browser.findViewById(100) != null);
		ViewGroup bar = browser.findViewById(100);
		assertEquals(5, bar.getChildCount());
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		// With forward disabled, child 1 of the bar is invisible while children 0 and 2 show.
		assertEquals(View.INVISIBLE, bar.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, bar.getChildAt(2).getVisibility());

		// Once the page has loaded, it replaces the progress bar.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://ads.example/landing");
		// The WebView has no parent until the page-finished callback has run, so this waits for it
		// to be attached.
		TestSupport.waitFor(() -> web.getParent() != null);

		// Child 4 of the bar finishes the activity.
		bar.getChildAt(4).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void interstitialShowsTheFirstBannerAndClosesWithoutOne() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class);
		// A Response holding two banners; only the first is loaded.
		intent.putExtra(InterstitialActivity.BANNER_EXTRA,
			new Response(Arrays.asList(new Banner("<p>first</p>"), new Banner("<p>second</p>"))));
		InterstitialActivity shown = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
		assertFalse(shown.isFinishing());
		ViewGroup content = shown.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		// The banner's HTML reaches the WebView through `loadDataWithBaseURL`.
		assertEquals("<p>first</p>", shadowOf((WebView) layout.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		// Child 1 of the layout closes the interstitial.
		layout.getChildAt(1).performClick();
		assertTrue(shown.isFinishing());

		// The same intent with an empty banner list makes the activity finish at once, as does an
		// intent with no extra at all.
		intent.putExtra(InterstitialActivity.BANNER_EXTRA, new Response(new ArrayList<Banner>()));
		assertTrue(Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(InterstitialActivity.class).setup().get().isFinishing());
	}
}
