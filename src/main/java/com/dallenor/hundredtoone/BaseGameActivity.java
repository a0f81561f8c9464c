/*
 * Adds registration gating and a simple OK dialog to the screens. openRegActivityIfNeedNotFinish
 * starts RegistrationActivity in restore mode when registration is required and reports whether it
 * did. openRegActivityIfNeed also finishes the calling activity in that case. showPopupDialog runs
 * its callback whether the user presses OK or cancels, and also when the dialog cannot be shown.
 */
package com.dallenor.hundredtoone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

public class BaseGameActivity extends DesignedActivity 
{
	protected boolean openRegActivityIfNeedNotFinish()
	{
		boolean ret = false;
		if (RegistrationActivity.isRegistrationRequired(this))
		{	// open registration activity
			Intent regIntent = new Intent(this, RegistrationActivity.class);
			regIntent.putExtra(RegistrationActivity.RR_MODE, RegistrationActivity.RR_MODE_RESTORE_REG);
			startActivityForResult(regIntent, 0);
			ret = true;
		}
		
		return ret;
	}
	
	protected boolean openRegActivityIfNeed()
	{
		boolean ret = openRegActivityIfNeedNotFinish();
		if (ret) finish();
		return ret;
	}

	protected void showPopupDialog(String title, String message, boolean cancellable, final Runnable afterDialog)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(cancellable)
			.setPositiveButton(android.R.string.ok,		
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						try {
							dialog.dismiss();
							// Exceptions thrown by the callback after OK are swallowed here,
							// unlike on the cancel path.
							if (afterDialog != null) afterDialog.run();
						} catch (Exception e) { }}
				});
		builder.setOnCancelListener(
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{	if (afterDialog != null) afterDialog.run(); }
			});
		// A null title leaves the dialog without a title.
		if (title != null) builder.setTitle(title);
		try {
			builder.show();
		} catch (Exception e) { 
			// If showing fails, the message still reaches the user as a long toast and the
			// callback still runs.
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			if (afterDialog != null) afterDialog.run();
		}}

}
