/*
 * Hosts the main menu and the footer and routes their button callbacks to other screens or to
 * dialogs. Each resume of a registered user checks for extensions news and loads the surveys. If
 * SurveysNotifyLogic says new surveys should be announced, it offers to open them. The propound
 * button collects a question in a dialog and posts it to the server. The settings button toggles
 * the two sound preferences in PrefsStore.
 */
package com.dallenor.hundredtoone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dallenor.hundredtoone.data.Survey;
import com.dallenor.hundredtoone.view.EyesView;
import com.dallenor.hundredtoone.view.FooterMenu;
import com.dallenor.hundredtoone.view.MainMenu;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: the eyes, the menu of six buttons and the footer with settings and info.
 */
public class MainActivity extends BaseNetworkActivity implements MainMenu.MainMenuListener, FooterMenu.FooterMenuListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		((MainMenu) findViewById(R.id.main_menu)).setListener(this);
		((FooterMenu) findViewById(R.id.footer_menu)).setListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back from registration or from another screen runs
		// these checks again.
		if (!RegistrationActivity.isRegistrationRequired(this)) {
			new ExtensionsNotifier(this).showMessageIfNeed(remoting);
			notifyNewSurveys();
		}
	}

	@Override
	protected void onDestroy() {
		((MainMenu) findViewById(R.id.main_menu)).cleanUp();
		((FooterMenu) findViewById(R.id.footer_menu)).cleanUp();
		((EyesView) findViewById(R.id.eyes)).cleanUp();
		super.onDestroy();
	}

	private void notifyNewSurveys() {
		// Failures are ignored here: no error is shown and the main screen stays usable.
		SurveysCache.loadSurveys(this, new SurveysCache.LoadSurveysListener() {
			@Override
			public void onSurveysLoaded(final Survey[] surveys) {
				// Both checks must pass, and the notify check runs first, so isNewSurveys is
				// evaluated only when notifying is wanted.
				if (SurveysNotifyLogic.isSurveysNotifyRequired(MainActivity.this)
						&& SurveysNotifyLogic.isNewSurveys(MainActivity.this, surveys)) {
					askOpenSurveys(surveys);
				}
			}

			@Override
			public void onSurveysError(int errorResourceId) {
			}

			@Override
			public void onRequestStarts() {
			}
		});
	}

	/**
	 * Each button records the user's choice through SurveysNotifyLogic. "No" also passes the
	 * surveys just shown, and "Yes" opens the survey list. Dismissing the dialog with back records
	 * nothing.
	 */
	private void askOpenSurveys(final Survey[] surveys) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.q_new_surveys)
			.setCancelable(true)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SurveysNotifyLogic.setUserNotifyChoiceYes(MainActivity.this);
					onSurveysClick();
				}
			})
			.setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SurveysNotifyLogic.setUserNotifyChoiceLater(MainActivity.this);
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SurveysNotifyLogic.setUserNotifyChoiceNo(MainActivity.this, surveys);
				}
			})
			.show();
	}

	@Override
	public void onPlayClick() {
		startActivity(new Intent(this, GameslistActivity.class));
	}

	@Override
	public void onPropoundClick() {
		// Stops here when the registration check returns true.
		if (openRegActivityIfNeedNotFinish()) return;

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Padding is in pixels, 20 on the left and 20 on the right.
		ll.setPadding(20, 0, 20, 0);
		final EditText input = new EditText(this);
		input.setHint(R.string.propound_hint);
		// Caps the question at 200 characters while typing.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
		ll.addView(input);

		new AlertDialog.Builder(this)
			.setTitle(R.string.title_propound)
			.setView(ll)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The text is trimmed, so input made only of spaces counts as empty in
					// sendQuestion.
					sendQuestion(input.getText().toString().trim());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void sendQuestion(String question) {
		// Empty input never reaches the server; a toast is shown instead.
		if (question.equals("")) {
			Toast.makeText(this, R.string.error_data_not_specified, Toast.LENGTH_LONG).show();
			return;
		}
		showProgressDialog(R.string.progress_title_saving, R.string.progress_msg_please_wait);
		Map<String, String> args = new HashMap<String, String>();
		args.put("question", question);
		remoting.httpGamePost("propound", args, new String[] { "action", "question", "username", "protover" },
			new RemoteInteraction.RemoteInteractionCallback() {
				@Override
				public void onSuccess(String data) {
					hideProgressDialog();
					Toast.makeText(MainActivity.this, R.string.info_propound_sent, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onError(int errorResourceId) {
					networkingError(errorResourceId);
				}
			});
	}

	@Override
	public void onSurveysClick() {
		startActivity(new Intent(this, SurveyslistActivity.class));
	}

	@Override
	public void onNominationsClick() {
		startActivity(new Intent(this, NominationsActivity.class));
	}

	@Override
	public void onBuyExtensionsClick() {
		startActivity(new Intent(this, BuyExtensionsActivity.class));
	}

	@Override
	public void onGameAnswers() {
		startActivity(new Intent(this, AnswerslistActivity.class));
	}

	@Override
	public void OnSettingsClick() {
		// The item order sets the value of which: index 0 is the valid-answer sound and index 1
		// the invalid one, matching the check below.
		String[] items = { getString(R.string.settings_sound_valid), getString(R.string.settings_sound_invalid) };
		// Both preferences read as on when they have never been set.
		boolean[] checked = { PrefsStore.getSoundValid(this), PrefsStore.getSoundInvalid(this) };
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_settings)
			.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (which == 0)
						PrefsStore.setSoundValid(MainActivity.this, isChecked);
					else
						PrefsStore.setSoundInvalid(MainActivity.this, isChecked);
				}
			})
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	@Override
	public void OnInfoClick() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.title_info)
			.setMessage(R.string.info_text)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
