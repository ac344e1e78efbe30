package com.ixvavik.war.app;

import java.io.File;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.ixvavik.war.R;
import com.ixvavik.war.ai.AI;
import com.ixvavik.war.app.ui.HelpHelper;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.google.GoogleActivity;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.online.GameOnline;
import com.ixvavik.war.online.GameOnlineTurnBased;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.InterfacePrompt;
import com.ixvavik.war.ui.InterfaceView;

/**
 * The game screen. Loading runs on a worker thread (online match, board, bitmaps), the views are
 * inflated once a game exists, and a loop thread drives Game.update after their first layout.
 */
public class GameActivity extends GoogleActivity
{
	/**
	 * Intent extras. EXTRA_SAVE holds an absolute path, and EXTRA_VARIANT carries the match
	 * variant bits.
	 */
	private static final String EXTRA_MAP = "map";
	private static final String EXTRA_MODE = "mode";
	private static final String EXTRA_SAVE = "save";
	private static final String EXTRA_MATCH = "match";
	private static final String EXTRA_MATCH_NEW = "match_new";
	private static final String EXTRA_VARIANT = "variant";
	/**
	 * About 60 loop passes a second. It is also the retry delay while waiting for the first
	 * layout.
	 */
	private static final int FRAME_MILLIS = 16;

	/**
	 * Static so game and view code reach the current game. Each new GameActivity replaces them.
	 */
	private static GameActivity sGameActivity;
	private static Game sGame;
	private static AI sAI;
	private static BitmapManager sBitmapManager;
	private static InterfaceView sInterfaceView;
	private static BoardView sBoardView;
	/**
	 * sKilled stops the loop thread and a pending onLoaded. sRestoring keeps handleAIPlayer from
	 * starting the AI while a save is restored.
	 */
	private static volatile boolean sKilled, sRestoring;

	/**
	 * True until the game views are inflated. Until then errors end the screen with a toast, and
	 * keys go to the default handling.
	 */
	private volatile boolean mLoading = true;
	private boolean mNewGame;
	private GameOnline mGameOnline;
	private Achievements mAchievements;
	private File mSaveFile;
	private SaveWar mLoadedSave;

	/** Starts a new offline game on the board file with the victory mode. */
	public static void startNew(Activity from, String xmlFile, int victoryMode)
	{
		from.startActivity(new Intent(from, GameActivity.class).putExtra(EXTRA_MAP, xmlFile).putExtra(EXTRA_MODE, victoryMode));
	}

	/** Opens a saved offline game. */
	public static void startSave(Activity from, File save)
	{
		from.startActivity(new Intent(from, GameActivity.class).putExtra(EXTRA_SAVE, save.getAbsolutePath()));
	}

	/** Opens an online turn-based match. */
	public static void startOnline(Activity from, String matchId, boolean isNew, int variant)
	{
		from.startActivity(new Intent(from, GameActivity.class).putExtra(EXTRA_MATCH, matchId).putExtra(EXTRA_MATCH_NEW, isNew).putExtra(EXTRA_VARIANT, variant));
	}

	public static Game getGame()						{ return sGame; }
	public static GameActivity getGameActivity()		{ return sGameActivity; }
	public static InterfaceView getInterfaceView()	{ return sInterfaceView; }
	public static BoardView getBoardView()			{ return sBoardView; }
	public static BitmapManager getBitmapManager()	{ return sBitmapManager; }
	public static AI getAI()							{ return sAI; }
	public static boolean killed()					{ return sKilled; }

	/**
	 * Sets the computer going for the current stage. Goals for a new turn are built on the calling
	 * thread, which is never the UI thread during play (the income wait runs on its own thread).
	 * A save being restored leaves it to the loop's start, so a turn is planned once.
	 */
	public static void handleAIPlayer()
	{
		// sRestoring is checked first, so a restore never starts the AI, even on an AI turn.
		if (!sRestoring && sGame.getCurrentTurn().isAI()) sAI.go(sGame.getCurrentStage());
	}

	/** Changes a view's visibility on the UI thread, whichever thread asks. */
	public static void postVisibility(final View v, final int visibility)
	{
		v.post(new Runnable()
		{
			@Override
			public void run()
			{
				v.setVisibility(visibility);
			}
		});
	}

	/** A readable name for a Games status code, from the ui_status_<code> strings. */
	public static String statusCodeDescription(Resources res, int statusCode)
	{
		// The lookup is in package com.ixvavik.war. Status 7, for example, looks for ui_status_7.
		// getIdentifier gives 0 when no such string exists, and then the unknown text is used.
		int id = res.getIdentifier("ui_status_" + statusCode, "string", "com.ixvavik.war");
		return res.getString(id != 0 ? id : R.string.ui_status_unknown);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		googleServicesCheck(true);
		// Set before loading starts. The loop thread runs only while this instance is still the
		// current one.
		sGameActivity = this;
		// sKilled is static, so a new game must clear the flag a destroyed one left set.
		sKilled = false;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The scale is taken from the screen on the UI thread before loading starts.
		InterfaceView.calculateScale(getResources().getConfiguration().orientation, metrics.widthPixels, metrics.heightPixels);
		final Intent intent = getIntent();
		// Loading runs on its own thread: loadMatch waits for its result, and bitmap loading takes
		// time.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				load(intent);
			}
		}).start();
	}

	private void load(Intent intent)
	{
		try
		{
			String xmlFile = intent.getStringExtra(EXTRA_MAP);
			// Defaults to mode 0 when the intent carries none.
			int victoryMode = intent.getIntExtra(EXTRA_MODE, 0);
			String match = intent.getStringExtra(EXTRA_MATCH);
			// A match id comes first, then a save path. Without either, this is a new offline
			// game.
			if (match != null)
			{
				GameOnlineTurnBased online = new GameOnlineTurnBased(match);
				online.setNewGame(intent.getBooleanExtra(EXTRA_MATCH_NEW, false));
				mGameOnline = online;
				Status status = online.loadMatch();
				// The message is the generic text, a newline, then the status code with its
				// description in brackets.
				if (!status.isSuccess()) throw new Exception(getString(R.string.ui_error_game_services) + "\n" + status.getStatusCode() + " [ " + statusCodeDescription(getResources(), status.getStatusCode()) + " ]");
				int variant = intent.getIntExtra(EXTRA_VARIANT, 0);
				// The variant selects both the board and the victory mode.
				xmlFile = online.getXMLFile(variant);
				victoryMode = online.getVictoryMode(variant);
				mNewGame = online.isNewGame();
			}
			else if (intent.getStringExtra(EXTRA_SAVE) != null)
			{
				mSaveFile = new File(intent.getStringExtra(EXTRA_SAVE));
				mLoadedSave = SaveWar.fromFile(mSaveFile, null);
				xmlFile = mLoadedSave.getXMLFile();
				// A save keeps the victory mode at index 1 of its first item; the save format must
				// keep it there.
				victoryMode = mLoadedSave.getItem(0)[1];
			}
			else
			{
				mNewGame = true;
				// Each new offline game gets its own file, named by its start time in
				// milliseconds.
				mSaveFile = new File(new File(Environment.getExternalStorageDirectory(), SaveWar.SAVE_DIR), System.currentTimeMillis() + SaveWar.SAVE_FILE_EXT);
			}
			ResourceLoader loader = new ResourceLoader();
			sBitmapManager = new BitmapManager();
			sBitmapManager.init(getResources(), loader);
			sGame = new Game(this, xmlFile, victoryMode);
			if (mNewGame)
			{
				// A new game's first turn starts here; later turns start in Game.afterTurnChanged.
				sGame.getReplay().markTurn();
				sGame.getTracker().mark();
				sGame.updateUnitRollValues();
			}
			sAI = new AI();
			mAchievements = new Achievements();
			sBitmapManager.initUIScaled(getResources(), loader);
			sBitmapManager.loadMapTiles(getResources(), loader);
			if (mGameOnline != null) mGameOnline.onGameLoaded();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// If the screen was destroyed while loading, no views are inflated.
					if (!sKilled) onLoaded();
				}
			});
		}
		catch (Exception e)
		{
			Log.e("war", "game load failed", e);
			// Views do not exist yet, so this shows a toast and closes the screen.
			multiplayerCriticalError(e.getMessage());
		}
	}

	private void onLoaded()
	{
		setContentView(R.layout.game);
		sBoardView = (BoardView)findViewById(R.id.board_view);
		sInterfaceView = (InterfaceView)findViewById(R.id.interface_view);
		sInterfaceView.initMargins();
		HelpHelper.init(this, (RelativeLayout)sInterfaceView.findViewById(R.id.help_layout));
		HelpHelper.scale((RelativeLayout)sInterfaceView.findViewById(R.id.help_layout));
		// From here errors show as prompts, and back and menu keys go to the interface.
		mLoading = false;
		sInterfaceView.post(mAfterLayout);
	}

	/**
	 * Saves and online state are applied once both views have had their first layout, since
	 * restoring needs the interface's child views and the board's first centring must not undo
	 * the restored view.
	 */
	private final Runnable mAfterLayout = new Runnable()
	{
		@Override
		public void run()
		{
			// Waits in 16 ms steps until the interface has scaled itself and the board has a
			// width.
			if (!sInterfaceView.isSelfScaled() || sBoardView.getWidth() == 0)
			{
				sInterfaceView.postDelayed(this, FRAME_MILLIS);
				return;
			}
			if (mGameOnline != null)
			{
				// startOnline runs on its own thread and posts startLoop back to the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						startOnline();
					}
				}).start();
				return;
			}
			if (mLoadedSave != null)
			{
				// The finally clears sRestoring on failure as well.
				sRestoring = true;
				try
				{
					mLoadedSave.restore();
				}
				catch (Exception e)
				{
					Log.e("war", "restore failed", e);
					multiplayerCriticalError(e.getMessage());
					// No loop is started after a failed restore.
					return;
				}
				finally
				{
					sRestoring = false;
				}
			}
			startLoop();
		}
	};

	private void startOnline()
	{
		mGameOnline.setWorking(true);
		try
		{
			String localSave = mGameOnline.getLocalSave();
			// A cached local save takes the place of the match data.
			if (localSave != null)
				SaveWar.fromFile(new File(new File(Environment.getExternalStorageDirectory(), SendWar.CACHE_DIR), localSave), null).restore();
			else
				mGameOnline.onGameReady();
			mGameOnline.onSaveRestored();
			if (mGameOnline.hasGameError())
			{
				multiplayerCriticalError(mGameOnline.getGameErrorMessage());
				return;
			}
		}
		catch (Exception e)
		{
			Log.e("war", "online start failed", e);
			multiplayerCriticalError(e.getMessage());
			return;
		}
		mGameOnline.setWorking(false);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				startLoop();
			}
		});
	}

	private void startLoop()
	{
		if (mGameOnline instanceof GameOnlineTurnBased)
			Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), (GameOnlineTurnBased)mGameOnline);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A computer turn is saved at its start; it is set going here, as is a new game's first.
				handleAIPlayer();
				long last = System.nanoTime();
				// The loop ends when the screen is destroyed or a newer GameActivity has replaced
				// this one.
				while (!sKilled && sGameActivity == GameActivity.this)
				{
					long now = System.nanoTime();
					// Whole milliseconds only. The remainder is kept by moving last forward by
					// whole ms: 16.7 ms elapsed gives update(16) and carries 0.7 ms.
					int delta = (int)((now - last) / 1000000);
					if (delta > 0)
					{
						last += delta * 1000000L;
						sGame.update(delta);
						// No invalidate is posted while a view is still drawing, so redraws do not
						// pile up.
						if (!sBoardView.isDrawing()) sBoardView.postInvalidate();
						if (!sInterfaceView.isDrawing()) sInterfaceView.postInvalidate();
					}
					try
					{
						// The fixed sleep comes after the update, so each pass takes at least 16
						// ms plus the update.
						Thread.sleep(FRAME_MILLIS);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}).start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (WarSettings.getSoundMode() == 0) ((War)getApplication()).startMusic();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (sInterfaceView != null) sInterfaceView.onPause();
		((War)getApplication()).stopMusic();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A newer GameActivity may already own the statics; an older instance's destroy must leave
		// them alone.
		if (sGameActivity != this) return;
		sKilled = true;
		if (mGameOnline instanceof GameOnlineTurnBased)
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(getApiClient());
		if (sInterfaceView != null) sInterfaceView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While loading, back and menu fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && sInterfaceView != null && !mLoading)
			return sInterfaceView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	public boolean isNewGame()		{ return mNewGame; }
	public boolean isLoading()		{ return mLoading; }
	public boolean isGameOnline()	{ return mGameOnline != null; }
	public GameOnline getGameOnline()	{ return mGameOnline; }
	public Achievements getAchievements()	{ return mAchievements; }

	/**
	 * Offline games save to their own file on every call; online games keep a local cache only
	 * while this device holds the turn. finish closes the game after saving.
	 */
	public void doAutosave(boolean finish)
	{
		try
		{
			if (!isGameOnline())
				save(mSaveFile);
			else if (mGameOnline.shouldLocalSave())
				saveGame(mGameOnline.getLocalSaveTarget());
		}
		catch (Exception e)
		{
			Log.e("war", "autosave failed", e);
		}
		// finish runs even when the save failed.
		if (finish) finish();
	}

	/** Writes the game into the online cache directory under the given name. */
	public void saveGame(String fileName) throws Exception
	{
		save(new File(new File(Environment.getExternalStorageDirectory(), SendWar.CACHE_DIR), fileName));
	}

	private void save(File file) throws Exception
	{
		SaveWar save = new SaveWar();
		save.build();
		SaveWar.toFile(file, save);
	}

	/** A random id made once and kept, so this device can tell its own claimed turns. */
	public String getDeviceID()
	{
		// getPreferences is this activity's own preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String id = prefs.getString("device_id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes at once, so the id is stored before it is returned.
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}

	/**
	 * Posts the turn change to the match off the UI thread; a failure offers a retry. Only the
	 * device holding the turn posts: a match opened on the other player's turn has nothing to send.
	 */
	public void onMultiplayerTurnStarted(final Faction lastTurn, final Faction newTurn)
	{
		if (!mGameOnline.shouldLocalSave()) return;
		runOnline(new OnlineCall()
		{
			@Override
			public void run() throws Exception
			{
				mGameOnline.onTurnStarted(lastTurn, newTurn);
			}
		});
	}

	public void onMultiplayerGameOver()
	{
		runOnline(new OnlineCall()
		{
			@Override
			public void run() throws Exception
			{
				mGameOnline.onGameOver();
			}
		});
	}

	public void multiplayerReload()
	{
		runOnline(new OnlineCall()
		{
			@Override
			public void run() throws Exception
			{
				mGameOnline.reload();
			}
		});
	}

	private interface OnlineCall
	{
		void run() throws Exception;
	}

	private void runOnline(final OnlineCall call)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mGameOnline.setWorking(true);
				try
				{
					call.run();
				}
				catch (Exception e)
				{
					Log.e("war", "online call failed", e);
					// Retry runs the same call again on a new thread; cancel closes the game.
					multiplayerRetryError(e.getMessage()).setListener(new InterfacePrompt.PromptListener()
					{
						@Override
						public void onOkay(int type)
						{
							runOnline(call);
						}

						@Override
						public void onCancel(int type)
						{
							finish();
						}
					});
				}
				// Reached after success and after a failure's prompt is shown.
				mGameOnline.setWorking(false);
			}
		}).start();
	}

	/** Shows the message with retry and cancel; the caller sets what they do. */
	public InterfacePrompt multiplayerRetryError(String message)
	{
		InterfacePrompt prompt = sInterfaceView.getPrompt();
		prompt.prompt(message, sBitmapManager.getAsset(BitmapManager.ASSET_ICON_ERROR_BIG), InterfacePrompt.TYPE_RETRY);
		return prompt;
	}

	public void multiplayerCriticalError(int resId)
	{
		multiplayerCriticalError(getString(resId));
	}

	/**
	 * Tells the user and ends the game session: an alert whose button leaves the game, or, before
	 * the game screen is shown, a toast as the screen closes.
	 */
	public void multiplayerCriticalError(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Before the game views exist there is no prompt to show, so a toast is shown and
				// the screen closes.
				if (mLoading)
				{
					Toast.makeText(GameActivity.this, message, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				InterfacePrompt prompt = sInterfaceView.getPrompt();
				prompt.setListener(new InterfacePrompt.PromptListener()
				{
					@Override
					public void onOkay(int type)	{}

					@Override
					public void onCancel(int type)
					{
						finish();
					}
				});
				prompt.prompt(message, sBitmapManager.getAsset(BitmapManager.ASSET_ICON_ERROR_BIG), InterfacePrompt.TYPE_ALERT);
			}
		});
	}

	@Override
	public void onPlayInstallFail()		{}
	@Override
	public void onPlayInstallSuccess()	{}
	@Override
	public void onSignInSucceeded()		{}
	@Override
	public void onSignInFailed()		{}
}
