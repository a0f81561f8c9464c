/*
 * Runs the token fetch for one account and returns the result to the caller as an intent. The
 * intent holds the account name, the token and the Google authorizer's internal code. When the
 * account system needs the user to act, the integrator hands over an intent; its result either
 * restarts the fetch or ends the screen. Errors and a false processActivityResult finish without
 * RESULT_OK, so the caller gets a cancelled result.
 */
package com.dallenor.hundredtoone;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dallenor.oauth2.AuthorizerGoogleToken;
import com.dallenor.oauth2.GoogleAccountIntegrator;

/**
 * Fetches a token for the Google account named by the "email" extra from the device's accounts.
 */
public class GoogleTokenActivity extends BaseNetworkActivity implements GoogleAccountIntegrator.FetchTokenListener {

	private GoogleAccountIntegrator integrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		integrator = new GoogleAccountIntegrator(this, getIntent().getStringExtra("email"));
		integrator.fetchTokenInBackground(this);
	}

	@Override
	public void onFetchBegin() {
		showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
	}

	@Override
	public void onActivityRequired(Intent intent) {
		startActivityForResult(intent, GoogleAccountIntegrator.REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored.
		if (requestCode != GoogleAccountIntegrator.REQUEST_CODE) return;
		// A false result closes the screen without setting a result.
		if (integrator.processActivityResult(resultCode, data)) {
			integrator.fetchTokenInBackground(this);
		} else {
			finish();
		}
	}

	@Override
	public void onFetchComplete(Account account, String token) {
		hideProgressDialog();
		Intent data = new Intent();
		// These are the keys RegistrationActivity reads back.
		data.putExtra(RegistrationActivity.STATE_USERID, account.name);
		data.putExtra(RegistrationActivity.STATE_TOKEN, token);
		data.putExtra(RegistrationActivity.STATE_AUTHORIZER_CODE, AuthorizerGoogleToken.internalCode());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onFetchError(Exception error) {
		Log.d("GoogleTokenActivity", error.toString());
		networkingError(R.string.error_invalid_google_token);
		finish();
	}
}
