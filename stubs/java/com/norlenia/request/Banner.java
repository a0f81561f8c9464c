// Stand-in for the ad SDK's com.norlenia.request.Banner (the real ad SDK is not served): one banner
// of an ad server's response, held as its HTML markup.
package com.norlenia.request;

import java.io.Serializable;

public class Banner implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mMarkup;

	public Banner(String markup) {
		mMarkup = markup;
	}

	public String getMarkup() {
		return mMarkup;
	}
}
