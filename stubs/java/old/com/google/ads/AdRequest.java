// Stand-in for the old Google AdMob SDK's AdRequest (here in package old.com.google.ads; the real SDK is not served).
package old.com.google.ads;

public class AdRequest {
}
