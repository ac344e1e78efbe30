/*
 * Checks that the stats window opens over the game and that the Tracker's newest marks match
 * values counted from the board. The first test runs a five-seat type 2 game until three marks
 * exist, then opens and closes the window from the menu. The second test stays on a new game's
 * first mark, adds 29 more by hand, and round-trips them through save and restore and through send
 * and receive. Both tests share assertMarksMatchBoard, which recounts the board for every faction
 * and compares each graph's newest mark.
 */
package com.ixvavik.war.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;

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
import com.ixvavik.war.game.Util;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.unit.Unit;

/**
 * The menu's stats window and the Tracker marks behind its five graphs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StatsTest
{
	/**
	 * Value of the newest mark of one graph type for one faction.
	 */
	private static float last(Tracker tracker, int type, Faction faction)
	{
		List<Mark> marks = tracker.getMarks(type).get(faction);
		return marks.get(marks.size() - 1).value;
	}

	/** Each graph's newest mark holds the faction's values on the board. */
	private static void assertMarksMatchBoard(Tracker tracker)
	{
		for (Faction f : Game.FACTIONS)
		{
			int land = 0, units = 0, value = 0;
			// One counter per unit type id, indexed by getType, so ids 0 to 8; each is checked
			// against its own per-type graph below.
			int[] perType = new int[9];
			for (Territory t : GameActivity.getGame().getBoard().getTerritories())
			{
				// Land counts only non-water territories the faction owns, while units are counted
				// by their own owner on every territory, water included.
				if (!t.isWater() && t.getCurrentFaction() == f) land++;
				for (Unit u : t.getUnits())
				{
					if (u.getOwner() != f) continue;
					units++;
					value += Unit.getCost(u.getType());
					perType[u.getType()]++;
				}
			}
			// Marks hold floats, so a delta of 0 demands the exact board value.
			assertEquals(f.getCredits(), last(tracker, Mark.TYPE_CREDITS, f), 0);
			// The income graph follows getAvailableIncome, not getIncome.
			assertEquals(f.getAvailableIncome(), last(tracker, Mark.TYPE_INCOME, f), 0);
			assertEquals(land, last(tracker, Mark.TYPE_TERRITORY_COUNT, f), 0);
			assertEquals(value, last(tracker, Mark.TYPE_UNIT_VALUE, f), 0);
			assertEquals(units, last(tracker, Mark.TYPE_UNIT_COUNT, f), 0);
			for (int type = 0; type < perType.length; type++)
				assertEquals(perType[type], last(tracker, Mark.TYPE_UNIT_COUNT_PER_OFFSET + type, f), 0);
			// Every graph of every faction holds exactly getMarksCount marks, so the graphs stay
			// in step.
			for (int type : Mark.TYPE_LIST)
				assertEquals(tracker.getMarksCount(), tracker.getMarks(type).get(f).size());
		}
	}

	@Test
	public void statsWindowShowsTheTurnsPlayed()
	{
		AppActivity app = Play.startApp();
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 2);
		GameActivity activity = Play.startGame(app);
		Game game = GameActivity.getGame();
		Tracker tracker = game.getTracker();
		// Two incomes after the start; the income stage holds the board still for its wait.
		assertTrue(Play.waitDrawn(activity, () -> tracker.getMarksCount() == 3 && game.getCurrentStage() == Game.STAGE_INCOME, 90000));
		assertMarksMatchBoard(tracker);
		// The turn count equals the three marks, one per turn played.
		assertEquals(3, game.getTurnCount());

		View stats = activity.findViewById(R.id.stats_window);
		Play.tap(activity.findViewById(R.id.button_menu));
		Play.frame(activity);
		Play.tap(activity.findViewById(R.id.menu_button_stats));
		assertEquals(View.VISIBLE, stats.getVisibility());
		// drawn over the combat window, which takes every touch while a computer fights
		ViewGroup windows = (ViewGroup)stats.getParent();
		// A later child of the same parent is drawn on top, so the higher index puts the stats
		// window over the combat window.
		assertTrue(windows.indexOfChild(stats) > windows.indexOfChild(activity.findViewById(R.id.attack_window)));
		Play.frame(activity);
		Play.tap(activity.findViewById(R.id.stats_window_close));
		assertEquals(View.INVISIBLE, stats.getVisibility());
		Play.close(activity);
	}

	@Test
	public void trackerMarksSavesAndSendsItsHistory()
	{
		AppActivity app = Play.startApp();
		// With type 0 seats the game waits for the stage button, so only the test's own mark calls
		// add marks.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		GameActivity activity = Play.startGame(app);
		Game game = GameActivity.getGame();
		Tracker tracker = game.getTracker();
		// A new game's first turn already has its mark, so the window has a graph to draw.
		assertEquals(1, tracker.getMarksCount());
		assertMarksMatchBoard(tracker);
		Play.tap(activity.findViewById(R.id.button_menu));
		Play.frame(activity);
		Play.tap(activity.findViewById(R.id.menu_button_stats));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stats_window).getVisibility());
		Play.frame(activity);

		Faction russia = Game.FACTIONS[0];
		// With the first mark this makes 30 marks, and mark i holds Russia's credits of i.
		for (int i = 1; i < 30; i++)
		{
			russia.setCredits(i);
			tracker.mark();
		}
		assertMarksMatchBoard(tracker);
		List<Integer> saved = new ArrayList<Integer>();
		// The saved ints restored from offset 0 and saved again must give the same list, so
		// nothing is lost or added in the round trip.
		tracker.onSave(saved);
		Tracker restored = new Tracker();
		restored.onRestore(Util.toIntArray(saved), 0);
		List<Integer> again = new ArrayList<Integer>();
		restored.onSave(again);
		assertEquals(saved, again);

		// A sent history keeps the newest marks and counts the dropped ones in its offset.
		List<Byte> sent = new ArrayList<Byte>();
		tracker.onSend(sent);
		byte[] bytes = new byte[sent.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = sent.get(i);
		Tracker received = new Tracker();
		// The returned count is the bytes read, which must be the whole message.
		assertEquals(bytes.length, received.onReceive(bytes, (byte)SendWar.DATA_VERSION_CURRENT, 0));
		assertEquals(SendWar.STATS_TRACKER_MAX, received.getMarksCount());
		// Mark i holds credits i, so the oldest kept credits of 9 means 9 marks were dropped,
		// giving an offset of 9 and 21 kept marks.
		assertEquals(30, received.getMarksOffsetValue() + received.getMarksCount());
		assertEquals(9, received.getMarks(Mark.TYPE_CREDITS).get(russia).get(0).value, 0);
		assertMarksMatchBoard(received);

		// An empty history received is given the current mark.
		Tracker empty = new Tracker();
		sent.clear();
		// A tracker with no marks is sent, so the receiver gets an empty history.
		empty.onSend(sent);
		bytes = new byte[sent.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = sent.get(i);
		received = new Tracker();
		received.onReceive(bytes, (byte)SendWar.DATA_VERSION_CURRENT, 0);
		assertEquals(1, received.getMarksCount());
		assertMarksMatchBoard(received);
	}
}
