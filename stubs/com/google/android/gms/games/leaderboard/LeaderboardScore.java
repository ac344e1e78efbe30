/*
 * Stand-in for Google Play services in this project (LeaderboardScore), written from its callers.
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore
{
	long getRawScore();
}
