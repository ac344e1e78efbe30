package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.unit.Unit;

/**
 * Computer players (types 1 and 2 on the setup screen) play their own turns through the game's
 * code and pass the turn on, to a human or to the next computer, also after a save is reopened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ComputerPlayersTest
{
	/**
	 * Two minutes per computer turn; the full round below waits four times as long.
	 */
	private static final long TURN_MILLIS = 120000;

	/** Russia, a fast computer, plays its first turn and the game stops at Germany, a human. */
	@Test
	public void computerTurnReachesHuman() throws Exception
	{
		AppActivity app = Play.startApp();
		// By faction index: Russia a fast computer, Germany human, the other three computers.
		setPlayers(2, 0, 1, 1, 1);
		GameActivity game = Play.startGame(app);
		Faction russia = Game.FACTIONS[0];
		// Ids from before the turn, so only units that are new after it remain in the set
		// difference.
		Set<Integer> before = unitIds(russia);
		int credits = russia.getCredits();

		// STAGE_STRIKE or later means Russia has gone past its purchase.
		assertTrue(waitDrawn(game, () -> GameActivity.getGame().getCurrentStage() >= Game.STAGE_STRIKE, TURN_MILLIS));
		StartApp.screenshot(game.getWindow().getDecorView(), "computer_turn");
		assertTrue("the turn reaches Germany", waitDrawn(game, () -> GameActivity.getGame().getCurrentTurn() == Game.FACTIONS[1], TURN_MILLIS));
		// Lets the handover to Germany settle before its stage is checked.
		Play.pause(500);
		assertEquals(Game.STAGE_PURCHASE, GameActivity.getGame().getCurrentStage());
		Set<Integer> after = unitIds(russia);
		after.removeAll(before);
		assertTrue("Russia placed what it bought", after.size() > 0);
		// Only a change is required, since both spending and income move the credits.
		assertTrue("Russia was paid", russia.getCredits() != credits);
		StartApp.screenshot(game.getWindow().getDecorView(), "computer_turn_done");
	}

	/**
	 * Five computer players hand the turn on by themselves for a whole round; a computer turn
	 * saved at its start is played on when the save is opened again.
	 */
	@Test
	public void computersPlayOnAlsoFromSave() throws Exception
	{
		AppActivity app = Play.startApp();
		// Russia a fast computer, Germany a computer, the rest fast computers.
		setPlayers(2, 1, 2, 2, 2);
		GameActivity game = Play.startGame(app);
		File dir = new File(Environment.getExternalStorageDirectory(), SaveWar.SAVE_DIR);
		// Germany's turn is saved at its start, written by the time it fights.
		assertTrue(waitDrawn(game, () -> GameActivity.getGame().getCurrentTurn() == Game.FACTIONS[1] && GameActivity.getGame().getCurrentStage() >= Game.STAGE_COMBAT, TURN_MILLIS));
		// The first file in the save directory is taken as Germany's save.
		File save = dir.listFiles()[0];
		// Ends the running game screen, so the save is played on in a fresh one.
		new Instrumentation().callActivityOnDestroy(game);
		Play.pause(200);

		GameActivity.startSave(app, save);
		game = Play.openGame(shadowOf(app).getNextStartedActivity());
		// The reopened game starts at Germany's saved turn.
		assertEquals(Game.FACTIONS[1], GameActivity.getGame().getCurrentTurn());
		assertTrue("Germany plays on", waitDrawn(game, () -> GameActivity.getGame().getCurrentTurn() == Game.FACTIONS[2], TURN_MILLIS));
		// Three more computer turns, factions 2 to 4, before Russia; the timeout is four turns
		// long.
		assertTrue("the round comes back to Russia", waitDrawn(game, () -> GameActivity.getGame().getCurrentTurn() == Game.FACTIONS[0], 4 * TURN_MILLIS));
	}

	private static void setPlayers(int... types)
	{
		// The index is the faction index, as in WarSettings.
		for (int i = 0; i < types.length; i++) WarSettings.setPlayerType(i, types[i]);
	}

	private static Set<Integer> unitIds(Faction faction)
	{
		Set<Integer> ids = new HashSet<Integer>();
		for (Territory t : GameActivity.getGame().getBoard().getTerritories())
			synchronized (t.getUnits())
			{
				for (Unit u : t.getUnits()) if (u.getOwner() == faction) ids.add(u.getID());
			}
		return ids;
	}

	/** Waits as Play.waitFor does while drawing the window each pass, as a screen would. */
	private static boolean waitDrawn(Activity activity, BooleanSupplier condition, long timeoutMillis)
	{
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be laid out; Bitmap.createBitmap throws on a width or height
		// of 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		return Play.waitFor(() -> {
			// Each poll draws the window, as a screen would.
			decor.draw(canvas);
			return condition.getAsBoolean();
		}, timeoutMillis);
	}
}
