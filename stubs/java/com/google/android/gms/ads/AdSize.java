// Stand-in for Google's com.google.android.gms.ads.AdSize (the Google Mobile Ads SDK is not served).
package com.google.android.gms.ads;

public final class AdSize {
	/** Full width of the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	/** Width in dp, or -1 for the full width. */
	final int width;
	/** Height in dp. */
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
