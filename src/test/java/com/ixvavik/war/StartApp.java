/*
 * Launches the setup screen at a landscape phone size, runs half a second of its posted
 * main-looper work, and saves the drawn window as a PNG. screenshot draws the view into a bitmap
 * of its own size and writes it under target/screenshots, relative to the working directory.
 */
package com.ixvavik.war;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixvavik.war.app.AppActivity;

/**
 * The start: launches the setup screen in Robolectric at a landscape phone size and writes a
 * screenshot to target/screenshots/setup.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Half a second of posted work lets the screen finish starting before it is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screenshot(activity.getWindow().getDecorView(), "setup");
	}

	static void screenshot(View view, String name) throws Exception
	{
		// Robolectric draws nothing by itself, so the view is drawn here into a bitmap the size of
		// its layout. A view with zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// mkdirs creates any missing parent folders and its result is not checked, so an existing
		// folder is reused.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
		{
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
