/*
 * Signs in with VK through an embedded browser. getBrowserLoadUrl gives the authorize URL, and
 * buildUserLoginIntent opens OAuthActivity tagged with the vk code. checkUrl pulls the
 * authorization code from the blank.html redirect.
 */
package com.dallenor.oauth2;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dallenor.hundredtoone.OAuthActivity;
import com.dallenor.hundredtoone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizerVkontakte extends Authorizer {

	private Context context;
	private String clientId = "YOUR_VK_APP_ID";

	public AuthorizerVkontakte(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public String getInternalCode() {
		return "vk";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.authorizer_vk);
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
		return context.getString(R.string.authorizer_vk_comment);
	}

	@Override
	public Intent buildUserLoginIntent(String param) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra("authorizerCode", getInternalCode());
		return i;
	}

	public String getBrowserLoadUrl() {
		// The redirect_uri must match the prefix tested in checkUrl, and client_id goes last
		// because the string ends with it.
		String requestUrl = "https://oauth.vk.com/oauth/authorize?response_type=code&scope=offline&display=mobile&v=5.21&redirect_uri=https://oauth.vk.com/blank.html&client_id=";
		return String.format("%s%s", requestUrl, clientId);
	}

	public AuthStatus checkUrl(String url, WebView view) {
		AuthStatus ret = null;
		Pattern p = Pattern.compile("^https://oauth.vk.com/blank.html");
		Matcher m = p.matcher(url);
		if (m.find()) {
			// Matches only lowercase letters and digits after code=, so
			// blank.html?code=3f9a&state=x yields 3f9a. A redirect URL without such a code gives a
			// false status, and any other URL gives null.
			p = Pattern.compile("code=([0-9a-z]+)");
			m = p.matcher(url);
			if (!m.find()) {
				ret = new AuthStatus(false, null);
			} else {
				ret = new AuthStatus(true, m.group(1));
			}
		}
		return ret;
	}

}
