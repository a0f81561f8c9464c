// Stand-in for the ad SDK's com.norlenia.view.BannerRequest (the real ad SDK is not served): the
// base of com.norlenia.ads.AdRequest.
package com.norlenia.view;

import android.content.Context;
import android.location.Location;

import com.norlenia.ads.Dimension;

public abstract class BannerRequest {
	protected abstract String createHTTPrequest(Context context, Dimension imageSize, String externalId, int bannerCount, String format, boolean testing);

	public abstract boolean isLocationEnabled();

	public abstract void setGps(Location gps);
}
