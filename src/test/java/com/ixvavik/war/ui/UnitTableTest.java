/*
 * Opens the unit table twice, in two games started one after the other, and requires the two
 * drawings to match pixel for pixel. openTable taps the units button, draws the table into a
 * bitmap of its laid-out size, and closes it again.
 */
package com.ixvavik.war.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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

/**
 * The units button's table of unit costs, moves, attack and defence.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class UnitTableTest
{
	/** Opens the table with the units button, draws it as shown, and closes it again. */
	private static Bitmap openTable(GameActivity activity)
	{
		View table = activity.findViewById(R.id.unit_table);
		Play.tap(activity.findViewById(R.id.button_table));
		assertEquals(View.VISIBLE, table.getVisibility());
		// A frame first lays the table out, so its width and height are set before the bitmap is
		// sized from them.
		Play.frame(activity);
		Bitmap shown = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
		table.draw(new Canvas(shown));
		Play.tap(activity.findViewById(R.id.unit_table_close));
		assertEquals(View.INVISIBLE, table.getVisibility());
		return shown;
	}

	@Test
	public void unitsButtonShowsTheSameTableInEveryGame()
	{
		AppActivity app = Play.startApp();
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		GameActivity first = Play.startGame(app);
		Bitmap table = openTable(first);
		// The first game is finished and left to idle before the second starts.
		first.finish();
		Play.idle(100);
		// sameAs compares size, config and every pixel.
		assertTrue(openTable(Play.startGame(app)).sameAs(table));
	}
}
