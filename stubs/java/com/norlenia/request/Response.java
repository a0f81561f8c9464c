// Stand-in for the ad SDK's com.norlenia.request.Response (the real ad SDK is not served): the
// banners of one ad server response.
package com.norlenia.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Response implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<Banner> mBanners;

	public Response(List<Banner> banners) {
		mBanners = new ArrayList<Banner>(banners);
	}

	public List<Banner> getBanners() {
		return mBanners;
	}
}
