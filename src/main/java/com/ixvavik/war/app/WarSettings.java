package com.ixvavik.war.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted settings. Values are cached in static fields, so the getters are cheap from any
 * thread; init must run first (War.onCreate), or the defaults are read and nothing is stored.
 */
public class WarSettings
{
	private static final String PREFS = "settings";

	private static final String KEY_SOUND_MODE = "sound_mode";
	private static final String KEY_GAME_MODE = "game_mode";
	private static final String KEY_MAP = "map";
	private static final String KEY_PLAYER_TYPE = "player_type_";
	private static final String KEY_GAME_MODE_ONLINE = "game_mode_online";
	private static final String KEY_MAP_ONLINE = "map_online";

	private static final String DEFAULT_MAP = "1941.xml";

	/**
	 * Below this heap limit pieces are decoded at half size and map tiles without alpha.
	 */
	private static final long LOW_MEMORY_HEAP = 64L * 1024 * 1024;

	/**
	 * Null until init runs; the setters then change only the cached value.
	 */
	private static SharedPreferences sPrefs;

	// 0 music and effects, 1 to 3 effects at falling volume, 4 silent
	private static volatile int sSoundMode = 0;
	private static volatile boolean sLowMemory = false;
	private static volatile int sGameMode = 0;
	private static volatile String sMap = DEFAULT_MAP;
	// 0 human, 1 computer, 2 fast computer; one per faction
	private static final int[] sPlayerType = { 0, 1, 1, 1, 1 };
	private static volatile int sGameModeOnline = 0;
	private static volatile String sMapOnline = DEFAULT_MAP;

	public static void init(Context context)
	{
		sPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		// Decided once, since the piece decoding and drawing scales must agree for the whole process.
		sLowMemory = Runtime.getRuntime().maxMemory() < LOW_MEMORY_HEAP;

		// Each default is the field's own initial value, so a key never stored reads back
		// unchanged.
		sSoundMode = sPrefs.getInt(KEY_SOUND_MODE, sSoundMode);
		sGameMode = sPrefs.getInt(KEY_GAME_MODE, sGameMode);
		sMap = sPrefs.getString(KEY_MAP, sMap);
		// The array's elements are not volatile, so every read and write of them locks on the
		// array itself.
		synchronized (sPlayerType)
		{
			for (int i = 0; i < sPlayerType.length; i++)
			{
				// One key per faction, "player_type_0" to "player_type_4".
				sPlayerType[i] = sPrefs.getInt(KEY_PLAYER_TYPE + i, sPlayerType[i]);
			}
		}
		sGameModeOnline = sPrefs.getInt(KEY_GAME_MODE_ONLINE, sGameModeOnline);
		sMapOnline = sPrefs.getString(KEY_MAP_ONLINE, sMapOnline);
	}

	public static int getSoundMode()
	{
		return sSoundMode;
	}

	/**
	 * The mode is stored as given, without a range check.
	 */
	public static void setSoundMode(int mode)
	{
		sSoundMode = mode;
		putInt(KEY_SOUND_MODE, mode);
	}

	public static boolean isLowMemory()
	{
		return sLowMemory;
	}

	public static int getGameMode()
	{
		return sGameMode;
	}

	public static void setGameMode(int mode)
	{
		sGameMode = mode;
		putInt(KEY_GAME_MODE, mode);
	}

	public static String getMap()
	{
		return sMap;
	}

	public static void setMap(String map)
	{
		sMap = map;
		putString(KEY_MAP, map);
	}

	public static int getPlayerType(int playerIndex)
	{
		synchronized (sPlayerType)
		{
			// playerIndex runs 0 to 4; anything else throws ArrayIndexOutOfBoundsException.
			return sPlayerType[playerIndex];
		}
	}

	/**
	 * Stores the player type of faction playerIndex.
	 */
	public static void setPlayerType(int playerIndex, int type)
	{
		synchronized (sPlayerType)
		{
			sPlayerType[playerIndex] = type;
		}
		// Written outside the lock. apply() returns before the disk write is done.
		putInt(KEY_PLAYER_TYPE + playerIndex, type);
	}

	public static int getGameModeOnline()
	{
		return sGameModeOnline;
	}

	public static void setGameModeOnline(int mode)
	{
		sGameModeOnline = mode;
		putInt(KEY_GAME_MODE_ONLINE, mode);
	}

	public static String getMapOnline()
	{
		return sMapOnline;
	}

	public static void setMapOnline(String map)
	{
		sMapOnline = map;
		putString(KEY_MAP_ONLINE, map);
	}

	private static void putInt(String key, int value)
	{
		// Before init this drops the write, so the value lasts only for this process.
		if (sPrefs != null)
			sPrefs.edit().putInt(key, value).apply();
	}

	private static void putString(String key, String value)
	{
		if (sPrefs != null)
			sPrefs.edit().putString(key, value).apply();
	}
}
