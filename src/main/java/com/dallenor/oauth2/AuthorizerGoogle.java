/*
 * Signs in with Google through an embedded browser using the out-of-band redirect.
 * getBrowserLoadUrl gives the consent URL, and buildUserLoginIntent opens OAuthActivity tagged
 * with this method's code. checkUrl reads the code off the approval page rather than from a
 * redirect URL.
 */
package com.dallenor.oauth2;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dallenor.hundredtoone.OAuthActivity;
import com.dallenor.hundredtoone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorizerGoogle extends Authorizer {

	private Context context;
	private String clientId = "YOUR_GOOGLE_CLIENT_ID";

	public AuthorizerGoogle(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public String getInternalCode() {
		return "goog";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.authorizer_google);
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
		return context.getString(R.string.authorizer_google_comment);
	}

	@Override
	public Intent buildUserLoginIntent(String param) {
		Intent i = new Intent(context, OAuthActivity.class);
		i.putExtra("authorizerCode", getInternalCode());
		return i;
	}

	public String getBrowserLoadUrl() {
		// The urn:ietf:wg:oauth:2.0:oob redirect makes Google show the code on an approval page
		// instead of redirecting, which is why checkUrl watches for that page.
		final String requestUrl = "https://accounts.google.com/o/oauth2/auth?scope=email%20profile&redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code&client_id=";
		return String.format("%s%s", requestUrl, clientId);
	}

	public AuthStatus checkUrl(String url, WebView view) {
		AuthStatus ret = null;
		Pattern p = Pattern.compile("^https://accounts\\.google\\.com/o/oauth2/approval");
		Matcher m = p.matcher(url);
		// Null means the URL is not the approval page; a false status means the page loaded but
		// its title held no code. For example, the title Success code=XYZ yields XYZ.
		if (m.find()) {
			// The out-of-band flow puts the code into the page title
			p = Pattern.compile("Success code=(.*?)$");
			m = p.matcher(view.getTitle());
			if (!m.find()) { 
				ret = new AuthStatus(false, null);
			} else {
				ret = new AuthStatus(true, m.group(1)); 
			}	
		}
		return ret;
	}

}
