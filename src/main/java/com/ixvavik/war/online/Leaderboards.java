/*
 * Credits a win on the wins leaderboard: checkForVictory treats an online game that ends while the
 * turn is not local as won, and incrementLeaderboardBackground loads the player's current score on
 * a worker thread, then submits it plus one.
 */
package com.ixvavik.war.online;

import android.util.Log;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.google.GoogleBaseActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;

import java.util.concurrent.TimeUnit;

public class Leaderboards {

	public static void afterGameOver() {
		checkForVictory();
	}

	private static void checkForVictory() {
		if (GameActivity.getGameActivity().isGameOnline()) {
			if (!GameActivity.getGameActivity().getGameOnline().isLocalTurn()) { // we won
				incrementLeaderboardBackground(GameActivity.getGameActivity());
			}
		}
	}
	
	public static void incrementLeaderboardBackground(final GoogleBaseActivity activity) {
		// await blocks, so the whole read-then-submit runs on its own thread and the caller
		// returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				GoogleApiClient apiClient = activity.getApiClient();
				String leId = activity.getResources().getString(R.string.leaderboard_id_wins);
				com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult leScore = null;
				int attempts = 0;
				// Retries until a load succeeds or BACKGROUND_RETRY_MAX attempts are used, each
				// waiting at most TIMEOUT_SECONDS; with a maximum of zero nothing is submitted.
				while (attempts < GameOnline.BACKGROUND_RETRY_MAX && (leScore == null || !leScore.getStatus().isSuccess())) {
					// all-time span, social collection
					PendingResult<com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult> scoreResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
							apiClient, 
							leId,
							2,
							1);
					leScore = scoreResult.await(GameOnline.TIMEOUT_SECONDS, TimeUnit.SECONDS);
					attempts++;
				}
				if (leScore != null) {
						long val = 1;
						// A stored raw score of 7 submits 8; a result without a score, including
						// one from a failed last attempt, submits 1.
						if (leScore.getScore() != null) {
							Log.v("war", "get leaderboard = " + leScore.getScore().getRawScore());
							val = leScore.getScore().getRawScore() + 1;
						}
						Log.v("war", "submit leaderboard = " + val);
						Games.Leaderboards.submitScore(apiClient, leId, val);
				}
			}
		}).start();
	}
	
}
