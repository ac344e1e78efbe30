package com.ixvavik.war;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;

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

	/**
	 * Taps the view as a user does, once the screen has settled: the window is drawn first and after,
	 * as a display would, since some views hook their listeners or change their image on draw.
	 */
	public static void tap(View view)
	{
		idle(100);
		View root = view.getRootView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		idle(100);
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
