// Stand-in for the ad SDK's com.norlenia.ormma.OrmmaURLHandler (the real ad SDK is not served).
package com.norlenia.ormma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlenia.utils.Log;

public final class OrmmaURLHandler {
	private static final String TAG = "NORLENIA:OrmmaURLHandler";

	private OrmmaURLHandler() {
	}

	/**
	 * Web pages (http, https) are left to the caller's WebView (false); any other URL (tel:,
	 * mailto:, market:, ...) is handed to the apps of the device (true).
	 */
	public static boolean handleURL(String url, Context context) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return false;
		}
		openExternal(context, url);
		return true;
	}

	/** Opens the URL in another app (e.g. the device's browser). */
	public static void openExternal(Context context, String url) {
		if (url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.error(TAG, "No app opens " + url);
		}
	}
}
