// Stand-in for the old Google AdMob SDK's AdView (here in package old.com.google.ads; the real SDK is not served).
// No ad is fetched: loadAd shows a plain placeholder banner of the ad size.
package old.com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
	private static final String TAG = "AdView";

	private final AdSize adSize;
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		float density = getResources().getDisplayMetrics().density;
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setBackgroundColor(0xFF616161);
		banner.setTextColor(Color.WHITE);
		banner.setGravity(Gravity.CENTER);
		banner.setText("AdMob");
		addView(banner, new LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
		Log.i(TAG, "Placeholder banner shown for ad unit " + adUnitId + " (no ad network here)");
	}

	public void destroy() {
		removeAllViews();
		Log.i(TAG, "destroy");
	}
}
