/*
 * Stand-in for Google Play services in this project (Games.TurnBasedMultiplayer), written from
 * its callers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.List;

public interface TurnBasedMultiplayer
{
	/** getMatch() is null when the status is not a success. */
	interface InitiateMatchResult extends Result
	{
		TurnBasedMatch getMatch();
	}

	interface LoadMatchResult extends Result
	{
		TurnBasedMatch getMatch();
	}

	interface UpdateMatchResult extends Result
	{
		TurnBasedMatch getMatch();
	}

	interface LoadMatchesResult extends Result
	{
		LoadMatchesResponse getMatches();
	}

	PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config);
	PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId);
	/** statuses are MATCH_TURN_STATUS_* values; matches in other turn states are left out. */
	PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] statuses);
	/** A null pendingParticipantId passes the turn to the auto-match seat, i.e. the opponent. */
	PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId);
	PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId);
	PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData, List<ParticipantResult> results);
	void dismissMatch(GoogleApiClient client, String matchId);
	void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener);
	void unregisterMatchUpdateListener(GoogleApiClient client);
	Intent getInboxIntent(GoogleApiClient client);
}
