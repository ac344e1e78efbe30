package com.ixvavik.war.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.BoardLocated;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Unit;

import java.util.List;
import java.util.Locale;

/**
 * This class displays whatever is under the interface
 * button as well as the "power bar" as the button is
 * held. User actions (press/release) are handled at this
 * level. When the bar fills, this class tells the game
 * model to advance the stage.
 * <p>Uses an {@code InterfacePrompt.PromptListener}
 * so the user can be warned of/optionally reminded. The
 * prompts happen at stage advance, before the actual 
 * transition.
 * <p>Display of the turn is handled by the background
 * bitmap for this class, the stage is handled by the 
 * power meter.
 */
public class StageButtonView extends ImageView {
	
	/* ==================================================
	 *  Constants.
	 * ================================================== */
	/** Button drawables, an off/on pair per side. */
	private static final int[] BUTTON_RES = {
		R.drawable.ui_stage_russia_off,
		R.drawable.ui_stage_russia_on,
		R.drawable.ui_stage_germany_off,
		R.drawable.ui_stage_germany_on,
		R.drawable.ui_stage_uk_off,
		R.drawable.ui_stage_uk_on,
		R.drawable.ui_stage_japan_off,
		R.drawable.ui_stage_japan_on,
		R.drawable.ui_stage_america_off,
		R.drawable.ui_stage_america_on};
	
	/** Power bar speed, in degrees per unit of elapsed time. */
	private static final float STAGE_SPEED = 0.25f;
	
	/* ==================================================
	 *  Members.
	 * ================================================== */
	/** Has this class been measured yet? */
	private boolean mMeasured = false;
	
	/** Width, updated at measure time, prevents flicker. */
	private int mScaledWidth;
	
	/** Height, updated at measure time, prevents flicker. */
	private int mScaledHeight;
	
    /** Standard rendering objects, reused over and over. */
    private RectF mScratchRect = new RectF();
    /**
     * The paint draws the power arc with a shader built from the current side's "off" bitmap, set
     * in afterTurnChanged.
     */
    private Paint mScratchPaint = new Paint();
    /**
     * Reused for placing the status icon so that draw allocates nothing.
     */
    private Matrix mScratchMatrix = new Matrix();
    
    /** Bitmaps are grouped by side id. */
    private Bitmap[] mButtons;
    
    /** Mirror of the turn, we need it later. */
    private int mTurnCache;
    
    /** Angle that the button should be drawn to. */
    private int mStageButtonTarget = 0;
    
    /** Power amount; actually just an angle. */
    private float mStageAmount = 0.0f;
    
    /** Used to kill the update after the turn is done.
     *  Also to disable it during some prompts.
     */
    private boolean mStageButtonDown = false;
    
    /** No more auto-stepping. */
    private boolean mStageButtonLocked = false;
    
    /** Listener callback. */
    private InterfacePrompt.PromptListener mPromptListener;
    
	/**
	 * Required constructor [standard inflation]. We don't actually
	 * do anything here because at this point there's no game model
	 * and the UI isn't measured/scaled yet.
	 * @param context the parent context that inflates this class.
	 */
	public StageButtonView(Context context) {
		// The init work waits for the first scaled measure; see onMeasure.
		super(context);
	}
	
	/**
	 * Required constructor [inflate from XML]. We don't actually
	 * do anything here because at this point there's no game model
	 * and the UI isn't measured/scaled yet.
	 * @param context the parent context that inflates this class.
	 * @param attrs the XML attributes.
	 */
	public StageButtonView(Context context, AttributeSet attrs) {
		// Same deferral as the other constructor.
		super(context, attrs);
	}
	
	/**
	 * The real constructor.. constructs "model" items. This is only 
	 * to be called after we've been measured and scaled.
	 */
	private void init() {
	    // Constants and things we do plenty of times.
	    final Resources res = getResources();
	    
		// Construct available groups.
	    mButtons = new Bitmap[BUTTON_RES.length];

		// Load each button bitmap.
		for (int i = 0; i < BUTTON_RES.length; i++) 
			mButtons[i] = InterfaceView.loadScaledBitmap(res, BUTTON_RES[i]);
		
		// Start with the correct footer button for our current turn.
		mStageAmount = (GameActivity.getGame().getCurrentStage() + 1) * 60;
		// Needs mButtons filled first, because the shader is built from the "off" bitmap.
		afterTurnChanged(GameActivity.getGame().getCurrentTurn().getID());
		
		// Listen.
		mPromptListener = new InterfacePrompt.PromptListener() {

			// Okay re-enters nextStage with force set, so optional prompts are skipped but
			// required combat and landing are still checked.
			@Override
			public void onOkay(int id) {
				// Confirmed, advance without prompting again.
				nextStage(true);
			}
			
			@Override
			public void onCancel(int id) {
				// Only ids 0 and 2 pan the board; a cancelled reinforcement prompt (id 1) does
				// nothing.
				promptCancel(id);
			}
		};
	}
	
	/*==================================================
	 * Methods.
	 *================================================== */
	/**
	 * Called when there's a user interaction. Nothing
	 * to do but figure out if it's a stage advance button
	 * press or release.
	 * @param e the motion event to process.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent e) {
		// Each stage spans 60 degrees of the arc; stage 5 is the last and takes no press.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {

			// If touch is locked, do nothing.
			if (GameActivity.getInterfaceView().isTouchLocked())
				return false;
			
			// No button if we're done.
			if (GameActivity.getGame().getCurrentStage() == Game.STAGE_INCOME)
				return false;

			// The target is the end of the next stage's 60-degree span; for example, stage 1 fills
			// up to 180.
			mStageButtonTarget = (GameActivity.getGame().getCurrentStage() + 2) * 60;
			mStageButtonDown = true;

		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			// Releasing, or a cancelled gesture, also clears the lock, so each advance needs a
			// fresh press.
			mStageButtonDown = false;
			mStageButtonLocked = false;
			// Sound, unless sound is muted.
    		if (WarSettings.getSoundMode() != 4) 
    			SoundManager.playSound(SoundManager.FX_TOUCH);
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Kill focus if we slide off the button.
			if (e.getX() < 0 || e.getY() < 0)
				mStageButtonDown = false;
			// Sliding off stops filling but does not clear the lock; only ACTION_UP does.
			if (e.getX() > getWidth() || e.getY() > getHeight())
				mStageButtonDown = false;
		}
		
		// Consuming every event, including refused downs, keeps the later MOVE and UP events
		// coming to this view.
		return true;
	}
	
	/**
	 * Draws the bitmap that represents the turn first, and
	 * then the angle that represents the "power" button
	 * state.
	 */
	@Override
	public void draw(Canvas g) {
		// The "on" bitmap for the current turn.
		g.drawBitmap(mButtons[(mTurnCache * 2) + 1], 0, 0, null);
		
		// The arc starts at 12 o'clock and covers the part not yet powered; a sweep of 360 minus
		// the amount shows the "off" bitmap there over the "on" one.
		g.drawArc(mScratchRect,mStageAmount-90, 360-mStageAmount, true, mScratchPaint);

		// Show an indicator that there is combat or landing required.
		Bitmap statusIcon = null;
		
		// The combat icon takes priority over landing, and only during stage 2.
		final int stage = GameActivity.getGame().getCurrentStage(); 
		if (stage == Game.STAGE_COMBAT && (GameActivity.getGame().getCombatRequired().size() > 0 || 
				GameActivity.getInterfaceView().getAttackWindow().getCombatTarget() != null)) {
			// A combat target stored in the attack window counts as pending combat even if the
			// required list is empty.
			statusIcon = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_ERROR_COMBAT);
		} else if (GameActivity.getGame().getLandingRequired().size() > 0) {
			// Pending landing shows a warning in stage 4 and an error in every other stage.
			statusIcon = GameActivity.getBitmapManager().getAsset((stage == Game.STAGE_REINFORCE) ? 
					BitmapManager.ASSET_ICON_WARNING_LANDING : BitmapManager.ASSET_ICON_ERROR_LANDING);
		}
		
		// Builds the transform in order: centre the icon at the origin, scale it with the
		// interface, then move it to the view centre.
		if (statusIcon != null) {
			mScratchMatrix.reset();
			mScratchMatrix.setTranslate(statusIcon.getWidth()/-2, statusIcon.getHeight()/-2);
			mScratchMatrix.postScale(InterfaceView.getScale(), InterfaceView.getScale());
			mScratchMatrix.postTranslate(getWidth()/2, getHeight()/2);
			g.drawBitmap(statusIcon, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
	}
	
	/**
	 * Updates the stage button. While held, the power bar
	 * fills until the target and then advances the stage;
	 * otherwise it falls back to the current stage.
	 * Locks after advancing until released.
	 */
	public void update(int elapsed) {
		// The resting angle is one degree past the current stage's span; for example, stage 1
		// rests at 121.
		final int thisStage = (((GameActivity.getGame().getCurrentStage() + 1) * 60) + 1);
		
		// Update.
		if (mStageButtonDown && !mStageButtonLocked) {
			// At 0.25 degrees per millisecond, one 60-degree stage fills in 240 ms.
			mStageAmount += (elapsed * STAGE_SPEED);
			if (mStageAmount > mStageButtonTarget) {
				mStageAmount = mStageButtonTarget;
				// nextStage may stop at a prompt or a required action instead of advancing, and
				// the lock holds the bar full either way.
				nextStage(false);
				mStageButtonLocked = true;
			}
			// Invalidates through postInvalidate, so this may be called off the UI thread.
			postInvalidate();
		} else if (mStageAmount > thisStage) {
			// Once released, the bar drains back toward the resting angle at the same speed.
			mStageAmount -= (elapsed * STAGE_SPEED);
			if (mStageAmount < thisStage)
				mStageAmount = thisStage;
			// After advancing, the resting angle rises, so the bar sits at the new stage without
			// draining.
			postInvalidate();
		}
	}
	
	/**
	 * Sets size, and initializes the view on the
	 * first scaled measure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only measure ONCE.
		if (!mMeasured && InterfaceView.isScaled()) {
			// Preserve behavior.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// Set zoomed size.
			mScaledWidth = (int) (getMeasuredWidth() * InterfaceView.getScale());
			// Size is taken once from the first scaled measure; later measures reuse it whatever
			// the specs ask.
			mScaledHeight = (int) (getMeasuredHeight() * InterfaceView.getScale());
			mMeasured = true;
			
			// Must run after the scale is known, because init loads scaled bitmaps and reads the
			// game model.
			init();
			
			// Ready to use.
			mScratchRect.set(0, 0, 
					mScaledWidth, mScaledHeight);
		}
		
		// Set the measured size every time - this is
		// part of the base implementation.
		setMeasuredDimension(mScaledWidth, mScaledHeight);
	}
	
	/**
	 * Attempts to advance to the next stage. This
	 * will check preconditions, including announcements
	 * and prompts for the player.
	 * @param force if true, optional prompts are skipped.
	 */
	private void nextStage(boolean force) {
		// Convenience.
		Game g = GameActivity.getGame();
		// Required actions come first and cannot be skipped by the force flag.
		final int stage = g.getCurrentStage();
		
		// If we have required interaction, it is used
		// INSTEAD of going to the next stage.
		if (handleRequiredCombat(g,stage) ||
				handleRequiredLanding(g,stage))
			return;
		
		// If there are no other requirements, show
		// optional prompts unless skipped.
		if (!force && handlePrompt(g,stage))
			return;
		
		// Credits before advancing, for the income toast.
		final int income = g.getAvailableCredits();
		
		// Tell the game to advance the stage.
		g.setNextStage();
		
		// Show any income gained.
		GameActivity.getInterfaceView().creditsToastIfNeeded(g.getAvailableCredits() - income, R.string.ui_toast_credits_income);
	}
	
	/**
	 * Checks the optional prompts, in order: optional
	 * combat, unplaced reinforcements, then air units
	 * that can't land.
	 * @param g convenience reference to the game model.
	 * @param stage current stage ID, avoids re-fetching.
	 * @return true if the user needs to be notified.
	 */
	private boolean handlePrompt(Game g, int stage) {
		
		// Only one prompt is shown per attempt, in this order; each one stops the flow until the
		// user answers.
		if (checkOptionalCombatPrompt())
			return true;
		
		// If reinforcements are unplaced, extra prompt for 
		// that, too.
		if (checkReinforcementPrompt())
			return true;
		
		// Warn of air units unable to land.
		if (checkWarningAir())
			return true;
		
		return false;
	}
	
	/**
	 * Checks if there are air units that can't be
	 * landed [legally] from their current position. 
	 * @return true if warned, this call will stop flow.
	 */
	private boolean checkWarningAir() {
		
		// Only during these stages.
		if (GameActivity.getGame().getCurrentStage() != Game.STAGE_MANEUVER &&
				GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE)
			return false;
			
		// Enumerate units suspended in air.
		final List<Unit> buffer = Game.getScratchUnits();
		// The scratch list is shared, so it is cleared before reuse.
		buffer.clear();
		
		// Collect units with that landing status.
		GameActivity.getGame().getLandingStatus(buffer, Unit.LANDING_STATUS_WARNING);
		
		// Log each unit.
		for (Unit unit : buffer)
			Log.v("war", "warn "+unit + " -> " +
					unit.getValidLandingZone());
		
		// Nothing to warn about.
		if (buffer.size() == 0)
			return false;
		
		// Single or multiples.
		final String warning = getResources().getString(
				buffer.size() == 1 ? 
						R.string.ui_prompt_landing_single :
						R.string.ui_prompt_landing_multiple, 
						buffer.size());
		
		// Give a warning to the player.
		doStagePrompt(warning,
				BitmapManager.ASSET_ICON_WARNING_LANDING,
				InterfacePrompt.TYPE_LANDING_WARNING);
		
		// N.G. until this is handled by user.
		mStageButtonDown = false;
		
		// Id 2 makes a cancel pan to the closest unit that cannot land.
		return true;
	}

	/**
	 * If we're progressing beyond the reinforcement
	 * stage, warn about unplaced units and the refund.
	 * Or skip and do nothing.
	 * @return true if warning was triggered.
	 */
	private boolean checkReinforcementPrompt() {
		// Only stage 4 checks for unplaced reinforcements.
		if (GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE)
			return false;
		
		// If there are no unplaced units, do nothing.
		final int reinforcements = GameActivity.getGame().getAvailableUnitTotal();
		// The prompt text includes the amount refunded, calculateAmountSpent.
		if (reinforcements == 0)
			return false;
		
		
		// Amount recycled.
		final int amountRecycled = GameActivity.getGame().calculateAmountSpent();
		
		
		// Construct the text to use.
		final String warning = getResources().getString(
				reinforcements == 1 ? 
				R.string.ui_prompt_reinforcements_single : 
				R.string.ui_prompt_reinforcements_multiple, 
				reinforcements, amountRecycled);
		
		// Give a warning to the player.
		doStagePrompt(warning, BitmapManager.ASSET_ICON_RECYCLE,
				InterfacePrompt.TYPE_REINFORCE_RETURN);
		
		// N.G. until this is handled by user.
		mStageButtonDown = false;
		
		// Id 1 has no pan on cancel.
		return true;
	}
	
	/**
	 * If we're progressing beyond the combat stage,
	 * warn the user if they have territories marked
	 * for optional combat.
	 * @return true if warning was triggered.
	 */
	private boolean checkOptionalCombatPrompt() {
		// Only stage 2 checks for optional combat.
		if (GameActivity.getGame().getCurrentStage() != Game.STAGE_COMBAT)
			return false;

		// Count.
		int count = 0;
		
		// Counts every territory on the board marked for optional combat.
		for (Territory t : GameActivity.getGame().getBoard().getTerritories()) {
			if (t.isMarkedForOptionalCombat())
				count ++;
		}
		
		// If it is time to warn ... arm.
		if (count > 0) {
			// Fetch from resources, because of plurality.
			String prompt = getResources().getString(
					count == 1 ? 
					R.string.ui_prompt_optional_combat_single : 
					R.string.ui_prompt_optional_combat_multiple, 
					count);

			// Give a warning to the player.
			doStagePrompt(prompt,
					BitmapManager.ASSET_ICON_WARNING_COMBAT,
					InterfacePrompt.TYPE_COMBAT_OPTIONAL);
			
			// N.G. until this is handled by user.
			mStageButtonDown = false;
			
			// Id 0 makes a cancel pan to the closest marked territory.
			return true;
		}
		
		// With no marked territories, flow carries on to the next check.
		return false;
	}
	
	/**
	 * Performs the actual prompt animation and assigns click listener.
	 * @param message the message to display.
	 * @param icon the icon asset ID, -1 for none.
	 * @param id attached to callbacks.
	 */
	private void doStagePrompt(String message, int icon, int id) {
		// The prompt object is shared; setting the listener each time sends callbacks back to this
		// view.
		final InterfacePrompt prompt = GameActivity.getInterfaceView().getPrompt();
		
		prompt.prompt(message, 
				(icon==-1) ? null : GameActivity.getBitmapManager().getAsset(icon), 
						id);
		
		// Set after prompt() is called, so the listener is in place before any answer comes.
		prompt.setListener(mPromptListener);
	}
	
	/**
	 * If the player cancels the prompt, they are
	 * taken to the closest location concerned.
	 * @param id the prompt type.
	 */
	private void promptCancel(int id) {
		// The scratch list is shared with the game, so its contents last only until the next use.
		List<Territory> territories;
		// Ids match those passed by the check methods: 0 combat, 1 reinforcements, 2 air.
		if (id == InterfacePrompt.TYPE_COMBAT_OPTIONAL) {
			// The list of all possible combats.
			territories = Game.getScratchTerritories();
			// Cleared before refilling, because the scratch list is shared.
			territories.clear();
			
			for (Territory t : GameActivity.getGame().getBoard().getTerritories())
				if (t.isMarkedForOptionalCombat())
					territories.add(t);
			
			// Center on the closest one.
			GameActivity.getBoardView().combatPan
					(GameActivity.getGame().getClosest(territories));
			
		} else if (id == InterfacePrompt.TYPE_LANDING_WARNING) {

			// Enumerate units suspended in air.
			final List<Unit> buffer = Game.getScratchUnits();
			// Refilled with the same status as checkWarningAir, so this pans to the units the
			// warning counted.
			buffer.clear();
			GameActivity.getGame().getLandingStatus(buffer, 
					Unit.LANDING_STATUS_WARNING);
			
			// Center on the closest one.
			GameActivity.getBoardView().landingPan
					(GameActivity.getGame().getClosest(buffer));
			
		}
	}
	
	/**
	 * Handles required combat: during the combat stage,
	 * pending required combats must be resolved before
	 * continuing.
	 * @param g a reference to the game rules to query.
	 * @param stage the current stage, as an optimization.
	 * @return true if combat is required.
	 */
	private boolean handleRequiredCombat(Game g, final int stage) {
		// Only during the combat stage.
		if (stage != Game.STAGE_COMBAT)
			return false;
			
		// A combat target stored in the attack window also blocks advancing, even with no required
		// combats listed.
		if (g.getCombatRequired().size() != 0 ||
				GameActivity.getInterfaceView().getAttackWindow().getCombatTarget() != null) {

			// Override with the stored target, if there is one.
			final BoardLocated target = 
					(GameActivity.getInterfaceView().getAttackWindow().getCombatTarget() != null) ?
					GameActivity.getInterfaceView().getAttackWindow().getCombatTarget() :
					g.getClosest(g.getCombatRequired());
			
			// Pan the board to the target.
			GameActivity.getBoardView().combatPan(target);
			
			// Now tell the user why they're here.
			final String message = GameActivity.getGameActivity().getResources().getString(
					R.string.ui_required_combat).toUpperCase(Locale.getDefault());
			
			// An announcement, not a prompt, so there is no option to continue past it.
			GameActivity.getInterfaceView().getAnnouncement().doAnnouncement(message,
					GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_ERROR_COMBAT),
					1000);
			
			// Drop the power bar.
			mStageButtonDown = false;
			
			// Clearing the press stops filling, but the bar stays locked until release.
			return true;
		}
		
		// Not needing anything special.
		return false;
	}
	
	/**
	 * Handles required landing: units that must land
	 * block leaving the stage.
	 * @param g a reference to the game rules to query.
	 * @param stage the current stage, as an optimization.
	 * @return true if landing is required.
	 */
	private boolean handleRequiredLanding(Game g, final int stage) {
		// Unlike combat, landing is checked in every stage.
		if (g.getLandingRequired().size() == 0) {
			return false;
			
		} else {
			// Pan the board to the closest one.
			final BoardLocated target = g.getClosest(g.getLandingRequired());	
			// Pans to the closest unit that must land.
			GameActivity.getBoardView().landingPan(target);
					
			// Now tell the user why they're here.
			final String message = GameActivity.getGameActivity()
					.getResources().getString(R.string.ui_required_landing).
					toUpperCase(Locale.getDefault());
			
			// Landing is shown as a warning in stage 4 and an error in every other stage.
			GameActivity.getInterfaceView().getAnnouncement().doAnnouncement(message,
					GameActivity.getBitmapManager().getAsset((stage == Game.STAGE_REINFORCE) ? BitmapManager.ASSET_ICON_WARNING_LANDING : BitmapManager.ASSET_ICON_ERROR_LANDING),
					1000);

			// Drop the power bar.
			mStageButtonDown = false;
			
			// Returning true means advancing waits until landing is dealt with.
			return true;
		}
	}
	
	/**
	 * This is called when the game turn changes.
	 * @param newTurn the new turn's side ID.
	 */
	public void afterTurnChanged(int newTurn) {
		// Mirrors the turn so that draw indexes the button pairs as turn times 2, with "on" at
		// plus 1.
		mTurnCache = newTurn;
		// The shader clamps to the bitmap edge; it must be rebuilt on every turn change to match
		// the new side.
		BitmapShader shader = new BitmapShader(
				mButtons[mTurnCache*2],
				Shader.TileMode.CLAMP, 
				Shader.TileMode.CLAMP);

		// Assign shader.
		mScratchPaint.setShader(shader);
	}
	
	/**
	 * This is called when the game stage changes. Resets
	 * the power bar and announces the new stage.
	 * @param stage the new stage ID.
	 */
	public void afterStageChanged(int stage) {
		// Reset the power bar to the current stage.
		mStageAmount = (GameActivity.getGame().getCurrentStage() + 1) * 60;
		
		// If we just turned over a stage...
		if (GameActivity.getGame().getCurrentStage() != Game.STAGE_PURCHASE) 		
			GameActivity.getInterfaceView().getAnnouncement().doAnnouncement
					(GameActivity.getGame().getStageLabel
							(GameActivity.getGame().getCurrentStage()).
							toUpperCase(Locale.getDefault()),
								mButtons[mTurnCache * 2 + 1],
								1000);
	}
}
