/*
 * Exercises the game's replay in two ways. The first test lets the factions play Russia's turn,
 * opens the rewind from the game menu with taps as a player would, and plays the replay on screen.
 * It checks that the live board stays unchanged meanwhile and that each piece ends where the next
 * turn found it, then closes the screen so its threads stop. The second test drives TurnState and
 * Replay directly: timed events, reset, stepping between turns, save and restore, the cap on kept
 * turns, and the send format.
 */
package com.ixvavik.war.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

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
 * The menu's rewind: the replay of the last turns and the rules of its turns and events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class ReplayTest
{
	/** Owners, units and credits: what the live board holds. */
	private static String board()
	{
		// Each territory is written as id:owner[unit,unit,] followed by a space, and the factions'
		// credits come last. Two snapshots are equal only if no owner, unit or credit changed.
		StringBuilder sb = new StringBuilder();
		for (Territory t : GameActivity.getGame().getBoard().getTerritories())
		{
			sb.append(t.getID()).append(':').append(t.getCurrentFaction().getID()).append('[');
			// The list is read under its own lock, the same lock Play.capture takes, since the
			// game's threads may change it while this runs.
			synchronized (t.getUnits())
			{
				for (Unit u : t.getUnits()) sb.append(u.getID()).append(',');
			}
			sb.append("] ");
		}
		for (Faction f : Game.FACTIONS) sb.append(f.getCredits()).append(' ');
		return sb.toString();
	}

	/**
	 * The first test expects the combat-complete animation exactly when some recorded turn has a
	 * conquest event.
	 */
	private static boolean hasConquest(TurnState turn)
	{
		for (TurnEvent event : turn.getEvents())
			if (event.getType() == TurnEvent.TYPE_CONQUER) return true;
		return false;
	}

	private static PointF[] locations(TurnState turn)
	{
		// Indexed by unit id up to Unit.NEXT_ID; a slot stays null when the turn has no piece with
		// that id.
		PointF[] at = new PointF[Unit.NEXT_ID];
		for (int id = 0; id < at.length; id++)
			if (turn.getUnit(id) != null) at[id] = new PointF(turn.getUnit(id).getBoardLocation().x, turn.getUnit(id).getBoardLocation().y);
		return at;
	}

	@Test
	public void rewindReplaysTheLastTurnsAndReturnsToTheBoard()
	{
		AppActivity app = Play.startApp();
		// All five factions get player type 2, and the wait below relies on them reaching
		// Germany's stage 1 without input.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 2);
		GameActivity activity = Play.startGame(app);
		Game game = GameActivity.getGame();
		Replay replay = game.getReplay();
		// waitDrawn draws the window on each pass, as a display would, while the game plays
		// Russia's turn; the wait allows up to 90 s.
		assertTrue(Play.waitDrawn(activity, () -> game.getCurrentTurn().getID() == 1 && game.getCurrentStage() == 1, 90000));

		// The menu is opened and then drawn once, so its buttons are laid out and hooked before
		// the rewind button is tapped.
		Play.tap(activity.findViewById(R.id.button_menu));
		Play.frame(activity);
		Play.tap(activity.findViewById(R.id.menu_button_rewind));
		Play.pause(100);
		// Snapshot of the live board taken once the replay is active; every pass below compares
		// against it.
		String live = board();
		assertTrue(replay.isActive());
		assertEquals(View.VISIBLE, GameActivity.getInterfaceView().getReplayMenu().getVisibility());
		// Russia's whole turn and Germany's so far; the replay opens on the newest, paused.
		assertEquals(2, replay.getTurns().size());
		assertEquals(1, replay.getCurrentTurnIndex());
		assertTrue(replay.isPaused());
		TurnState russia = replay.getTurns().get(0), germany = replay.getTurns().get(1);
		assertFalse(russia.getEvents().isEmpty());
		// Germany's recorded turn starts from the board Russia's turn left, so these are the
		// positions Russia's playback must end on.
		PointF[] germanyStart = locations(germany);

		Play.frame(activity);
		ImageView play = (ImageView)activity.findViewById(R.id.menu_replay_pause);
		// A paused replay shows the play icon; after unpausing it must show the pause icon.
		assertEquals(R.drawable.ui_menu_step_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Back moves from index 1 to Russia's turn at 0, whose start positions are taken next.
		Play.tap(activity.findViewById(R.id.menu_replay_back));
		assertEquals(0, replay.getCurrentTurnIndex());
		PointF[] russiaStart = locations(russia);
		Play.tap(activity.findViewById(R.id.menu_replay_pause));
		assertFalse(replay.isPaused());
		Play.frame(activity);
		assertEquals(R.drawable.ui_menu_step_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// A one-element array, because the lambda below can only change a value held by an
		// effectively final reference.
		boolean[] combatShown = { false };
		assertTrue(Play.waitDrawn(activity, () ->
		{
			// Or-ed on every pass, so an animation seen on any frame counts even if it ended
			// before the last frame.
			combatShown[0] |= GameActivity.getInterfaceView().getCombatComplete().isAnimating();
			// The live game waits while the replay runs; once it ends, the computer plays on.
			String now = board();
			if (!replay.isActive()) return true;
			assertEquals(live, now);
			return false;
		}, 60000));
		// The combat-complete animation must have shown exactly when either recorded turn holds a
		// conquest.
		assertEquals(hasConquest(russia) || hasConquest(germany), combatShown[0]);

		// Played to its end, Russia's turn leaves every piece where Germany's turn found it:
		// moved, lost or newly placed.
		int changed = 0;
		// A piece missing at Germany's start must be hidden or gone after Russia's playback, and
		// counts as changed if Russia's turn began with it. A present piece must be drawn within 2
		// of its Germany start, and counts as changed if it was new or moved by 2 or more. For
		// example, a unit at (100,50) in Russia's start and at (140,50) in Germany's must end near
		// (140,50), and it adds one.
		for (int id = 0; id < germanyStart.length; id++)
		{
			DummyUnit piece = russia.getUnit(id);
			if (germanyStart[id] == null)
			{
				assertTrue(piece == null || !piece.isDrawn());
				if (russiaStart[id] != null) changed++;
				continue;
			}
			assertNotNull(piece);
			assertTrue(piece.isDrawn());
			assertTrue(piece + " at " + piece.getBoardLocation(), Util.distance(piece.getBoardLocation(), germanyStart[id]) < 2);
			if (russiaStart[id] == null || Util.distance(russiaStart[id], germanyStart[id]) >= 2) changed++;
		}
		// At least one piece moved, appeared or vanished, so the playback did more than stand
		// still.
		assertTrue(changed > 0);

		Play.idle(100);
		// The replay has ended, so its menu is hidden again.
		assertEquals(View.INVISIBLE, GameActivity.getInterfaceView().getReplayMenu().getVisibility());
		int stage = game.getCurrentStage();
		// The live game, held while the replay ran, must now move on to another stage by itself.
		assertTrue(Play.waitDrawn(activity, () -> game.getCurrentStage() != stage, 30000));
		// Destroys the screen and waits past the income wait, so this game's threads stop before
		// the next test.
		Play.close(activity);
	}

	@Test
	public void turnsAndEventsFollowTheReplayRules()
	{
		AppActivity app = Play.startApp();
		// Player type 0 for every faction is what Play.startHumanGame uses for human players;
		// nothing plays by itself, and the replay holds only the current turn.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		GameActivity activity = Play.startGame(app);
		Game game = GameActivity.getGame();
		Replay replay = game.getReplay();
		assertEquals(1, replay.getTurns().size());
		TurnState turn = replay.getCurrentTurnState();
		Territory russia = game.getBoard().getTerritory(13);
		// The first two units of territory 13 are used, so the test needs that territory to hold
		// at least two.
		Unit mover = russia.getUnits().get(0), lost = russia.getUnits().get(1);
		PointF from = new PointF(mover.getBoardLocation().x, mover.getBoardLocation().y);
		PointF to = game.getBoard().getTerritory(2).getLabelPosition();

		// A move and a loss side by side, an anchor, then a new piece.
		TurnEventMultiple both = new TurnEventMultiple();
		// Both events are inside one multiple event, so they play together. After the first 16 ms
		// update the lost piece is already hidden and the mover has left its start.
		both.addEvent(new TurnEventMove(mover.getID(), to));
		both.addEvent(new TurnEventDestroy(lost.getID()));
		turn.addTurnEvent(both);
		turn.addTurnEvent(new TurnEventAnchor(mover, russia));
		TurnEventReinforce added = new TurnEventReinforce(null);
		added.onRestore(new int[] { 999, 0, 1, (int)to.x, (int)to.y }, 0);
		turn.addTurnEvent(added);

		// update returns true while the turn still has events to play; frames counts the 16 ms
		// steps until it returns false.
		assertTrue(turn.update(16));
		assertFalse(turn.getUnit(lost.getID()).isDrawn());
		assertTrue(Util.distance(turn.getUnit(mover.getID()).getBoardLocation(), from) > 0);
		int frames = 1;
		while (turn.update(16)) frames++;
		// The destroy event holds the turn for TIME_DELAY, so the whole turn must take more than
		// TIME_DELAY / 16 frames. For example, an 800 ms delay would need more than 50 frames.
		assertTrue(frames > TurnEventDestroy.TIME_DELAY / 16);
		assertTrue(Util.distance(turn.getUnit(mover.getID()).getBoardLocation(), to) < 2);
		assertTrue(turn.getUnit(999).isDrawn());
		assertEquals(0, turn.getEventIndex());
		// Reset rewinds the turn to its start.
		turn.reset();
		assertTrue(Util.distance(turn.getUnit(mover.getID()).getBoardLocation(), from) < 2);
		assertTrue(turn.getUnit(lost.getID()).isDrawn());
		assertFalse(turn.getUnit(999).isDrawn());

		// Rewind opens on the newest turn; back stops at the first, next past the newest ends it.
		replay.markTurn();
		// The two marks add two turns after the current one, three in all, so start opens on index
		// 2.
		replay.markTurn();
		replay.start();
		assertEquals(2, replay.getCurrentTurnIndex());
		// The screen draws the pieces while the game loop re-sorts them.
		TurnState shown = replay.getCurrentTurnState();
		// A second thread re-sorts the shown turn's pieces for half a second while this thread
		// keeps drawing frames, so sorting and drawing overlap and must not break each other.
		Thread loop = new Thread(() ->
		{
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) shown.resortUnits();
		});
		loop.start();
		while (loop.isAlive()) Play.frame(activity);
		// Three steps back from index 2 go one past index 0, and the extra step stays at 0.
		replay.stepBack();
		replay.stepBack();
		replay.stepBack();
		assertEquals(0, replay.getCurrentTurnIndex());
		assertFalse(replay.canStepBack());
		// Two steps forward reach the newest turn at 2 with the replay still active; the third
		// goes past it, ends the replay and leaves the index at 2.
		replay.stepForward();
		replay.stepForward();
		assertTrue(replay.isActive());
		replay.stepForward();
		assertFalse(replay.isActive());
		assertEquals(2, replay.getCurrentTurnIndex());

		// A save restores the same turns and events.
		turn.addTurnEvent(new TurnEventConquer(russia, null, Game.FACTIONS[0], -2));
		List<Integer> saved = new ArrayList<Integer>();
		replay.onSave(saved);
		Replay restored = new Replay();
		restored.onRestore(Util.toIntArray(saved), 0);
		List<Integer> again = new ArrayList<Integer>();
		restored.onSave(again);
		assertEquals(saved, again);

		// At most 50 turns are kept, the oldest dropped; a sent replay carries the newest 10.
		for (int i = 0; i < 60; i++) replay.markTurn();
		assertEquals(50, replay.getTurns().size());
		assertEquals(49, replay.getCurrentTurnIndex());
		assertFalse(replay.getTurns().contains(turn));
		List<Byte> sent = new ArrayList<Byte>();
		replay.onSend(sent);
		// The bytes are unboxed into the array onReceive takes, and it must report reading all of
		// them.
		byte[] bytes = new byte[sent.size()];
		for (int i = 0; i < bytes.length; i++) bytes[i] = sent.get(i);
		Replay received = new Replay();
		assertEquals(bytes.length, received.onReceive(bytes, (byte)SendWar.DATA_VERSION_CURRENT, 0));
		assertEquals(10, received.getTurns().size());
		assertEquals(9, received.getCurrentTurnIndex());
		List<Byte> resent = new ArrayList<Byte>();
		received.onSend(resent);
		// Sending the received replay again gives the same bytes, so receiving loses nothing from
		// the 10 turns sent.
		assertEquals(sent, resent);
	}
}
