/*
 * The online setup screen. Once sign-in succeeds, it registers itself for turn-based match updates
 * and loads the invited, my-turn and completed matches; every update or removal triggers a full
 * reload. startMatch packs the chosen board and mode into variant bits and creates an auto-matched
 * match, and ResultCallbackInitiate handles the result. A match picked in the inbox, like a
 * created one, goes through launchMultiplayer into GameActivity with its id, a new-match flag and
 * the variant. Every action that needs the Games API checks sign-in first and shows a toast
 * otherwise.
 */
package com.ixvavik.war.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvavik.war.R;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.online.ResultCallbackInitiate;
import com.ixvavik.war.online.ResultCallbackList;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import java.util.Locale;

/**
 * Online setup: creates turn-based matches and opens the match inbox, achievements and
 * leaderboards.
 */
public class OnlineActivity extends BaseAppActivity implements OnTurnBasedMatchUpdateReceivedListener
{
	/**
	 * Variant bits read back by GameOnlineTurnBased.getXMLFile and getVictoryMode.
	 */
	private static final int VARIANT_MAP_1941 = 16;
	/**
	 * Each match has exactly one map bit and one mode bit set, so the income board in SHORT mode
	 * gives 32 | 512 = 544.
	 */
	private static final int VARIANT_MAP_1941_INCOME = 32;
	private static final int VARIANT_MODE_CLASSIC = 256;
	private static final int VARIANT_MODE_SHORT = 512;

	/**
	 * Set in onCreate, so it refers to the most recently created online screen.
	 */
	private static OnlineActivity onlineActivity;

	public static OnlineActivity getOnlineActivity()
	{
		return onlineActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		googleServicesCheck(true);

		// Set before the layout is inflated, because SetupOnlineFrame reads it on its first layout.
		onlineActivity = this;

		setContentView(R.layout.app_online);

		initMenu();
	}

	@Override
	public void onSignInSucceeded()
	{
		loadMatches();
	}

	@Override
	public void onSignInFailed()
	{
		Log.v("war", "sign in failed");
	}

	private void loadMatches()
	{
		// While registered, match updates arrive in onTurnBasedMatchReceived and
		// onTurnBasedMatchRemoved, and each of them calls back into this method.
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);

		// ResultCallbackList reads the my-turn matches, the invitations and the completed matches.
		Games.TurnBasedMultiplayer.loadMatchesByStatus(getApiClient(), new int[] {
				TurnBasedMatch.MATCH_TURN_STATUS_INVITED,
				TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN,
				TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE }).setResultCallback(new ResultCallbackList());
	}

	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match)
	{
		// Any received match re-reads the whole list instead of patching a single entry.
		loadMatches();
	}

	@Override
	public void onTurnBasedMatchRemoved(String matchId)
	{
		loadMatches();
	}

	public void updateTurnCount(int turnCount)
	{
		TextView inbox = (TextView)findViewById(R.id.app_text_inbox);
		// A count above zero uses the formatted label, for example 3 gives the inbox string with
		// 3; zero or less uses the plain label.
		String label = turnCount > 0 ? getString(R.string.app_text_inbox_count, turnCount) : getString(R.string.app_text_inbox);

		inbox.setText(label.toUpperCase(Locale.getDefault()));
	}

	/**
	 * Board and mode go into the match variant; the online mode pages are CLASSIC and SHORT.
	 */
	public void startMatch(View view)
	{
		if (!checkSignedIn())
		{
			return;
		}

		// Any board name other than the income file falls back to the plain 1941 bit.
		int variant = "1941_income.xml".equals(WarSettings.getMapOnline()) ? VARIANT_MAP_1941_INCOME : VARIANT_MAP_1941;

		// Every mode other than SHORT is sent as CLASSIC.
		variant |= WarSettings.getGameModeOnline() == Victory.Mode.SHORT ? VARIANT_MODE_SHORT : VARIANT_MODE_CLASSIC;

		// createAutoMatchCriteria(1, 1, 0) asks for exactly one auto-matched opponent and sets no
		// exclusive role bits.
		Games.TurnBasedMultiplayer.createMatch(getApiClient(), TurnBasedMatchConfig.builder()
				.setVariant(variant)
				.setAutoMatchCriteria(TurnBasedMatchConfig.createAutoMatchCriteria(1, 1, 0))
				.build()).setResultCallback(new ResultCallbackInitiate());
	}

	public void launchMultiplayer(String matchId, boolean isNew, int variant)
	{
		GameActivity.startOnline(this, matchId, isNew, variant);
	}

	public void errorGameCreate(Status status)
	{
		Toast.makeText(this, getString(R.string.app_online_error_create, status.getStatusCode()), Toast.LENGTH_LONG).show();
	}

	public void showOffline(View view)
	{
		// Finishing this screen is the whole switch back to offline play.
		finish();
	}

	public void showInbox(View view)
	{
		if (checkSignedIn())
		{
			// A match picked here comes back through onActivityResult with REQUEST_MATCHES.
			startActivityForResult(Games.TurnBasedMultiplayer.getInboxIntent(getApiClient()), REQUEST_MATCHES);
		}
	}

	public void showAchievements(View view)
	{
		if (checkSignedIn())
		{
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}

	public void showLeaderboards(View view)
	{
		if (checkSignedIn())
		{
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_id_wins)), REQUEST_LEADERBOARDS);
		}
	}

	private boolean checkSignedIn()
	{
		if (!isSignedIn())
		{
			// Shows a short toast and stops the caller, so no Games call is made while signed out.
			Toast.makeText(this, R.string.app_online_signed_out, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		super.onActivityResult(requestCode, responseCode, intent);

		// A match picked in the inbox opens like a newly created one.
		if (requestCode == REQUEST_MATCHES && responseCode == Activity.RESULT_OK && intent != null)
		{
			TurnBasedMatch match = intent.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);

			if (match != null)
			{
				// A match with no data has never had a turn saved, so it opens as new; any data
				// means an existing game to load.
				launchMultiplayer(match.getMatchId(), match.getData() == null, match.getVariant());
			}
		}
	}
}
