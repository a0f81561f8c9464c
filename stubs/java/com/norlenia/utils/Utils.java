// Stand-in for the ad SDK's com.norlenia.utils.Utils (the real ad SDK is not served).
package com.norlenia.utils;

import java.util.Collection;

public final class Utils {
	private Utils() {
	}

	/** The items joined with ",", or null for a null or empty collection. */
	public static String collectionToString(Collection<String> items) {
		if (items == null || items.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
