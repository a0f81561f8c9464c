/*
 * Robolectric tests of MainActivity: the menu grid and footer open screens and dialogs, a question
 * is propounded, and the subscriptions expiry reminder and the new-surveys notice keep their
 * hold-off intervals in SharedPreferences. Menus are driven by touch events aimed at the centre of
 * a cell. Dialogs are found among all shown dialogs by a substring of their message, so counting
 * the matches tells whether a reminder came again. `idle` drains the main looper in rounds with
 * short sleeps so replies from other threads can arrive. Tests rewind the stored timestamps rather
 * than wait for an interval to pass.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dallenor.purchasing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	@Test
	public void menuAndFooterOpenTheirScreensAndDialogs() throws Exception {
		MainActivity main = start().get();
		for (int id : new int[] { R.id.eyes, R.id.main_menu, R.id.footer_menu })
			assertTrue(main.findViewById(id).getHeight() > 0);
		// Listed in grid order: entry i is pressed at row i/3, column i%3 of the 2x3 menu.
		Class<?>[] screens = { GameslistActivity.class, RegistrationActivity.class, SurveyslistActivity.class,
			NominationsActivity.class, BuyExtensionsActivity.class, AnswerslistActivity.class };
		// a press that the system cancels opens nothing
		press(main.findViewById(R.id.main_menu), 2, 3, 0, 0, MotionEvent.ACTION_CANCEL);
		assertNull(shadowOf(main).getNextStartedActivity());
		for (int i = 0; i < 6; i++) {
			press(main.findViewById(R.id.main_menu), 2, 3, i / 3, i % 3);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// Cell 0 of the 1x2 footer opens the settings list, whose two sound items both start
		// checked.
		press(main.findViewById(R.id.footer_menu), 1, 2, 0, 0);
		idle();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = settings.getListView();
		assertEquals(main.getString(R.string.settings_sound_valid), list.getAdapter().getItem(0));
		assertEquals(main.getString(R.string.settings_sound_invalid), list.getAdapter().getItem(1));
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		// Clicking item 1 turns off only the wrong-answer sound.
		shadowOf(settings).clickOnItem(1);
		assertTrue(PrefsStore.getSoundValid(main));
		assertFalse(PrefsStore.getSoundInvalid(main));
		shadowOf(settings).clickOnItem(0);
		assertFalse(PrefsStore.getSoundValid(main));

		// Cell 1 of the footer shows the info text.
		press(main.findViewById(R.id.footer_menu), 1, 2, 0, 1);
		assertEquals(main.getString(R.string.info_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void propoundSendsTheTypedQuestionAndNotAnEmptyOne() throws Exception {
		TestSupport.register();
		MainActivity main = start().get();
		int sent = server.propounded.size();
		// A question of only spaces is treated as empty: a toast shows and nothing reaches the
		// server.
		propound(main, "   ");
		assertEquals(main.getString(R.string.error_data_not_specified), ShadowToast.getTextOfLatestToast());

		// The nanoTime suffix keeps the question distinct from any sent before.
		String question = "Что едят на завтрак? " + System.nanoTime();
		propound(main, question);
		TestSupport.waitFor(() -> main.getString(R.string.info_propound_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(sent + 1, server.propounded.size());
		// The new question is appended at the end of the server's list.
		assertEquals(question, server.propounded.get(sent));
	}

	@Test
	public void expiryReminderComesOncePerIntervalAndNoHidesUntilBoughtAgain() throws Exception {
		String login = TestSupport.register();
		ActivityController<MainActivity> c = start();
		MainActivity main = c.get();
		// Formatting with an empty argument leaves the fixed part of the prompt, which finds the
		// reminder by `contains`.
		String marker = main.getString(R.string.q_goto_buy_extensions, "");
		TestSupport.waitFor(() -> dialogs(marker).size() == 1);
		String noAds = server.subs.get(0).name, hints = server.subs.get(1).name;
		// Hints expired 3 days ago and no-ads expires in 2 days; the expired part comes first,
		// separated by a blank line.
		assertEquals(main.getString(R.string.q_goto_buy_extensions, main.getString(R.string.msg_subs_expired) + " "
			+ main.getString(R.string.msg_subs_expired_234days, hints, 3) + "\n\n" + main.getString(R.string.msg_subs_expiring)
			+ " " + main.getString(R.string.msg_subs_expiring_234days, noAds, 2)), message(dialogs(marker).get(0)));

		// A second resume within the interval shows no new reminder.
		c.pause().resume();
		idle();
		assertEquals(1, dialogs(marker).size());

		click(dialogs(marker).get(0), DialogInterface.BUTTON_NEGATIVE);
		SharedPreferences prefs = main.getSharedPreferences(ExtensionsNotifier.SKIP_GROUP, 0);
		// After No, rewinding `lastDialogShown` to 0 lets the interval lapse; the wait below lasts
		// until the check has stored a new time.
		prefs.edit().putLong("lastDialogShown", 0).commit();
		c.pause().resume();
		TestSupport.waitFor(() -> prefs.getLong("lastDialogShown", 0) != 0);
		idle();
		// Still one reminder: No keeps it hidden even though a check ran.
		assertEquals(1, dialogs(marker).size());

		// bought again: the stand-in store owns the purchase that the subscriptions screen restores
		TestSupport.setOwnedPurchases(new Purchase("{\"orderId\":\"wmain-" + System.nanoTime()
			+ "\",\"productId\":\"" + server.subs.get(1).sku + "\"}", ""));
		// Opening the buy screen restores the owned hints purchase and shows the success dialog.
		Robolectric.buildActivity(BuyExtensionsActivity.class).setup();
		TestSupport.waitFor(() -> dialogs(main.getString(R.string.info_success_sku)).size() == 1);
		// Hints now expires tomorrow; after the timestamp is rewound, a new reminder comes with
		// the one-day wording.
		server.users.get(login).expiry.put(server.subs.get(1).id, LocalDate.now().plusDays(1));
		prefs.edit().putLong("lastDialogShown", 0).commit();
		c.pause().resume();
		TestSupport.waitFor(() -> dialogs(marker).size() == 2);
		assertEquals(main.getString(R.string.q_goto_buy_extensions, main.getString(R.string.msg_subs_expiring) + " "
			+ main.getString(R.string.msg_subs_expiring_1days, hints, 1)), message(dialogs(marker).get(1)));
	}

	@Test
	public void surveysNoticeLaterHoldsItOffForTheIntervalAndYesOpensSurveys() throws Exception {
		TestSupport.register();
		// Moves the surveys hold-off into the past before the screen opens.
		remindLaterPassed();
		ActivityController<MainActivity> c = start();
		MainActivity main = c.get();
		String notice = main.getString(R.string.q_new_surveys);
		TestSupport.waitFor(() -> dialogs(notice).size() == 1);
		// The neutral button is "later"; resuming within the interval shows nothing new.
		click(dialogs(notice).get(0), DialogInterface.BUTTON_NEUTRAL);
		c.pause().resume();
		idle();
		assertEquals(1, dialogs(notice).size());

		// Rewinding again lets the notice come a second time; its positive button opens the
		// surveys list.
		remindLaterPassed();
		c.pause().resume();
		TestSupport.waitFor(() -> dialogs(notice).size() == 2);
		click(dialogs(notice).get(1), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SurveyslistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void surveysNoticeNoHoldsItOffUntilANewerSurvey() throws Exception {
		TestSupport.register();
		remindLaterPassed();
		ActivityController<MainActivity> c = start();
		MainActivity main = c.get();
		String notice = main.getString(R.string.q_new_surveys);
		TestSupport.waitFor(() -> dialogs(notice).size() == 1);
		// The negative button is "no"; the notice stays away on resume.
		click(dialogs(notice).get(0), DialogInterface.BUTTON_NEGATIVE);
		c.pause().resume();
		idle();
		assertEquals(1, dialogs(notice).size());

		// A newer survey, id 4, ending in 20 days.
		GameServer.Survey s = new GameServer.Survey();
		s.id = 4;
		s.end = LocalDate.now().plusDays(20);
		s.question = "Что вы пьёте по утрам?";
		server.surveys.add(s);
		try {
			// Zeroing `lastTimeSurveys` in `reloadCache` makes the next resume reload surveys and
			// so see the new one.
			main.getSharedPreferences("reloadCache", 0).edit().putLong("lastTimeSurveys", 0).commit();
			c.pause().resume();
			TestSupport.waitFor(() -> dialogs(notice).size() == 2);
		} finally {
			// The finally block removes the survey again so other tests see the original list.
			server.surveys.remove(s);
		}
	}

	/** Registration and "later" hold the notice off for an interval: lets it pass. */
	private static void remindLaterPassed() {
		// Four hours and one minute before now, so any hold-off of up to four hours has run out.
		RuntimeEnvironment.getApplication().getSharedPreferences("surveysNotify", 0).edit()
			.putLong("remindLaterTime", System.currentTimeMillis() - 4 * 60 * 60 * 1000 - 60000).commit();
	}

	private static ActivityController<MainActivity> start() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return c;
	}

	private static void propound(MainActivity main, String question) throws Exception {
		press(main.findViewById(R.id.main_menu), 2, 3, 0, 1);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The propound dialog must hold exactly one text field.
		List<EditText> fields = new ArrayList<EditText>();
		collect(d.getWindow().getDecorView(), fields);
		assertEquals(1, fields.size());
		fields.get(0).setText(question);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Walks the view tree depth first, collecting every EditText.
	 */
	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Presses the cell at row, col of a MainMenu/FooterMenu with touch events, as a finger would. */
	private static void press(View menu, int rows, int cols, int row, int col) {
		press(menu, rows, cols, row, col, MotionEvent.ACTION_UP);
	}

	private static void press(View menu, int rows, int cols, int row, int col, int end) {
		// The centre of the cell: for example, column 1 of 3 on a 300-pixel-wide menu gives
		// 300*1.5/3 = 150.
		float x = menu.getWidth() * (col + 0.5f) / cols;
		float y = menu.getHeight() * (row + 0.5f) / rows;
		long t = SystemClock.uptimeMillis();
		// DOWN and then the end action at the same point and time. An `ACTION_CANCEL` end lets a
		// test check that a cancelled press opens nothing.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, end, x, y, 0));
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles the main looper so that work posted by the button handler runs before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog d) {
		// Dialogs that are not alerts count as having an empty message.
		CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
		return m == null ? "" : m.toString();
	}

	/** The alert dialogs shown so far whose message holds text, in the order they came. */
	private static List<AlertDialog> dialogs(String text) {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (message(d).contains(text))
				found.add((AlertDialog) d);
		}
		return found;
	}

	/** Lets replies that are on their way arrive. */
	private static void idle() throws Exception {
		// Fifteen rounds of idling, each followed by a 20 ms sleep, give about 300 ms for replies.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
