/*
 * Places a banner from the legacy ads library using an id parsed from a descriptor line. It
 * reports itself as always creatable, and it hooks into the destroy event only, not pause or
 * resume.
 */
package com.dallenor.ad;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import old.com.google.ads.AdRequest;
import old.com.google.ads.AdSize;
import old.com.google.ads.AdView;

public class AdProviderAdmobLegacy extends AdProvider {
    private String id;

    public AdProviderAdmobLegacy(Matcher matchResult) {
        this.id = matchResult.group(1);
    }

    /**
     * The id must be lowercase hex digits; any other character makes the line fail this pattern.
     */
    public static final Pattern PATTERN = Pattern.compile("Provider:admob_legacy;ID:([a-f0-9]+);");

    public boolean canBeUsedForZeroSize() {
        return true;
    }

    @Override
    public boolean canCreated(Context context) {
        // There is no availability check, so in any list this provider is always tried and is
        // always a zero-size replacement candidate.
        return true;
    }

    @Override
    public boolean createAt(LinearLayout ll, AdActivityHelper holder) {
        try {
            Log.i("AdProviderAdmobLegacy", "Creating AdView");
            final AdView adView = new AdView(holder.getActivity(), AdSize.BANNER, id);
            adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            adView.setGravity(Gravity.LEFT);
            ll.addView(adView);

            AdRequest adRequest = new AdRequest();
            adView.loadAd(adRequest);
            Log.i("AdProviderAdmobLegacy", "AdView created");

            // Only destroy is registered, so this view is not paused or resumed with the activity.
            holder.subscribeToDestroy(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll.removeView(adView);
                        adView.destroy();
                        Log.i("AdProviderAdmobLegacy", "AdView destroyed");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });
            return true;
        } catch (Exception e) {
            Log.e("AdProviderAdmobLegacy", e.toString());

        } catch (Error e) {
            Log.e("AdProviderAdmobLegacy", e.toString());
        }
        return false;
    }
}
