/*
 * Robolectric tests of play against the GameServer. GameslistActivity lists the active games.
 * GameActivity's board checks typed answers, opens rows, plays sounds as PrefsStore allows and
 * reports errors in dialogs. AnswerslistActivity and AnswersActivity show ended games in full. The
 * 640x360dp qualifier fixes the screen size that the scrolling assertions depend on. `setUp`
 * registers a user and records each game's end date, and `restoreEndDates` writes them back for
 * tests that end a game. Private board fields and the SoundPool are read by reflection, and
 * `answer` blocks until no ProgressDialog shows.
 */
package com.dallenor.hundredtoone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.view.GameBoardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import gameserver.GameServer;

/** Play (list, board, answer check, sounds) and the answers of games, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class GameTest {

	private GameServer server;
	private String login;
	private List<LocalDate> ends;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		login = TestSupport.register();
		// The snapshot list is unmodifiable and LocalDate is immutable, so the recorded dates
		// cannot change when a test assigns a new `end`.
		ends = server.games.stream().map(g -> g.end).toList();
	}

	/** A test may end a game on the server; the others find it as the data file has it. */
	@After
	public void restoreEndDates() {
		// Restores by index, so this relies on `server.games` keeping its order.
		for (int i = 0; i < ends.size(); i++)
			server.games.get(i).end = ends.get(i);
	}

	@Test
	public void playListOpensTheClosedBoardOfTheChosenGame() throws Exception {
		GameslistActivity list = Robolectric.buildActivity(GameslistActivity.class).setup().get();
		// Only games 1 and 2 are listed, in that order; game 0 appears instead among the ended
		// games in the answers list.
		TestSupport.waitFor(() -> list.getItems().size() == 2);
		assertEquals(server.games.get(1).question, list.getItems().get(0).get("title"));
		assertEquals(server.games.get(2).question, list.getItems().get(1).get("title"));
		ListView lv = list.getListView();
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		// List item 1 is `server.games.get(2)`, which carries game id 3.
		assertEquals(3, next.getIntExtra(GameActivity.EXTRA_GAME_ID, 0));

		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		// All six rows start closed, with null text.
		TestSupport.waitFor(() -> rows(game).size() == 6);
		assertEquals(server.games.get(2).question, ((TextView) game.findViewById(R.id.question_id)).getText().toString());
		for (Answer row : rows(game))
			assertNull(row.getText());
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_user_answer_text_id).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_user_answer_button_id).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.ad_frame).getVisibility());
	}

	@Test
	public void rightAnswerInAnySpellingOpensItsRowAndPlaysLineOpen() throws Exception {
		GameActivity game = openGame(3);
		ShadowSoundPool sounds = sounds(game);
		// Each pair is the typed spelling and the row text it must open. Case, extra spaces and
		// another spelling such as " фонарь " for Фонарик are all accepted.
		String[][] said = {{"Спальный МЕШОК", "Спальный мешок"}, {"Плащ-Палатка", "Плащ-палатка"}, {" фонарь ", "Фонарик"},
			{"ПАЛАТКА", "Палатка"}};
		Set<String> opened = new HashSet<>();
		for (String[] s : said) {
			// Cleared so that each pass checks only this answer's sound.
			sounds.clearPlayed();
			answer(game, s[0]);
			opened.add(s[1]);
			for (Answer row : rows(game))
				assertTrue(row.getText() == null || opened.contains(row.getText()));
			// Every open row is one already answered, and the count of open rows matches the count
			// of answers.
			assertEquals(opened.size(), rows(game).stream().filter(r -> r.getText() != null).count());
			assertEquals("", ((TextView) game.findViewById(R.id.game_user_answer_text_id)).getText().toString());
			assertTrue(sounds.wasResourcePlayed(R.raw.line_open));
		}
		List<Answer> rows = rows(game);
		assertEquals("Палатка", rows.get(5).getText());
		assertEquals(30, rows.get(5).getPoints());
		assertEquals(20, rows.get(3).getPoints());
		// The server records answer ids 301, 303, 305 and 306 as opened for game 3.
		assertEquals(Set.of(301, 303, 305, 306), server.users.get(login).opened.get(3));

		// The last opened row (the bottom one) is scrolled into view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ScrollView sv = (ScrollView) game.findViewById(R.id.scroll_id);
		Rect rc = ((GameBoardView) game.findViewById(R.id.board)).getAnswerRowPosition(5);
		assertTrue(sv.getHeight() < rc.top);
		assertTrue(sv.getScrollY() > 0);
		// Row 5 lies below the visible height of the 360dp screen, so the view scrolls until the
		// row's bottom meets its bottom edge: `scrollY` equals `rc.bottom` minus the height.
		assertEquals(rc.bottom - sv.getHeight(), sv.getScrollY());
	}

	@Test
	public void wrongAnswerIsRejectedWithoutTheServerAndSoundsFollowTheSettings() throws Exception {
		GameActivity game = openGame(2);
		ShadowSoundPool sounds = sounds(game);
		// The server would take this spelling, but the board's checksums do not know it.
		List<String> spellings = server.games.get(1).answers.get(0).spellings;
		spellings.add("лошадь");
		// The finally block removes the added spelling again, so other tests see the original
		// list.
		try {
			answer(game, "Лошадь");
		} finally {
			spellings.remove("лошадь");
		}
		assertEquals(game.getString(R.string.info_invalid_answer, "Лошадь"), ShadowToast.getTextOfLatestToast());
		// No opened answers are recorded for game 2, so the check stopped before any request
		// reached the server.
		assertNull(server.users.get(login).opened.get(2));
		assertTrue(sounds.wasResourcePlayed(R.raw.wrong));
		assertFalse(sounds.wasResourcePlayed(R.raw.line_open));

		sounds.clearPlayed();
		// Both sound settings are off, so neither the wrong answer nor the right "ПёС", which
		// opens Собака in row 3, plays anything.
		PrefsStore.setSoundValid(game, false);
		PrefsStore.setSoundInvalid(game, false);
		answer(game, "Лошадь");
		answer(game, "ПёС");
		assertEquals("Собака", rows(game).get(3).getText());
		assertFalse(sounds.wasResourcePlayed(R.raw.wrong));
		assertFalse(sounds.wasResourcePlayed(R.raw.line_open));
	}

	@Test
	public void answerErrors() throws Exception {
		GameActivity game = openGame(2);
		answer(game, "кот1 ok!");
		// The message lists each rejected character, separated by spaces; the typed space is not
		// among them.
		assertEquals(game.getString(R.string.error_invalid_answer_symbols, "1 o k !"), message());
		assertEquals(game.getString(R.string.alert_title_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		answer(game, "кошка");
		assertEquals("Кошка", rows(game).get(4).getText());
		answer(game, "КОТ");
		// КОТ matches the row that "кошка" already opened, so the board reports it as existing.
		assertEquals(game.getString(R.string.error_answer_already_exists), message());
		// Meanwhile the user opened another answer elsewhere: the reloaded games show it.
		server.users.get(login).opened.get(2).add(203);
		// Closing the error reloads the games, which brings in answer 203 (Попугай, row 2) while
		// Кошка stays open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "Попугай".equals(rows(game).get(2).getText()));
		assertEquals("Кошка", rows(game).get(4).getText());

		// The game ends on the server while its board is open.
		server.games.get(1).end = LocalDate.now().minusDays(1);
		answer(game, "собака");
		assertEquals(game.getString(R.string.error_game_not_active), message());
		// The refused answer adds nothing: only 201 and 203 are recorded.
		assertEquals(Set.of(201, 203), server.users.get(login).opened.get(2));
	}

	@Test
	public void answersListEndedGamesAndOpenTheirFullBoard() throws Exception {
		GameActivity game = openGame(3);
		answer(game, "спальник");
		answer(game, "фонарь");
		GameServer.Game played = server.games.get(2);
		played.end = LocalDate.now().minusDays(1);
		AnswerslistActivity list = Robolectric.buildActivity(AnswerslistActivity.class).setup().get();
		TestSupport.waitFor(() -> list.getItems().size() == 2);
		ListView lv = list.getListView();
		// Per list row: opened answers, total rows and points. The played game has 2 of 6 rows for
		// 28 points (Спальный мешок 20 plus Фонарик 8), and game 0 has 0 of 5 for 0.
		int[][] counts = {{0, 5, 0}, {2, 6, 28}};
		for (int i = 0; i < 2; i++) {
			GameServer.Game g = i == 0 ? server.games.get(0) : played;
			String info = list.getString(R.string.info_game_answer, counts[i][0], counts[i][1], counts[i][2],
				String.format("%02d.%02d.%d", g.end.getDayOfMonth(), g.end.getMonthValue(), g.end.getYear()));
			View item = lv.getAdapter().getView(i, null, lv);
			assertEquals(g.question, ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
			assertEquals(g.comment == null ? info : info + "\n" + g.comment,
				((TextView) item.findViewById(android.R.id.text2)).getText().toString());
		}

		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		// The answers board is started for a result, so it is read from the for-result record.
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(AnswersActivity.class.getName(), next.getComponent().getClassName());
		AnswersActivity board = Robolectric.buildActivity(AnswersActivity.class, next).setup().get();
		TestSupport.waitFor(() -> rows(board).size() == 6);
		assertEquals(played.question, ((TextView) board.findViewById(R.id.question_id)).getText().toString());
		String[] texts = {"Плащ-палатка", "Фонарик", "Котелок", "Спальный мешок", "Рюкзак", "Палатка"};
		int[] points = {5, 8, 12, 20, 25, 30};
		// Private `highlights` list read by reflection: unanswered rows are marked TRUE and
		// answered rows null.
		List<?> highlights = (List<?>) field(board.findViewById(R.id.board), "highlights");
		for (int i = 0; i < 6; i++) {
			Answer row = rows(board).get(i);
			assertEquals(texts[i], row.getText());
			assertEquals(points[i], row.getPoints());
			// Rows run from 5 to 30 points, so rows 1 and 3 are Фонарик and Спальный мешок, the
			// two this user answered.
			boolean answered = i == 1 || i == 3;
			assertEquals(answered, row.isAnswered());
			assertEquals(answered ? null : Boolean.TRUE, highlights.get(i));
		}
		assertEquals(View.GONE, board.findViewById(R.id.ad_frame).getVisibility());
	}

	private GameActivity openGame(int id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra(GameActivity.EXTRA_GAME_ID, id);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// Returns as soon as the board holds any rows.
		TestSupport.waitFor(() -> !rows(game).isEmpty());
		return game;
	}

	/** Types the answer, presses the check button and waits until no check is in progress. */
	private static void answer(GameActivity game, String text) throws Exception {
		((TextView) game.findViewById(R.id.game_user_answer_text_id)).setText(text);
		game.findViewById(R.id.game_user_answer_button_id).performClick();
		// Only a showing ProgressDialog counts as busy, so an alert or a toast ends the wait.
		TestSupport.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog && d.isShowing());
		});
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails at once if the latest alert was already dismissed.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Answer> rows(BaseBoardActivity activity) {
		// Reads the board's private `answers` field, so renaming it breaks these tests.
		return (List<Answer>) field(activity.findViewById(R.id.board), "answers");
	}

	private static ShadowSoundPool sounds(GameActivity game) {
		// Goes through GameActivity's `soundMgr` to its `mSoundPool`, both by name.
		return shadowOf((android.media.SoundPool) field(field(game, "soundMgr"), "mSoundPool"));
	}

	private static Object field(Object owner, String name) {
		try {
			// `getDeclaredField` searches only the runtime class itself, not its superclasses. A
			// missing field becomes an AssertionError.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
