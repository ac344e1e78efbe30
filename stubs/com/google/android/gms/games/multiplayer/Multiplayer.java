/*
 * Stand-in for Google Play services in this project (Multiplayer), written from its callers.
 */
package com.google.android.gms.games.multiplayer;

public interface Multiplayer
{
	/** Extra of the inbox screen's result: the TurnBasedMatch the player picked. */
	String EXTRA_TURN_BASED_MATCH = "com.google.android.gms.games.multiplayer.TURN_BASED_MATCH";
}
