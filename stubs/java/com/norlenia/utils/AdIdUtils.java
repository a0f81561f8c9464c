// Stand-in for the ad SDK's com.norlenia.utils.AdIdUtils (the real ad SDK is not served).
package com.norlenia.utils;

import android.content.Context;

public final class AdIdUtils {
	private AdIdUtils() {
	}

	/** The advertising id and its limit-ad-tracking flag; null where unknown. */
	public static final class GoogleAdState {
		private final String mIdfa;
		private final Boolean mLimitAd;

		GoogleAdState(String idfa, Boolean limitAd) {
			mIdfa = idfa;
			mLimitAd = limitAd;
		}

		public String getIdfa() {
			return mIdfa;
		}

		public Boolean isLimitAd() {
			return mLimitAd;
		}
	}

	/**
	 * The advertising id is kept by Google Play services and read through its client library,
	 * which is not served here, so there is no id and no flag to give.
	 */
	public static GoogleAdState getGoogleAdState(Context context) {
		return new GoogleAdState(null, null);
	}

	/** Device ids may be sent unless the user has limited ad tracking. */
	public static boolean isExtendedIdsAllowed(Context context) {
		return !Boolean.TRUE.equals(getGoogleAdState(context).isLimitAd());
	}
}
