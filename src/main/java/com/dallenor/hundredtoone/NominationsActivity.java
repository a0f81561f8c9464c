/*
 * Fetches the list of nominations when opened and shows one row for each. Tapping a row fetches
 * that nomination's top players and shows them as a table in a dialog. Both requests send the
 * stored login when there is one. Column widths are made equal across rows: every row is measured
 * first, then each column gets its largest width.
 */
package com.dallenor.hundredtoone;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.dallenor.hundredtoone.view.NominationItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the nominations; a click shows the table of the nomination's top players.
 */
public class NominationsActivity extends BaseListActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		hideDescription();

		showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
		// A failure here reports the error and closes the screen, while a failed top request below
		// leaves the list open.
		remoting.httpTopGet("nominations", getPlayer(), null, null, new RemoteInteraction.RemoteInteractionCallback()
		{
			@Override
			public void onSuccess(String data)
			{
				hideProgressDialog();
				// Each "Nomination: id;title" line becomes one item, and its id comes back later
				// as objectId.
				Matcher m = Pattern.compile("Nomination: (\\d+);([^\n]+)").matcher(data);
				while (m.find())
					addItem(m.group(2), Integer.parseInt(m.group(1)));
			}

			@Override
			public void onError(int error)
			{
				networkingError(error);
				finish();
			}
		});
	}

	private String getPlayer()
	{
		PrefsStore.Credentials creds = PrefsStore.getCredentials(this);
		// Null when no credentials are saved, so the requests are made with a null player.
		return creds == null ? null : creds.getLogin();
	}

	@Override
	public void onItemClicked(final Map<String, ?> objectInfo)
	{
		showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
		remoting.httpTopGet("top", getPlayer(), (Integer) objectInfo.get("objectId"), null, new RemoteInteraction.RemoteInteractionCallback()
		{
			@Override
			public void onSuccess(String data)
			{
				hideProgressDialog();
				// The dialog title is the tapped item's title entry.
				showTop((String) objectInfo.get("title"), data);
			}

			@Override
			public void onError(int error)
			{
				networkingError(error);
			}
		});
	}

	private void showTop(String title, String data)
	{
		TableLayout table = new TableLayout(this);
		List<NominationItemView> rows = new ArrayList<NominationItemView>();
		// The header is made first and measured along with the data rows, so a label wider than
		// every value sets its column's width.
		NominationItemView header = addRow(table, rows);
		int wPos = header.setPos(getString(R.string.nomination_position));
		int wPoints = header.setPoints(getString(R.string.nomination_points));
		int wGames = header.setGames(getString(R.string.nomination_games));
		header.setUser(getString(R.string.nomination_player));
		header.setAllBold();

		// "Player: 1;120;4;name" is one row; a trailing ";1" marks the user's own row.
		Matcher m = Pattern.compile("Player: (\\d+);(\\d+);(\\d+);([^;\n]+)(;1)?").matcher(data);
		while (m.find())
		{
			NominationItemView row = addRow(table, rows);
			// The set methods return the width each cell needs, so the running maxima end as the
			// widest cell of each column.
			wPos = Math.max(wPos, row.setPos(m.group(1)));
			wPoints = Math.max(wPoints, row.setPoints(m.group(2)));
			wGames = Math.max(wGames, row.setGames(m.group(3)));
			row.setUser(m.group(4));
			// Group 5 is null unless the ";1" suffix is present.
			if (m.group(5) != null) row.setHighlight();
		}

		// The player column gets what is left of three quarters of the screen width. For example,
		// a 480-pixel screen with widths 40, 60 and 50 gives it 360 - 150 = 210.
		int wUser = getResources().getDisplayMetrics().widthPixels * 3 / 4 - wPos - wPoints - wGames;
		// Widths can be applied only after every row is parsed, because a later row may widen a
		// column.
		for (NominationItemView row : rows)
		{
			row.setWidthPos(wPos);
			row.setWidthPoints(wPoints);
			row.setWidthGames(wGames);
			row.correctForWidthUser(wUser);
		}

		// The table scrolls inside the dialog when there are more players than fit.
		ScrollView sv = new ScrollView(this);
		sv.addView(table);
		new AlertDialog.Builder(this).setTitle(title).setView(sv)
			.setPositiveButton(android.R.string.ok, null).show();
	}

	private NominationItemView addRow(TableLayout table, List<NominationItemView> rows)
	{
		NominationItemView row = (NominationItemView) LayoutInflater.from(this).inflate(R.layout.nomination_item, table, false);
		table.addView(row);
		rows.add(row);
		return row;
	}
}
