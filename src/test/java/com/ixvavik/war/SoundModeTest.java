/*
 * Drives the sound button in the setup screen's menu and in the game screen's menu through
 * Robolectric, and after each tap checks the stored sound mode, the music, the button's icon and
 * the touch effect's volume. setUp installs a create listener that records every media player the
 * app makes, so musicPlaying can inspect them all. The effect pool is read from a static field of
 * SoundManager, so its played list has to be cleared before each tap to see only that tap's
 * sounds. Both tests set the sound mode before any screen opens.
 */
package com.ixvavik.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;

/**
 * The menu's sound button cycles the five sound modes; music, effects and the icon follow it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class SoundModeTest
{
	/**
	 * Every MediaPlayer created during the test, filled by the create listener. JUnit makes a new
	 * test instance for each test, so players from earlier tests never appear here.
	 */
	private final List<MediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void setUp()
	{
		// Mode 0 is the mode that plays music, as the first test's loop checks, so the setup
		// screen opens with music playing.
		WarSettings.setSoundMode(0);
		// Robolectric's player takes any source it is told about; each one made is kept.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
	}

	/**
	 * True if any recorded player is in the STARTED state; a paused or stopped player counts as
	 * silent.
	 */
	private boolean musicPlaying()
	{
		for (MediaPlayer player : mPlayers)
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) return true;
		return false;
	}

	private static ShadowSoundPool effects()
	{
		// The pool is a static field of SoundManager and is looked up by its name, so renaming
		// that field breaks this lookup.
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "sPool");
		return shadowOf(pool);
	}

	private static int icon(ImageView view)
	{
		// The resource id the drawable was created from, which tells which icon the button shows.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void setupMenuCyclesModesAndKeepsThem()
	{
		AppActivity app = Play.startApp();
		assertTrue(musicPlaying());
		app.findViewById(R.id.app_menu_button).performClick();
		ImageView sound = (ImageView)app.findViewById(R.id.menu_button_sound);

		// The taps go from mode 0 through 1, 2, 3 and 4 and back to 0, so entry k holds the icon
		// and touch volume expected after tap k, in mode (k + 1) % 5.
		int[] icons = { R.drawable.ui_menu_sound_fx_3, R.drawable.ui_menu_sound_fx_2, R.drawable.ui_menu_sound_fx_1,
				R.drawable.ui_menu_sound_none, R.drawable.ui_menu_sound_all };
		float[] volumes = { 1.0f, 0.66f, 0.33f, 0, 1.0f };
		for (int k = 0; k < 5; k++)
		{
			// For k = 4 this wraps around to mode 0, where music plays again.
			int mode = (k + 1) % 5;
			// Clearing first leaves only this tap's touch sound in the pool's record.
			effects().clearPlayed();
			Play.tap(sound);

			assertEquals(mode, WarSettings.getSoundMode());
			assertEquals(mode, app.getSharedPreferences("settings", 0).getInt("sound_mode", -1));
			assertEquals(mode == 0, musicPlaying());
			assertEquals(icons[k], icon(sound));
			List<ShadowSoundPool.Playback> touches = effects().getResourcePlaybacks(R.raw.fx_touch);
			// Mode 4 plays no touch effect and every other mode plays exactly one. Its left volume
			// is 1.0 in mode 1, 0.66 in mode 2, 0.33 in mode 3 and 1.0 again in mode 0.
			assertEquals(mode == 4 ? 0 : 1, touches.size());
			if (mode != 4) assertEquals(volumes[k], touches.get(0).leftVolume, 0.001f);
		}
	}

	@Test
	public void gameMenuSilencesAndRestoresSound()
	{
		// Starting in mode 3 keeps the game's music off, and a single tap then reaches mode 4.
		WarSettings.setSoundMode(3);
		GameActivity game = Play.startGame(Play.startApp());
		assertFalse(musicPlaying());
		game.findViewById(R.id.button_menu).performClick();
		ImageView sound = (ImageView)game.findViewById(R.id.menu_button_sound);

		Play.tap(sound);
		// Cleared after the tap, so only the menu button's click below is recorded; in mode 4 that
		// click must play nothing.
		effects().clearPlayed();
		game.findViewById(R.id.button_menu).performClick();
		assertEquals(4, WarSettings.getSoundMode());
		assertEquals(R.drawable.ui_menu_sound_none, icon(sound));
		assertFalse(effects().wasResourcePlayed(R.raw.fx_touch));

		game.findViewById(R.id.button_menu).performClick();
		// A second tap moves mode 4 on to mode 0, which brings back both the music and the touch
		// effect.
		Play.tap(sound);
		assertEquals(0, WarSettings.getSoundMode());
		assertTrue(musicPlaying());
		assertTrue(effects().wasResourcePlayed(R.raw.fx_touch));
	}
}
