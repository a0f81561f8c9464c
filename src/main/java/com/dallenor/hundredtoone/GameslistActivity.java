/*
 * Lists the cached games by question, loading them through GamesCache unless registration is
 * pending, and opens GameActivity for the tapped game's id. A load error is reported and closes
 * the screen.
 */
package com.dallenor.hundredtoone;

import android.content.Intent;
import android.os.Bundle;

import com.dallenor.hundredtoone.data.Game;

import java.util.Map;

public class GameslistActivity extends BaseListActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setDescriptionText(getResources().getString(R.string.info_games));
		// When this returns true, no load is started here.
		if (!openRegActivityIfNeed())
			loadGames();
	}

	private void loadGames()
	{
		GamesCache.loadGames(this, new GamesCache.LoadGamesListener()
		{
			@Override
			public void onRequestStarts()
			{
				showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
			}

			@Override
			public void onGamesLoaded(Game[] games)
			{
				hideProgressDialog();
				// Clearing first keeps a repeated delivery from listing the games twice.
				clearList();
				for (Game game : games)
					addItem(game.getQuestion(), game.getId());
			}

			@Override
			public void onGamesError(int error)
			{
				networkingError(error);
				finish();
			}
		});
	}

	@Override
	public void onItemClicked(Map<String, ?> objectInfo)
	{
		Intent intent = new Intent(this, GameActivity.class);
		// objectId is the game id that was given to addItem above.
		intent.putExtra(GameActivity.EXTRA_GAME_ID, (Integer) objectInfo.get("objectId"));
		startActivity(intent);
	}
}
