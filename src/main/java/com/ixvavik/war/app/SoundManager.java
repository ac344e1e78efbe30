package com.ixvavik.war.app;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixvavik.war.R;

/**
 * Short sound effects. Each FX_ constant indexes FX_RES, so both must keep the same order.
 */
public class SoundManager
{
	/**
	 * F counts up from 0 as the constants are set in textual order: FX_TOUCH is 0 and
	 * FX_SELECT_WATER is 13, matching their places in FX_RES.
	 */
	private static int F = 0;
	public static final int FX_TOUCH				= F++;
	public static final int FX_COINS				= F++;
	public static final int FX_GAME_OVER			= F++;
	public static final int FX_EXPLODE_SMALL		= F++;
	public static final int FX_NEXT					= F++;
	public static final int FX_DICE					= F++;
	public static final int FX_ATTACK_START			= F++;
	public static final int FX_ATTACK_WIN			= F++;
	public static final int FX_ATTACK_FAIL			= F++;
	public static final int FX_ATTACK_DRAW			= F++;
	public static final int FX_SELECT_INFANTRY		= F++;
	public static final int FX_SELECT_TANK			= F++;
	public static final int FX_SELECT_AIR			= F++;
	public static final int FX_SELECT_WATER			= F++;

	/**
	 * Must have one entry per FX_ constant; playSound indexes it by the constant.
	 */
	private static final int[] FX_RES = {
		R.raw.fx_touch,
		R.raw.fx_coins,
		R.raw.fx_game_over,
		R.raw.fx_explode_small,
		R.raw.fx_next,
		R.raw.fx_dice,
		R.raw.fx_attack_start,
		R.raw.fx_attack_win,
		R.raw.fx_attack_fail,
		R.raw.fx_attack_draw,
		R.raw.fx_select_infantry,
		R.raw.fx_select_tank,
		R.raw.fx_select_air,
		R.raw.fx_select_water,
	};

	/**
	 * At most six effects sound at once.
	 */
	private static final int MAX_STREAMS = 6;

	private static volatile SoundPool sPool;
	// SoundPool ids by FX_ constant; 0 where a sample failed to load
	private static volatile int[] sSounds;

	/**
	 * Loads every sample once; playSound does nothing until this has run.
	 */
	public static void init(Context context)
	{
		if (sPool != null)
			return;

		// Effects use the music stream, so the volume keys that set the music volume also set the
		// effects.
		SoundPool pool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		int[] sounds = new int[FX_RES.length];
		for (int k = 0; k < FX_RES.length; k++)
		{
			try
			{
				// SoundPool loads in the background, so an effect played before its sample is
				// ready may not sound.
				sounds[k] = pool.load(context, FX_RES[k], 1);
			}
			catch (Resources.NotFoundException e)
			{
				sounds[k] = 0;
			}
		}
		// sSounds is written before sPool, so a thread that sees a non-null sPool also sees the
		// ids.
		sSounds = sounds;
		sPool = pool;
	}

	/**
	 * Plays at the volume of the sound mode: full in modes 0 and 1, about 2/3 in 2, about 1/3 in
	 * 3, and not at all in 4.
	 */
	public static void playSound(int fx)
	{
		SoundPool pool = sPool;
		if (pool == null)
			return;

		float volume;
		switch (WarSettings.getSoundMode())
		{
			case 0:
			case 1:
				volume = 1.0f;
				break;
			case 2:
				volume = 0.66f;
				break;
			case 3:
				volume = 0.33f;
				break;
			// Mode 4, or any other value, plays nothing.
			default:
				return;
		}

		int sound = sSounds[fx];
		if (sound != 0)
			pool.play(sound, volume, volume, 1, 0, 1.0f);
	}
}
