/*
 * Shows a web page in a full-screen Activity, taking the URL from an Intent extra, with a bottom
 * bar of back, forward, refresh, open-externally and close buttons. While a page loads, the
 * WebView is taken out of the layout and a centred spinner is shown instead. When a page finishes,
 * a ProgressHider thread waits and puts the WebView back, but only if no newer page event has
 * replaced the timestamp it was started with. Button bitmaps are read on a worker thread, and the
 * bar is built afterwards on the UI thread, so the buttons can still be null while the first page
 * loads. Cookie syncing follows the Activity's resume and pause.
 */
package com.norlenia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norlenia.ormma.OrmmaURLHandler;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.JarUtils.Image;

public class Browser extends Activity{
    public static final String URL_EXTRA = "extra_url";
    /**
     * A missing show extra counts as true; false makes the button INVISIBLE, so it still keeps its
     * slot in the bar.
     */
    public static final String SHOW_BACK_EXTRA = "open_show_back";
    public static final String SHOW_FORWARD_EXTRA = "open_show_forward";
    public static final String SHOW_REFRESH_EXTRA = "open_show_refresh";
    /**
     * Shared by createButtonBar and createWebView, whose ABOVE rule keeps the page from running
     * under the bar.
     */
    private static final int BUTTON_BAR_ID = 100;
    protected static final String TAG = "NORLENIA:Browser";

    private Bitmap mBackBitmap;
    private Bitmap mBackgroundBitmap;
    private Bitmap mCloseBitmap;
    private Bitmap mForwardBitmap;
    private Bitmap mForwardDisabledBitmap;
    private Bitmap mRefreshBitmap;
    private Bitmap mExternalBitmap;

    private ImageButton mBack;
    private ImageButton mClose;
    private ImageButton mExternal;
    private ImageButton mForward;
    private ImageButton mRefresh;
    

    /**
     * Time of the latest onPageStarted or onPageFinished, used as a generation token by
     * ProgressHider threads, which read it from their own thread.
     */
    private long mLastPageFinished = 0;
    private RelativeLayout mMainLayout;
    /**
     * Set false when a page starts; set true when it finishes or when the user leaves through
     * close, back or the system back key.
     */
    private boolean mPageFinished = false;
    
    private ProgressBar mProgressBar;
    private String mUrl;
    private WebView mWebView;
    
    /**
     * Copied from WebView.canGoForward on each page event; it only picks the forward button's
     * image.
     */
    private boolean mForwardEnabled = false;
    
    private ImageButton createBackButton() {
        ImageButton ib = createButtonDummy();
        ib.setImageBitmap(mBackBitmap);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history to go back to, the back button closes the browser.
                if(mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    mPageFinished = true;
                    Browser.this.finish();
                }
            }
        });
        return ib;
    }

    private LinearLayout createButtonBar() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setId(BUTTON_BAR_ID);
        // Each button from createButtonDummy has weight 20, so the five buttons split the width
        // evenly: 5 x 20 = 100.
        ll.setWeightSum(100);
        // mBackgroundBitmap must already be set, which holds because this is only called once
        // loadResources' worker has extracted the bitmaps.
        ll.setBackgroundDrawable(new BitmapDrawable(mBackgroundBitmap));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll.setLayoutParams(lp);
        return ll;
    }

    private ImageButton createButtonDummy() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        lp.weight = 20;
        lp.gravity = Gravity.CENTER_VERTICAL;
        ImageButton ib = new ImageButton(this);
        ib.setBackgroundColor(Color.TRANSPARENT);
        ib.setLayoutParams(lp);
        return ib;
    }

    private ImageButton createCloseButton() {
        ImageButton ib = createButtonDummy();
        ib.setImageBitmap(mCloseBitmap);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageFinished = true;
                Browser.this.finish();
            }
        });
        return ib;
    }

    private ImageButton createExternalButton() {
    	ImageButton ib = createButtonDummy();
        ib.setImageBitmap(mExternalBitmap);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// mUrl is the start URL or the last URL loaded through shouldOverrideUrlLoading;
            	// back and forward do not change it.
            	OrmmaURLHandler.openExternal(Browser.this,mUrl);
            }
        });
        return ib;
    }
    
    private ImageButton createForwardButton() {
        ImageButton ib = createButtonDummy();
        ib.setImageBitmap(mForwardBitmap);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.goForward();
            }
        });
        return ib;
    }

    private ImageButton createRefreshButton() {
        ImageButton ib = createButtonDummy();
        ib.setImageBitmap(mRefreshBitmap);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        return ib;
    }

    private WebView createWebView() {
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        // Loading starts here, before onCreate attaches the WebViewClient and WebChromeClient.
        mUrl = getIntent().getStringExtra(URL_EXTRA);
        wv.loadUrl(mUrl);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.ABOVE, BUTTON_BAR_ID);
        wv.setLayoutParams(lp);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return wv;
    }

    /**
     * Waits for a page-finished state that is still current, then puts the WebView back in place
     * of the spinner.
     */
    private class ProgressHider implements Runnable {
        /**
         * The mLastPageFinished value from when this thread was started.
         */
        private long pageFinished;

        public ProgressHider(long pageFinished) {
            this.pageFinished = pageFinished;
        }

        @Override
        public void run() {
            while(true) {
                try {
                    // Polls every 250 ms; an interrupt ends the thread without showing the page.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    break;
                }
                // Any newer page start or finish writes a new timestamp, so this thread gives up
                // and leaves the work to the newer event. Example: a finish at 1000 starts a hider
                // with 1000; a redirect starting at 1100 makes the values differ, so that hider
                // exits.
                if (pageFinished != mLastPageFinished) {
                    break;
                } else if (mPageFinished) {
                    if (pageFinished == mLastPageFinished) {
                        Browser.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views may only be changed on the UI thread; the parent check
                                // stops the WebView from being added twice.
                                if (mWebView.getParent() == null) {
                                    mMainLayout.removeView(mProgressBar);
                                    mMainLayout.addView(mWebView);
                                }
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    /**
     * Intent extras decide which buttons are visible; external and close are always shown.
     */
    private void initButtons() {
        Intent intent = getIntent();
        boolean showBackB = intent.getBooleanExtra(SHOW_BACK_EXTRA, true);
        boolean showForwardB = intent.getBooleanExtra(SHOW_FORWARD_EXTRA, true);
        boolean showRefreshB = intent.getBooleanExtra(SHOW_REFRESH_EXTRA, true);
        mBack = createBackButton();
        if(showBackB == false) mBack.setVisibility(View.INVISIBLE);
        mForward = createForwardButton();
        if(showForwardB == false) mForward.setVisibility(View.INVISIBLE);
        mRefresh = createRefreshButton();
        if(showRefreshB == false) mRefresh.setVisibility(View.INVISIBLE);
        mExternal = createExternalButton();
        mClose = createCloseButton();
    }

    /**
     * Bitmap extraction runs off the UI thread, and building views is posted back to it. The bar
     * is added to mMainLayout after setContentView, so it appears later than the spinner.
     */
    private void loadResources() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mForwardBitmap = JarUtils.extractBitmap(Browser.this, Image.FORWARD);
                mForwardDisabledBitmap = JarUtils.extractBitmap(Browser.this, Image.FORWARD_DISABLED);
                mBackBitmap = JarUtils.extractBitmap(Browser.this, Image.BACK);
                mCloseBitmap = JarUtils.extractBitmap(Browser.this, Image.CLOSE_VIEW);
                mBackgroundBitmap = JarUtils.extractBitmap(Browser.this, Image.BACKGROUND);
                mRefreshBitmap = JarUtils.extractBitmap(Browser.this, Image.REFRESH);
                mExternalBitmap = JarUtils.extractBitmap(Browser.this,Image.EXTERNAL);
                Browser.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initButtons();
                        LinearLayout bar = createButtonBar();
                        bar.addView(mBack);
                        bar.addView(mForward);
                        bar.addView(mRefresh);
                        bar.addView(mExternal);
                        bar.addView(mClose);
                        mMainLayout.addView(bar);
                        // Applies any forward state set by page callbacks that ran while mForward
                        // was still null.
                        updateButtonState();
                    }
                });
            }
        }).start();
    }

    /**
     * A hider is needed only while the WebView is out of the layout, which means the spinner is
     * showing.
     */
    private void showPage(long pageFinished) {
        if (mWebView.getParent() == null) {
            new Thread(new ProgressHider(pageFinished)).start();
        }
    }
    
    private void updateButtonState(){
    	if(mForward != null) {
	    	if(mForwardEnabled) {
	    		mForward.setImageBitmap(mForwardBitmap);
	    	} else {
	    		mForward.setImageBitmap(mForwardDisabledBitmap);
	    	}
    	}
    }
    
    @Override
    public void onBackPressed() {
        // With the timestamp unchanged, this makes a running ProgressHider stop at its next tick.
        mPageFinished = true;
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createInstance must come before getInstance; onPause and onResume then stop and restart
        // the sync.
        CookieSyncManager.createInstance(Browser.this);
        CookieSyncManager.getInstance().startSync();
        // requestFeature has to run before setContentView, which is why it comes before the layout
        // is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        mMainLayout = new RelativeLayout(this);
        mWebView = createWebView();
        // setDomStorageEnabled exists only from API 7 (ECLAIR_MR1), so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
        mWebView.getSettings().setDomStorageEnabled(true);
        mProgressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(lp);
        // The spinner comes first; the WebView is added only once a ProgressHider finds a finished
        // page.
        mMainLayout.addView(mProgressBar);
        
        loadResources();

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mForwardEnabled = view.canGoForward();
                updateButtonState();
                // The timestamp is written before showPage so the new hider starts with the
                // current value.
                mLastPageFinished = System.currentTimeMillis();
                mPageFinished = true;
                showPage(mLastPageFinished);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mForwardEnabled = view.canGoForward();
                updateButtonState();
                // Clearing the flag and writing a new timestamp make any pending ProgressHider
                // exit without showing this half-loaded page.
                mPageFinished = false;
                mLastPageFinished = System.currentTimeMillis();
                // Swaps the visible WebView for the spinner; if the spinner is already showing,
                // nothing changes.
                if(mWebView.getParent() != null) {
                    mMainLayout.removeView(mWebView);
                    mMainLayout.addView(mProgressBar);
                }
            }
            @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If OrmmaURLHandler.handleURL returns false, the URL loads here and becomes mUrl;
                // returning true in either case stops the WebView from loading it on its own.
                if(!OrmmaURLHandler.handleURL(url, Browser.this)) {
                    view.loadUrl(url);
                    mUrl = url;
                }
               return true;
            }
            
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView was created with this Activity as its context, so the cast gets this
                // same screen.
                Activity owner = ((Activity)view.getContext());
                owner.setTitle("Loading...");
                // Window progress runs from 0 to 10000, so page progress 45 becomes 4500.
                owner.setProgress(progress * 100);
                // Once loading reaches 100, the title changes from Loading... to the page URL.
                if(progress == 100)
                    owner.setTitle(view.getUrl());
            }
         });
        this.setContentView(mMainLayout);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }
    
 
}
