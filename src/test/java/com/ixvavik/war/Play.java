package com.ixvavik.war;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Game;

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
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean())
		{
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
		waitFor(() -> false, millis);
	}

	/** Opens the setup screen on a device whose external storage is mounted. */
	public static AppActivity startApp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle(200);
		return app;
	}

	/** Taps the setup screen's start icon and opens the game it starts, once loaded and laid out. */
	public static GameActivity startGame(AppActivity app)
	{
		app.findViewById(R.id.app_start_icon).performClick();
		return openGame(shadowOf(app).getNextStartedActivity());
	}

	public static GameActivity openGame(Intent intent)
	{
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity game = controller.get();
		if (!waitFor(() -> !game.isLoading() && GameActivity.getInterfaceView().isSelfScaled(), 60000))
			throw new AssertionError("game did not load");
		pause(300);
		return game;
	}

	/** A touch event at (x, y) in the view's own coordinates. */
	public static boolean touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean handled = view.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}

	private static Canvas sFrame;

	/**
	 * Draws the activity's window once, as the screen does each frame; views that set themselves
	 * up on their first draw (menus, attack window, stats window) need it.
	 */
	public static void frame(Activity activity)
	{
		View decor = activity.getWindow().getDecorView();
		if (sFrame == null || sFrame.getWidth() != decor.getWidth() || sFrame.getHeight() != decor.getHeight())
			sFrame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		decor.draw(sFrame);
	}

	/** Like waitFor, with the window drawn on every pass as the screen draws it. */
	public static boolean waitDrawn(Activity activity, BooleanSupplier condition, long timeoutMillis)
	{
		return waitFor(() -> { frame(activity); return condition.getAsBoolean(); }, timeoutMillis);
	}

	/** A finger's tap on the screen at the view's centre, dispatched through its window. */
	public static void tap(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
		idle(50);
	}

	/**
	 * Destroys the game screen as leaving it does, then outlasts the income wait, so no thread of
	 * this game acts on the next test's game.
	 */
	public static void close(Activity activity)
	{
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		pause(Game.INCOME_WAIT + 200);
	}
}
