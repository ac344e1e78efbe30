/*
 * Runs the in-game HUD layer that sits over the board. It draws the left and right bar bitmaps,
 * the victory-mode label and a faction flag that rises and fades at each turn, and it hosts the
 * child panels that it looks up by id on its first layout. Game code calls its hooks
 * (afterTurnChanged, afterStageChanged, combatComplete, onReceive), and it passes each one on to
 * the child panels and the board view. The static scale from calculateScale sets margin, padding
 * and bitmap sizes, so it must be computed before layout. update drives the animations, and
 * onSave/onRestore store the flag state followed by the attack window's state.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.online.Leaderboards;
import com.ixvavik.war.replay.Replay;
import com.ixvavik.war.replay.TurnEventConquer;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.unit.Unit;
import com.google.android.gms.common.images.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class InterfaceView extends RelativeLayout implements Saveable 
{
	public static final int ROUNDED_RECT_RADIUS = 16; 	
	public final static Random UI_RANDOM = new Random();
	/**
	 * Holds the right bar's area, recomputed on every draw; onTouchEvent declines touches inside
	 * it so this view does not consume them.
	 */
	private final Rect mRightBounds = new Rect();
	
	/**
	 * Alpha lost per millisecond once the flag reaches its target, so a fully opaque flag fades
	 * out over 1000 ms.
	 */
	private static final float FLAG_FADE_SPEED = 0.001f;	
	
	/**
	 * Design resolution of the HUD art; calculateScale derives the scale from the height alone.
	 */
	public static final int UI_DESIGN_WIDTH = 2848, UI_DESIGN_HEIGHT = 1600;	
	/**
	 * Shared by every static scaling helper; it stays 1.0, so the helpers leave sizes unchanged,
	 * until calculateScale sets it.
	 */
	private static float UI_SCALE = 1.0f;
	public static boolean UI_SCALED = false;
	
	/**
	 * Set by postInvalidate and cleared at the end of a draw that painted the bars, so isDrawing
	 * reports a redraw still pending.
	 */
	private boolean mDrawing = false;
	public boolean isDrawing()
	{
		return mDrawing;
	}
	
	@Override
	public void postInvalidate()
	{
		mDrawing = true;
		super.postInvalidate();
	}
	
	/**
	 * mScaled turns true once the first layout has wired up the children, and update and onLayout
	 * check it; mQuitting stops quitGame from running a second time.
	 */
	private boolean mScaled = false, mQuitting = false;
	
	public InterfaceView(Context context)
	{
		super(context);
		// Both constructors create the image manager and its listener, so setPlayerWaiting can
		// load avatars at any time.
		initImageManager();
	}

	public InterfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initImageManager();
	}
	
	private PlayerTableView mPlayerTable;
	private ReinforceBar mReinforceBar;
	private UnitTable mUnitTable;
	private StageButtonView mStageButton;
	private StageLabelView mStageLabel;
	private Bitmap mBarLeft, mBarRight;
	private AttackWindow mAttackWindow;
	private InterfaceAnnouncement mAnnouncement, mToast;
	private InterfacePrompt mPrompt;
	private CombatComplete mCombatComplete;
	private GameOver mGameOver;
	private InterfaceTopBar mTopBar;
	private StatsWindow mStatsWindow;
	private InterfaceMenu mMenu;
	private InterfaceMenuReplay mMenuReplay;
	
	public PlayerTableView getPlayerTable() 		{ return mPlayerTable;  }
	public ReinforceBar getReinforceBar()	{ return mReinforceBar; }
	public UnitTable getUnitTable()			{ return mUnitTable; }
	public StageButtonView getStageButton()	{ return mStageButton; }
	public AttackWindow getAttackWindow()		{ return mAttackWindow; }
	public StatsWindow getStatsWindow()		{ return mStatsWindow; }
	public InterfaceAnnouncement getAnnouncement() 		{ return mAnnouncement; }
	public InterfaceAnnouncement getToast() 			{ return mToast; }
	public InterfacePrompt getPrompt() 				{ return mPrompt; }
	public InterfaceTopBar getTopBar()				{ return mTopBar; }
	public CombatComplete getCombatComplete()		{ return mCombatComplete; }
	public GameOver getGameOver()					{ return mGameOver; }
	public InterfaceMenu getMenu()					{ return mMenu; }
	public InterfaceMenuReplay getReplayMenu()		{ return mMenuReplay; }
	
	private String mSeaZoneLabel;
	
	/**
	 * Decode options shared by loadScaledBitmap; calculateScale replaces them, and onLayout
	 * briefly changes the pixel config.
	 */
	private static BitmapFactory.Options scaledBitmapOptions = new BitmapFactory.Options();
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		
		// Children exist only once the layout has been inflated, so they are looked up here, and
		// the mScaled flag makes this setup run only once.
		if (!mScaled)
		{
			// The bar art is decoded as RGB_565, with no alpha and 2 bytes per pixel instead of 4.
			// The config goes back to ARGB_8888 afterwards for later loads that share these
			// options.
			scaledBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			mBarLeft = loadScaledBitmap(getResources(), R.drawable.ui_left_bar);
			mBarRight = loadScaledBitmap(getResources(), R.drawable.ui_right_bar);
			scaledBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			mSeaZoneLabel = getResources().getString(R.string.sea_zone_label);
			
			mTopBar = (InterfaceTopBar)findViewById(R.id.top_bar);
			mPlayerTable = (PlayerTableView)findViewById(R.id.player_table);
			mStageButton = (StageButtonView)findViewById(R.id.stage_button);
			mStageLabel = (StageLabelView)findViewById(R.id.stage_label);
			mUnitTable = (UnitTable)findViewById(R.id.unit_table);
			mReinforceBar = (ReinforceBar)findViewById(R.id.reinforce_bar);
			mAnnouncement = (InterfaceAnnouncement)findViewById(R.id.announce_bar);
			mToast = (InterfaceAnnouncement)findViewById(R.id.toast_bar);
			mPrompt = (InterfacePrompt)findViewById(R.id.prompt);
			mCombatComplete = (CombatComplete)findViewById(R.id.combat_complete);
			mGameOver = (GameOver)findViewById(R.id.gameover);
			mAttackWindow = (AttackWindow)findViewById(R.id.attack_window);
			// The attack window is initialised right after lookup, before any combat can reach it.
			mAttackWindow.init();
			mStatsWindow = (StatsWindow)findViewById(R.id.stats_window);
			mMenu = (InterfaceMenu)findViewById(R.id.menu_bar);
			mMenuReplay = (InterfaceMenuReplay)findViewById(R.id.replay_bar);
			
			mAnnouncement.setTextSize(PaintShop.TEXT_SIZE_HUGE, PaintShop.TEXT_ABOVE_HEIGHT_HUGE);
			mToast.setTextSize(PaintShop.TEXT_SIZE_LARGE, PaintShop.TEXT_ABOVE_HEIGHT_LARGE);
			
			// The table button toggles the unit table between visible and invisible.
			findViewById(R.id.button_table).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int vis = mUnitTable.getVisibility();
					mUnitTable.setVisibility(vis == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
					if (WarSettings.getSoundMode() != 4) SoundManager.playSound(SoundManager.FX_TOUCH);
				}
			});	
			
			findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int vis = mMenu.getVisibility();
					mMenu.setVisibility(vis == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
					if (WarSettings.getSoundMode() != 4) SoundManager.playSound(SoundManager.FX_TOUCH);
				}
			});		
			
			// Each close button hides its own window and plays the touch sound.
			hookCloser(mUnitTable, findViewById(R.id.unit_table_close));

			hookCloser(mAttackWindow, findViewById(R.id.attack_window_close));
			
			hookCloser(mStatsWindow, findViewById(R.id.stats_window_close));
			
			// Shared by every quit prompt: OK runs quitGame and cancel does nothing.
			mQuitListener = new InterfacePrompt.PromptListener()
			{
				@Override
				public void onOkay(int type) 
				{
					quitGame();	
				}
				@Override
				public void onCancel(int type) { }
			};
			
			// Reads the game's current turn, so a game must already exist when the first layout
			// happens.
			raiseFlag(GameActivity.getGame().getCurrentTurn());
			
			mScaled = true;
		}
	}
	
	/**
	 * The activity is finished here only when doQuitSave made no save; the mQuitting guard turns
	 * repeated back presses or OK taps into no-ops.
	 */
	protected void quitGame()
	{
		if (!mQuitting)
		{
			mQuitting = true;
			if (!doQuitSave()) GameActivity.getGameActivity().finish();
		}
	}
	
	/**
	 * Autosaves only on a human turn of a game that is not over, and when online only on the local
	 * player's turn.
	 */
	private boolean doQuitSave()
	{
		boolean saved = false;
		if (!GameActivity.getGame().getCurrentTurn().isAI() && !GameActivity.getGame().getVictory().isGameOver() &&
			(!GameActivity.getGameActivity().isGameOnline() || GameActivity.getGameActivity().getGameOnline().isLocalTurn()))
		{
			GameActivity.getGameActivity().doAutosave(true);
			saved = true;
		}
		return saved;
	}
	
	private void hookCloser(final View window, View closer)
	{
		closer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				window.setVisibility(View.INVISIBLE);
				if (WarSettings.getSoundMode() != 4) SoundManager.playSound(SoundManager.FX_TOUCH);
			}
		});	
	}
	
	/**
	 * Scales the margins of this view's children, of board_centered's children, and of board_view
	 * itself. Each call multiplies the current margins again, so margins are right only if this
	 * runs once per inflated layout.
	 */
	public void initMargins()
	{
		marginScale(this);
		marginScale(((ViewGroup)getParent()).findViewById(R.id.board_centered));
		marginScaleChild(((ViewGroup)getParent()).findViewById(R.id.board_view));
	}
	
	/**
	 * Goes through direct children only, not deeper descendants; the view must be a ViewGroup.
	 */
	public static void marginScale(View view)
	{
		ViewGroup viewGroup = (ViewGroup)view;
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			marginScaleChild(viewGroup.getChildAt(i));
		}
	}
	
	/**
	 * Handles the Relative, Linear and Frame layout param types and leaves any other type
	 * unchanged. For example, a left margin of 40 at scale 0.675 becomes (int)27.0 = 27.
	 */
	public static void marginScaleChild(View view)
	{
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)
		{
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)view.getLayoutParams();
			layout.setMargins((int)(layout.leftMargin * UI_SCALE), (int)(layout.topMargin * UI_SCALE), 
					(int)(layout.rightMargin * UI_SCALE), (int)(layout.bottomMargin * UI_SCALE));
			view.setLayoutParams(layout);
		}
		else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams)
		{
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)view.getLayoutParams();
			layout.setMargins((int)(layout.leftMargin * UI_SCALE), (int)(layout.topMargin * UI_SCALE), 
					(int)(layout.rightMargin * UI_SCALE), (int)(layout.bottomMargin * UI_SCALE));
			view.setLayoutParams(layout);
		}
		else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
		{
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)view.getLayoutParams();
			layout.setMargins((int)(layout.leftMargin * UI_SCALE), (int)(layout.topMargin * UI_SCALE), 
					(int)(layout.rightMargin * UI_SCALE), (int)(layout.bottomMargin * UI_SCALE));
			view.setLayoutParams(layout);
		}
	}
	
	/**
	 * Each padding is multiplied by the scale and truncated toward zero.
	 */
	public static void paddingScaleChild(View view)
	{
		view.setPadding((int)(view.getPaddingLeft() * UI_SCALE), 
				(int)(view.getPaddingTop() * UI_SCALE),
				(int)(view.getPaddingRight() * UI_SCALE),
				(int)(view.getPaddingBottom() * UI_SCALE));
	}
	
	/**
	 * Casts to RelativeLayout params, so the view's parent must be a RelativeLayout.
	 */
	public static void dimensionScaleChild(View view)
	{
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)view.getLayoutParams();
		layout.width = (int)(layout.width * UI_SCALE);
		layout.height = (int)(layout.height * UI_SCALE);
		view.setLayoutParams(layout);
	}

	/**
	 * In portrait the two sides are swapped so that the screen's shorter side serves as the
	 * height. For example, a height of 1080 gives 1080/1600 = 0.675, so sampleSize is 1; a height
	 * of 720 gives 0.45, so resources decode at half size. Creating new options resets the pixel
	 * config to the default.
	 */
	public static void calculateScale(int orientation, int screenWidth, int screenHeight)
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}
		
		UI_SCALE = (float)screenHeight / UI_DESIGN_HEIGHT;
		UI_SCALED = true;
		
		scaledBitmapOptions = new BitmapFactory.Options();
		scaledBitmapOptions.inPurgeable = true;
        scaledBitmapOptions.inSampleSize = UI_SCALE < 0.5f ? 2 : 1;
	}
	
	public static float getScale()
	{
		return UI_SCALE;
	}
	
	public static boolean isScaled()
	{
		return UI_SCALED;
	}
	
	public boolean isSelfScaled()
	{
		return mScaled;
	}
	
	/**
	 * When the scale is below 0.5, the image is decoded at half size and the scale is doubled to
	 * make up for it. At 0.45, a 400-pixel source decodes to 200 and is scaled by 0.9 to 180,
	 * which is 0.45 of 400.
	 */
	public static Bitmap loadScaledBitmap(Resources resources, int bitmapRes)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(resources, bitmapRes, scaledBitmapOptions);
		float scale = UI_SCALE;
		if (scale < 0.5f) scale *= 2.0f;
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
				(int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
		// createScaledBitmap may return the same object when the size does not change, so the
		// source is recycled only when a new bitmap was made.
		if (bitmap != scaledBitmap) bitmap.recycle(); else scaledBitmap = bitmap;
		return scaledBitmap;
	}
	
	public void onPause()
	{
	}
	
	/**
	 * Does nothing until the first layout. With no replay running, the combat animation updates as
	 * usual; an active, unpaused replay advances together with it; a paused replay freezes both.
	 */
	public void update(int elapsedMillis)
	{
		if (mScaled)
		{
			mPlayerTable.update(elapsedMillis);
			mStageButton.update(elapsedMillis);
			mReinforceBar.update(elapsedMillis);
			mAnnouncement.update(elapsedMillis);
			mToast.update(elapsedMillis);
			mPrompt.update(elapsedMillis);
			mAttackWindow.update(elapsedMillis);
			mGameOver.update(elapsedMillis);
			Replay replay = GameActivity.getGame().getReplay();
			if (!replay.isActive()) mCombatComplete.update(elapsedMillis);
			else if (!replay.isPaused())
			{
				replay.update(elapsedMillis);
				mCombatComplete.update(elapsedMillis);
			}
			
			if (mFlagAlpha > 0 && !replay.isActive()) 
			{
				// The speed grows with the distance still to travel and never falls below 0.05. At
				// scale 1, rising from 1600 gives speed 3.2, so a 16 ms frame moves it 16 × 3.2 =
				// 51.2 px.
				float speed = (mFlagActualY - mFlagTargetY) / (500 * UI_SCALE);
				if (speed < 0.05f) speed = 0.05f;
				mFlagActualY -= elapsedMillis * UI_SCALE * speed;
				// After the flag reaches its target it stays there and starts fading; it is hidden
				// once alpha reaches 0 or below.
				if (mFlagActualY < mFlagTargetY)
				{
					mFlagActualY = mFlagTargetY;
					mFlagAlpha -= elapsedMillis * FLAG_FADE_SPEED;
				}
				// A redraw is requested on every tick while the flag is shown.
				postInvalidate();
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		// Nothing at all is drawn, not even the children, when the bars are missing or were
		// recycled by destroy.
		if (mBarLeft != null && !mBarLeft.isRecycled())
		{
			canvas.drawBitmap(mBarLeft, 0, 0, PaintShop.BITMAP_RESAMPLED_PAINT);
			canvas.drawBitmap(mBarRight, getWidth() - mBarRight.getWidth(), 0, PaintShop.BITMAP_RESAMPLED_PAINT);
			drawGameMode(canvas);
			
			mRightBounds.set(getWidth() - mBarRight.getWidth(), 0, getWidth(), getHeight());
			
			if (mFlagAlpha > 0 && !GameActivity.getGame().getReplay().isActive())
			{
				// The paint is shared, so its alpha goes back to 255 after the flag is drawn.
				// Children are drawn after the flag, on top of it.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)(255 * mFlagAlpha));
				canvas.drawBitmap(mFlagBitmap, 30 * UI_SCALE, mFlagActualY, PaintShop.BITMAP_RESAMPLED_PAINT);
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			}
			super.draw(canvas);
			mDrawing = false;
		}
	}
	
	/**
	 * Draws the victory-mode label at the middle of the right bar, with a shadow copy drawn first,
	 * offset by 2 scaled pixels.
	 */
	private void drawGameMode(Canvas canvas)
	{
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * getScale());
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * getScale());
		int gameModeX = getWidth() - mBarRight.getWidth() / 2;
		int gameModeY = (int)(286 * getScale());
		canvas.drawText(GameActivity.getGame().getVictory().getMode().getLabel(), 
				gameModeX + 2 * getScale(), gameModeY + 2 * getScale(), PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(GameActivity.getGame().getVictory().getMode().getLabel(), 
			gameModeX, gameModeY, PaintShop.UI_GENERAL_PAINT); 
	}
	
	/**
	 * Locked while a prompt is shown, the game is over, the AI is moving or a replay runs; an
	 * online game is also locked while the online layer is working or it is not the local turn.
	 */
	public boolean isTouchLocked()
	{
		return !(!mPrompt.isVisible() && !GameActivity.getGame().getVictory().isGameOver() && 
				!GameActivity.getGame().getCurrentTurn().isAI() && 
				!GameActivity.getGame().getReplay().isActive()) ||
				(GameActivity.getGameActivity().isGameOnline() && 
				(GameActivity.getGameActivity().getGameOnline().isWorking() ||
				!GameActivity.getGameActivity().getGameOnline().isLocalTurn()));
	}
	
	/**
	 * Menu toggles the menu. Back closes the first open item in this order: menu, prompt, help,
	 * unit table, stats window, attack window (human turns only). With nothing open, back asks to
	 * quit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			int vis = mMenu.getVisibility();
			mMenu.setVisibility(vis != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
			handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mMenu.getVisibility() == View.VISIBLE)
			{
				mMenu.setVisibility(View.INVISIBLE);
				handled = true;
			}
			else if (mPrompt.isVisible())
			{
				// Back on a quit prompt confirms the quit; on any other prompt it cancels.
				if (mPrompt.getType() == InterfacePrompt.TYPE_QUIT)
				{
					quitGame();
					handled = true;
				}
				else
				{
					mPrompt.cancel();
					handled = true;
				}
			}
			else if (findViewById(R.id.help_layout).getVisibility() == View.VISIBLE)
			{
				findViewById(R.id.help_layout).setVisibility(View.INVISIBLE);
				handled = true;
			}
			else if (mUnitTable.getVisibility() == View.VISIBLE)
			{
				mUnitTable.setVisibility(View.INVISIBLE);
				handled = true;
			}
			else if (mStatsWindow.getVisibility() == View.VISIBLE)
			{
				mStatsWindow.setVisibility(View.INVISIBLE);
				handled = true;
			}
			else if (mAttackWindow.getVisibility() == View.VISIBLE && !GameActivity.getGame().getCurrentTurn().isAI())
			{
				mAttackWindow.setVisibility(View.INVISIBLE);
				handled = true;
			}
			else
			{
				promptQuit();
				handled = true;
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	private InterfacePrompt.PromptListener mQuitListener;
	/**
	 * In an online game where nothing would be saved, the activity ends at once with no prompt.
	 * Otherwise the prompt message says whether progress will be saved.
	 */
	public void promptQuit() 
	{
		if (!willSave() && GameActivity.getGameActivity().isGameOnline())
		{
			GameActivity.getGameActivity().finish();
		}
		else
		{
			mPrompt.setListener(mQuitListener);
			int messageID = willSave() ? R.string.ui_prompt_quit_save : R.string.ui_prompt_quit_notsave;
			mPrompt.prompt(getResources().getString(messageID), 
					GameActivity.getBitmapManager().getUI(BitmapManager.UI_MENU_BUTTON_QUIT), 
					InterfacePrompt.TYPE_QUIT);
		}
	}
	
	/**
	 * Saves on human turns: always offline, and online only on the local turn before the game-over
	 * has been sent.
	 */
	private boolean willSave()
	{
		boolean save = false;
		if (!GameActivity.getGame().getCurrentTurn().isAI())
		{
			if (!GameActivity.getGameActivity().isGameOnline())
			{
				save = true;
			}
			else 
			{
				if (GameActivity.getGameActivity().getGameOnline().isLocalTurn() && 
					!GameActivity.getGameActivity().getGameOnline().isGameOverSent())
				{
					save = true;
				}
			}
		}
		return save;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (mRightBounds.contains((int)event.getX(), (int)event.getY()))
		{
			return false;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * While a combat is open, only a request for the same target reopens the window; other targets
	 * are ignored. Otherwise a launch may switch to an amphibious assault's territory. If the
	 * window reports an automatic end and the original target still needs combat, that target is
	 * launched directly.
	 */
	public void startCombat(Territory combatTarget)
	{
		if (mAttackWindow.getCombatTarget() != null)
		{
			if (mAttackWindow.getCombatTarget() == combatTarget)
			{
				GameActivity.postVisibility(mAttackWindow, View.VISIBLE);
				if (WarSettings.getSoundMode() != 4) SoundManager.playSound(SoundManager.FX_TOUCH);
			}
		}
		else
		{	
			boolean automaticOver = launchCombatWindow(combatTarget, true);
			if (automaticOver && combatTarget.isMarkedForCombat()) 
			{
				launchCombatWindow(combatTarget, false); 
			}	
			mStageButton.postInvalidate();
			GameActivity.getBoardView().resyncTerritoryHighlights();
		}
	}
	
	private boolean launchCombatWindow(Territory combatTarget, boolean checkForAmphibiousAssault)
	{
		Faction attacker = GameActivity.getGame().getCurrentTurn();
		List<Unit> attackingUnits = Collections.synchronizedList(new ArrayList<Unit>()), 
				defendingUnits = Collections.synchronizedList(new ArrayList<Unit>());
		
		// if we need to, check for amphibious assaults and target their territory instead
		if (checkForAmphibiousAssault)
		{
			combatTarget.getAttackingUnits(attacker, attackingUnits);
			for (Unit unit : attackingUnits)
			{
				if (unit.getCargoParent() != null &&
					unit.getCargoParent().getType() == Unit.TYPE_TRANSPORT &&
					unit.getCargoParent().getDrawTerritory().isMarkedForCombat())
				{
					combatTarget = unit.getCargoParent().getDrawTerritory();
				}
			}
			// The list is cleared so that recomputing for the chosen target does not add units
			// twice.
			attackingUnits.clear();
		}
		
		// recalculate attacking and defending units for the chosen target
		combatTarget.getAttackingUnits(attacker, attackingUnits);
		combatTarget.getDefendingUnits(attacker, defendingUnits);
		GameActivity.getBoardView().setTargetTerritory(combatTarget);
		
		// Both lists reach the attack window in reverse of the order the territory gave them.
		Collections.reverse(attackingUnits);
		Collections.reverse(defendingUnits);
		
		Achievements.beforeAttack(combatTarget);
		return mAttackWindow.startCombat(combatTarget, attackingUnits, defendingUnits);
	}
	
	public void combatComplete(Territory combatTarget, int attackStatus, 
			List<Unit> attackUnits, List<Unit> defendingUnits)
	{
		List<Unit> units;
		// A win changes ownership only when infantry or a tank took part or a blitz happened;
		// otherwise the area is left with its owner.
		if (attackStatus == AttackWindow.STEP_VALUE_WIN &&
				(Unit.containsType(attackUnits, Unit.TYPE_INFANTRY) ||
				 Unit.containsType(attackUnits, Unit.TYPE_TANK) ||
				 combatTarget.getBlitzCount() > 0))
		{
			Faction oldFaction = combatTarget.getCurrentFaction();
			
			// Credits are compared before and after the owner changes, and only a gain of at least
			// 1 shows the loot toast.
			int startCredits = GameActivity.getGame().getCurrentTurn().getCredits();
			GameActivity.getGame().handleFactionChange(combatTarget, GameActivity.getGame().getCurrentTurn());
			creditsToastIfNeeded(GameActivity.getGame().getCurrentTurn().getCredits() - startCredits, R.string.ui_toast_credits_looted);
			
			mCombatComplete.animate(combatTarget, oldFaction, 
					combatTarget.getCurrentFaction(), GameActivity.getGame().getCurrentTurn(), attackStatus);
			
			// The replay event records both the old and the new owner of the conquered area.
			GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(
					new TurnEventConquer(combatTarget, oldFaction, 
					combatTarget.getCurrentFaction(), attackStatus));
		}
		else
		{
			Faction attacker = null;
			// On land a result that does not change ownership is recorded as a loss with the
			// current owner on both sides.
			if (!combatTarget.isWater()) 
			{
				attacker = combatTarget.getCurrentFaction(); 
				attackStatus = AttackWindow.STEP_VALUE_LOSE;
			}
			else
			{
				// At sea, a win is recorded with the current turn on both sides; any other sea
				// result is recorded with no faction.
				if (attackStatus == AttackWindow.STEP_VALUE_WIN)
				{
					attacker = GameActivity.getGame().getCurrentTurn();
				}
			}	
			
			mCombatComplete.animate(combatTarget, attacker, 
					attacker, GameActivity.getGame().getCurrentTurn(), attackStatus);
			GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(
					new TurnEventConquer(combatTarget, attacker, 
					attacker, attackStatus));
		}
		
		
		
		// Each clean-up step holds the units list's lock. Units are reset, planes return to
		// carriers and the mark is cleared; a nonzero adjustment from the mark change is reported
		// to the game by its sign.
		units = combatTarget.getUnits();
		synchronized (units) { Unit.battleReset(units); };
		synchronized (units) { Unit.returnPlanesToCarrier(units); };
		int combatAdjust = combatTarget.setMarkedForCombat(false);
		if (combatAdjust != 0)  GameActivity.getGame().adjustCombatRequired(combatTarget, combatAdjust > 0);
		
		synchronized (units) { Collections.sort(units); };
		
		// The board's target is cleared and its highlights resynced after the units change.
		GameActivity.getBoardView().setTargetTerritory(null);
		GameActivity.getBoardView().resyncTerritoryHighlights();
		mStageButton.postInvalidate();
		mPlayerTable.postInvalidate();
		
		Achievements.afterAttack(combatTarget, attackStatus);
	}
	
	/**
	 * Fills the sea-zone label template, loaded at first layout, with the zone's name.
	 */
	public String getSeaLabel(String seaZone)
	{
		return String.format(mSeaZoneLabel, seaZone);
	}
	
	public void reinforceCancelled(Unit unit)
	{
		mReinforceBar.reinforcementCancelled(unit);
	}
	
	public void targetTerritoriesChanged(List<Territory> targetTerritories)
	{
		// Only a single target is shown in the top bar; zero or several clear it.
		if (targetTerritories.size() == 1)
		{
			mTopBar.dragTargetChanged(targetTerritories.get(0));
		}
		else 
		{
			mTopBar.dragTargetChanged(null);
		}
		GameActivity.getBoardView().resyncTerritoryHighlights();
	}
	
	public void afterTurnChanged(int newTurn)
	{
		// The replay marks the turn first, then the panels update, the new faction's flag rises
		// and any victory warning appears.
		GameActivity.getGame().getReplay().markTurn();
		mStageButton.afterTurnChanged(newTurn);
		mReinforceBar.afterTurnChanged(newTurn);
		mStageButton.postInvalidate();
		mPlayerTable.postInvalidate();
		mReinforceBar.postInvalidate();
		mUnitTable.postInvalidate();
		raiseFlag(GameActivity.getGame().getCurrentTurn());
		victoryWarn();
	}

	/**
	 * On human turns only, the first faction in FACTIONS whose team has met victory and is not the
	 * current team raises one alert. An online game that is not on the local turn shows no alert.
	 */
	public void victoryWarn() 
	{
		if (!GameActivity.getGame().getCurrentTurn().isAI())
		{
			Victory victory = GameActivity.getGame().getVictory();
			for (Faction team : Game.FACTIONS)
			{
				if (victory.isVictoryMetTeam(team.getTeam()) &&
					GameActivity.getGame().getCurrentTurn().getTeam() != team.getTeam())
				{
					if (GameActivity.getGameActivity().isGameOnline() && !GameActivity.getGameActivity().getGameOnline().isLocalTurn())
					{
						return;
					}
					mPrompt.prompt(victory.getMode().getVictoryWarning(team, GameActivity.getGame().getCurrentTurn()), GameActivity.getBitmapManager().getUI(victory.getMode().getVictoryWarningIcon(team)), InterfacePrompt.TYPE_ALERT);
					return;
				}
			}
		}
	}
	
	public void afterStageChanged(int newStage)
	{
		// Game over is checked first, so the panels below update against the final result.
		handleGameOver(newStage);
		mStatsWindow.onChange();
		mStageButton.afterStageChanged(newStage);
		mStageLabel.afterStageChanged(newStage);
		mReinforceBar.afterStageChanged(newStage);
		mStageButton.postInvalidate();
		mStageLabel.postInvalidate();
		mPlayerTable.postInvalidate();
		mReinforceBar.postInvalidate();	
	}
	
	/**
	 * Runs only at the mode's victory stage. The game-over animation plays every time it runs
	 * while the game is over, but the multiplayer notice, achievements and leaderboards run only
	 * on the change from not over to over.
	 */
	private void handleGameOver(int newStage)
	{
		Victory victory = GameActivity.getGame().getVictory();
		if (victory.getMode().isVictoryStage(newStage))
		{
			boolean wasGameOver = victory.isGameOver();
			victory.checkGameOver();
			if (victory.isGameOver())
			{
				if (GameActivity.getGameActivity().isGameOnline()) 
				{
					mGameOver.animate(victory.getMode().getWinners(GameActivity.getGame().getCurrentTurn()), 
						GameActivity.getGameActivity().getGameOnline().getGameOverLabel(), 
						GameActivity.getGameActivity().getGameOnline().getGameOverLabelWin()); 
				}
				else
				{
					mGameOver.animate(victory.getMode().getWinners(GameActivity.getGame().getCurrentTurn()), 
							victory.getMode().getGameOverLabel(GameActivity.getGame().getCurrentTurn()), 
							victory.getMode().getGameOverWin()); 
				}
				if (!wasGameOver)
				{
					if (GameActivity.getGameActivity().isGameOnline())
					{
						GameActivity.getGameActivity().onMultiplayerGameOver();
					}
					Achievements.afterGameOver();
					Leaderboards.afterGameOver();
				}
			}
		}
	}
	
	/**
	 * The flag moves from mFlagActualY up to mFlagTargetY, and mFlagAlpha runs from 1 down to 0.
	 */
	private Bitmap mFlagBitmap;
	private Faction mFlagFaction;
	private float mFlagActualY, mFlagTargetY, mFlagAlpha = 0;
	public void raiseFlag(Faction faction)
	{
		mFlagBitmap = GameActivity.getBitmapManager().getFactionFlag(faction.getID());
		mFlagFaction = faction;
		// The flag starts at the view's bottom edge. Before layout the height is 0, so the flag
		// starts at its target and only fades.
		mFlagActualY = getHeight();
		mFlagTargetY = 0;
		mFlagAlpha = 1.0f;
	}
	
	/**
	 * Plays a win animation with the owner unchanged, and records no replay event.
	 */
	public void fakeCombatComplete(Territory combatTarget)
	{
		mCombatComplete.animate(combatTarget, combatTarget.getCurrentFaction(), 
				combatTarget.getCurrentFaction(), GameActivity.getGame().getCurrentTurn(), 
				AttackWindow.STEP_VALUE_WIN);
	}
	
	private void initImageManager()
	{
		mImageManager = ImageManager.create(getContext());
        mImageListener = new ImageManager.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Uri uri, Drawable drawable,
					boolean isRequestedDrawable) {
				// The callback is passed to onImageLoaded, which drops images that are no longer
				// wanted.
				InterfaceView.this.onImageLoaded(uri, drawable);

			}
        };
	}
	
	public void creditsToastIfNeeded(int extraCredits, int messageKey)
	{
		// The second format argument is the plural suffix: "" for 1 credit and "s" otherwise, so 5
		// credits gets "s". The text is uppercased for the default locale and shown for 2000 ms.
		if (extraCredits  >= 1)
		{
			String creditToast = GameActivity.getGameActivity().getResources().getString(messageKey, 
					extraCredits, extraCredits == 1 ? "" : "s");
			creditToast = creditToast.toUpperCase(Locale.getDefault()); 
			Log.v("war", "toast: " + creditToast);
			GameActivity.getInterfaceView().getToast().doAnnouncement(creditToast, 
					GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_COST),
					2000);
			if (WarSettings.getSoundMode() != 4) SoundManager.playSound(SoundManager.FX_COINS);
		}
	}
	
	/**
	 * Frees the bar bitmaps; after this, draw paints nothing.
	 */
	public void destroy()
	{
		if (mBarLeft != null) mBarLeft.recycle();
		if (mBarRight != null) mBarRight.recycle();
		mBarLeft = mBarRight = null;
	}
	
	// saving and restoring state
	
	@Override
	public void onSave(List<Integer> data) 
	{
		data.add(SaveWar.getID(mFlagFaction));
		data.add((int)mFlagActualY);
		data.add((int)mFlagTargetY);
		data.add((int)(mFlagAlpha * 255));
		
		mAttackWindow.onSave(data);
	}

	@Override
	public int onRestore(int[] data, int offset) 
	{
		int i = offset;
		mFlagFaction = Game.FACTIONS[data[i++]];
		mFlagBitmap = GameActivity.getBitmapManager().getFactionFlag(mFlagFaction.getID());
		mFlagActualY = data[i++];
		mFlagTargetY = data[i++];
		mFlagAlpha = data[i++] / 255.0f;
		
		i = mAttackWindow.onRestore(data, i);
		mStageButton.afterTurnChanged(GameActivity.getGame().getCurrentTurn().getID());
		mReinforceBar.afterTurnChanged(GameActivity.getGame().getCurrentTurn().getID());
		afterStageChanged(GameActivity.getGame().getCurrentStage());
		
		GameActivity.getBoardView().resyncTerritoryHighlights();
		
		return i;
	}
	
	// multiplayer adjustments
	private ImageManager mImageManager;
	private Uri mImageTarget;
	private ImageManager.OnImageLoadedListener mImageListener;
	/**
	 * Runs after online state arrives. A finished game jumps to the victory stage; otherwise the
	 * turn's flag and any victory warning are shown. The panels and board then resync to the
	 * received turn and stage.
	 */
	public void onReceive()
	{
		Victory victory = GameActivity.getGame().getVictory();
		if (victory.isGameOver())
		{
			GameActivity.getGame().setCurrentStage(victory.getMode().getVictoryStage());
		}
		else 
		{
			raiseFlag(GameActivity.getGame().getCurrentTurn());
			victoryWarn();
		}
		
		mStageButton.afterTurnChanged(GameActivity.getGame().getCurrentTurn().getID());
		mReinforceBar.afterTurnChanged(GameActivity.getGame().getCurrentTurn().getID());
		afterStageChanged(GameActivity.getGame().getCurrentStage());
		
		GameActivity.getBoardView().resyncTerritoryHighlights();
		GameActivity.getBoardView().markFactionHighlight(GameActivity.getGame().getCurrentTurn());
	}

	public void setPlayerWaiting(String playerName, Uri imageUri)
	{
		// A null name clears the image target and shortens any visible toast to 250 ms.
		if (playerName == null)
		{
			mImageTarget = null;
			if (GameActivity.getInterfaceView().getToast().isVisible())
			{
				GameActivity.getInterfaceView().getToast().setTimer(250);
			}
		}
		else
		{
			String text = getResources().getString(R.string.ui_online_waiting, playerName);
			text = text.toUpperCase(Locale.getDefault());
			// The waiting toast lasts a week's worth of milliseconds (604,800,000), so it stays
			// until it is replaced or shortened.
			GameActivity.getInterfaceView().getToast().doAnnouncement(text, null, 60 * 60 * 24 * 7 * 1000); 
			mImageTarget = imageUri;
			if (mImageTarget != null)
			{
				// The avatar load is posted to the view's handler; its result comes back through
				// onImageLoaded.
				getHandler().post(new Runnable() 
				{
					@Override
					public void run() {
						mImageManager.loadImage(mImageListener, mImageTarget);
					}
				});
			}
		}
	}
	
	private void onImageLoaded(Uri uri, Drawable drawable)
	{
		// Images for any URI other than the current target, or drawables that are not bitmaps, are
		// ignored, so a late load cannot change the toast for another player.
		if (mImageTarget != null && uri.equals(mImageTarget) && (drawable instanceof BitmapDrawable))
		{
			GameActivity.getInterfaceView().getToast().setIcon(((BitmapDrawable)drawable).getBitmap());
		}
	}
}
