/*
 * Reads and writes one private preferences file. It holds the login, username and password, a
 * registered-on-server flag and two sound switches. Every write uses commit, so the value is on
 * disk when the call returns. Credentials count as present only when both login and password are
 * stored.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's credentials and settings, kept in the shared preferences.
 */
public class PrefsStore {

	private static final String PREFS_GROUP = "settings";
	private static final String LOGIN = "login";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String REGISTERED_ON_SERVER = "registeredOnServer";
	private static final String SOUND_VALID = "soundValid";
	private static final String SOUND_INVALID = "soundInvalid";

	/**
	 * A plain holder, whose fields saveCredentials reads directly.
	 */
	public static class Credentials {
		private String login;
		private String username;
		private String password;

		public Credentials(String login, String username, String password) {
			this.login = login;
			this.username = username;
			this.password = password;
		}

		public String getLogin() {
			return login;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * Returns null until credentials are saved.
	 */
	public static Credentials getCredentials(Context ctx) {
		SharedPreferences prefs = getPrefs(ctx);
		String login = prefs.getString(LOGIN, null);
		String password = prefs.getString(PASSWORD, null);
		// A stored username alone is not enough; login and password must both be present.
		if (login == null || password == null) {
			return null;
		}
		// A missing username falls back to the login.
		return new Credentials(login, prefs.getString(USERNAME, login), password);
	}

	/**
	 * Credentials are saved only after the server has accepted them, so they also mark the user
	 * as registered there.
	 */
	public static void saveCredentials(Context ctx, Credentials credentials) {
		// All four values go in one edit, so they are written together.
		getPrefs(ctx).edit()
			.putString(LOGIN, credentials.login)
			.putString(USERNAME, credentials.username)
			.putString(PASSWORD, credentials.password)
			.putBoolean(REGISTERED_ON_SERVER, true)
			.commit();
	}

	public static boolean getRegisteredOnServer(Context ctx) {
		// False until saveCredentials has run once; nothing here sets it back.
		return getPrefs(ctx).getBoolean(REGISTERED_ON_SERVER, false);
	}

	public static boolean getSoundValid(Context ctx) {
		// Both sound switches default to on.
		return getPrefs(ctx).getBoolean(SOUND_VALID, true);
	}

	public static void setSoundValid(Context ctx, boolean on) {
		getPrefs(ctx).edit().putBoolean(SOUND_VALID, on).commit();
	}

	public static boolean getSoundInvalid(Context ctx) {
		return getPrefs(ctx).getBoolean(SOUND_INVALID, true);
	}

	public static void setSoundInvalid(Context ctx, boolean on) {
		getPrefs(ctx).edit().putBoolean(SOUND_INVALID, on).commit();
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
	}
}
