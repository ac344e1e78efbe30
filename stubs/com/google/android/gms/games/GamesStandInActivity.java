/*
 * Stand-in for Google Play services in this project (the service's own screens: match inbox,
 * achievements, leaderboard), written from their callers. Each screen is a plain list; tapping a
 * match in the inbox returns it under Multiplayer.EXTRA_TURN_BASED_MATCH.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.List;

public class GamesStandInActivity extends Activity
{
	static final String SCREEN_INBOX = "inbox";
	static final String SCREEN_ACHIEVEMENTS = "achievements";
	static final String SCREEN_LEADERBOARD = "leaderboard";
	private static final String EXTRA_SCREEN = "screen";
	private static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

	private List<TurnBasedMatch> mMatches;

	static Intent intent(GoogleApiClient client, String screen)
	{
		return new Intent(client.getContext(), GamesStandInActivity.class).putExtra(EXTRA_SCREEN, screen);
	}

	static Intent leaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return intent(client, SCREEN_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String screen = getIntent().getStringExtra(EXTRA_SCREEN);
		String title;
		List<String> rows = new ArrayList<String>();
		if (SCREEN_INBOX.equals(screen))
		{
			title = "Matches";
			mMatches = GamesStandIn.getMatches();
			for (TurnBasedMatch match : mMatches)
				rows.add(match.getMatchId() + "  " + turnLabel(match.getTurnStatus()));
		}
		else if (SCREEN_ACHIEVEMENTS.equals(screen))
		{
			title = "Achievements";
			rows.addAll(GamesStandIn.achievementRows());
		}
		else
		{
			title = "Leaderboard";
			// Shows only the local player's own score, unlike the Play Games leaderboard screen,
			// which lists other players' scores too.
			Long score = GamesStandIn.getScore(getIntent().getStringExtra(EXTRA_LEADERBOARD_ID));
			if (score != null)
				rows.add(GamesStandIn.LOCAL_PLAYER_NAME + "  " + score);
		}

		TextView heading = new TextView(this);
		heading.setText(title);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		if (mMatches != null)
		{
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					setResult(RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, mMatches.get(position)));
					finish();
				}
			});
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(heading);
		layout.addView(list);
		setContentView(layout);
	}

	private static String turnLabel(int turnStatus)
	{
		switch (turnStatus)
		{
			case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN:
				return "your turn";
			case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN:
				return "their turn";
			default:
				return "complete";
		}
	}
}
