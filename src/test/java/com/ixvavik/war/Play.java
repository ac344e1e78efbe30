package com.ixvavik.war;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.ui.InterfaceAnnouncement;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.GameOver;
import com.ixvavik.war.unit.Unit;

/**
 * Test helpers: start the screens as a user does and wait for the game's own threads.
 */
public final class Play
{
	private Play() {}

	/** Runs the main looper's posted work for the given time. */
	public static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets real time pass for the game's threads while the main looper keeps running. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis)
	{
		// Polls on wall-clock time, so the timeout covers the game's own threads. Each pass runs
		// 10 ms of main-looper work and sleeps 10 ms. A condition already true returns at once
		// without idling.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean())
		{
			// The condition is checked before the deadline, so a condition that comes true on the
			// last pass still counts.
			if (System.currentTimeMillis() > end) return false;
			idle(10);
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return true;
	}

	public static void pause(long millis)
	{
		// This condition never holds, so the full time always passes; the false result is ignored.
		waitFor(() -> false, millis);
	}

	/** Opens the setup screen on a device whose external storage is mounted. */
	public static AppActivity startApp()
	{
		// Set before setup(), because setup() runs the activity's create, start and resume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle(200);
		return app;
	}

	/** Taps the setup screen's start icon and opens the game it starts, once loaded and laid out. */
	public static GameActivity startGame(AppActivity app)
	{
		app.findViewById(R.id.app_start_icon).performClick();
		// Robolectric records the click's intent instead of starting the activity, so the game is
		// built from that intent here.
		return openGame(shadowOf(app).getNextStartedActivity());
	}

	public static GameActivity openGame(Intent intent)
	{
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity game = controller.get();
		// Throws rather than return a game still loading or not yet scaled; loading may take up to
		// 60 s.
		if (!waitFor(() -> !game.isLoading() && GameActivity.getInterfaceView().isSelfScaled(), 60000))
			throw new AssertionError("game did not load");
		pause(300);
		return game;
	}

	/** A touch event at (x, y) in the view's own coordinates. */
	public static boolean touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same moment, and meta state is 0. The event goes back
		// to the pool below, so it is not used afterwards.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean handled = view.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}

	/**
	 * Taps the view as a user does, once the screen has settled: the window is drawn first and after,
	 * as a display would, since some views hook their listeners or change their image on draw.
	 */
	public static void tap(View view)
	{
		idle(100);
		frame(view.getRootView());
		// Dispatched to the view itself at its centre, so no view above it is hit-tested.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		idle(100);
		frame(view.getRootView());
	}

	/**
	 * Draws the window once, as a screen frame would: Robolectric draws nothing by itself, and
	 * some views set their touch areas or start their animations while drawing.
	 */
	public static void frame(View root)
	{
		// createBitmap throws for a width or height of 0, so the window must be laid out before
		// this is called.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		frame.recycle();
	}

	public static void frame(Activity activity)
	{
		frame(activity.getWindow().getDecorView());
	}

	/** Draws a frame, then taps at (x, y) in window coordinates. */
	public static void tap(Activity activity, float x, float y)
	{
		// With 0 moves the loop is skipped: just DOWN and UP at one point.
		drag(activity, x, y, x, y, 0);
	}

	/** Draws a frame, then drags from one window point to another in the given moves. */
	public static void drag(Activity activity, float x1, float y1, float x2, float y2, int moves)
	{
		View root = activity.getWindow().getDecorView();
		frame(root);
		touch(root, MotionEvent.ACTION_DOWN, x1, y1);
		idle(30);
		for (int i = 1; i <= moves; i++)
		{
			// Move i lands at i/moves of the way, the last exactly on the end point. For example,
			// 4 moves from x 0 to 100 give 25, 50, 75, 100.
			touch(root, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
			idle(20);
		}
		touch(root, MotionEvent.ACTION_UP, x2, y2);
		idle(400);
	}

	/**
	 * Holds the game's stage button until the stage changes, a prompt shows or, if none was
	 * showing, an announcement shows (at most 1.5 s), then lets go a moment later, as a player
	 * would. Returns the stage it ends on.
	 */
	public static int holdStageButton(GameActivity game)
	{
		View root = game.getWindow().getDecorView();
		View button = GameActivity.getInterfaceView().getStageButton();
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// The button's centre in window coordinates, because the touches go to the decor view.
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		int stage = GameActivity.getGame().getCurrentStage();
		InterfaceAnnouncement note = GameActivity.getInterfaceView().getAnnouncement();
		// Read before the press, so only an announcement that appears after it counts.
		boolean noted = note.isVisible();
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		// The result is ignored: after 1.5 s the button is let go anyway.
		waitFor(() -> GameActivity.getGame().getCurrentStage() != stage || GameActivity.getInterfaceView().getPrompt().isVisible()
				|| !noted && note.isVisible(), 1500);
		pause(300);
		touch(root, MotionEvent.ACTION_UP, x, y);
		idle(100);
		return GameActivity.getGame().getCurrentStage();
	}

	/** Starts a game of the victory mode (its setup page) with every faction human. */
	public static GameActivity startHumanGame(int victoryMode)
	{
		// Set before the app starts, for all five factions.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		AppActivity app = startApp();
		((ViewPager)app.findViewById(R.id.app_mode_switcher)).setCurrentItem(victoryMode);
		return startGame(app);
	}

	/**
	 * Advances the stages as the stage button does, income included, until the faction's stage is
	 * reached or the game is over.
	 */
	public static void advanceTo(int faction, int stage)
	{
		Game game = GameActivity.getGame();
		// Stops on game over even if the faction's stage was never reached.
		while (!game.getVictory().isGameOver() && (game.getCurrentTurn().getID() != faction || game.getCurrentStage() != stage))
		{
			// Income is not skipped with setNextStage; its own thread starts the next turn.
			if (game.getCurrentStage() != Game.STAGE_INCOME)
				game.setNextStage();
			else
				waitForIncome();
		}
	}

	/** Waits out the income stage until its thread has started the next turn and is done. */
	public static void waitForIncome()
	{
		if (!waitFor(() -> GameActivity.getGame().getCurrentStage() != Game.STAGE_INCOME && !incomeRunning(), 10000))
			throw new AssertionError("income stage did not end");
	}

	private static boolean incomeRunning()
	{
		// Any thread with a frame in a nested or anonymous class of Game, i.e. "Game$…", counts as
		// the income thread.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(Game.class.getName() + "$")) return true;
		return false;
	}

	/** The territory falls to the faction as after a won combat: its units die, its owner changes. */
	public static void capture(Territory territory, int faction)
	{
		List<Unit> units = territory.getUnits();
		// The list is locked while its units are marked and cleared, as readers of it also lock
		// it.
		synchronized (units)
		{
			for (Unit unit : units) unit.setCasualty(true);
			BoardView.clearCasualties(territory, units);
		}
		// The owner changes only after the units are gone.
		GameActivity.getGame().handleFactionChange(territory, Game.FACTIONS[faction]);
	}

	/** The two lines the game-over screen shows, e.g. "ALLIES WIN"; null before it shows. */
	public static String gameOverText() throws Exception
	{
		GameOver view = GameActivity.getInterfaceView().getGameOver();
		// Private fields read by name: renaming either one makes this throw NoSuchFieldException.
		Field faction = GameOver.class.getDeclaredField("mLabelFaction");
		Field win = GameOver.class.getDeclaredField("mLabelWin");
		faction.setAccessible(true);
		win.setAccessible(true);
		return faction.get(view) == null ? null : faction.get(view) + " " + win.get(view);
	}

	/** Like waitFor, with the window drawn on every pass as the screen draws it. */
	public static boolean waitDrawn(Activity activity, BooleanSupplier condition, long timeoutMillis)
	{
		return waitFor(() -> { frame(activity); return condition.getAsBoolean(); }, timeoutMillis);
	}

	/**
	 * Destroys the game screen as leaving it does, then outlasts the income wait, so no thread of
	 * this game acts on the next test's game.
	 */
	public static void close(Activity activity)
	{
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		// Outlasts a pending income wait by 200 ms.
		pause(Game.INCOME_WAIT + 200);
	}
}
