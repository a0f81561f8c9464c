/*
 * Keeps the game list in one static array that every caller shares. The list is fetched again when
 * the array is missing or when the last successful load is ten minutes old or more. loadGames
 * either hands back the array at once or starts a request, and parseGames turns the reply into
 * Game objects. checkAnswer sends one guess. When the server confirms it, openAnswer writes the
 * answer into the cached game, so a later cached load shows it opened. All results go to listener
 * callbacks, and onRequestStarts is called before each network request.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.data.Game;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide static cache of the games that can be played.
 */
public class GamesCache
{
	public interface LoadGamesListener
	{
		public void onRequestStarts();
		public void onGamesLoaded(Game[] games);
		public void onGamesError(int error);
	}

	public interface CheckAnswerListener
	{
		public void onRequestStarts();
		public void onError(int error);
		public void onAnswerValid(int answerId, String answer);
		public void onAnswerInvalid(String answer);
	}

	private static final String ACTION_GETGAMES = "getgames";
	private static final String ACTION_CHECKANSWER = "checkanswer";
	private static final String PREFS_GROUP = "reloadCache";
	private static final String LAST_TIME_GAMES = "lastTimeGames";
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final int RELOAD_INTERVAL = 10 * 60 * 1000;

	/**
	 * Null means nothing is cached. A successful parse sets it; clear() and a reply that fails to
	 * parse set it back to null.
	 */
	private static Game[] games = null;

	public static void clear()
	{
		games = null;
	}

	public static void loadGames(final BaseNetworkActivity holder, final LoadGamesListener listener)
	{
		final SharedPreferences prefs = holder.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
		// The timestamp lives in shared preferences and so outlives the process, but the array
		// does not, so a fresh process always reloads. A missing timestamp reads as 0, which makes
		// the age huge and forces a request.
		if (games == null ||
				(new Date()).getTime() - prefs.getLong(LAST_TIME_GAMES, 0) >= RELOAD_INTERVAL)
		{
			listener.onRequestStarts();
			holder.getRemoting().httpGameGet(ACTION_GETGAMES, new HashMap<String, String>(), new String[]{"action", "username", "protover"},
				new RemoteInteraction.RemoteInteractionCallback()
				{
					@Override
					public void onSuccess(String text)
					{
						// The assignment comes before the null check, so an unparsable reply also
						// drops the previous cache. On a network error the cache and the timestamp
						// stay as they were, so the next call tries again.
						games = parseGames(text);
						if (games != null)
						{
							prefs.edit().putLong(LAST_TIME_GAMES, (new Date()).getTime()).commit();
							listener.onGamesLoaded(games);
						}
						else
							listener.onGamesError(R.string.error_internal);
					}

					@Override
					public void onError(int error)
					{
						listener.onGamesError(error);
					}
				});
		}
		else
			listener.onGamesLoaded(games);
	}

	public static void checkAnswer(final String answer, final int gameId, BaseNetworkActivity holder, final CheckAnswerListener listener)
	{
		listener.onRequestStarts();
		Map<String, String> args = new HashMap<String, String>();
		args.put("answer", answer);
		args.put("game_id", String.format("%d", gameId));
		holder.getRemoting().httpGamePost(ACTION_CHECKANSWER, args, new String[]{"action", "answer", "game_id", "username", "protover"},
			new RemoteInteraction.RemoteInteractionCallback()
			{
				@Override
				public void onSuccess(String text)
				{
					// find() searches anywhere in the reply; group 2 is the answer's text up to
					// the end of its line.
					Matcher m = Pattern.compile("Answer: (\\d+);([^\n]+)").matcher(text);
					if (!m.find())
					{
						listener.onError(R.string.error_internal);
						return;
					}
					int answerId = Integer.parseInt(m.group(1));
					// Updates the cached Answer in place before the listener runs, so the listener
					// already finds the opened text in the cache.
					openAnswer(gameId, answerId, m.group(2));
					listener.onAnswerValid(answerId, m.group(2));
				}

				@Override
				public void onError(int error)
				{
					// A wrong guess comes back as this error resource and becomes onAnswerInvalid
					// with the text the user typed; every other error passes through unchanged.
					if (error == R.string.error_invalid_answer)
						listener.onAnswerInvalid(answer);
					else
						listener.onError(error);
				}
			});
	}

	/**
	 * Opens each answer with a matching id in each game with a matching id. Does nothing when the
	 * cache is empty, e.g. after clear().
	 */
	private static void openAnswer(int gameId, int answerId, String text)
	{
		if (games == null) return;
		for (Game game : games)
		{
			if (game.getId() != gameId) continue;
			for (Answer ans : game.getAnswers())
			{
				if (ans.getId() == answerId) ans.open(text);
			}
		}
	}

	/**
	 * "Game: 7;2026-12-31;Q" starts a game that ends on 31.12.2026. "  Answer: 4;20;1,2" is a closed
	 * answer with the checksums of its spellings, "  Answer: 4;20;1,2;word" one already opened.
	 */
	private static Game[] parseGames(String text)
	{
		ArrayList<Game> list = new ArrayList<Game>();
		Game lastGame = null;
		Pattern patternGame = Pattern.compile("Game: (\\d+);(\\d+)\\-(\\d+)\\-(\\d+);(.+)");
		Pattern patternAnswer = Pattern.compile("  Answer: (\\d+);(\\d+);([\\d,]*)(;([^;]+))?");
		// Lines that match neither pattern are skipped, and each answer line attaches to the
		// nearest game line above it.
		for (String line : text.split("\n"))
		{
			Matcher m = patternGame.matcher(line);
			if (m.matches())
			{
				// The date groups come in year, month, day order and are passed to GameDate
				// reversed, as day, month, year.
				lastGame = new Game(Integer.parseInt(m.group(1)), m.group(5),
					new Game.GameDate(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2))));
				list.add(lastGame);
				continue;
			}
			m = patternAnswer.matcher(line);
			if (m.matches())
			{
				// An answer line before any game line makes the whole reply invalid, which
				// loadGames reports as an internal error.
				if (lastGame == null) return null;
				// An empty checksum list gives an empty array rather than one empty string, which
				// parseLong would reject.
				String[] parts = m.group(3).isEmpty() ? new String[0] : m.group(3).split(",");
				int[] crcs = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					crcs[i] = (int) Long.parseLong(parts[i]);
				lastGame.addAnswer(new Answer(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), crcs, m.group(5)));
			}
		}
		// An empty reply yields an empty, non-null array, and that counts as a successful load.
		return list.toArray(new Game[0]);
	}
}
