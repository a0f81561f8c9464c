/*
 * Builds a banner ad from a provider string matched by one of the two patterns. The constructor
 * takes a numeric space ID and an optional partner ID from the match groups. canCreated refuses
 * platforms older than Gingerbread. createAt adds a fixed 320x50 static banner to the given
 * layout, requests banners, and registers a destroy callback on the helper that removes and
 * dismisses the view. Any exception or error during creation makes createAt return false instead
 * of propagating.
 */
package com.dallenor.ad;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdProviderNorlenia extends AdProvider {

	/**
	 * Both patterns put a numeric ID in group 1 and a possibly empty numeric partner ID in group
	 * 2; they differ only in the provider label.
	 */
	public static final Pattern PATTERN  = Pattern.compile("Provider:magnet;ID:([0-9]+);PartnerID:([0-9]*);");
	public static final Pattern PATTERN2 = Pattern.compile("Provider:madnet;ID:([0-9]+);PartnerID:([0-9]*);");

	private String spaceId;
	private String partnerId;

	public AdProviderNorlenia(Matcher m)
	{
		spaceId = m.group(1);
		partnerId = m.group(2);
		// An empty partner group becomes null, so a string ending "PartnerID:;" is logged as
		// PartnerID=null.
		if (partnerId.length() <= 0) partnerId = null;
	}
	
    @Override
	public boolean canCreated(Context context) {
    	// Build.VERSION.SDK is the API level as a string; for example "8" parses below GINGERBREAD
    	// (9) and the provider is refused.
    	if (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {
            Log.i("AdProviderNorlenia", "provider can not be created (android < 9)");
            return false;
    	}
        return true;
	}
    
    @Override
    public boolean isCanBeZeroSize() {
    	return true;
    }

	@Override
	public boolean createAt(LinearLayout layout, AdActivityHelper holder) {
		try
		{
			Log.i("AdProviderNorlenia", String.format("Creating AdView: (ID=%s, PartnerID=%s)", spaceId, partnerId));
			Dimension dimension = Dimension.MAD_SIZE_320x50;
			final AdStaticView adView = new AdStaticView(holder.getActivity(), dimension, spaceId);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().getRequest();
			adView.showBanners(adRequest);
			Log.i("AdProviderNorlenia", "AdView created");
			
			// Runs when the holder signals destroy; its own catch keeps teardown failures from
			// escaping the callback.
			holder.subscribeToDestroy(new Runnable() {
                @Override
                public void run() {
                    try {
                        layout.removeView(adView);
                        adView.dismiss();
                        Log.i("AdProviderNorlenia", "AdView dismissed");
                    } catch (Exception | Error e) {}
                }
			});
		}
		catch (Exception | Error e) {
            return false;
		}
        return true;
	}
}
