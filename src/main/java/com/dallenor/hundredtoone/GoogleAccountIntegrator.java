/*
 * Fetches an OAuth2 token for the userinfo.email scope from the first Google account on the device
 * on a background thread, and reports progress to a listener on the UI thread.
 * fetchTokenInBackground picks and caches the account, requests a token, invalidates the first
 * token it receives, requests again and stores the second one. The account, token and refreshed
 * fields persist across calls. When the account manager returns an intent instead of a token, the
 * listener must launch it, and processActivityResult treats only RESULT_OK as success.
 */
package com.dallenor.hundredtoone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountIntegrator {
	
	public static int REQUEST_CODE = 7775;
	public static String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";
	
	public static class NoGoogleAccountException extends Exception {
		private static final long serialVersionUID = 6430535519625950475L;
	}
	
	public static class GoogleAuthException extends Exception {
		private static final long serialVersionUID = -4989370690797829024L;
		
		public GoogleAuthException(String reason) {
			super(reason);
		}
	}
	
	public interface FetchTokenListener {
		void onFetchBegin();
		void onFetchComplete(Account account, String token);
		void onFetchError(Exception error);
		void onActivityRequired(Intent intent);
	}
	
	private Activity activity;
	private String token = null;
	private Account account = null;
	
	private boolean refreshed = false;
	
	public GoogleAccountIntegrator(Activity holder) {
		this.activity = holder;
	}
	
	/**
	 * onFetchBegin runs synchronously on the caller's thread before the worker starts; every other
	 * callback is posted to the UI thread.
	 */
	public void fetchTokenInBackground(final FetchTokenListener listener) {
		listener.onFetchBegin();
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AccountManager am = AccountManager.get(activity);

					if (account == null) {
						Account[] accts = am.getAccountsByType("com.google");

						if (accts.length == 0)
							throw new NoGoogleAccountException();

						account = accts[0];
						
						am.invalidateAuthToken("com.google", null);
					}

					Bundle options = new Bundle();

					AccountManagerFuture<Bundle> amf = am.getAuthToken(account,
							AUTH_TOKEN_TYPE, options, activity, null, null);

					if (amf == null)
						throw new GoogleAuthException("AccountManagerFuture is null");

					Bundle bundle = amf.getResult();

					if (bundle == null)
						throw new GoogleAuthException("Result is null");

					final Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);

					if (launch != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onActivityRequired(launch);
							}
						});
					} else {
						final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

						if (authToken == null)
							throw new GoogleAuthException("Authtoken is null");
						else {
							// The first token is invalidated and run() is called again directly on
							// this worker thread, so a second token is fetched. Because refreshed
							// stays true on the instance, later fetches keep the first token they
							// get.
							if (!refreshed) {
								refreshed = true;
								
								am.invalidateAuthToken(account.type, authToken);
								
								run();
							} else {
								token = authToken;

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listener.onFetchComplete(account, token);
									}
								});
							}
						}
					}
				} catch (final Exception error) {
					// Any failure, including NoGoogleAccountException when no com.google account
					// exists, ends up in onFetchError.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onFetchError(error);
						}
					});
				}
			}
		})
				).start();
	}
	
	public boolean processActivityResult(int resultCode, Intent data) {
		return resultCode == Activity.RESULT_OK;
	}
	
	public Account getAccount() {
		return account;
	}
	
	public String getToken() {
		return token;
	}
}
