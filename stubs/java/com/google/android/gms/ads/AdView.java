// Stand-in for Google's com.google.android.gms.ads.AdView (the Google Mobile Ads SDK is not served).
// No ad is fetched: loadAd shows a plain placeholder banner of the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private static final String TAG = "AdView";

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		if (adSize == null || adUnitId == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = adSize.width < 0 ? metrics.widthPixels : Math.round(adSize.width * metrics.density);
		int height = Math.round(adSize.height * metrics.density);
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setBackgroundColor(0xFF424242);
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		banner.setText("AdMob");
		addView(banner, new LayoutParams(width, height, Gravity.CENTER));
		Log.i(TAG, "Placeholder banner shown for ad unit " + adUnitId + " (no ad network here)");
	}

	/**
	 * Only logs in this stub, while Google's AdView pauses ad refreshing.
	 */
	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	/**
	 * Google's AdView destroys the ad and frees its resources; this stub only removes the
	 * placeholder.
	 */
	public void destroy() {
		removeAllViews();
		Log.i(TAG, "destroy");
	}
}
