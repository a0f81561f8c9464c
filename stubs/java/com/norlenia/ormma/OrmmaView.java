// Stand-in for the ad SDK's com.norlenia.ormma.OrmmaView (the real ad SDK is not served): a
// WebView that shows a banner's markup. The creative may call ormma.useCustomClose(bool) and
// ormma.close() from JavaScript; these reach the listeners (on the WebView's JavaScript thread).
package com.norlenia.ormma;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norlenia.request.Banner;

public class OrmmaView extends WebView {
	/** Told when the creative says whether it draws its own close button. */
	public interface CustomCloseChangeListener {
		void onCustomCloseChanged(boolean newValue);
	}

	/** Told when the creative asks to be closed. */
	public interface OrmmaViewListener {
		void onClose();
	}

	private volatile CustomCloseChangeListener mCustomCloseListener;
	private volatile OrmmaViewListener mListener;

	public OrmmaView(Context context) {
		super(context);
	}

	public void setCustomCloseChangeListener(CustomCloseChangeListener listener) {
		mCustomCloseListener = listener;
	}

	public void setListener(OrmmaViewListener listener) {
		mListener = listener;
	}

	public void loadInterstitialBanner(Banner banner) {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Bridge(), "ormma");
		loadDataWithBaseURL(null, banner.getMarkup(), "text/html", "UTF-8", null);
	}

	private class Bridge {
		@JavascriptInterface
		public void useCustomClose(boolean customClose) {
			CustomCloseChangeListener listener = mCustomCloseListener;
			if (listener != null) {
				listener.onCustomCloseChanged(customClose);
			}
		}

		@JavascriptInterface
		public void close() {
			OrmmaViewListener listener = mListener;
			if (listener != null) {
				listener.onClose();
			}
		}
	}
}
