/*
 * Stand-in for Google Play services in this project (TurnBasedMatch), written from its callers.
 * A match is a snapshot taken when the service hands it out; it does not change afterwards.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface TurnBasedMatch extends Parcelable
{
	int MATCH_STATUS_ACTIVE = 1;
	int MATCH_STATUS_COMPLETE = 2;
	int MATCH_STATUS_EXPIRED = 3;
	int MATCH_STATUS_CANCELED = 4;

	/** Asks loadMatchesByStatus for invitations; the stand-in never has any. */
	int MATCH_TURN_STATUS_INVITED = 0;
	int MATCH_TURN_STATUS_MY_TURN = 1;
	int MATCH_TURN_STATUS_THEIR_TURN = 2;
	int MATCH_TURN_STATUS_COMPLETE = 3;

	String getMatchId();
	int getVariant();
	/** Null until the first turn is taken. */
	byte[] getData();
	int getStatus();
	/** Relative to the signed-in player. */
	int getTurnStatus();
	ArrayList<Participant> getParticipants();
	/** A new list each call, in join order. */
	ArrayList<String> getParticipantIds();
	String getParticipantId(String playerId);
	Participant getParticipant(String participantId);
}
