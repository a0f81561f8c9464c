/*
 * Offers one sign-in variant per Google account on the device, using the account name as the
 * variant parameter and passing it to GoogleTokenActivity as the email extra. Accounts are looked
 * up lazily by isAllowed and then cached.
 */
package com.dallenor.oauth2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dallenor.hundredtoone.GoogleTokenActivity;
import com.dallenor.hundredtoone.R;

public class AuthorizerGoogleToken extends Authorizer {

	private Context context;
	private Account[] accounts = null; 

	public AuthorizerGoogleToken(Context ctx) {
		context = ctx;
	}

	@Override
	public String getInternalCode() {
		return internalCode();
	}

	public static String internalCode() {
		return "google_token";
	}

	@Override
	public String getDisplayName() {
		return context.getString(R.string.authorizer_gt);
	}

	@Override
	public int getVariantsCount() {
		// Stays 0 until isAllowed has found accounts, so isAllowed must be called before variants
		// are listed or indexed.
		return accounts == null ? 0 : accounts.length;
	}

	@Override
	public String getVariantParam(int variantIdx) {
		return accounts[variantIdx].name;
	}

	@Override
	public String getDisplayComment(int variantIdx) {
		return !isAllowed() ? "" : context.getResources().getString(R.string.authorizer_gt_comment, accounts[variantIdx].name);
	}

	@Override
	public Intent buildUserLoginIntent(String param) {
		Intent i = new Intent(context, GoogleTokenActivity.class);
		i.putExtra("email", param);
		return i;
	}

	@Override
	public boolean isAllowed() {
		ensureGoogleAccountPresent();
		return accounts != null;
	}

	private void ensureGoogleAccountPresent() {
		if (accounts == null) {
			Account[] accts = AccountManager.get(context).getAccountsByType("com.google");
			// An empty result leaves accounts null, so the next isAllowed call queries
			// AccountManager again; once set, the array is never refreshed.
			if (accts.length> 0) {
				accounts = accts;
			}
		}
	}

	@Override
	public String getBrowserLoadUrl() {
		return null;
	}

	@Override
	public AuthStatus checkUrl(String url, WebView view) {
		return null;
	}

}
