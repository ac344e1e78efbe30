package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.ixvavik.war.ui.AttackWindow;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.InterfacePrompt;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.SelectionWheel;
import com.ixvavik.war.unit.Submarine;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

/**
 * A new local game started from the setup screen with every faction human: Russia plays its first
 * turn through every stage by touch, and the combats that turn rests on. Dice are fixed per unit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class HumanTurnTest
{
	// Territory ids in 1941.xml.
	static final int UKRAINE = 2, WESTERN_EUROPE = 3, SEA_5 = 7, GERMANY = 8, SEA_4 = 12, RUSSIA = 13, SOUTHERN_EUROPE = 17;

	/**
	 * Set by start().
	 */
	AppActivity app;
	GameActivity activity;
	Game game;

	@Test
	public void humanFactionPlaysWholeTurn() throws Exception
	{
		start();
		Faction russia = game.getCurrentTurn();
		assertEquals(0, russia.getID());
		assertEquals(Game.STAGE_PURCHASE, game.getCurrentStage());

		// Purchase: drag the infantry block up two steps.
		View bar = GameActivity.getInterfaceView().getReinforceBar();
		// Centre of the first of the bar's nine blocks, the infantry block.
		float[] block = at(bar, 0.5f / 9, 0.5f);
		int credits = game.getAvailableCredits();
		// Two steps of 64 px at scale 1.0 each, plus 5 px past. At scale 1.5: 2*64*1.5 + 5 = 197
		// px.
		Play.drag(activity, block[0], block[1], block[0], block[1] - 2 * 64 * InterfaceView.getScale() - 5, 2);
		assertEquals(2, game.getAvailableUnitCount(Unit.TYPE_INFANTRY));
		assertEquals(credits - 2 * Unit.getCost(Unit.TYPE_INFANTRY), game.getAvailableCredits());

		// Combat move: Ukraine's infantry and tank and Russia's fighter into Southern Europe.
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));
		Unit fighter = unit(RUSSIA, Unit.TYPE_FIGHTER);
		move(unit(UKRAINE, Unit.TYPE_INFANTRY), SOUTHERN_EUROPE, 0, 0);
		// Different offsets drop each unit at its own point near the label.
		move(unit(UKRAINE, Unit.TYPE_TANK), SOUTHERN_EUROPE, 20, 20);
		move(fighter, SOUTHERN_EUROPE, -20, 20);
		assertEquals(5, t(SOUTHERN_EUROPE).numUnits(russia));
		assertTrue(t(SOUTHERN_EUROPE).isMarkedForCombat());

		// Combat: leaving with the battle unfought is refused.
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		// Waits for the announcement to go, so the refused press below shows it again.
		Play.waitFor(() -> !GameActivity.getInterfaceView().getAnnouncement().isVisible(), 3000);
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		assertTrue(GameActivity.getInterfaceView().getAnnouncement().isVisible());

		// Every attacker hits, one defending infantry hits back.
		for (Unit u : t(SOUTHERN_EUROPE).getUnits()) dice(u, u.getOwner() == russia ? 1 : 6);
		// Runs after the loop, so this defender's die overrides the 6 set there.
		dice(unit(SOUTHERN_EUROPE, Unit.TYPE_INFANTRY, false), 1);
		tapTerritory(SOUTHERN_EUROPE);
		assertSame(t(SOUTHERN_EUROPE), window().getCombatTarget());
		StartApp.screenshot(activity.getWindow().getDecorView(), "turn-attack");
		// The next steps roll and then pick casualties by tapping stacks: defenders first, then
		// the attacker's one loss.
		next();
		tapStack(Unit.TYPE_INFANTRY, false);
		tapStack(Unit.TYPE_INFANTRY, false);
		tapStack(Unit.TYPE_TANK, false);
		next();
		next();
		tapStack(Unit.TYPE_INFANTRY, true);
		next();
		assertNull(window().getCombatTarget());
		// The end-of-combat animation starts when the battle closes.
		assertTrue(GameActivity.getInterfaceView().getCombatComplete().isAnimating());
		assertSame(russia, t(SOUTHERN_EUROPE).getCurrentFaction());
		assertEquals(4, t(SOUTHERN_EUROPE).getUnits().size());
		assertEquals(4, t(SOUTHERN_EUROPE).numUnits(russia));
		Play.waitFor(() -> !GameActivity.getInterfaceView().getCombatComplete().isAnimating(), 5000);

		// Noncombat move: the fighter must land first, then it and Russia's infantry go to Ukraine.
		assertEquals(Game.STAGE_MANEUVER, Play.holdStageButton(activity));
		// Refused: the fighter is still in the air.
		assertEquals(Game.STAGE_MANEUVER, Play.holdStageButton(activity));
		assertEquals(List.of(fighter), game.getLandingRequired());
		move(fighter, UKRAINE, 0, 15);
		move(unit(RUSSIA, Unit.TYPE_INFANTRY), UKRAINE, -25, 25);
		assertTrue(game.getLandingRequired().isEmpty());
		assertSame(t(UKRAINE), fighter.getDrawTerritory());
		assertEquals(7, t(UKRAINE).numUnits(russia));

		// Place units: leaving with them unplaced is prompted; cancel, then place both in Russia.
		assertEquals(Game.STAGE_REINFORCE, Play.holdStageButton(activity));
		// The second press prompts because bought units are still unplaced.
		assertEquals(Game.STAGE_REINFORCE, Play.holdStageButton(activity));
		InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
		assertTrue(prompt.isVisible());
		Bitmap cancel = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_CANCEL);
		float[] corner = at(prompt, 1, 1);
		// Cancel sits at the prompt's bottom right and is tapped at its centre.
		Play.tap(activity, corner[0] - cancel.getWidth() / 2f, corner[1] - cancel.getHeight() / 2f);
		assertFalse(prompt.isVisible());
		// The middle of the bar, where the bought units are offered in this stage.
		float[] placed = at(bar, 0.5f, 0.5f);
		for (int i = 0; i < 2; i++)
			Play.drag(activity, placed[0], placed[1], x(t(RUSSIA)) + 10 * i, y(t(RUSSIA)) - 30, 5);
		assertEquals(0, game.getAvailableUnitTotal());
		assertEquals(4, t(RUSSIA).numUnits(russia));
		assertEquals(2, Unit.countType(t(RUSSIA).getUnits(), Unit.TYPE_INFANTRY));

		// Income: the spend goes, the income with Southern Europe's comes in; then Germany's turn.
		int expected = russia.getCredits() - 2 * Unit.getCost(Unit.TYPE_INFANTRY) + russia.getAvailableIncome();
		assertEquals(16, russia.getAvailableIncome());
		assertEquals(Game.STAGE_INCOME, Play.holdStageButton(activity));
		assertEquals(expected, russia.getCredits());
		// The turn goes to Germany, faction 1, by itself.
		assertTrue(Play.waitFor(() -> game.getCurrentTurn().getID() == 1, 5000));
		assertEquals(Game.STAGE_PURCHASE, game.getCurrentStage());
		StartApp.screenshot(activity.getWindow().getDecorView(), "turn-next");
	}

	@Test
	public void retreatAndLostCombatLeaveOwnersAndFoughtUnitsStay() throws Exception
	{
		start();
		Faction russia = game.getCurrentTurn();
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));
		Unit tank = unit(RUSSIA, Unit.TYPE_TANK);
		move(tank, GERMANY, 0, 40);
		move(unit(UKRAINE, Unit.TYPE_INFANTRY), SOUTHERN_EUROPE, 0, 20);
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));

		// Nobody hits in Germany; after one round the tanks retreat to Russia, where they came from.
		for (Unit u : t(GERMANY).getUnits()) dice(u, 6);
		// Subtracts the two Russian units moved in above, leaving only the German count.
		int germans = t(GERMANY).getUnits().size() - 2;
		tapTerritory(GERMANY);
		next();
		next();
		// The retreat button, at mid width and 674/1376 of the window's height.
		float[] retreat = at(window(), 0.5f, 674f / 1376);
		Play.tap(activity, retreat[0], retreat[1]);
		// The only retreat target is Russia, where the tanks came from.
		assertEquals(List.of(t(RUSSIA)), GameActivity.getBoardView().getRetreatTargets());
		tapTerritory(RUSSIA);
		assertNull(window().getCombatTarget());
		assertEquals(0, t(GERMANY).numUnits(russia));
		assertEquals(germans, t(GERMANY).getUnits().size());
		assertSame(t(RUSSIA), tank.getDrawTerritory());
		assertFalse(t(GERMANY).isMarkedForCombat());
		Play.waitFor(() -> !GameActivity.getInterfaceView().getCombatComplete().isAnimating(), 5000);

		// Every defender hits in Southern Europe: the three infantry are lost, the land stays German.
		for (Unit u : t(SOUTHERN_EUROPE).getUnits()) dice(u, u.getOwner() == russia ? 6 : 1);
		tapTerritory(SOUTHERN_EUROPE);
		next();
		next();
		// Three casualties picked in the attacker row.
		for (int i = 0; i < 3; i++) tapStack(Unit.TYPE_INFANTRY, true);
		next();
		assertNull(window().getCombatTarget());
		assertEquals(0, t(SOUTHERN_EUROPE).numUnits(russia));
		assertEquals(3, t(SOUTHERN_EUROPE).getUnits().size());
		// Faction 1, Germany, still owns it.
		assertEquals(1, t(SOUTHERN_EUROPE).getCurrentFaction().getID());
		assertTrue(game.getCombatRequired().isEmpty());

		// A unit that fought cannot move on in the noncombat move.
		assertEquals(Game.STAGE_MANEUVER, Play.holdStageButton(activity));
		// Refused: the tank fought this turn, so it stays in Russia.
		move(tank, UKRAINE, 0, 30);
		assertSame(t(RUSSIA), tank.getDrawTerritory());
		assertEquals(1, t(UKRAINE).numUnits(russia));
	}

	@Test
	public void defenderSubmergesWhereTheAttackerHasNoDestroyer() throws Exception
	{
		start();
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));
		Submarine sub = (Submarine)unit(SEA_5, Unit.TYPE_SUBMARINE);
		move(sub, SEA_4, 0, 20);
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		// Only the attacking sub hits; everything else rolls 6.
		for (Unit u : t(SEA_4).getUnits()) dice(u, u == sub ? 1 : 6);
		Submarine german = (Submarine)unit(SEA_4, Unit.TYPE_SUBMARINE, false);
		tapTerritory(SEA_4);

		// The German destroyer keeps the attacking sub up; the defending sub may dive.
		tapStack(Unit.TYPE_SUBMARINE, true);
		assertFalse(sub.isSubmerged());
		tapStack(Unit.TYPE_SUBMARINE, false);
		assertTrue(german.isSubmerged());
		next();
		next();
		tapStack(Unit.TYPE_DESTROYER, false);
		next();
		next();
		next();
		next();
		assertNull(window().getCombatTarget());
		// Both subs are left, the German one listed first.
		assertEquals(List.of(german, sub), t(SEA_4).getUnits());
	}

	@Test
	public void optionalCombatIsPromptedAndCanBeLeft() throws Exception
	{
		start();
		// Without the destroyer the sub's move only opens an optional combat.
		t(SEA_4).removeUnit(unit(SEA_4, Unit.TYPE_DESTROYER, false));
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));
		move(unit(SEA_5, Unit.TYPE_SUBMARINE), SEA_4, 0, 20);
		assertTrue(t(SEA_4).isMarkedForOptionalCombat());
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		// The second press prompts, since the optional combat is unfought.
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		assertTrue(GameActivity.getInterfaceView().getPrompt().isVisible());
		// Okay sits at the prompt's bottom left and is tapped at its centre.
		float[] okay = at(GameActivity.getInterfaceView().getPrompt(), 0, 1);
		Bitmap button = GameActivity.getBitmapManager().getUI(BitmapManager.UI_BUTTON_OKAY);
		Play.tap(activity, okay[0] + button.getWidth() / 2f, okay[1] - button.getHeight() / 2f);
		// Okay leaves the combat and moves on to the noncombat move.
		assertEquals(Game.STAGE_MANEUVER, game.getCurrentStage());
		assertFalse(t(SEA_4).isMarkedForCombat());
	}

	@Test
	public void movesTheRulesForbidAreRefused() throws Exception
	{
		start();
		View bar = GameActivity.getInterfaceView().getReinforceBar();
		float[] block = at(bar, 0.5f / 9, 0.5f);
		// One step only, so one infantry is bought.
		Play.drag(activity, block[0], block[1], block[0], block[1] - 64 * InterfaceView.getScale() - 5, 2);
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));

		// Infantry two lands away and a tank into the sea stay where they were.
		Unit infantry = unit(RUSSIA, Unit.TYPE_INFANTRY), tank = unit(RUSSIA, Unit.TYPE_TANK);
		move(infantry, WESTERN_EUROPE, 0, 0);
		move(tank, SEA_5, 0, 0);
		assertSame(t(RUSSIA), infantry.getDrawTerritory());
		assertSame(t(RUSSIA), tank.getDrawTerritory());
		// Nine units, the same as at the start.
		assertEquals(9, t(RUSSIA).getUnits().size());
		assertTrue(game.getCombatRequired().isEmpty());

		// A new unit dropped where there is no factory goes back to the bar; at a factory it stays.
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		assertEquals(Game.STAGE_MANEUVER, Play.holdStageButton(activity));
		assertEquals(Game.STAGE_REINFORCE, Play.holdStageButton(activity));
		float[] placed = at(bar, 0.5f, 0.5f);
		// Ukraine has no factory.
		Play.drag(activity, placed[0], placed[1], x(t(UKRAINE)), y(t(UKRAINE)) - 30, 5);
		assertEquals(1, game.getAvailableUnitCount(Unit.TYPE_INFANTRY));
		assertEquals(0, game.getPlacedUnitCount(Unit.TYPE_INFANTRY));
		assertEquals(4, t(UKRAINE).getUnits().size());
		// a drag the system cancels there ends as that drop does
		View root = activity.getWindow().getDecorView();
		// Lays out the root before raw touches are sent to it.
		Play.frame(root);
		Play.touch(root, MotionEvent.ACTION_DOWN, placed[0], placed[1]);
		Play.touch(root, MotionEvent.ACTION_MOVE, x(t(UKRAINE)), y(t(UKRAINE)) - 30);
		// A system cancel must end the drag like the refused drop above.
		Play.touch(root, MotionEvent.ACTION_CANCEL, x(t(UKRAINE)), y(t(UKRAINE)) - 30);
		Play.idle(400);
		assertEquals(1, game.getAvailableUnitCount(Unit.TYPE_INFANTRY));
		assertEquals(0, game.getPlacedUnitCount(Unit.TYPE_INFANTRY));
		Play.drag(activity, placed[0], placed[1], x(t(RUSSIA)), y(t(RUSSIA)) - 30, 5);
		assertEquals(0, game.getAvailableUnitCount(Unit.TYPE_INFANTRY));
		// Nine units plus the one placed.
		assertEquals(10, t(RUSSIA).getUnits().size());
	}

	/** A battle saved by quitting while casualties are owed comes back with Next still locked. */
	@Test
	public void battleSavedWhileCasualtiesAreOwedResumesLocked() throws Exception
	{
		start();
		Faction russia = game.getCurrentTurn();
		assertEquals(Game.STAGE_STRIKE, Play.holdStageButton(activity));
		move(unit(UKRAINE, Unit.TYPE_INFANTRY), SOUTHERN_EUROPE, 0, 0);
		assertEquals(Game.STAGE_COMBAT, Play.holdStageButton(activity));
		for (Unit u : t(SOUTHERN_EUROPE).getUnits()) dice(u, u.getOwner() == russia ? 1 : 6);
		tapTerritory(SOUTHERN_EUROPE);
		next();
		// Locked while casualties are owed.
		assertTrue((Boolean)field(window(), "mStepLocked"));

		// back hides the battle, back again asks to quit, okay saves
		for (int i = 0; i < 2; i++)
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
		// Okay is near the bottom left; only the up event is sent.
		Play.touch(prompt, MotionEvent.ACTION_UP, 5, prompt.getHeight() - 5);
		assertTrue(activity.isFinishing());
		// Ends this screen, so the save opens in a fresh one.
		new Instrumentation().callActivityOnDestroy(activity);
		GameActivity.startSave(app, new File(Environment.getExternalStorageDirectory(), SaveWar.SAVE_DIR).listFiles()[0]);
		activity = Play.openGame(shadowOf(app).getNextStartedActivity());
		game = GameActivity.getGame();
		// a tap on the battle shows it again, its dice laid out as saved
		tapTerritory(SOUTHERN_EUROPE);
		assertEquals(View.VISIBLE, window().getVisibility());
		// The condition is never true, so this just draws for the full 1.5 s.
		Play.waitDrawn(activity, () -> false, 1500);
		assertSame(t(SOUTHERN_EUROPE), window().getCombatTarget());
		assertTrue((Boolean)field(window(), "mStepLocked"));
	}

	/**
	 * The board's rules behind boarding and placing: only an allied transport with room is
	 * offered, and a territory whose points are all taken by drawn units still hands one out.
	 */
	@Test
	public void openTransportsHaveRoomAndTakenPointsStillGiveOne() throws Exception
	{
		start();
		// A transport that is not the current faction's; it is offered to German infantry.
		Transport transport = (Transport)unit(SEA_4, Unit.TYPE_TRANSPORT, false);
		List<Unit> infantry = new ArrayList<Unit>();
		for (Unit u : t(GERMANY).getUnits()) if (u.getType() == Unit.TYPE_INFANTRY) infantry.add(u);
		assertEquals(List.of(transport), t(SEA_4).getOpenTransports(infantry.get(0)));
		// Two infantry fill it; the third one is offered none.
		assertTrue(transport.landUnit(infantry.get(0)));
		assertTrue(transport.landUnit(infantry.get(1)));
		assertEquals(List.of(), t(SEA_4).getOpenTransports(infantry.get(2)));

		List<PointF> taken = new ArrayList<PointF>();
		// One point per distinct drawn location, so every point is taken.
		for (Unit u : t(RUSSIA).getUnits())
			if (taken.stream().noneMatch(u::drawnAt)) taken.add(new PointF(u.getDrawLocation().x, u.getDrawLocation().y));
		t(RUSSIA).setPoints(taken.toArray(new PointF[0]));
		PointF[] next = new PointF[1];
		// Run on a daemon thread with a 5 s join, so a getNextPoint that never returns fails the
		// test instead of hanging it.
		Thread thread = new Thread(() -> next[0] = t(RUSSIA).getNextPoint());
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse("getNextPoint returns", thread.isAlive());
		// Must be the very PointF object of the last point.
		assertSame(taken.get(taken.size() - 1), next[0]);
	}

	/**
	 * A double tap on a mixed stack opens a wheel of its unit types; a double tap on a selected
	 * slice opens a wheel of that stack, and confirming both keeps the stack selected.
	 */
	@Test
	public void subWheelConfirmedUntouchedKeepsItsStackSelected() throws Exception
	{
		start();
		while (game.getCurrentStage() != Game.STAGE_MANEUVER) Play.holdStageButton(activity);
		List<Unit> infantry = new ArrayList<Unit>();
		for (Unit u : t(UKRAINE).getUnits()) if (u.getType() == Unit.TYPE_INFANTRY) infantry.add(u);
		Unit fighter = unit(RUSSIA, Unit.TYPE_FIGHTER);
		BoardView b = GameActivity.getBoardView();
		PointF stack = infantry.get(0).getDrawLocation();
		// Dropped on the infantry's own drawn point, which makes a mixed stack there.
		move(fighter, UKRAINE, b.transformX(stack.x) - x(t(UKRAINE)), b.transformY(stack.y) - y(t(UKRAINE)));
		assertSame(t(UKRAINE), fighter.getDrawTerritory());

		doubleTap(b.transformX(stack.x), b.transformY(stack.y));
		Object wheel = field(b, "mSelectionWheel");
		assertTrue(((List<?>)field(wheel, "mUnitList")).containsAll(List.of(fighter, infantry.get(2))));
		int slice = 0;
		while (unitAt(wheel, slice) != infantry.get(0)) slice++;
		// a tap selects the infantry's slice; of the double tap on it, the first tap deselects it
		// and the second selects it again and opens its wheel
		float[] at = slice(b, wheel, slice);
		Play.tap(activity, at[0], at[1]);
		// Keeps the single tap apart from the double tap that follows.
		Play.pause(400);
		doubleTap(at[0], at[1]);
		Object sub = field(wheel, "mSubWheel");
		// okay in the middle of each wheel, the sub wheel's untouched
		PointF centre = (PointF)field(sub, "mLocation");
		Play.tap(activity, b.transformX(centre.x), b.transformY(centre.y));
		assertTrue(Play.waitFor(() -> field(wheel, "mSubWheel") == null, 3000));
		centre = (PointF)field(wheel, "mLocation");
		Play.tap(activity, b.transformX(centre.x), b.transformY(centre.y));
		assertTrue(Play.waitFor(() -> field(b, "mSelectionWheel") == null, 3000));
		for (Unit u : infantry) assertTrue(u.toString(), u.isSelected());
		assertFalse(fighter.isSelected());
	}

	/** Two taps 100 ms apart, once the board is still; waits for the wheel it opens to open. */
	void doubleTap(float x, float y)
	{
		still();
		View root = activity.getWindow().getDecorView();
		Play.frame(root);
		for (int i = 0; i < 2; i++)
		{
			Play.touch(root, MotionEvent.ACTION_DOWN, x, y);
			Play.idle(30);
			Play.touch(root, MotionEvent.ACTION_UP, x, y);
			// 30 ms down to up and 100 ms between the two taps, well inside the usual double-tap
			// timeout.
			Play.idle(100);
		}
		// Gives the wheel time to open.
		Play.pause(800);
	}

	/** The window point of a wheel slice's icon, as the wheel draws it. */
	static float[] slice(BoardView b, Object wheel, int slice)
	{
		PointF centre = (PointF)field(wheel, "mLocation");
		PointF icon = ((PointF[])field(wheel, "mIconLocations"))[slice];
		// Icon points are offsets from the wheel's centre in board coordinates, moved into the
		// window here.
		return new float[] { b.transformX(centre.x + icon.x), b.transformY(centre.y + icon.y) };
	}

	/** The unit that stands for the wheel's slice. */
	static Unit unitAt(Object wheel, int slice)
	{
		try
		{
			// A private method, so it is called by reflection.
			Method method = SelectionWheel.class.getDeclaredMethod("getUnitAt", int.class);
			method.setAccessible(true);
			return (Unit)method.invoke(wheel, slice);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Starts a new game from the setup screen with every faction played by a human. */
	void start()
	{
		// All five factions human, set before the app starts.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		app = Play.startApp();
		activity = Play.startGame(app);
		game = GameActivity.getGame();
		Play.pause(1500);
	}

	Territory t(int id)
	{
		return game.getBoard().getTerritory(id);
	}

	/** The first unit of the type in the territory, of the current faction or of another. */
	Unit unit(int territory, int type, boolean own)
	{
		for (Unit u : t(territory).getUnits())
			if (u.getType() == type && (u.getOwner() == game.getCurrentTurn()) == own) return u;
		throw new AssertionError("no unit of type " + type + " in " + t(territory));
	}

	Unit unit(int territory, int type)
	{
		return unit(territory, type, true);
	}

	float x(Territory t)
	{
		return GameActivity.getBoardView().transformX(t.getLabelPosition().x);
	}

	float y(Territory t)
	{
		return GameActivity.getBoardView().transformY(t.getLabelPosition().y);
	}

	static float[] at(View v, float fx, float fy)
	{
		int[] l = new int[2];
		v.getLocationInWindow(l);
		// A fraction of the view's size from its window location; 0.5, 0.5 gives its centre.
		return new float[] { l[0] + v.getWidth() * fx, l[1] + v.getHeight() * fy };
	}

	/** Waits for the board to stop panning, as a player would before touching it. */
	static void still()
	{
		Play.waitFor(() -> !GameActivity.getBoardView().getPanDummy().isTracking(), 3000);
	}

	/** Taps the unit's stack to select it, then drags it to the territory's label, offset. */
	void move(Unit u, int to, float dx, float dy)
	{
		still();
		BoardView b = GameActivity.getBoardView();
		float ux = b.transformX(u.getDrawLocation().x), uy = b.transformY(u.getDrawLocation().y);
		// The tap selects the stack, so the drag then moves it.
		Play.tap(activity, ux, uy);
		Play.drag(activity, ux, uy, x(t(to)) + dx, y(t(to)) + dy, 5);
		Play.pause(300);
	}

	void tapTerritory(int id)
	{
		still();
		Play.tap(activity, x(t(id)), y(t(id)));
		Play.pause(300);
	}

	/** Fixes the unit's dice to one face. */
	static void dice(Unit u, int face) throws Exception
	{
		// Replaces the unit's private Random.
		Field random = Unit.class.getDeclaredField("mRandom");
		random.setAccessible(true);
		random.set(u, new Random()
		{
			@Override
			public int nextInt(int bound)
			{
				// The same face - 1 for any bound, so face runs from 1 to bound.
				return face - 1;
			}
		});
	}

	static Object field(Object owner, String name)
	{
		try
		{
			// Only fields declared in the object's own class, not in its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static AttackWindow window()
	{
		return GameActivity.getInterfaceView().getAttackWindow();
	}

	/** Waits for the dice to land, then taps the attack window's next button. */
	void next()
	{
		Play.frame(activity);
		Play.waitFor(() -> !(Boolean)field(window(), "mStepLocked"), 3000);
		// The next button, at 0.9 of the width and 674/1376 of the height.
		float[] p = at(window(), 0.9f, 674f / 1376);
		Play.tap(activity, p[0], p[1]);
	}

	/**
	 * Taps the stack of the type in the attack window's attacker (top) or defender row, laid out
	 * as AttackWindow lays its stacks: icons side by side, centred.
	 */
	@SuppressWarnings("unchecked")
	void tapStack(int type, boolean top)
	{
		List<Unit> stacks = new ArrayList<Unit>();
		for (Unit u : (List<Unit>)field(window(), top ? "mAttackingUnits" : "mDefendingUnits"))
			if (stacks.isEmpty() || stacks.get(stacks.size() - 1).getType() != u.getType()) stacks.add(u);
		float scale = InterfaceView.getScale();
		float full = 0;
		// Each stack is its bitmap at the attack scale plus 96 px, times the UI scale, cut to int.
		// A 100 px bitmap at scale 1.5 gives (100 + 96) * 1.5 = 294.
		for (Unit u : stacks) full += (int)((u.getBitmap().getWidth() * Unit.getBitmapScale(true) + 96) * scale);
		float left = (window().getWidth() - full) / 2;
		for (Unit u : stacks)
		{
			int width = (int)((u.getBitmap().getWidth() * Unit.getBitmapScale(true) + 96) * scale);
			int height = (int)((u.getBitmap().getHeight() * Unit.getBitmapScale(true) + 96) * scale);
			if (u.getType() == type)
			{
				// Half of the 64 px edge margin plus half the stack height, measured from the
				// row's own window edge.
				float edge = (int)(64 * scale) / 2 + height / 2f;
				float y = top ? edge : window().getHeight() - edge;
				float[] origin = at(window(), 0, 0);
				Play.tap(activity, origin[0] + left + width / 2f, origin[1] + y);
				return;
			}
			left += width;
		}
		throw new AssertionError("no stack of type " + type);
	}
}
