/*
 * Ad banner view that builds on BannerLayout and adds a close button, an optional close listener
 * and feature switches. Each constructor passes its arguments to the superclass and then builds a
 * FeatureRegistry from deviceIdTracker and the current mSpaceId. showBanners stores the AdRequest
 * and starts loading through mController. Tapping the close button calls the registered
 * OnCloseListener if there is one, or else dismisses the view. dismiss notifies that listener
 * before the superclass tears the banner down.
 */
package com.mad.ad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import unnamed.FeatureRegistry;
import unnamed.SdkUtils;

/**
 * AdStaticView
 * <p/>
 * 设计用来把普通的广告以静态横幅的形式呈现.它可以用来代表一个Ad的显示型的创意.
 *
 */
public final class AdStaticView extends BannerLayout {
    private static final String TAG = "AdStaticView";
    /**
     * Used both as the minimum banner height for showing a close button and as the button's side
     * length in dp.
     */
    private static final float CLOSE_BUTTON_SIZE_DP = 32;
    private boolean useInternalBrowser = true;
    private AdStaticView.OnCloseListener closeListener;
    /**
     * Instance initializers run after the superclass constructor, so this object exists before any
     * constructor body builds featureRegistry from it.
     */
    private OpenUDID.a deviceIdTracker = new OpenUDID.a(this, (byte) 0);
    private FeatureRegistry featureRegistry;

    /**
     * Static entry points that give outside callers the private close-button factories.
     */
    public static ImageButton getCloseButton(AdStaticView view) {
        return view.createCloseButton();
    }

    public static RelativeLayout.LayoutParams getCloseButtonParams(AdStaticView view) {
        return view.createCloseButtonParams();
    }

    /**
     * 获取一个AdStaticView的实例，通过布局文件
     */
    public AdStaticView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // mSpaceId here is whatever the superclass constructor set; a later setSpaceId only
        // reassigns mSpaceId.
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }

    /**
     * 获取一个AdStaticView的实例，通过布局文件加主题
     */
    public AdStaticView(final Context context, final AttributeSet attrs, final int style) {
        super(context, attrs, style);
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }

    /**
     * 获取一个AdStaticView的实例，类型通过{@link com.mad.ad.Dimension}.
     */
    public AdStaticView(final Context context, final Dimension dimension, final String partnerId, final String spaceId) {
        super(context, dimension, partnerId, spaceId);
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }

    /**
     * 获取一个AdStaticView的实例类型通过{@link com.mad.ad.Dimension},partnerId,spaceId和一个url.
     * posId不被使用.
     */
    @Deprecated
    public AdStaticView(final Context context, final Dimension dimension, final String partnerId, final String spaceId, final String posId, final String urlToLoad, final boolean testmode) {
        // posId is accepted but not passed to the superclass.
        super(context, dimension, partnerId, spaceId, urlToLoad, testmode);
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }

    /**
     * 获取一个AdStaticView的实例类型通过{@link com.mad.ad.Dimension},partnerId,spaceId,一个测试模式标志和一个调试模式标志
     */
    public AdStaticView(final Context context, final Dimension dimension, final String partnerId, final String spaceId, final boolean testmode, final boolean debugMode) {
        super(context, dimension, partnerId, spaceId, testmode, debugMode);
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }


    /**
     * 获取一个AdStaticView的实例类型通过{@link com.mad.ad.Dimension},partnerId,spaceId,一个测试模式标志,一个调试模式标志
     * 和一个标志说明是否自动加载
     */
    protected AdStaticView(final Context context, final Dimension dimension, final String partnerId, final String spaceId, final boolean testmode, final boolean debugMode, final boolean autoload) {
        super(context, dimension, partnerId, spaceId, testmode, debugMode, autoload);
        this.featureRegistry = new FeatureRegistry(deviceIdTracker, mSpaceId);
    }

    /**
     * 用给定的{@link AdRequest}请求并显示广告
     */
    public final void showBanners(final AdRequest request) {
        // The request is stored on the view before requestAds starts the load.
        mRequest = request;
        Log.d(TAG, "showBanners(AdRequest request)");
        mController.requestAds();
    }

    /**
     * 获取一个{@link AdStaticView}中当前可见的View的被停留的时间
     */
    public final Long getDuration() {
        return mAnimationDuration;
    }

    /**
     * 获取一个{@link AdStaticView}中当前可见的广告所在版位的标识Id.
     */
    public final String getSpaceId() {
        return mSpaceId;
    }

    /**
     * 设置一个{@link AdStaticView}的广告版位Id.
     *
     * @param spaceId the id for an {@code AdStaticView}
     */
    public final void setSpaceId(final String spaceId) {
        mSpaceId = spaceId;
    }

    /**
     * 获取一个{@link AdStaticView} 标识
     */
    public final String getPartnerId() {
        return mPartnerId;
    }

    /**
     * 设置一个{@link AdStaticView}标识.
     */
    public final void setPartnerId(final String partnerId) {
        mPartnerId = partnerId;
    }

    /**
     * 判断广告是否处在一个测试的环境下
     */
    public final boolean isTestmode() {
        return mTestmode;
    }

    /**
     * 设置广告是否处于测试模式
     */
    public final void setTestmode(final boolean testmode) {
        mTestmode = testmode;
    }

    /**
     * 返回是否处于调试模式
     */
    public final boolean isDebugMode() {
        return mDebug;
    }

    /**
     * 设置是否处于调试模式
     */
    public final void setDebugMode(final boolean debug) {
        mDebug = debug;
    }

    /**
     * 返回{@code adview}当前是否正在发生动画
     */
    public final boolean isCurrentlyAnimated() {
        return mCurrentlyAnimated;
    }

    /**
     * 设置是否在应用内浏览器中打开广告,并传给当前和下一个广告View
     */
    public final void setUseInternalBrowser(final boolean mUseInternalBrowser) {
        // Pushes the setting to both the visible and the next ad view, so a banner already showing
        // follows the change too.
        useInternalBrowser = mUseInternalBrowser;
        mActiveView.setUseInternalBrowser(useInternalBrowser);
        mNextView.setUseInternalBrowser(useInternalBrowser);
    }

    /**
     * 返回是否使用应用内浏览器
     */
    public final boolean isUseInternalBrowser() {
        return useInternalBrowser;
    }

    /**
     * 设置动画时长,限制在1000到5000毫秒之间
     */
    public final void setDuration(final Long duration) {
        // Clamps to 1000..5000 ms: 500 becomes 1000, 8000 becomes 5000, and 3000 is kept. A null
        // argument throws a NullPointerException when the comparison unboxes it.
        final Long MINIMUM_DURATION = 1000l;
        final Long MAXIMUM_DURATION = 5000l;
        final Long narrowDuration = duration < MINIMUM_DURATION ? MINIMUM_DURATION : duration;
        mAnimationDuration = narrowDuration > MAXIMUM_DURATION ? MAXIMUM_DURATION : narrowDuration;
    }


    /**
     * 设置一个 {@link AdListener}到 {@link AdStaticView}.
     * 这使得在响应用户交互或者生命周期事件的时候通知程序{@link AdStaticView}.
     * <p/>
     * 看参考{@link AdStaticView.AdListener}
     */
    @Override
    public final void setListener(final AdListener listener) {
        super.setListener(listener);
    }

    @Override
    public final void clearListener() {
        super.clearListener();
    }

    /**
     * 为已启用的功能设置监听器,目前只接受{@link OnCloseListener}.
     */
    public final boolean setFeatureListener(final String featureName, final Object listener) {
        // Returns true only for an OnCloseListener whose feature name the registry reports as
        // enabled; otherwise, null included, it returns false and leaves the current listener in
        // place.
        boolean successful = false;
        if (listener instanceof OnCloseListener) {
            if (featureRegistry.isFeatureEnabled(featureName)) {
                closeListener = (OnCloseListener) listener;
                successful = true;
            }
        }
        return successful;
    }

    private void setCloseButtonEnabled(final boolean closeButtonEnabled) {
        mCloseButtonEnabled = closeButtonEnabled;
        // The button is added only if the initial banner is at least 32 dp tall, closing is
        // enabled and no button exists yet, so repeated calls never add a second one. Passing
        // false does not remove an existing button.
        if (mInitialDimension.getHeigth() >= CLOSE_BUTTON_SIZE_DP && mCloseButtonEnabled && mCloseButton == null) {
            mCloseButton = createCloseButton();
            mCloseButton.setLayoutParams(createCloseButtonParams());
            addView(mCloseButton);
        }
    }

    public final void addFeature(final String featureName) {
        featureRegistry.addFeature(featureName);
    }

    private ImageButton createCloseButton() {
        final StateListDrawable drawable = new StateListDrawable();
        // The close.png image is registered only for the not-pressed state.
        drawable.addState(new int[]{-android.R.attr.state_pressed}, new BitmapDrawable(SdkUtils.loadAssetBitmap(getContext(), "close.png", true)));
        final ImageButton button = new ImageButton(getContext());
        button.setBackgroundDrawable(drawable);
        button.setOnClickListener(closeClickListener);
        // The button starts hidden.
        button.setVisibility(View.GONE);
        return button;
    }

    /**
     * With a close listener set, the tap is handed to onCloseRequested and the view is not
     * dismissed here; without one the view dismisses itself.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public final void onClick(final View view) {
            if (closeListener != null) {
                closeListener.onCloseRequested(view);
            } else {
                dismiss();
            }
        }
    };

    private RelativeLayout.LayoutParams createCloseButtonParams() {
        // Converts 32 dp to pixels and truncates, e.g. density 2.0 gives 64 px and 1.5 gives 48
        // px; the square is pinned to the parent's right edge.
        final int pixelCloseSize = (int) (CLOSE_BUTTON_SIZE_DP * SdkUtils.getDensity(getContext()));
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelCloseSize, pixelCloseSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return params;
    }

    @Override
    public final void dismiss() {
        // The listener hears onCloseSuccess before the superclass dismiss runs.
        if (closeListener != null) {
            closeListener.onCloseSuccess(this);
        }
        super.dismiss();
    }

    /**
     * onCloseRequested is called on a close-button tap when this listener is set; onCloseSuccess
     * is called from dismiss.
     */
    public interface OnCloseListener {

        public void onCloseRequested(View adView);

        public void onCloseSuccess(View adView);
    }

    public interface AdListener {

        void onGetResponse(AdResponseStatus response);

        void onReady();

        void onResize();

        void onResizeClose();

        void onExpand();

        void onExpandClose();

        void onClick();
    }


}
