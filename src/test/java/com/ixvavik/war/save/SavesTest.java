package com.ixvavik.war.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.Play;
import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.ui.InterfacePrompt;
import com.ixvavik.war.unit.Unit;

/**
 * Saves as a user meets them: the quit prompt saves, the setup screen's load list shows the saves
 * newest first, a tap loads one back and delete mode removes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SavesTest
{
	private AppActivity app;

	@Before
	public void setUp()
	{
		app = Play.startApp();
		// Every seat starts at player type 0, so each test sets only the seats it changes.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
	}

	@Test
	public void quitSavesAndTheListLoadsTheGameBack() throws Exception
	{
		// Seat 3 gets type 2, which the save list below shows as COMPUTER (FAST).
		WarSettings.setPlayerType(3, 2);
		GameActivity game = Play.startGame(app);
		// Seven advances end at turn 1, stage 1 with a turn count of 2, as checked below.
		for (int i = 0; i < 7; i++) advance();
		// Credits and an owner are set by hand, so finding them again after loading shows they
		// came from the save.
		Game.FACTIONS[1].setCredits(5);
		GameActivity.getGame().getBoard().getTerritories()[2].setCurrentFaction(Game.FACTIONS[1]);
		String before = state();
		assertTrue(before, before.startsWith("turn 1 stage 1 count 2"));
		quit(game);

		// The saved players are restored, whatever the setup screen says now.
		WarSettings.setPlayerType(1, 1);
		ListView list = openSaves();
		assertEquals(1, list.getCount());
		// The label reads TURN 2 for a game saved at turn 1 with a turn count of 2.
		assertEquals("TURN 2", label(list, 0, R.id.app_save_game_turn));
		assertEquals("COMPUTER (FAST)", label(list, 0, R.id.app_save_game_player_3));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Robolectric only records the intent the tap starts, so it is passed on to Play.openGame.
		Play.openGame(shadowOf(app).getNextStartedActivity());
		assertEquals(before, state());
	}

	@Test
	public void deleteModeDeletesTheTappedSave() throws Exception
	{
		ListView list = openSaves();
		assertEquals(View.VISIBLE, app.findViewById(R.id.help_no_saves).getVisibility());
		app.toggleLoad(null);

		quit(Play.startGame(app));
		// a second, older save whose name sorts first
		File[] files = { saveDir().listFiles()[0], new File(saveDir(), "1.war") };
		Files.copy(files[0].toPath(), files[1].toPath());
		files[1].setLastModified(files[0].lastModified() - 60000);

		list = openSaves();
		assertEquals(2, list.getCount());
		// The newer quit save is row 0: the list goes by time, not by name.
		assertEquals(files[0].getName(), label(list, 0, R.id.app_save_game_file));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.app_save_game_delete).getVisibility());
		// A press held for a second turns on delete mode.
		Play.touch(list, MotionEvent.ACTION_DOWN, 50, 50);
		Play.idle(1000);
		Play.touch(list, MotionEvent.ACTION_UP, 50, 50);
		Play.idle(100);
		assertTrue(AppActivity.isDeleteVisible());
		// Delete mode shows the button on every row, not only on the pressed one.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.app_save_game_delete).getVisibility());

		// In delete mode a tap deletes the save instead of loading it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Play.idle(100);
		assertFalse(files[0].exists());
		assertTrue(files[1].exists());
		assertEquals(1, list.getCount());
		assertEquals(files[1].getName(), label(list, 0, R.id.app_save_game_file));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Play.idle(100);
		// Deleting the last save brings back the help text and leaves delete mode.
		assertEquals(0, saveDir().listFiles().length);
		assertEquals(View.VISIBLE, app.findViewById(R.id.help_no_saves).getVisibility());
		assertFalse(AppActivity.isDeleteVisible());
	}

	@Test
	public void aSaveMadeDuringIncomeResumesAtTheNextTurn() throws Exception
	{
		GameActivity game = Play.startGame(app);
		for (int i = 0; i < 5; i++) advance();
		assertEquals(Game.STAGE_INCOME, GameActivity.getGame().getCurrentStage());
		int credits = Game.FACTIONS[0].getCredits();
		quit(game);
		// The income wait ends on its own thread; a destroyed game does not advance.
		Play.pause(2000);

		loadNewest();
		// Saved in the income stage, the game comes back at turn 1's purchase stage.
		assertEquals(1, GameActivity.getGame().getCurrentTurn().getID());
		assertEquals(Game.STAGE_PURCHASE, GameActivity.getGame().getCurrentStage());
		// Equal credits mean no income is added between the save and the resumed purchase stage.
		assertEquals(credits, Game.FACTIONS[0].getCredits());
	}

	@Test
	public void aComputerTurnIsSavedAtItsStartAndGoesOnWhenLoaded() throws Exception
	{
		WarSettings.setPlayerType(1, 2);
		GameActivity game = Play.startGame(app);
		// the last advance waits for the save at turn 1, stage 0, made before the computer moves
		for (int i = 0; i < 6; i++) advance();
		quit(game);

		loadNewest();
		final Game g = GameActivity.getGame();
		// After loading, the computer's turn goes on with no touch; up to 20 seconds are allowed.
		assertTrue(Play.waitFor(() -> g.getCurrentStage() != Game.STAGE_PURCHASE || g.getCurrentTurn().getID() != 1, 20000));
	}

	@Test
	public void aTurnStartAutosaveKeepsTheNewTurnsDice() throws Exception
	{
		GameActivity game = Play.startGame(app);
		for (int i = 0; i < 6; i++) advance();
		String dice = dice();
		// closed by the system, with no quit save after the turn start autosave
		new Instrumentation().callActivityOnDestroy(game);

		loadNewest();
		// The rolls match those from before the destroy, so the new turn's dice came back from the
		// autosave.
		assertEquals(dice, dice());
	}

	private static File saveDir()
	{
		return new File(Environment.getExternalStorageDirectory(), SaveWar.SAVE_DIR);
	}

	/**
	 * Holds the stage button until the stage changes and the game's only save file holds the new
	 * turn and stage, then lets go (letting go while the stage changes leaves the button locked).
	 */
	private static void advance()
	{
		View button = GameActivity.getInterfaceView().getStageButton();
		final Game g = GameActivity.getGame();
		final int stage = g.getCurrentStage();
		Play.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(Play.waitFor(() -> g.getCurrentStage() != stage, 10000));
		final int turn = g.getCurrentTurn().getID();
		final int next = g.getCurrentStage();
		assertTrue("saved at turn " + turn + ", stage " + next, Play.waitFor(() -> saved(turn, next), 10000));
		Play.pause(100);
		Play.touch(button, MotionEvent.ACTION_UP, 5, 5);
	}

	/** Item 0 of a save: turn count, victory mode, five faction records of six values, turn, stage. */
	private static boolean saved(int turn, int stage)
	{
		try
		{
			// Reads the first file only; listFiles has no set order, so this holds only while the
			// folder has one save.
			int[] header = SaveWar.fromFile(saveDir().listFiles()[0], null).getItem(0);
			// 1 + 1 + 5 × 6 = 32 values come first, so the turn is at index 32 and the stage at
			// 33.
			return header[32] == turn && header[33] == stage;
		}
		catch (Exception e)
		{
			// not written yet, or still being written
			return false;
		}
	}

	/** Back, then okay on the quit prompt; the activity is then destroyed as the system would. */
	private static void quit(GameActivity game)
	{
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
		assertTrue(prompt.isVisible());
		Play.touch(prompt, MotionEvent.ACTION_UP, 5, prompt.getHeight() - 5);
		assertTrue(game.isFinishing());
		// Robolectric does not run onDestroy after finish, so it is called here.
		new Instrumentation().callActivityOnDestroy(game);
	}

	/** Menu, then its load button; the menu hooks its buttons when first drawn. */
	private ListView openSaves() throws Exception
	{
		app.toggleMenu(null);
		Play.idle(100);
		View menu = app.findViewById(R.id.app_menu);
		menu.draw(new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888)));
		View load = app.findViewById(R.id.menu_button_load);
		Play.touch(load, MotionEvent.ACTION_DOWN, 5, 5);
		Play.touch(load, MotionEvent.ACTION_UP, 5, 5);
		Play.idle(100);
		return (ListView)app.findViewById(R.id.app_save_list);
	}

	private void loadNewest() throws Exception
	{
		ListView list = openSaves();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Play.openGame(shadowOf(app).getNextStartedActivity());
	}

	private static String label(ListView list, int item, int id)
	{
		return ((TextView)list.getChildAt(item).findViewById(id)).getText().toString();
	}

	private static String dice()
	{
		List<String> dice = new ArrayList<String>();
		for (Territory t : GameActivity.getGame().getBoard().getTerritories())
			for (Unit u : t.getUnits()) dice.add(u.getID() + "=" + u.getRollValue());
		// Sorted so the text does not depend on the order of territories or units.
		dice.sort(null);
		return dice.toString();
	}

	/** Turn, stage, factions, owners and units (with their carrier or transport) of the game. */
	private static String state()
	{
		Game g = GameActivity.getGame();
		// Unit.NEXT_ID is part of the state, so a load must also restore the unit id counter.
		StringBuilder b = new StringBuilder("turn " + g.getCurrentTurn().getID() + " stage " + g.getCurrentStage() + " count " + g.getTurnCount() + " next " + Unit.NEXT_ID + "\n");
		for (Faction f : Game.FACTIONS)
			b.append(f.getID()).append(" type ").append(f.getPlayerType()).append(" credits ").append(f.getCredits()).append(" income ").append(f.getIncome()).append('\n');
		for (Territory t : g.getBoard().getTerritories())
		{
			List<String> units = new ArrayList<String>();
			for (Unit u : t.getUnits())
				units.add(u.getID() + "/" + u.getType() + "/" + u.getOwner().getID() + "/" + SaveWar.getID(u.getCargoParent()));
			units.sort(null);
			b.append(t.getID()).append(" owner ").append(t.getCurrentFaction().getID()).append(' ').append(units).append('\n');
		}
		return b.toString();
	}
}
