/*
 * Holds the process-wide browser theme in a static field. Setting a name that differs from the
 * current one first drops JarUtils state, and any name other than the two holo themes falls back
 * to the default.
 */
package com.norlenia.ads;

import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;

public class AdStyleManager {
	
	
	public static final String THEME_DEFAULT    = "mad";
	public static final String THEME_HOLO_LIGHT = "holo_light";
	public static final String THEME_HOLO_DARK  = "holo_dark";
	
	private static final String TAG = "NORLENIA:AdStyleManager";
	private static String mCurrentTheme = THEME_HOLO_LIGHT;
	
	public static String getCurrentTheme() {
		return mCurrentTheme;
	}

	public static void setCurrentTheme(String theme) {
		// The raw argument is compared, so with "mad" current, setting "foo" still drops JarUtils
		// state.
		if (!theme.equals(mCurrentTheme)) {
			JarUtils.drop();
		}
		
		if (THEME_HOLO_DARK.equals(theme) || THEME_HOLO_LIGHT.equals(theme))
			mCurrentTheme = theme;
		else
			mCurrentTheme = THEME_DEFAULT;
		
		Log.info(TAG, "Browser theme changed to '" + mCurrentTheme + "'");
	}
}
