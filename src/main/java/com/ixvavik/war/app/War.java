package com.ixvavik.war.app;

import android.app.Application;
import android.media.MediaPlayer;

import com.ixvavik.war.R;
import com.ixvavik.war.ui.PaintShop;
import com.ixvavik.war.ui.PathShop;

/**
 * The application: sets up the static helpers once per process and owns the music player.
 */
public class War extends Application
{
	private MediaPlayer mMusic;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Application.onCreate runs before any activity, so the static helpers are ready for the
		// first screen.
		PaintShop.init(getAssets());
		PathShop.init();
		WarSettings.init(this);
		SoundManager.init(this);
	}

	/**
	 * Music plays only in sound mode 0; a call while it already plays does nothing.
	 */
	public void startMusic()
	{
		if (WarSettings.getSoundMode() != 0 || mMusic != null)
			return;

		// create gives null on failure. mMusic then stays null, so a later call tries again.
		mMusic = MediaPlayer.create(this, R.raw.music);
		if (mMusic != null)
		{
			mMusic.setLooping(true);
			mMusic.start();
		}
	}

	public void stopMusic()
	{
		if (mMusic != null)
		{
			mMusic.stop();
			// After release a new player is needed, so the next start begins the track over.
			mMusic.release();
			mMusic = null;
		}
	}
}
