// Stand-in for the ad SDK's com.norlenia.utils.Log (the real ad SDK is not served): writes to android.util.Log.
package com.norlenia.utils;

public final class Log {
	private Log() {
	}

	public static void debug(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		android.util.Log.i(tag, message);
	}

	public static void error(String tag, String message) {
		android.util.Log.e(tag, message);
	}

	public static void error_(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}
