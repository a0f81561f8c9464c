/*
 * Base type for ad sources. Subclasses place a view into a container and report whether they can
 * run here, and tryMatch lets them be built from descriptor lines. Both zero-size flags default to
 * false.
 */
package com.dallenor.ad;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AdProvider {
    public abstract boolean createAt(LinearLayout ll, AdActivityHelper holder);
    public abstract boolean canCreated(Context context);
    public static Matcher tryMatch(String str, Pattern pattern) {
    	Matcher m = pattern.matcher(str);
    	if (m != null && m.find()) {
    		return m;
    	}
    	return null;
    }
    public boolean isCanBeZeroSize() {
    	return false;
    }
    public boolean canBeUsedForZeroSize() {
    	return false;
    }
}
