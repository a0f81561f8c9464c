/*
 * Shows one full-screen ad: the first banner of a Response passed as a Serializable extra is
 * loaded into an OrmmaView over a tiled background image. A close button sits top right, and the
 * ad can hide or bring it back through the custom-close listener callback. The back key is
 * ignored, so the activity closes through that button, through a web loading error, or when the
 * Intent data or the view cannot be built. onDestroy detaches and destroys the OrmmaView.
 */
package com.norlenia.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.norlenia.ormma.OrmmaView;
import com.norlenia.ormma.OrmmaView.CustomCloseChangeListener;
import com.norlenia.ormma.OrmmaWebViewClient;
import com.norlenia.request.Banner;
import com.norlenia.request.Response;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.JarUtils.Image;
import com.norlenia.utils.Log;

public final class InterstitialActivity extends Activity implements CustomCloseChangeListener{
    public static final String BANNER_EXTRA = "banner_to_load";    
    /**
     * Both sizes are in dp and become pixels in createCloseButtonLayout.
     */
    private static final float CLOSE_BUTTON_PADDING_DP = 10;
    private static final float CLOSE_BUTTON_SIZE_DP = 32;
    private static final String TAG = "NORLENIA:InterstitialActivity";
    private Banner mBanner;
    private ImageView mCloseButton;
    private RelativeLayout mLayout;
    protected OrmmaView mOrmmaView;
   
    /**
     * Must run before setContentView, because requestWindowFeature is refused once content is set;
     * onCreate keeps that order.
     */
    private void applyAppearance() {
        Bitmap b = JarUtils.extractBitmap(this, Image.INTERSTITIAL_BACK);
        BitmapDrawable bd = new BitmapDrawable(b);
        // REPEAT on both axes tiles the bitmap across the whole window instead of stretching it.
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        getWindow().setBackgroundDrawable(bd);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private ImageView createCloseButton() {
        Bitmap bmClose = JarUtils.extractBitmap(this, Image.CLOSE_BANNER);
        ImageButton ib = new ImageButton(this);
        ib.setBackgroundDrawable(new BitmapDrawable(bmClose));
        ib.setLayoutParams(createCloseButtonLayout());
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(mOrmmaView != null) {
            		try {
            			// Any exception from clearView is swallowed so finish still runs.
            			mOrmmaView.clearView();
            		} catch(Exception e) {}
            	}
            	InterstitialActivity.this.finish();
            }
        });
        return ib;
    }

    private LayoutParams createCloseButtonLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, the size is
        // 32 x 1.5 + 0.5 = 48.5 and becomes 48, and the margin is 10 x 1.5 + 0.5 = 15.5 and
        // becomes 15.
        int sizePx = (int)(CLOSE_BUTTON_SIZE_DP*density+0.5f);
        int paddingPx = (int)(CLOSE_BUTTON_PADDING_DP*density+0.5f);
        LayoutParams params = new RelativeLayout.LayoutParams(sizePx, sizePx);
        // No vertical rule is set, so RelativeLayout puts the button at the top, giving the
        // top-right corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
        return params;
    }

    private View createContentView() {
        mLayout = createMainLayout();
        // The OrmmaView is added before the close button, so the button, added later, draws on top
        // of it.
        mOrmmaView = createOrmmaView();
        mLayout.addView(mOrmmaView);
        return mLayout;
    }

    private RelativeLayout createMainLayout() {
        final RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        rl.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rl;
    }

    private OrmmaView createOrmmaView() {
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        OrmmaView omv = new OrmmaView(this);
        omv.setLayoutParams(param);
        return omv;
    }

    /**
     * Finishes the activity and returns false when there are no extras, no Response, or no
     * banners; otherwise only the first banner is kept.
     */
    private boolean initBanner() {
        Bundle b = getIntent().getExtras();
        if(b == null) {
            this.finish();
            return false;
        } else {
            Response r = (Response)b.getSerializable(BANNER_EXTRA);
            if(r == null || r.getBanners().isEmpty()) {
                this.finish();
                return false;
            }
            mBanner = r.getBanners().get(0);
        }
        return true;
    }

    protected void hideInterstitialCloseButton() {
    	// Guards calls made before showInterstitialCloseButton has created the button.
    	if(mCloseButton != null) {
	        mLayout.removeView(mCloseButton);
    	}
    }

    @Override
    public void onBackPressed() {
    } // no-op

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(initBanner()) {
            applyAppearance();
            View cv;
            try {
            	// If the ad view cannot be built, the error is logged and the activity finishes
            	// instead of showing an empty screen.
            	cv = createContentView();
            } catch(Exception e) {
            	Log.error(TAG, "Cannot create ormmaview, full screen will not be shown: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            	finish();
				return;
            }
            setContentView(cv);
            // InterstitialWebviewClient copies mOrmmaView in its constructor, so it has to be
            // built after createContentView has set that field.
            mOrmmaView.setWebViewClient(new InterstitialWebviewClient(this));
            mOrmmaView.setCustomCloseChangeListener(this);
            mOrmmaView.loadInterstitialBanner(mBanner);
            // The close button starts out visible; the ad can hide it later through
            // onCustomCloseChanged.
            showInterstitialCloseButton();
        }
    }
    
	@Override
	public void onCustomCloseChanged(final boolean newValue) {
		// runOnUiThread makes the layout change on the UI thread, whichever thread the OrmmaView
		// calls from. true hides the button and false shows it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(newValue) {
					hideInterstitialCloseButton();
				} else {
					showInterstitialCloseButton();
				}
			}
		});
	}
    
    @Override
    protected void onDestroy() {
        // The null checks cover an onCreate that finished early; the listener is cleared and
        // children removed before the view is destroyed.
        if(mOrmmaView != null) mOrmmaView.setListener(null);
        if(mLayout != null) mLayout.removeAllViews();
        if(mOrmmaView != null) mOrmmaView.destroy();
        super.onDestroy();
    }

    protected void showInterstitialCloseButton() {
    	if(mCloseButton == null) {
    		mCloseButton = createCloseButton();
    	} else {
    		// Removing the button and adding it again moves it to the top of the child order. It
    		// also avoids adding a view that already has a parent, which Android rejects.
    		mLayout.removeView(mCloseButton);
    	}
        mLayout.addView(mCloseButton);
    }

    /**
     * A static nested class holding an explicit reference to its activity.
     */
    private static class InterstitialWebviewClient extends OrmmaWebViewClient {
        private final InterstitialActivity mOwnerActivity;
        private final OrmmaView mOrmmaView;
        
        public InterstitialWebviewClient(InterstitialActivity ownerActivity) {
            mOwnerActivity = ownerActivity;
            mOrmmaView = mOwnerActivity.mOrmmaView;
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error closes the interstitial.
            mOwnerActivity.finish();
        }
    } // class InterstitialWebviewClient
}
