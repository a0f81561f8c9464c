/*
 * Places a Google Mobile Ads smart banner using a unit id parsed from a descriptor line, after
 * checking the device's API level and Google Play services. Once placed, it registers pause,
 * resume and destroy callbacks with the helper, so the view follows the activity's lifecycle.
 */
package com.dallenor.ad;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdProviderAdmob extends AdProvider {
    private String id;

    public AdProviderAdmob(Matcher matchResult) {
        // Group 1 is the text between "ID:" and ";", which the pattern limits to letters, digits,
        // hyphens and slashes.
        this.id = matchResult.group(1);
    }

    public static final Pattern PATTERN = Pattern.compile("Provider:admob3;ID:([a-zA-Z0-9\\-\\/]+);");

    /**
     * This makes the provider eligible as the zero-height replacement for another provider.
     */
    public boolean canBeUsedForZeroSize() {
        return true;
    }

    @Override
    public boolean canCreated(Context context) {
        try {
            // The API level is parsed from its string form, and anything below Gingerbread's level
            // is rejected.
            if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.GINGERBREAD) {
                Log.i("AdProviderAdmob", "provider can not be created (android < 8)");
            } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                Log.i("AdProviderAdmob", "provider can be created (isGooglePlayServicesAvailable = true)");
                return true;
            } else {
                Log.i("AdProviderAdmob", "provider can not be created (isGooglePlayServicesAvailable = false)");
            }
        } catch (Exception e) {
            Log.i("AdProviderAdmob", String.format("provider can not be created (exception %s)", e.toString()));

        } catch (Error e) {
            Log.i("AdProviderAdmob", "provider can not be created (error)");
        }
        return false;
    }

    @Override
    public boolean createAt(LinearLayout ll, AdActivityHelper holder) {
        try {
            Log.i("AdProviderAdmob", "Creating AdView");
            final AdView adView = new AdView(holder.getActivity());
            adView.setAdUnitId(id);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ll.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            Log.i("AdProviderAdmob", "AdView created");

            // Each callback swallows its own failures, so one callback cannot stop the others in
            // the helper's loop.
            holder.subscribeToPause(new Runnable() {
                @Override
                public void run() {
                    try {
                        adView.pause();
                        Log.i("AdProviderAdmob", "AdView paused");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });

            holder.subscribeToResume(new Runnable() {
                @Override
                public void run() {
                    try {
                        adView.resume();
                        Log.i("AdProviderAdmob", "AdView resumed");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });

            holder.subscribeToDestroy(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removing the view before destroying it detaches it from the container
                        // first.
                        ll.removeView(adView);
                        adView.destroy();
                        Log.i("AdProviderAdmob", "AdView destroyed");
                    } catch (Exception e) {
                    } catch (Error e) {
                    }
                }
            });
            return true;
        } catch (Exception e) {
        } catch (Error e) {
        }
        return false;
    }
}
