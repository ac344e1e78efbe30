/*
 * Checks that the setup screen's pagers open on the stored game mode, map and player type, and
 * that paging them writes the new choices back to WarSettings.
 */
package com.ixvavik.war.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.ixvavik.war.Play;
import com.ixvavik.war.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SetupTest
{
	@Test
	public void pagersShowAndStoreTheSettings()
	{
		// These are stored before the screen starts, so the pagers must show them when it opens.
		WarSettings.setGameMode(2);
		WarSettings.setMap("1941_income.xml");
		WarSettings.setPlayerType(3, 2);
		AppActivity app = Play.startApp();

		ViewPager mode = (ViewPager)app.findViewById(R.id.app_mode_switcher);
		ViewPager map = (ViewPager)app.findViewById(R.id.app_map_switcher);
		ViewPager player = (ViewPager)app.findViewById(R.id.app_player_3_switcher);
		assertEquals(4, mode.getAdapter().getCount());
		assertEquals(2, mode.getCurrentItem());
		// The income map is page 1 and the plain map page 0, as the later check on getMap shows.
		assertEquals(1, map.getCurrentItem());
		assertEquals(2, player.getCurrentItem());

		mode.setCurrentItem(3);
		map.setCurrentItem(0);
		player.setCurrentItem(0);
		// Idling the looper lets the page changes reach WarSettings before they are read.
		Play.idle(100);
		assertEquals(3, WarSettings.getGameMode());
		assertEquals("1941.xml", WarSettings.getMap());
		assertEquals(0, WarSettings.getPlayerType(3));
	}
}
