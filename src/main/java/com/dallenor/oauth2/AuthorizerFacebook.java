/*
 * Signs in with Facebook through an embedded browser. buildUserLoginIntent opens OAuthActivity
 * tagged with this method's code, and getBrowserLoadUrl gives the dialog URL. checkUrl recognizes
 * the success redirect and extracts the authorization code from it.
 */
package com.dallenor.oauth2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.dallenor.hundredtoone.OAuthActivity;
import com.dallenor.hundredtoone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizerFacebook extends Authorizer {

	private Context context;
	private String clientId = "YOUR_FACEBOOK_APP_ID";

	public AuthorizerFacebook(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public String getInternalCode() {
		return "facebook";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.authorizer_facebook);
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
		return context.getString(R.string.authorizer_facebook_comment);
	}

	@Override
	public Intent buildUserLoginIntent(String param) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra("authorizerCode", getInternalCode());
		return i;
	}

	public String getBrowserLoadUrl() {
		// The redirect URI here must match the prefix that checkUrl tests for, and the client id
		// goes last because the string ends with client_id=.
		String requestUrl = "https://www.facebook.com/dialog/oauth?display=touch&response_type=code&scope=public_profile&redirect_uri=https://www.facebook.com/connect/login_success.html&client_id=";
		String resultUrl = String.format("%s%s", requestUrl, clientId);
		Log.i("AuthorizerFacebook", String.format("Loading url: %s", resultUrl));
		return resultUrl;
	}

	public AuthStatus checkUrl(String url, WebView view) {
		AuthStatus ret = null;
		Pattern p = Pattern.compile("^https://www.facebook.com/connect/login_success.html");
		Matcher m = p.matcher(url);
		// Any other URL returns null rather than a failed status, so null means the redirect has
		// not been reached yet.
		if (m.find()) {
			// Captures from the first code= to the end of the URL, so login_success.html?code=AB12
			// yields AB12, and any text after the code would be kept as well.
			p = Pattern.compile("code=(.*?)$");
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
