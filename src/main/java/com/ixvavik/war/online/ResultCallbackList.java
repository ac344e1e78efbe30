/*
 * Processes the loaded match list. It collects the active matches where it is the local player's
 * turn, removes cached match files that belong to none of them, and reports to OnlineActivity the
 * count of my-turn matches plus turn-based invitations. It also credits a leaderboard win for each
 * expired completed match the local player did not time out of. mActiveMatches is rebuilt on each
 * result and read only by the cache check, so addToList must run first.
 */
package com.ixvavik.war.online;

import android.os.Environment;
import android.util.Log;

import com.ixvavik.war.app.OnlineActivity;
import com.ixvavik.war.save.SendWar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultCallbackList implements ResultCallback<TurnBasedMultiplayer.LoadMatchesResult> {

	private List<TurnBasedMatch> mActiveMatches;
	
	@Override
	public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
		// process matches
		mActiveMatches = new ArrayList<TurnBasedMatch>(); 
		LoadMatchesResponse response = result.getMatches();
		TurnBasedMatchBuffer myTurnMatches = response.getMyTurnMatches();
		// Must precede checkDeleteCache; with an empty list every cache file would be deleted.
		addToList(myTurnMatches);
		checkDeleteCache(SendWar.CACHE_DIR);
		InvitationBuffer buffer = response.getInvitations();
		// Counts every my-turn match, not only the active ones kept in the list.
		int turnCount = myTurnMatches.getCount() + getTurnBasedCount(buffer);
		OnlineActivity.getOnlineActivity().updateTurnCount(turnCount);
		// Buffers are closed once read; the completed-matches buffer is fetched afterwards from
		// the same response, which is closed last.
		myTurnMatches.close();
		buffer.close();
		myTurnMatches = response.getCompletedMatches();
		checkForExpired(myTurnMatches);
		myTurnMatches.close();
		response.close();
	}

	private int getTurnBasedCount(InvitationBuffer buffer) {
		int count = 0;
		Iterator<Invitation> iterator = buffer.iterator();
		while (iterator.hasNext()) {
			Invitation invite = iterator.next();
			if (invite.getInvitationType() == 1) { // turn-based invitation
				count++;
			}
		}
		return count;
	}

	private void checkForExpired(TurnBasedMatchBuffer buffer) {
		Iterator<TurnBasedMatch> iterator = buffer.iterator();
		while (iterator.hasNext()) {
			TurnBasedMatch match = iterator.next();
			// An expired match is credited as a win unless the local player was the one who went
			// unresponsive.
			if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
				if (!weTimedOut(match)) { // we won
					handleExpiredWin(match);
				}
			}
		}
	}

	private void handleExpiredWin(TurnBasedMatch match) {
		Log.v("war", "handleExpiredWin " + match.getMatchId());
		GoogleApiClient apiClient = OnlineActivity.getOnlineActivity().getApiClient();
		// Dismissing removes the match from the player's match list, so a later load does not
		// credit the same expired win again.
		Games.TurnBasedMultiplayer.dismissMatch(apiClient, match.getMatchId());
		Leaderboards.incrementLeaderboardBackground(OnlineActivity.getOnlineActivity());
	}
	
	private boolean weTimedOut(TurnBasedMatch match) {
		GoogleApiClient apiClient = OnlineActivity.getOnlineActivity().getApiClient();
		// Maps the signed-in player's ID to this match's participant ID before looking up that
		// participant's status.
		String localParticipantId = match.getParticipantId(Games.Players.getCurrentPlayerId(apiClient));
		Participant you = match.getParticipant(localParticipantId);
		return you.getStatus() == 6; // unresponsive
	}

	private void addToList(TurnBasedMatchBuffer buffer) {
		Iterator<TurnBasedMatch> iterator = buffer.iterator();
		while (iterator.hasNext()) {
			TurnBasedMatch match = iterator.next();
			if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
				mActiveMatches.add(match);
			}
		}
	}

	private void checkDeleteCache(String cachePath) {
		// A cache file is kept only if its name, such as abc plus CACHE_FILE_EXT, yields the ID of
		// a listed active my-turn match, so files of matches waiting on another player's turn are
		// removed.
		File saveFolder = new File(Environment.getExternalStorageDirectory(), cachePath);
		if (saveFolder.exists()) {
			File[] fileEntries = saveFolder.listFiles(); 
			for (File child : fileEntries) {
				// The file name minus the CACHE_FILE_EXT suffix is taken as the match ID; a name
				// shorter than the suffix throws.
				String matchID = child.getName().substring(0, child.getName().length() - SendWar.CACHE_FILE_EXT.length());
				if (!hasMatch(matchID)) {
					child.delete(); // delete this match file
				}
			}
		}
	}

	private boolean hasMatch(String matchID) {
	    for (TurnBasedMatch match : mActiveMatches) {
	    	if (match.getMatchId().equals(matchID)) {
	    		return true;
	    	}
	    }
	    return false;
	}

}
