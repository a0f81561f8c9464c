/*
 * Base for title-less screens built on the shared board layout. onCreate inflates the layout,
 * keeps the GameBoardView and creates an ad helper. The lifecycle overrides forward start, pause,
 * resume and destroy to that helper. Subclasses decide whether ads appear, can inflate game
 * controls into the input area, and set the question text.
 */
package com.dallenor.hundredtoone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallenor.ad.AdActivityHelper;
import com.dallenor.hundredtoone.view.GameBoardView;

public class BaseBoardActivity extends BaseNetworkActivity
{
	private AdActivityHelper adHelper;

	protected GameBoardView boardView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baseboard);

		boardView = (GameBoardView) findViewById(R.id.board);

		adHelper = new AdActivityHelper(this);
	}

	protected void enableAds(boolean show)
	{
		// true loads ads from the selector URL into the placeholder; false hides the whole ad
		// frame.
		if (show)
			adHelper.showAds(RemoteInteraction.getAdSelectorUrl(this), R.id.ad_placeholder_id);
		else
			findViewById(R.id.ad_frame).setVisibility(View.GONE);
	}

	protected void enableInput()
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.inputs_placeholder_id);
		LayoutInflater.from(this).inflate(R.layout.part_game_controls, ll);
	}

	public void setQuestion(String question)
	{
		TextView textView = (TextView) findViewById(R.id.question_id);
		textView.setText(question);
	}

	public void animateOpeningRow(int line)
	{
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
		adHelper.onStart();
	}

	@Override
	protected void onPause()
	{
		adHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		adHelper.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The board is cleaned up first, then the ad helper, and the platform's onDestroy runs
		// last.
		boardView.cleanUp();
		adHelper.onDestroy();
		super.onDestroy();
	}
}
