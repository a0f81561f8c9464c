// Stand-in for the old Google AdMob SDK's AdSize (here in package old.com.google.ads; the real SDK is not served).
package old.com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	/** Width in dp. */
	final int width;
	/** Height in dp. */
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
