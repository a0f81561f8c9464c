/*
 * Loads an authorizer's sign-in page in a WebView and checks each finished page's URL until the
 * authorizer reports a result. On success, the user id, the code and the authorizer's internal
 * code go back to the caller. On failure a toast is shown, and in both cases the screen closes. An
 * unknown authorizer code closes the screen at once with no result.
 */
package com.dallenor.hundredtoone;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dallenor.oauth2.Authorizer;
import com.dallenor.oauth2.AuthorizersMgr;

/**
 * Shows the sign-in page of the authorizer named by the "authorizerCode" extra and returns the
 * code its redirect carries.
 */
public class OAuthActivity extends DesignedActivity {

	private Authorizer authorizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String code = getIntent().getStringExtra(RegistrationActivity.STATE_AUTHORIZER_CODE);
		authorizer = new AuthorizersMgr(this).findByCode(code);
		if (authorizer == null) {
			finish();
			return;
		}

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				checkUrl(url, view);
			}
		});
		setContentView(webView);
		webView.loadUrl(authorizer.getBrowserLoadUrl());
	}

	private void checkUrl(String url, WebView view) {
		// Once the activity is finishing, later page loads are ignored, so at most one result is
		// handled.
		if (isFinishing()) return;
		Authorizer.AuthStatus status = authorizer.checkUrl(url, view);
		// Null means this URL has not settled the sign-in yet. The page stays, and later pages are
		// checked.
		if (status == null) return;
		if (status.getResult()) {
			Intent data = new Intent();
			data.putExtra(RegistrationActivity.STATE_USERID, status.getUserId());
			// The token extra carries the authorizer's code.
			data.putExtra(RegistrationActivity.STATE_TOKEN, status.getCode());
			data.putExtra(RegistrationActivity.STATE_AUTHORIZER_CODE, authorizer.getInternalCode());
			setResult(RESULT_OK, data);
		} else {
			Toast.makeText(this, R.string.error_invalid_oauth_token, Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
