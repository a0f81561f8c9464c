// Stand-in for the ad SDK's com.norlenia.ads.AdStaticView (the real ad SDK is not served).
// There is no ad server: showBanners builds and logs the request URL, sends nothing, and shows a
// plain placeholder banner of the view's Dimension.
package com.norlenia.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlenia.utils.Log;

public class AdStaticView extends FrameLayout {
	private static final String TAG = "NORLENIA:AdStaticView";

	private final Dimension mDimension;
	private final String mSpaceId;

	public AdStaticView(Context context, Dimension dimension, String spaceId) {
		super(context);
		mDimension = dimension;
		mSpaceId = spaceId;
	}

	public void showBanners(AdRequest request) {
		String url = request.createHTTPrequest(getContext(), mDimension, mSpaceId, 1, "standard", false);
		Log.info(TAG, "Ad request (not sent, there is no ad server): " + url + " valid=" + AdRequest.checkUrl(url));

		float density = getResources().getDisplayMetrics().density;
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setBackgroundColor(0xFF1E88E5);
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		banner.setText("Реклама");
		addView(banner, new LayoutParams(Math.round(mDimension.getWidth() * density), Math.round(mDimension.getHeight() * density), Gravity.CENTER));
	}

	public void dismiss() {
		removeAllViews();
	}
}
