package com.ixvavik.war.online;

import android.util.Log;

import com.ixvavik.war.app.OnlineActivity;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

/**
 * Handles the result of creating or joining a turn-based match: a zero status code logs the match
 * and its participants and hands the match to OnlineActivity, and any other code is logged and
 * passed to its error handler.
 */
public class ResultCallbackInitiate implements ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> {
	
	@Override
	public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
		if (result.getStatus().getStatusCode() == 0) {
			// start game
			TurnBasedMatch match = result.getMatch();
			Log.v("war", "onResult match status = " + match.getStatus());
			for (Participant part : match.getParticipants()) {
				Log.v("war", "" + part.getDisplayName() + " => " + part.getStatus());
			}
			// A match that carries no data yet is launched as new.
			boolean isNew = match.getData() == null;
			OnlineActivity.getOnlineActivity().launchMultiplayer(match.getMatchId(), isNew, match.getVariant());
		} else {
			Log.v("war", "InitiateMatchResult error = " + result.getStatus());
			OnlineActivity.getOnlineActivity().errorGameCreate(result.getStatus());
		}
	}

}
