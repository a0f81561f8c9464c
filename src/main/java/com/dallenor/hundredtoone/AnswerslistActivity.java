/*
 * Lists every cached game as a two-line item. The second line counts answered answers out of all,
 * sums their points, adds the game's end date, and appends the game's comment when there is one.
 * Tapping an item opens AnswersActivity for that game's id, and a request code of 1 is used.
 * Loading goes through AnswersCache after the registration check, and a load error shows a toast
 * and finishes the screen.
 */
package com.dallenor.hundredtoone;

import android.content.Intent;
import android.os.Bundle;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.data.Game;

import java.util.Map;

public class AnswerslistActivity extends BaseListActivity
{
	@Override
	public String getCommentKeyInObjInfo()
	{
		// A non-null key makes the base list use the two-line layout, binding its second line to
		// the "description" entry that addItem stores.
		return "description";
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setDescriptionText(getResources().getString(R.string.info_answers));
		if (!openRegActivityIfNeed())
			loadGames();
	}

	private void loadGames()
	{
		AnswersCache.loadGamesAnswers(this,  new AnswersCache.LoadGamesAnswersListener()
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
				fillGames(games);
			}
			
			@Override
			public void onGamesError(int error) 
			{
				networkingError(error);
				finish();
			}
		});
	}
	
	private void fillGames(Game[] games)
	{
		clearList();

		for (Game game : games)
		{
			int answeredCount = 0;
			int pointsInTotal = 0;
			for (Answer ans : game.getAnswers())
			{
				if (ans.isAnswered())
				{
					++answeredCount;
					pointsInTotal += ans.getPoints();
				}
			}
			
			// Example: answers worth 10 (answered), 5 (not answered) and 20 (answered) give
			// answeredCount 2 of 3 and pointsInTotal 30.
			String comment = getString(R.string.info_game_answer, answeredCount, game.getAnswers().length, pointsInTotal, game.getEnds().asString());
			if (game.getComment() != null)
				comment = String.format("%s\n%s", comment, game.getComment());
			addItem(game.getQuestion(), comment, game.getId());
		}
	}
	
	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		// "objectId" holds the Integer game id that addItem stored for this row.
		Integer id = (Integer)objectInfo.get("objectId");
		
		Intent showContent = new Intent(this, AnswersActivity.class);
		showContent.putExtra(AnswersActivity.EXTRA_GAME_ID, id);
		startActivityForResult(showContent, 1);
	}
}
