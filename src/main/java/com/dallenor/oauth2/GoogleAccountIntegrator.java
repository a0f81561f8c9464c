/*
 * Fetches an OAuth2 token for the userinfo.email scope from the Google account on the device whose
 * name equals the given email. fetchTokenInBackground does the blocking AccountManager work on a
 * new thread and reports back through FetchTokenListener on the activity's UI thread, except
 * onFetchBegin, which runs on the caller's thread. The found account, the token and the refreshed
 * flag persist on the instance across calls.
 */
package com.dallenor.oauth2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountIntegrator {
	
	public static int REQUEST_CODE = 7775;
	public static String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
	
	
	public interface FetchTokenListener {
		void onFetchBegin();
		void onActivityRequired(Intent intent);
		void onFetchComplete(Account account, String token);
		void onFetchError(Exception error);
	}
	
	
	public static class NoGoogleAccountException extends Exception {
		private static final long serialVersionUID = 6430535519625950475L;
	}
	
	public static class GoogleAuthException extends Exception {
		private static final long serialVersionUID = -4989370690797829024L;
		public GoogleAuthException(String reason) {
			super(reason);
		}
	}
	
	private Activity activity;
	private String token = null;
	private String email = null;
	private Account account = null;
	
	public GoogleAccountIntegrator(Activity holder, String email) {
		this.activity = holder;
		this.email = email;
	}
	
	private boolean refreshed = false;
	public void fetchTokenInBackground(final FetchTokenListener listener) {
		listener.onFetchBegin();
		new Thread(new Runnable() {

			public void run() {
				try {
					AccountManager am = AccountManager.get(activity);
					
					// The account is looked up only once per instance. Having no Google accounts
					// at all, or none with a matching name, both raise NoGoogleAccountException.
					if (account == null) {
						Account[] accts = am.getAccountsByType("com.google");
						if (accts.length == 0) {
							throw new NoGoogleAccountException();
						}
						for (int i=0; i<accts.length; i++) {
							if (accts[i].name.equals(email)) {
								account = accts[i];
								break;
							}
						}
						if (account == null) {
							throw new NoGoogleAccountException();
						}
						am.invalidateAuthToken("com.google", null);
					}
					Bundle options = new Bundle();
					final AccountManagerFuture<Bundle> amf = am.getAuthToken(account,
							AUTH_TOKEN_TYPE,
							options,
							activity, null, null);
					if (amf == null) {
						throw new GoogleAuthException("AccountManagerFuture is null");
					}
					// getResult blocks until the account manager answers, which is why this runs
					// off the UI thread.
					Bundle bundle = amf.getResult();
					if (bundle == null) {
						throw new GoogleAuthException("Result is null");
					}
					final Intent launch = (Intent)bundle.get(AccountManager.KEY_INTENT);
					// When user interaction is needed, the bundle holds an intent instead of a
					// token; the fetch then ends with only onActivityRequired called.
					if (launch != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onActivityRequired(launch);
							}
						});
					} else {
						String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
						if (authToken == null) {
							throw new GoogleAuthException("Authtoken is null");
						}
						// Drop the possibly cached token once and fetch a fresh one
						if (!refreshed) {
							refreshed = true;
							am.invalidateAuthToken(account.type, authToken);
							// Recursing on the same thread repeats the request with the account
							// already set. refreshed stays true for this instance, so later
							// fetches keep the first token they get.
							run();
						} else {
							token = authToken; 
							activity.runOnUiThread(new Runnable() {
								public void run() {
									listener.onFetchComplete(account, token);
								}
							});
						}
					}
				} catch (final Exception te) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onFetchError(te);
						}
					});
				}
			}
			
		}).start();
	}
	
	public boolean processActivityResult(int resultCode, Intent data) {
		// The outcome depends on resultCode alone.
		return resultCode == Activity.RESULT_OK; 
	}

	public Account getAccount() {
		return account;
	}
	
	public String getToken() {
		return token;
	}

}
