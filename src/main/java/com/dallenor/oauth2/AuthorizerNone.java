/*
 * Signs in without an external account, identifying the user by the device's ANDROID_ID. Its login
 * intent has no target component and carries the result directly, and it reports that restoring is
 * not possible.
 */
package com.dallenor.oauth2;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.dallenor.hundredtoone.R;

public class AuthorizerNone extends Authorizer {

	private Context context;

	public AuthorizerNone(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public String getInternalCode() {
		return "device_id";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.authorizer_none);
	}

	@Override
	public int getVariantsCount() {
		return 1;
	}

	@Override
	public String getVariantParam(int variantIdx) {
		return null;
	}

	@Override
	public String getDisplayComment(int variantIdx) {
		return context.getString(R.string.authorizer_none_comment);
	}

	@Override
	public Intent buildUserLoginIntent(String param) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The extras hold the whole result: the device id as userId, an empty codeToken, and
		// restoreUnavailable set to match canRestore returning false.
		Intent i = new Intent();
		i.putExtra("userId", deviceId);
		i.putExtra("codeToken", "");
		i.putExtra("authorizerCode", getInternalCode());
		i.putExtra("restoreUnavailable", true);
		return i;
	}

	@Override
	public String getBrowserLoadUrl() {
		return null;
	}

	@Override
	public AuthStatus checkUrl(String url, WebView view) {
		return null;
	}

	@Override
	public boolean canRestore() {
		return false;
	}

}
