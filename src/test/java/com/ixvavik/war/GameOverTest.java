package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.ui.InterfacePrompt;

/**
 * A classic game played with the stage button until the Allies hold Berlin and Tokyo: it ends on
 * the game-over screen at the end of the last Axis turn's combat, and then takes no more turns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameOverTest
{
	@Test
	public void classicGameEndsOnGameOverScreen() throws Exception
	{
		GameActivity activity = Play.startHumanGame(Victory.Mode.CLASSIC);
		Game game = GameActivity.getGame();
		// Faction 2 is the United Kingdom.
		playTo(game, 2, Game.STAGE_COMBAT);
		City[] cities = game.getBoard().getCities();
		// the United Kingdom takes Berlin and Tokyo
		Play.capture(cities[2].getParent(), 2);
		Play.capture(cities[4].getParent(), 2);
		// Faction 4's noncombat move is never reached: the loop stops at game over.
		playTo(game, 4, Game.STAGE_MANEUVER);

		// Japan's combat was the Axis' last chance; the game ended there
		assertTrue(game.getVictory().isGameOver());
		// Faction 3, Japan, whose combat ended the game.
		assertEquals(3, game.getCurrentTurn().getID());
		assertEquals(Game.STAGE_MANEUVER, game.getCurrentStage());
		assertEquals("ALLIES WIN", Play.gameOverText());
		Play.pause(2000);
		StartApp.screenshot(activity.getWindow().getDecorView(), "gameover");

		// After game over, a 3 s hold changes neither the turn nor the stage.
		assertFalse(pressStageButton(game));
		assertEquals(3, game.getCurrentTurn().getID());
		assertEquals(Game.STAGE_MANEUVER, game.getCurrentStage());
	}

	/** Holds the stage button stage after stage, closing the prompts, until the stage or game over. */
	private static void playTo(Game game, int faction, int stage)
	{
		// Ends on game over as well as on the target, so the target may never be reached.
		while (!game.getVictory().isGameOver() && (game.getCurrentTurn().getID() != faction || game.getCurrentStage() != stage))
		{
			InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
			if (prompt.isVisible())
			{
				// an alert's one button is at the bottom right
				Play.touch(prompt, MotionEvent.ACTION_DOWN, prompt.getWidth() - 4, prompt.getHeight() - 4);
				Play.touch(prompt, MotionEvent.ACTION_UP, prompt.getWidth() - 4, prompt.getHeight() - 4);
			}
			else if (game.getCurrentStage() == Game.STAGE_INCOME)
				Play.waitForIncome();
			else
				pressStageButton(game);
		}
	}

	/** Holds the stage button until the stage changes (true) or for 3 s (false), then lets go. */
	private static boolean pressStageButton(Game game)
	{
		View button = GameActivity.getInterfaceView().getStageButton();
		// Taken before the press, so any change of turn or stage counts as an advance.
		int turn = game.getCurrentTurn().getID(), stage = game.getCurrentStage();
		Play.touch(button, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f);
		boolean advanced = Play.waitFor(() -> game.getCurrentTurn().getID() != turn || game.getCurrentStage() != stage, 3000);
		// The button is held a little longer after the change before it is released.
		Play.pause(300);
		Play.touch(button, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f);
		return advanced;
	}
}
