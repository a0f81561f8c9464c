/*
 * Lists the surveys a user can answer and sends each answer through SurveysCache. onCreate and
 * onActivityResult both check registration before calling loadSurveys, which fills the list
 * through fillSurveys. A tapped item opens the input dialog from showSurveyAnswerInput, and
 * sendAnswer submits the text and reloads the list once the save completes. The dialog field is
 * shared between the dialog builder and the keyboard's Done handler so that handler can dismiss
 * the dialog.
 */
package com.dallenor.hundredtoone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenor.hundredtoone.data.Survey;

import java.util.Map;

/**
 * Class shows surveys which can be answered by a user
 */
public class SurveyslistActivity extends BaseListActivity {

	// current shown dialog in which answer was input
	private AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setDescriptionText(getResources().getString(R.string.info_surveys));

		// When this returns true nothing loads here, and onActivityResult is the other path that
		// calls loadSurveys.
		if (openRegActivityIfNeedNotFinish() == false)
			loadSurveys();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whenever a launched activity returns, the list loads only if registration is no longer
		// required; otherwise this activity closes.
		if (!RegistrationActivity.isRegistrationRequired(this))
			loadSurveys();
		else
			finish(); // cancel this Activity
	}

	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		// The item map is read by the keys objectId and title; a missing objectId gives null,
		// which throws NullPointerException when unboxed into the int parameter of
		// showSurveyAnswerInput.
		Integer surveyId = (Integer) objectInfo.get("objectId");
		String text = (String) objectInfo.get("title");
		showSurveyAnswerInput(surveyId, text);
	}

	private void loadSurveys() {
		SurveysCache.loadSurveys(this, new SurveysCache.LoadSurveysListener() {

			@Override
			public void onSurveysLoaded(Survey[] surveys) {
				hideProgressDialog();
				fillSurveys(surveys);
			}

			@Override
			public void onSurveysError(int errorText) {
				// A load error is reported and the activity then closes instead of showing an
				// empty list.
				networkingError(errorText);
				finish();
			}

			@Override
			public void onRequestStarts() {
				showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
			}
		});
	}

	private void fillSurveys(Survey[] surveys) {
		// An empty array shows a notice that cannot be cancelled and whose OK button closes the
		// activity; a non-empty array replaces the list contents.
		if (surveys.length == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.info_no_surveys).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alert = builder.create();
			// If showing the notice throws, the same message appears as a toast and the activity
			// still closes, so both paths end here.
			try {
				alert.show();
			} catch (Exception e) {
				Toast.makeText(this, R.string.info_no_surveys, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			// Clearing first keeps a reload, such as the one after each saved answer, from adding
			// duplicate items.
			clearList();
			for (Survey survey : surveys)
				addItem(survey.getQuestion(), survey.getId());

		}
	}

	private void showSurveyAnswerInput(final int surveyId, String text) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(text);
		alert.setCancelable(true);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setPadding(20, 0, 20, 0);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setLines(1);
		input.setSingleLine();
		// The length filter caps the single-line answer at 20 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits and dismisses, but returning true consumes every
				// editor action, including the ones ignored here.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendAnswer(surveyId, input.getText().toString());
					// The null check and reset let a repeated Done skip dismissing a dialog that
					// is already gone.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}

				return true;
			}
		});

		ll.addView(input);
		alert.setView(ll);

		alert.setPositiveButton(R.string.button_check_answer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendAnswer(surveyId, input.getText().toString());
			}
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		dialog = alert.create();
		dialog.show();
		// Keeps the soft keyboard visible while the dialog is open so the user can type at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	private void sendAnswer(int surveyId, String userAnswer) {

		// Only the exact empty string is rejected; an answer made only of spaces is still sent.
		if (userAnswer.equals("")) {
			Toast.makeText(this, getString(R.string.answer_empty), Toast.LENGTH_LONG).show();
		} else {

			SurveysCache.setSurveyAnswer(surveyId, userAnswer, this, new SurveysCache.SetSurveyAnswerListener() {

				@Override
				public void onError(int errorText) {
					networkingError(errorText);
					// An inactive survey makes the list load again from SurveysCache; other errors
					// leave the current list as it is.
					if (errorText == R.string.error_survey_not_active) {
						// reload surveys when the survey is no longer active
						loadSurveys();
					}
				}

				@Override
				public void onComplete() {
					hideProgressDialog();
					loadSurveys();
				}

				@Override
				public void onRequestStarts() {
					showProgressDialog(R.string.progress_title_saving, R.string.progress_msg_please_wait);
				}
			});
		}

	}

}
