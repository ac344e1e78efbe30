/*
 * Stand-in for Google Play services in this project (the Games entry points), written from its
 * callers. Every service is the in-memory one in GamesStandIn.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public final class Games
{
	public static final Achievements Achievements = GamesStandIn.ACHIEVEMENTS;
	public static final Players Players = GamesStandIn.PLAYERS;
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = GamesStandIn.TURN_BASED;
	public static final Leaderboards Leaderboards = GamesStandIn.LEADERBOARDS;

	private Games()
	{
	}
}
