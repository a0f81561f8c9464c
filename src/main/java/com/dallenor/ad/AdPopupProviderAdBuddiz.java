/*
 * Shows one full-screen popup ad, configured from a matched config string, and reports whether
 * that popup should replace other ads. The static init caches ads and registers an onStart hook
 * with the helper; createAt then shows the ad at most once per instance and leaves the layout
 * untouched.
 */
package com.dallenor.ad;

import android.util.Log;
import android.widget.LinearLayout;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdPopupProviderAdBuddiz extends AdProvider {

	/**
	 * Group 1 is a lowercase hex-and-dash ID and group 2 a digit flag; onlyPopup=1 sets
	 * showOnlyPopup, while 0 or 10 leave it false because equals compares the whole string.
	 */
	public final static Pattern PATTERN = Pattern
			.compile("Provider:adbuddiz;ID:([a-f0-9-]+);onlyPopup=(\\d+);");

	private String id;
	private boolean showOnlyPopup = false;
	private boolean shown = false;

	public AdPopupProviderAdBuddiz(final Matcher m) {
		this.id = m.group(1);
		this.showOnlyPopup = m.group(2).equals("1");

		Log.i("AdPopupProviderAdBuddiz", "Provider created");
	}

	@Override
	public boolean canCreated() {
		return true;
	}

	public static void init(final AdActivityHelper holder) {
		try {
			AdBuddiz.getInstance().cacheAds(holder.getActivity());

			holder.subscribeToStart(new Runnable() {
				public void run() {
					Log.i("AdPopupProviderAdBuddiz", "onStart");

					try {
						AdBuddiz.getInstance().onStart(holder.getActivity());
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			});
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	@Override
	public boolean createAt(LinearLayout ll, AdActivityHelper holder) {
		boolean result = false;

		try {
			if (!this.shown) {
				Log.i("AdPopupProviderAdBuddiz", "showAd");
				AdBuddiz.getInstance().showAd();

				this.shown = true;
			}

			// Later calls skip showing but still return showOnlyPopup; only a thrown exception or
			// Error makes the result false.
			result = this.showOnlyPopup;
		} catch (Exception e) {
			Log.e("AdPopupProviderAdBuddiz", e.toString());
		} catch (Error e) {
			Log.e("AdPopupProviderAdBuddiz", e.toString());
		}

		return result;
	}
}
