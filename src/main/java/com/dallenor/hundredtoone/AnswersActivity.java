/*
 * Shows one past game's board with every answer revealed. onCreate hides ads, then either hands
 * off to registration or loads answers through AnswersCache. When the games arrive, fillGame picks
 * the one whose id equals the "gameId" extra, sizes the board to its answer count, and fills the
 * rows in ascending point order. Answers not marked answered are highlighted. A load error or a
 * missing game shows a toast and finishes the activity.
 */
package com.dallenor.hundredtoone;

import android.os.Bundle;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.data.Game;

public class AnswersActivity extends BaseBoardActivity
{
	public final static String EXTRA_GAME_ID = "gameId";

	private Game currentGame = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		enableAds(false);
		
		// openRegActivityIfNeed already finishes this activity when it starts registration, so
		// games load only when it returns false.
		if (!openRegActivityIfNeed())
			loadGames();
	}

	private void loadGames()
	{
		AnswersCache.loadGamesAnswers(this, new AnswersCache.LoadGamesAnswersListener()
		{
			@Override
			public void onRequestStarts()
			{
				showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
			}
			
			@Override
			public void onGamesAnswersLoaded(Game[] games) 
			{
				hideProgressDialog();
				fillGame(games);
			}
			
			@Override
			public void onGamesError(int error) 
			{
				networkingError(error);
				finish();
			}
		});
	}
	
	private void fillGame(Game[] games)
	{
		int gameId = getGameId();
		
		for (Game g: games)
		{
			if (g.getId() == gameId)
			{
				currentGame = g;
				break;
			}
		}

		if (currentGame == null)
		{
			networkingError(R.string.error_internal);
			finish();
			return;
		}
		
		Answer[] answers = currentGame.getAnswers();
		// The board is sized to the answer count before initForCurrentGame writes rows 0 to n-1
		// into it.
		boardView.setAnswersCount(answers.length);
		initForCurrentGame();
		boardView.requestLayout();
	}
	
	private int getGameId()
	{
		// Bundle.getInt returns 0 when the key is absent, so a missing extra looks for a game with
		// id 0.
		return getIntent().getExtras().getInt(EXTRA_GAME_ID);
	}

	private void initForCurrentGame()
	{
		setQuestion(currentGame.getQuestion());
		
		Answer[] answers = currentGame.getAnswers();
		// Sorts in place, so row 0 holds the lowest-scoring answer.
		Answer.sortByPointsAsc(answers);
		int line = 0;
		for (Answer ans : answers) {
			boardView.setOpenedRow(line, ans);
			if(!ans.isAnswered())
				boardView.setHighlight(line);
			line++;
		}
	}
}
