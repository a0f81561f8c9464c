/*
 * Builds a 320x50 banner view from a matched config string, adds it to the given layout and starts
 * loading banners. It then registers a destroy hook with the helper that removes and dismisses the
 * view. The provider says it may end up zero-sized, and it can be created only on API levels from
 * FROYO up.
 */
package com.dallenor.ad;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.mad.ad.AdRequest;
import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdProviderMagnet extends AdProvider {

	public final static Pattern PATTERN = Pattern
			.compile("Provider:magnet;ID:([0-9]+);PartnerID:([0-9]*);");

	private String spaceId;
	private String partnerId;

	@Override
	public boolean canCreated(Context context) {
		return Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO;
	}

	public AdProviderMagnet(final Matcher m) {
		this.spaceId = m.group(1);
		this.partnerId = m.group(2);

		// The PartnerID group may match nothing, because of [0-9]*, and an empty match becomes
		// null, so the view receives null rather than an empty string.
		if (this.partnerId.length() <= 0)
			this.partnerId = null;
	}

	@Override
	public boolean isCanBeZeroSize() {
		return true;
	}

	@Override
	public boolean createAt(final LinearLayout ll, final AdActivityHelper holder) {

		boolean bAdded = true;

		try {
			Log.i("AdProviderMagnet", String.format(
					"Creating AdView: (ID=%s, PartnerID=%s)", this.spaceId,
					this.partnerId));

			final Dimension dimension = Dimension.MAD_SIZE_320x50;
			final AdStaticView adView = new AdStaticView(holder.getActivity(),
					dimension, this.partnerId, this.spaceId);

			// The view is added before banners are requested; an exception or Error at any step
			// here, the add included, makes createAt return false.
			ll.addView(adView);

			adView.showBanners(new AdRequest.Builder().getRequest());

			Log.i("AdProviderMagnet", "AdView created");

			holder.subscribeToDestroy(new Runnable() {
				public void run() {
					try {
						ll.removeView(adView);
						adView.dismiss();

						Log.i("AdProviderMagnet", "AdView dismissed");
					} catch (Exception e) {
					} catch (Error e) {
					}
				}
			});
		} catch (Exception e) {
			bAdded = false;
		} catch (java.lang.Error e) {
			bAdded = false;
		}

		return bAdded;
	}
}
