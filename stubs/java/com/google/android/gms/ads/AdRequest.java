// Stand-in for Google's com.google.android.gms.ads.AdRequest (the Google Mobile Ads SDK is not served).
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
