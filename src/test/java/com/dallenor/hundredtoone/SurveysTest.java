/*
 * Checks the surveys screen against the shared test game server. It lists open surveys the user
 * has not answered, in server order, and each answer sent through a dialog is stored on the server
 * and drops its row. An unregistered open starts registration for result. An empty answer is
 * refused on the device. A survey that ended after loading gives an error and leaves the list.
 * Answering the last one shows an info dialog whose OK closes the screen. openSurveys computes the
 * expected ids from server data, shown reads them off the list, and answer drives the dialog.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

	/**
	 * Shared across tests. A test that changes a survey's end date restores it in a finally block.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	private SurveyslistActivity open() {
		return Robolectric.buildActivity(SurveyslistActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), SurveyslistActivity.class)).setup().get();
	}

	/** The ids of the open surveys the user has not answered, as the stand-in holds them. */
	private List<Integer> openSurveys(String login) {
		List<Integer> ids = new ArrayList<>();
		// A survey counts as open while its end date is today or later, so one ending today is
		// still listed.
		for (GameServer.Survey s : server.surveys)
			if (!s.end.isBefore(LocalDate.now()) && !server.users.get(login).surveyAnswers.containsKey(s.id))
				ids.add(s.id);
		return ids;
	}

	private List<Integer> shown(SurveyslistActivity activity) {
		List<Integer> ids = new ArrayList<>();
		// Each row's "objectId" holds the survey id as an Integer.
		for (Map<String, ?> item : activity.getItems())
			ids.add((Integer) item.get("objectId"));
		return ids;
	}

	/** Clicks the row, types the answer into the dialog's field and presses its positive button. */
	private void answer(SurveyslistActivity activity, int position, String text) {
		ListView list = activity.getListView();
		// The adapter builds the row view that performItemClick needs for this position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the clicked row's title.
		assertEquals(activity.getItems().get(position).get("title"), shadowOf(dialog).getMessage().toString());
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work. Server replies still need waitFor.
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void answeredSurveyIsStoredAndLeavesTheList() throws Exception {
		String login = TestSupport.register();
		SurveyslistActivity activity = open();
		List<Integer> expected = openSurveys(login);
		// The expected list is computed from the server before loading finishes, and the shown
		// list must equal it.
		TestSupport.waitFor(() -> !activity.getItems().isEmpty());
		assertEquals(expected, shown(activity));

		int id = expected.get(0);
		answer(activity, 0, "Яблоко");
		TestSupport.waitFor(() -> server.users.get(login).surveyAnswers.containsKey(id));
		// The server store and the list update happen at different moments, so each gets its own
		// wait.
		TestSupport.waitFor(() -> !shown(activity).contains(id));
		assertEquals("Яблоко", server.users.get(login).surveyAnswers.get(id));
		// The remaining rows keep their order.
		assertEquals(expected.subList(1, expected.size()), shown(activity));
	}

	@Test
	public void unregisteredOpenLeadsToRegistrationThenLoads() throws Exception {
		Activity first = open();
		// Opened without a registration, the screen starts RegistrationActivity for result.
		Intent started = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
		// Back from registration without registering: nothing to show, the screen closes.
		shadowOf(first).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(first.isFinishing());

		SurveyslistActivity activity = open();
		Intent reg = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Nothing loads before registration.
		assertTrue(activity.getItems().isEmpty());
		String login = TestSupport.register();
		// RESULT_OK after registering makes the screen load its surveys.
		shadowOf(activity).receiveResult(reg, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> !activity.getItems().isEmpty());
		assertEquals(openSurveys(login), shown(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyEndedAndLastAnswers() throws Exception {
		String login = TestSupport.register();
		SurveyslistActivity activity = open();
		TestSupport.waitFor(() -> !activity.getItems().isEmpty());
		List<Integer> ids = shown(activity);
		// Two surveys are needed: one to end early and one to answer last.
		assertTrue("needs two open surveys", ids.size() >= 2);

		// An empty answer is refused before it reaches the server.
		answer(activity, 0, "");
		assertEquals(activity.getString(R.string.answer_empty), ShadowToast.getTextOfLatestToast());
		// Nothing reached the server, and the list is unchanged.
		assertTrue(server.users.get(login).surveyAnswers.isEmpty());
		assertEquals(ids, shown(activity));

		// The first survey ends after the list loaded: the error, and the list drops it.
		GameServer.Survey ended = null;
		for (GameServer.Survey s : server.surveys)
			if (s.id == ids.get(0)) ended = s;
		LocalDate end = ended.end;
		// The end date moves to yesterday after the list has loaded, so the server refuses the
		// answer. The finally block puts it back for later tests.
		ended.end = LocalDate.now().minusDays(1);
		try {
			answer(activity, 0, "Дача");
			TestSupport.waitFor(() -> !shown(activity).contains(ids.get(0)));
			assertEquals(activity.getString(R.string.error_survey_not_active), ShadowToast.getTextOfLatestToast());
			assertFalse(server.users.get(login).surveyAnswers.containsKey(ids.get(0)));
			assertEquals(ids.subList(1, ids.size()), shown(activity));

			// Answering the rest leaves none: the info dialog, and OK closes the screen.
			for (int id : ids.subList(1, ids.size())) {
				// indexOf is used because positions shift as rows leave.
				answer(activity, shown(activity).indexOf(id), "Отдых");
				TestSupport.waitFor(() -> server.users.get(login).surveyAnswers.containsKey(id));
			}
			// The wait skips any progress dialog and looks for the info_no_surveys message.
			TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& activity.getString(R.string.info_no_surveys).equals(
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		} finally {
			ended.end = end;
		}
		// The screen stays open until OK is pressed.
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
