/*
 * Checks the nominations screen against the shared test game server. Opening it must list every
 * server nomination in server order, and clicking the first must open a dialog holding a table: a
 * header row, then the ranked players, with the registered user's row drawn in a different colour.
 * openTop drives the screen and returns that table, and cell reads one TextView by row and view
 * id. Each test registers a user before opening the screen. A player added to the server is
 * removed again before the test ends.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NominationsTest {

	/**
	 * The four view ids every table row carries. The loops run over this array so every cell of a
	 * row is checked alike, and the long-name test sums the widths of every id except the name.
	 */
	private static final int[] CELLS = {R.id.user_position, R.id.user_points, R.id.user_games, R.id.user_name};

	/**
	 * One server object shared by every test, because TestSupport.server() starts it only on the
	 * first call. Anything a test adds to it must be taken out again.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// Besides returning the server, this sets the device's ANDROID_ID and clears GamesCache
		// and AnswersCache before each test.
		server = TestSupport.server();
	}

	/** Opens the screen, checks its list, clicks the first nomination and returns the table its dialog shows. */
	private TableLayout openTop(String title) throws Exception {
		// setup() takes the activity through create, start and resume, so its loading has begun
		// when this returns.
		NominationsActivity activity = Robolectric.buildActivity(NominationsActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), NominationsActivity.class)).setup().get();
		// Nominations arrive from network threads. waitFor idles the main looper until the row
		// count matches the server, trying up to 1000 times with 20 ms sleeps before failing with
		// "timed out".
		TestSupport.waitFor(() -> activity.getItems().size() == server.nominations.size());
		for (int i = 0; i < server.nominations.size(); i++) {
			Map<String, ?> item = activity.getItems().get(i);
			// Rows keep server order, with "title" holding the nomination's name and "objectId"
			// its id.
			assertEquals(server.nominations.get(i).name, item.get("title"));
			assertEquals(server.nominations.get(i).id, item.get("objectId"));
		}
		ListView list = activity.getListView();
		// performItemClick needs a row view, so the adapter builds the one for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// ProgressDialog is an AlertDialog subclass, so a loading dialog can be the latest one.
		// The wait goes on until the latest dialog is not a ProgressDialog and carries the
		// nomination's title.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
			&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a ScrollView whose first child is the table. Both casts fail if
		// that layout changes.
		return (TableLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
	}

	/**
	 * Row 0 is the header. findViewById searches only that row's subtree.
	 */
	private static TextView cell(TableLayout table, int row, int id) {
		return (TextView) table.getChildAt(row).findViewById(id);
	}

	@Test
	public void nominationShowsTopPlayersWithTheUsersRowHighlighted() throws Exception {
		// The login is kept to find the user's own row below.
		String login = TestSupport.register();
		TableLayout table = openTop(server.nominations.get(0).name);

		for (int id : CELLS) {
			// Header cells have a text shadow and opaque white text, unlike body rows.
			assertTrue(shadowOf(cell(table, 0, id).getPaint()).getShadowRadius() > 0);
			assertEquals(0xFFFFFFFF, cell(table, 0, id).getCurrentTextColor());
		}
		assertEquals(table.getContext().getString(R.string.nomination_player), cell(table, 0, R.id.user_name).getText().toString());
		// The stand-in's players come first, in its order; the new user (no points) is further down.
		assertEquals("1", cell(table, 1, R.id.user_position).getText().toString());
		assertEquals("Анна", cell(table, 1, R.id.user_name).getText().toString());
		assertEquals("420", cell(table, 1, R.id.user_points).getText().toString());
		assertEquals("12", cell(table, 1, R.id.user_games).getText().toString());
		// Counts rows whose name equals the user's login. Exactly one must exist.
		int own = 0;
		for (int row = 1; row < table.getChildCount(); row++) {
			// The header takes row 0, so positions are 1-based and equal the row index: row 3
			// shows "3".
			assertEquals(String.valueOf(row), cell(table, row, R.id.user_position).getText().toString());
			boolean mine = login.equals(cell(table, row, R.id.user_name).getText().toString());
			if (mine) own++;
			for (int id : CELLS) {
				assertEquals(0f, shadowOf(cell(table, row, id).getPaint()).getShadowRadius(), 0f);
				// Body cells have no shadow. The user's row is opaque yellow 0xFFFFFF00 and every
				// other row opaque white 0xFFFFFFFF.
				assertEquals(mine ? 0xFFFFFF00 : 0xFFFFFFFF, cell(table, row, id).getCurrentTextColor());
			}
		}
		assertEquals(1, own);
	}

	@Test
	public void longNameIsTrimmedToTheNameColumn() throws Exception {
		TestSupport.register();
		// With 1000 points this player is expected at row 1, ahead of the 420-point player, who
		// then moves to row 2.
		GameServer.Player p = new GameServer.Player();
		// A ten-letter name repeated 30 times gives 300 characters, far wider than any column.
		p.name = "Константин".repeat(30);
		p.points = 1000;
		p.games = 1;
		server.players.add(p);
		TableLayout table;
		// The finally block takes the player off the shared server even if opening fails, so later
		// tests see the usual ranking.
		try {
			table = openTop(server.nominations.get(0).name);
		} finally {
			server.players.remove(p);
		}
		TextView name = cell(table, 1, R.id.user_name);
		String shown = name.getText().toString();
		// The shown name must be a non-empty, strictly shorter prefix of the full name. It is also
		// passed as the failure message.
		assertTrue(shown, shown.length() > 0 && shown.length() < p.name.length() && p.name.startsWith(shown));
		// The name column's budget is three quarters of the screen width, minus the max widths of
		// the other three columns. For a 480 px screen that is 360 px less the position, points
		// and games widths.
		int rest = table.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		for (int id : CELLS)
			if (id != R.id.user_name) rest -= cell(table, 1, id).getMaxWidth();
		// It fits the width left by the other columns, and one more letter would not.
		int pads = name.getPaddingLeft() + name.getPaddingRight() + 1;
		assertTrue(name.getPaint().measureText(shown) + pads <= rest);
		// One more letter must overflow, so the trim keeps as many letters as fit and no fewer.
		assertTrue(name.getPaint().measureText(p.name.substring(0, shown.length() + 1)) + pads > rest);
		// A short name stays whole.
		assertEquals("Анна", cell(table, 2, R.id.user_name).getText().toString());
	}
}
