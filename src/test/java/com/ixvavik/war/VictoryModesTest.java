package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;

/**
 * Who wins each victory mode, and when: the condition is met on the board, and the game ends at
 * the maneuver stage of the turn the mode names, not before. Factions: 0 Russia, 1 Germany,
 * 2 United Kingdom, 3 Japan, 4 United States; cities: 0 Moscow, 1 London, 2 Berlin,
 * 3 Washington, 4 Tokyo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class VictoryModesTest
{
	private Game mGame;
	private Victory mVictory;

	private void start(int mode)
	{
		Play.startHumanGame(mode);
		mGame = GameActivity.getGame();
		mVictory = mGame.getVictory();
		// The mode's type must match the page index it was started from.
		assertEquals(mode, mVictory.getMode().getType());
	}

	private void capture(int city, int faction)
	{
		// A city is captured by capturing its parent territory.
		Play.capture(mGame.getBoard().getCities()[city].getParent(), faction);
	}

	/** Plays on to the faction's maneuver stage; true if the game ended there. */
	private boolean endsAtManeuver(int faction)
	{
		Play.advanceTo(faction, Game.STAGE_MANEUVER);
		// Any earlier game over stops advanceTo on another faction's turn, so this is then false.
		return mVictory.isGameOver() && mGame.getCurrentTurn().getID() == faction;
	}

	@Test
	public void classicAxisNeedsTwoAlliedCitiesAndWinsAfterTheLastAlliedTurn() throws Exception
	{
		start(Victory.Mode.CLASSIC);
		// Captures are made during Germany's combat stage.
		Play.advanceTo(1, Game.STAGE_COMBAT);
		capture(0, 1);
		assertFalse(mVictory.isVictoryMetTeam(1));
		capture(1, 1);
		assertTrue(mVictory.isVictoryMetTeam(1));
		assertFalse(mVictory.isVictoryMetTeam(2));
		// The condition is met during Germany's turn, yet the game ends only at the United States'
		// maneuver.
		for (int faction = 1; faction < 4; faction++)
			assertFalse(endsAtManeuver(faction));
		assertTrue(endsAtManeuver(4));
		assertEquals("AXIS WIN", Play.gameOverText());
	}

	@Test
	public void shortNeedsOneKeyCityAndARetakeUndoesIt() throws Exception
	{
		start(Victory.Mode.SHORT);
		Play.advanceTo(1, Game.STAGE_COMBAT);
		// Washington is no key city in this mode
		capture(3, 1);
		assertFalse(mVictory.isVictoryMetTeam(1));
		capture(0, 1);
		assertTrue(mVictory.isVictoryMetTeam(1));
		Play.advanceTo(2, Game.STAGE_COMBAT);
		// the United Kingdom frees Moscow and takes Berlin
		capture(0, 2);
		// Retaking Moscow returns it to Russia, not to the United Kingdom.
		assertEquals(Game.FACTIONS[0], mGame.getBoard().getCities()[0].getParent().getCurrentFaction());
		assertFalse(mVictory.isVictoryMetTeam(1));
		capture(2, 2);
		assertTrue(mVictory.isVictoryMetTeam(2));
		assertFalse(endsAtManeuver(2));
		// The condition is met on the United Kingdom's turn; the game ends at Japan's maneuver.
		assertTrue(endsAtManeuver(3));
		assertEquals("ALLIES WIN", Play.gameOverText());
	}

	@Test
	public void dominationNeedsEveryAxisTerritory() throws Exception
	{
		start(Victory.Mode.DOMINATION);
		Play.advanceTo(2, Game.STAGE_COMBAT);
		// key cities alone do nothing here
		capture(2, 2);
		capture(4, 2);
		assertFalse(mVictory.isVictoryMetTeam(2));
		Territory last = null;
		// Captures every owned land territory of team 1 but the last. The last one is kept for the
		// separate check below.
		for (Territory territory : mGame.getBoard().getTerritories())
		{
			if (territory.isWater() || territory.getCurrentFaction() == null || territory.getCurrentFaction().getTeam() != 1)
				continue;
			if (last != null)
				Play.capture(last, 2);
			last = territory;
		}
		assertFalse(mVictory.isVictoryMetTeam(2));
		Play.capture(last, 2);
		assertTrue(mVictory.isVictoryMetTeam(2));
		assertFalse(mVictory.isVictoryMetTeam(1));
		assertFalse(endsAtManeuver(2));
		assertTrue(endsAtManeuver(3));
		assertEquals("ALLIES WIN", Play.gameOverText());
	}

	@Test
	public void freeForAllIsWonByOneFactionHoldingEveryCityOnceTheOthersHavePlayed() throws Exception
	{
		start(Victory.Mode.FFA);
		Play.advanceTo(1, Game.STAGE_COMBAT);
		capture(0, 1);
		capture(1, 1);
		capture(3, 1);
		assertFalse(mVictory.isVictoryMetTeam(Game.FACTIONS[1].getTeam()));
		capture(4, 1);
		// Only Germany's team has met the condition.
		for (int faction = 0; faction < 5; faction++)
			assertEquals(faction == 1, mVictory.isVictoryMetTeam(Game.FACTIONS[faction].getTeam()));
		// Every other faction, Russia included, plays first, so the game ends at Russia's maneuver
		// in the next round.
		for (int faction = 1; faction < 5; faction++)
			assertFalse(endsAtManeuver(faction));
		assertTrue(endsAtManeuver(0));
		assertEquals("GERMANY WINS", Play.gameOverText());
	}
}
