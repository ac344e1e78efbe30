/*
 * Plays a free-for-all game through the Play helpers and has faction 3 capture four cities during
 * its combat stage. It then advances until the game is over and checks what GamesStandIn recorded:
 * the rising sun achievement unlocked, one step towards a hundred wins, and no Axis victory.
 */
package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.games.GamesStandIn;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;

/**
 * Achievements earned in play reach the Play Games stand-in through the signed-in game screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class AchievementsTest
{
	@Test
	public void japanWinningFreeForAllUnlocksRisingSunAndCountsAWin() throws Exception
	{
		// Clears anything GamesStandIn recorded in earlier tests, so the single step checked below
		// comes from this game alone.
		GamesStandIn.reset();
		Play.startHumanGame(Victory.Mode.FFA);
		Game game = GameActivity.getGame();
		Play.advanceTo(3, Game.STAGE_COMBAT);
		City[] cities = game.getBoard().getCities();
		// Faction 3 captures the territories holding the first four cities while its combat stage
		// runs.
		for (int city : new int[] { 0, 1, 2, 3 })
			Play.capture(cities[city].getParent(), 3);
		Play.advanceTo(2, Game.STAGE_MANEUVER);
		assertTrue(game.getVictory().isGameOver());

		assertTrue(GamesStandIn.isUnlocked("achievement_risingsun"));
		assertEquals(1, GamesStandIn.getSteps("achievement_100wins"));
		// a free-for-all is no side's victory
		assertFalse(GamesStandIn.isUnlocked("achievement_axis_victory"));
	}
}
