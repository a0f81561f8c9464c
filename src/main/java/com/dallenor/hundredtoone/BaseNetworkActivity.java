/*
 * Adds a RemoteInteraction made in onCreate and one tracked progress spinner. showProgressDialog
 * replaces any open dialog, and hideProgressDialog dismisses it and forgets it. networkingError
 * hides the spinner and shows a string resource as a long toast. The spinner is also hidden on
 * pause and on destroy, so it does not outlive the visible screen.
 */
package com.dallenor.hundredtoone;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class BaseNetworkActivity extends BaseGameActivity
{
	private ProgressDialog progressDialog = null;
	/**
	 * Stays null until onCreate runs, so getRemoting returns null before then.
	 */
	protected RemoteInteraction remoting = null;

	public RemoteInteraction getRemoting()
	{
		return remoting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		remoting = new RemoteInteraction(this);
	}
	
	protected void showProgressDialog(int captionResId, int messageResId)
	{
		Log.d("progress", "showProgressDialog()");

		// The field holds only the latest dialog, so an earlier one is dismissed first.
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(captionResId);
		progressDialog.setMessage(getResources().getString(messageResId));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		try {
			progressDialog.show();
		} catch (Exception e) {
			// When show throws, the field is cleared so a later hide does not dismiss a dialog
			// that never appeared.
			progressDialog = null;
		}
	}

	protected void hideProgressDialog()
	{
		Log.d("progress", "hideProgressDialog()");

		if (progressDialog != null)
		{
			try {
				progressDialog.dismiss();
			} catch (Exception e) {	}
			// Cleared even if dismiss threw, so the next show starts fresh.
			progressDialog = null;
		}
	}
	
	protected void networkingError(int stringErrorId)
	{
		hideProgressDialog();
		Toast.makeText(this, getString(stringErrorId), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		hideProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		hideProgressDialog();
		super.onPause();
	}
}
