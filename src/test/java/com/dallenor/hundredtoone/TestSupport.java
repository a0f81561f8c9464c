package com.dallenor.hundredtoone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.dallenor.purchasing.IabHelper;
import com.dallenor.purchasing.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the game server's stand-in once and points the app at it; helpers the tests share.
 */
public class TestSupport {

	private static GameServer server = null;
	private static int logins = 0;

	public static GameServer server() throws Exception {
		if (server == null) {
			server = GameServer.start(0);
			System.setProperty("hundredtoone.baseUrl", server.getBaseUrl());
		}
		// A device has its own id; Robolectric's has none until one is set.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		GamesCache.clear();
		AnswersCache.clear();
		return server;
	}

	/** Runs the main looper until the condition holds, as replies arrive from the network threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Makes the billing stand-in's store own these purchases (none: nothing), through its private record. */
	@SuppressWarnings("unchecked")
	public static void setOwnedPurchases(Purchase... purchases) throws Exception {
		Field f = IabHelper.class.getDeclaredField("owned");
		f.setAccessible(true);
		Map<String, Purchase> owned = (Map<String, Purchase>) f.get(null);
		synchronized (owned) {
			owned.clear();
			for (Purchase p : purchases)
				owned.put(p.getSku(), p);
		}
	}

	public static String newLogin() {
		return "user" + (++logins) + "x" + (System.nanoTime() % 100000);
	}

	/** Registers a new user with the device id through the registration form; returns the login. */
	public static String register() throws Exception {
		String login = newLogin();
		Bundle state = new Bundle();
		state.putString(RegistrationActivity.STATE_USERID, "device-" + login);
		state.putString(RegistrationActivity.STATE_TOKEN, "");
		state.putString(RegistrationActivity.STATE_AUTHORIZER_CODE, "device_id");
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).create(state).start().resume().get();
		((EditText) reg.findViewById(R.id.reg_login)).setText(login);
		reg.findViewById(R.id.button_register_id).performClick();
		waitFor(() -> !RegistrationActivity.isRegistrationRequired(reg));
		return login;
	}
}
