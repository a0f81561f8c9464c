/*
 * Defines what each sign-in method supplies: display text, selectable variants, the intent that
 * starts login, and for browser flows a start URL plus a check of each loaded URL for a code.
 */
package com.dallenor.oauth2;

import android.content.Intent;
import android.webkit.WebView;

public abstract class Authorizer {

	public static class AuthStatus {
		private boolean result;
		private String code;

		public AuthStatus(boolean result, String code) {
			this.result = result;
			this.code = code;
		}

		public boolean getResult() {
			return result;
		}
		public String getCode() {
			return code;
		}
		/**
		 * Always returns an empty string, and none of the subclasses shown here override it.
		 */
		public String getUserId() {
			return "";
		}
	}

	abstract public String getInternalCode();
	abstract public String getDisplayName();
	abstract public boolean isAllowed();
	abstract public int getVariantsCount();
	abstract public String getVariantParam(int variantIdx);
	abstract public String getDisplayComment(int variantIdx);
	abstract public Intent buildUserLoginIntent(String param);


	abstract public String getBrowserLoadUrl();

	abstract public AuthStatus checkUrl(String url, WebView view);

	public boolean canRestore() {
		return true;
	}
}
