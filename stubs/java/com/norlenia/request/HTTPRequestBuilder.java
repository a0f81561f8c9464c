// Stand-in for the ad SDK's com.norlenia.request.HTTPRequestBuilder (the real ad SDK is not served):
// appends URL-encoded name=value pairs to a URL's query, leaving out null values.
package com.norlenia.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HTTPRequestBuilder {
	private final StringBuilder mUrl;

	public HTTPRequestBuilder(String url) {
		mUrl = new StringBuilder(url);
	}

	public HTTPRequestBuilder add(String name, Object value) throws UnsupportedEncodingException {
		if (value == null) {
			return this;
		}
		char last = mUrl.length() > 0 ? mUrl.charAt(mUrl.length() - 1) : 0;
		if (mUrl.indexOf("?") < 0) {
			mUrl.append('?');
		} else if (last != '?' && last != '&') {
			mUrl.append('&');
		}
		mUrl.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		return this;
	}

	public String build() {
		return mUrl.toString();
	}
}
