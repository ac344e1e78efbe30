package com.ixvavik.war;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Scratch
{
	static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	@Test
	public void game() throws Exception
	{
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle(500);
		app.findViewById(R.id.app_start_icon).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("next " + next);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		long t0 = System.currentTimeMillis();
		while (game.isLoading() && System.currentTimeMillis() - t0 < 60000) { idle(20); Thread.sleep(20); }
		System.out.println("loaded after " + (System.currentTimeMillis() - t0));
		for (int i = 0; i < 50; i++) { idle(20); Thread.sleep(20); }
		StartApp.screenshot(game.getWindow().getDecorView(), "game");
		android.view.ViewGroup iv = GameActivity.getInterfaceView();
		System.out.println("iv " + iv.getWidth() + "x" + iv.getHeight() + " vis " + iv.getVisibility());
		for (int i = 0; i < iv.getChildCount(); i++) { android.view.View c = iv.getChildAt(i); System.out.println(game.getResources().getResourceEntryName(c.getId()) + " " + c.getLeft() + "," + c.getTop() + " " + c.getWidth() + "x" + c.getHeight() + " vis " + c.getVisibility()); }
		System.out.println("stage " + GameActivity.getGame().getCurrentStage() + " turn " + GameActivity.getGame().getCurrentTurn().getLabel());
	}
}
