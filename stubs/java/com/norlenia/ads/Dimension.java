// Stand-in for the ad SDK's com.norlenia.ads.Dimension (the real ad SDK is not served): a banner size in dp.
package com.norlenia.ads;

public final class Dimension {
	public static final Dimension MAD_SIZE_320x50 = new Dimension(320, 50);

	private final int width;
	private final int height;

	private Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
