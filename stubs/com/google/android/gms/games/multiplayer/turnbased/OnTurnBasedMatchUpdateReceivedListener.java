/*
 * Stand-in for Google Play services in this project (OnTurnBasedMatchUpdateReceivedListener),
 * written from its callers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener
{
	void onTurnBasedMatchReceived(TurnBasedMatch match);
	void onTurnBasedMatchRemoved(String matchId);
}
