/*
 * Keeps one process-wide array of games with their answers. It refetches from the server when the
 * array is empty or when the last successful fetch, timed in private shared preferences, is at
 * least ten minutes old. loadGamesAnswers either answers the listener at once from the cache, or
 * calls onRequestStarts, sends the "getanswers" request and parses the reply into Game objects.
 * clear drops the array so the next load fetches again.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.data.Game;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnswersCache
{
	public interface LoadGamesAnswersListener
	{
		public void onRequestStarts();
		public void onGamesAnswersLoaded(Game[] games);
		public void onGamesError(int error);
	}
	
	private static final String ACTION_GETANSWERS = "getanswers";
	private static final String PREFS_GROUP = "reloadCache";

	private static Game[] games = null;

	/**
	 * 10 * 60 * 1000 = 600000 ms.
	 */
	private static final int RELOAD_INTERVAL = 10 * 60 * 1000;
	private static final String LAST_TIME_ANSWERS = "lastTimeAnswers";

	public static void clear()
	{
		games = null;
	}

	public static void loadGamesAnswers(final BaseNetworkActivity holder, final LoadGamesAnswersListener listener)
	{
		final SharedPreferences prefs = holder.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
		// With no stored time the default 0 forces a fetch; after a fetch at time t, a call at
		// t+599999 uses the cache and one at t+600000 refetches.
		if (games == null || 
				(new Date()).getTime() - prefs.getLong(LAST_TIME_ANSWERS, 0) >= RELOAD_INTERVAL)
		{
			listener.onRequestStarts();
			holder.getRemoting().httpGameGet(ACTION_GETANSWERS, new HashMap<String, String>(), new String[]{"action", "username", "protover"}, 
				new RemoteInteraction.RemoteInteractionCallback()
				{
					@Override
					public void onSuccess(String text)
					{
						// A failed parse leaves games null and the timestamp unchanged, so the
						// next call fetches again.
						games = parseGamesAnswers(text);
						if (games != null)
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong(LAST_TIME_ANSWERS, (new Date()).getTime());
							editor.commit();
							listener.onGamesAnswersLoaded(games);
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
			listener.onGamesAnswersLoaded(games);
	}

	/**
	 * A "Game:" line starts a new game and later "  Answer:" and "  Comment:" lines attach to it.
	 * An answer line before any game makes the whole result null, and unmatched lines are skipped.
	 * For example, "Game: 7;10-20-30;Why?" gives id 7, question "Why?" and GameDate(30, 20, 10),
	 * the three numbers passed in reverse. Digit runs beyond int range make parseInt throw
	 * NumberFormatException.
	 */
	private static Game[] parseGamesAnswers(String text)
	{
		ArrayList<Game> list = new ArrayList<>();
		Game lastGame = null;

		String[] gamelines = text.split("\n");
		Pattern patternGame = Pattern.compile("Game: (\\d+);(\\d+)\\-(\\d+)\\-(\\d+);(.+)");
		// The trailing fourth field is matched but not kept; a line without it falls to the next
		// pattern and is marked not answered.
		Pattern patternAnswerOpened = Pattern.compile("  Answer: (\\d+);(\\d+);([^;]+);\\d+");
		Pattern patternAnswerNotOpened = Pattern.compile("  Answer: (\\d+);(\\d+);([^;]+)");
		Pattern patternComment = Pattern.compile("  Comment: ([^\n]+)");
		Matcher m;
		for (String gameline : gamelines)
		{
			m = patternGame.matcher(gameline);
			if (m != null && m.matches())
			{
				if (m.groupCount() == 5)
				{
					lastGame = new Game(Integer.parseInt(m.group(1)), m.group(5),
						new Game.GameDate(Integer.parseInt(m.group(4)),  Integer.parseInt(m.group(3)),  Integer.parseInt(m.group(2))));
					list.add(lastGame);
				}
				else
					return null;
			}
			else
			{
				m = patternAnswerOpened.matcher(gameline);
				if (m != null && m.matches())
				{
					if (lastGame != null)
					{
						if (m.groupCount() == 3)
						{
							lastGame.addAnswer(new Answer(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), new int[0], m.group(3)));
						}
						else
							return null;
					}
					else
						return null;
				}
				else
				{
					m = patternAnswerNotOpened.matcher(gameline);
					if (m != null && m.matches())
					{
						if (lastGame != null)
						{
							if (m.groupCount() == 3)
							{
								Answer ans = new Answer(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), new int[0], m.group(3));
								ans.setNotAnswered();
								lastGame.addAnswer(ans);
							}
							else
							return null;
						}
						else
							return null;
					}
					else
					{
						m = patternComment.matcher(gameline);
						// A comment line before any game is ignored rather than failing the parse.
						if (m != null && m.matches() && lastGame != null)
							lastGame.setComment(m.group(1));
					}
				}
			}
		}

		// An empty reply gives an empty array, not null, so it is cached and timed as a success.
		return list.toArray(new Game[0]);
	}
}
