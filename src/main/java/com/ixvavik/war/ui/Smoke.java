package com.ixvavik.war.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ixvavik.war.app.GameActivity;

/**
 * An instance of this class represents a generation of 
 * smoke animation, and the smudge created when a unit 
 * is destroyed. The smoke is made of steps that grow,
 * drift and fade out. The "smudge" is the scorch left
 * behind. Instances of this class do not check state,
 * they simply update and render themselves for a
 * configurable life cycle and tell their parents when
 * they have expired.
 */
public class Smoke {

	/* ==================================================
	 *  Constants.
	 * ================================================== */
	/** Smudge time in milliseconds. */
	private static final int SMUDGE_LENGTH		= 1 * 60 * 1000;
	
	/** Smoke time in milliseconds. */
	private static final int SMOKE_LENGTH		= 10 * 1000;
	
																		
	/** Smoke step life in miliseconds. */
	private static final int SMOKE_STEP_LIFE	= 6 * 1000;	
	
	/** Smoke step spawn in miliseconds. */
	private static final int SMOKE_STEP_SPAWN	= 8 * 100;
	
	/** Smoke drift max. */
	private static final int SMOKE_DRIFT_MAX	= 36;
	
	/** Smoke drift variation. */
	private static final int SMOKE_DRIFT_VARIATION	= 12;
	
	/** Bitmap ratio at full age. */
	private static final float SMOKE_BITMAP_SCALE = 1.5f;
	
	/** Asset IDs for potential smoke bitmaps. */
	private static final int[] ASSET_LIST = {
			BitmapManager.ASSET_SMOKE_0,
			BitmapManager.ASSET_SMOKE_1,
			BitmapManager.ASSET_SMOKE_2,
			BitmapManager.ASSET_SMOKE_3
	};

	/* ==================================================
	 *  Members.
	 * ================================================== */
    /** The smudge bitmap. */
    private Bitmap mSmudgeBitmap;
    
    /** Smudge time left. */
    private int mTimeLeft;
    
    /** Smoke time left. */
    private int mSmokeEmitTimeLeft;
    
    /** Smoke step life in miliseconds. */
    private int mSmokeStepLife;
    
    /** Smoke step spawn in miliseconds. */
    private int mSmokeStepSpawn;
    
    /** Smoke drift max. */
    private int mSmokeDriftMax;
    
    /** Smoke drift variation. */
    private int mSmokeDriftVariation;
    
    /** Time until next smoke step. */
    private int mSmokeTimer;
    
    /** Location we created on origin. */
    private final PointF mLocation;
    
    /** Creating objects mid-game is not cool.
     *  These rectangles are used at render-time to
     *  hold information. 
     */
    private final Rect mSrcRect, mDstRect;
    
    /** This is a simple pool object, the next smoke
     *  step to reset and re-use.
     */
    private int mSmokeIndex = 0;
    
    /** This array exists to reuse smoke step objects
     *  over and over again.
     */
    private final SmokeStep[] mSmokeSteps;
    
	/**
	 * Constructor.
	 * @param location the origin of the effect, a new
	 * 		copy is constructed.
	 */
	public Smoke(PointF location) {
		// Inits.
        mLocation = new PointF(location.x, location.y);
        // Both rectangles are reused by every draw of the smudge and of all steps, so nothing is
        // allocated per frame.
        mSrcRect = new Rect();
        mDstRect = new Rect();
        setSmudgeBitmap(GameActivity.getBitmapManager()
        		.getAsset(BitmapManager.ASSET_SMOKE_SMUDGE));
        
		// Set smoke params to constants.
		setParams(SMUDGE_LENGTH, SMOKE_LENGTH, SMOKE_STEP_LIFE,
				SMOKE_STEP_SPAWN, SMOKE_DRIFT_MAX, SMOKE_DRIFT_VARIATION);
		
		// Steps for recycling, reused round-robin.
		mSmokeSteps = new SmokeStep[12];
		// Twelve slots with a new step every 800 ms covers 9600 ms, longer than the 6000 ms step
		// life, so a slot is always burned out before it is reused.
		for (int i = 0; i < mSmokeSteps.length; i ++)
			mSmokeSteps[i] = new SmokeStep();
	}
	
	/**
	 * Sets parameters after construction; sometimes handy.
	 * @param timeLeft time in milliseconds smudge will remain.
	 * @param smokeEmitTimeLeft time in milliseconds smoke will spawn.
	 * @param smokeStepLife time in milliseconds a single
	 * 		step lives.
	 * @param smokeStepSpawn time in milliseconds a new smoke
	 * 		step spawns.
	 * @param smokeDriftMax drift, in pixels, of the largest smoke steps.
	 * @param smokeDriftVariation random drift variance to each smoke step.
	 */
	public void setParams(int timeLeft, int smokeEmitTimeLeft, int smokeStepLife,
			int smokeStepSpawn, int smokeDriftMax, int smokeDriftVariation) {
		// Set params.
		mTimeLeft = timeLeft;
		// This takes effect only while the timers are running; already active steps keep the life
		// they were given at reset.
		mSmokeEmitTimeLeft = smokeEmitTimeLeft;
		mSmokeStepLife = smokeStepLife;
		mSmokeStepSpawn = smokeStepSpawn;
		mSmokeDriftMax = smokeDriftMax;
		mSmokeDriftVariation = smokeDriftVariation;
	}
	
	/**
	 * Sets the smudge bitmap and its source rectangle.
	 * @param bitmap the smudge bitmap, will be used as-is.
	 * 		Also allowed to be null, if it hasn't been loaded yet.
	 */
	public void setSmudgeBitmap(Bitmap bitmap) {
		// Set it.
		mSmudgeBitmap = bitmap;
		// A null bitmap leaves the source rectangle as it was; the smoke steps also use this
		// rectangle, so they crop to the smudge bitmap's size, not their own.
		if (mSmudgeBitmap != null)
			mSrcRect.set(0, 0, mSmudgeBitmap.getWidth(), mSmudgeBitmap.getHeight());
	}
	
	/**
	 * Called during the update cycle, the elapsed time
	 * drains the timers and spawns new smoke steps. This
	 * method also has a return value so the parent can
	 * clean up, allocate, and generally tell when a smoke
	 * effect is gone.
	 * @param elapsed the amount of time passed since
	 * 		the last update call, in milliseconds.
	 * @return true if smoke is still active.
	 */
	public boolean update(int elapsed) {
		// Process time.
		mTimeLeft -= elapsed;
		// The spawn timer starts at zero, so the first update with any positive elapsed time
		// spawns a step at once.
		mSmokeTimer -= elapsed;
		mSmokeEmitTimeLeft -= elapsed;
		
		// If it's time to process a new smoke step, do it!
		if (mSmokeEmitTimeLeft > 0 && mSmokeTimer < 0) {
			// One step at most per update, however much time passed; a long frame does not spawn
			// several at once.
			mSmokeSteps[mSmokeIndex].reset();
			// Round-robin: the oldest slot is overwritten even if it is still smoking, should the
			// parameters make steps outlive a full cycle.
			mSmokeIndex = (mSmokeIndex + 1) % mSmokeSteps.length;
			// Remaining overshoot is discarded, so the spawn interval is measured from this frame,
			// not the scheduled time.
			mSmokeTimer = mSmokeStepSpawn;
		} 
		
		// Update all existing steps.
		boolean smoking = false;
		// Every slot is updated, including never-used ones, whose time left keeps falling further
		// below zero.
		for (int i = 0; i < mSmokeSteps.length; i ++)
			// If ANY smoke is still there ...
			if (mSmokeSteps[i].update(elapsed))
				smoking = true;
			
		// The smudge stays active while it is still
		// fading out, or while any smoke step lives.
		return (mTimeLeft >= mSmokeStepLife * -1) || smoking;
	}
	
	/**
	 * Draws the smudge and each smoke step.
	 * Will be called multiple times until the 
	 * smudge isn't visible and all smoke steps
	 * have finished.
	 * @param g the game canvas to render to.
	 */
	public void draw(Canvas g) {
		// Fetch convenience.
		final BoardView bv = GameActivity.getBoardView();
		
		// First, render the smudge.
		drawSmudge(g,bv);
		
		// Now render the smoke.
		for (int i = 0; i < mSmokeSteps.length; i ++)
			mSmokeSteps[i].draw(g, bv);
	}
	
	/**
	 * Renders the smudge only.
	 * @param g the game canvas to render to.
	 * @param bv a reference to the board view.
	 */
	protected void drawSmudge(Canvas g, BoardView bv) {
		if (null != mSmudgeBitmap) {
			// Set dst rect and offset.
			mDstRect.set(0, 0, 
					(int) (mSmudgeBitmap.getWidth()  * bv.getScale()), 
					(int) (mSmudgeBitmap.getHeight() * bv.getScale()));
			// Centers the smudge on the board-space location after converting it to screen space.
			mDstRect.offset((int) bv.transformX(mLocation.x) -
					(mDstRect.width()/2),
					(int) bv.transformY(mLocation.y) -
					(mDstRect.height()/2));
			
			// Once expired, the smudge fades out.
			if (mTimeLeft < 0) {
				// Resample time to alpha.
				final float page = 1.0f - 
						((float)(mTimeLeft * -1))/((float)mSmokeStepLife);
				// Alpha falls from 255 to 0 over one step life after the smudge expires; for
				// example, 3000 ms past expiry with a 6000 ms life gives 127. Past a full life,
				// the negative value is outside the 0 to 255 range.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)(255 * page));
			}
			
			// Draw it, restore its alpha just in case.
			g.drawBitmap(mSmudgeBitmap, mSrcRect, mDstRect, 
					PaintShop.BITMAP_RESAMPLED_PAINT);
			// The paint is shared through PaintShop, so the full alpha must be restored for its
			// other users.
			if (mTimeLeft < 0)
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		}
	}

	/**
	 * Returns a random smoke texture, fetched from
	 * the bitmap manager.
	 * @return a random smoke bitmap.
	 */
	protected Bitmap getRandomSmoke() {
		// The random source is shared with the interface view, so smoke draws change its sequence.
		return GameActivity.getBitmapManager().getAsset
				(ASSET_LIST[InterfaceView.UI_RANDOM.nextInt(ASSET_LIST.length)]);
	}
	
	/**
	 * Inner class that represents one step of smoke.
	 * Holds a drift (in pixels at max size) and
	 * a bitmap.
	 */
	private class SmokeStep {
		
		/* ==================================================
		 *  Members.
		 * ================================================== */
	    /** Direction of smoke at max length. */
	    private int mSmokeDriftX, mSmokeDriftY;
	    
	    /** Convenience. */
	    private Bitmap mBitmap;
	    
	    /** Step life left; negative when inactive. */
	    private int mStepTimeLeft = -1;
	    
		/**
		 * Called to activate a formerly burned-out step.
		 */
		private void reset() {
			mBitmap = getRandomSmoke();
			// Drift is the maximum plus up to half the variation either way; for example, 36 plus
			// 12 times (0.9 minus 0.5) gives 40.8, truncated to 40. X and Y are drawn
			// independently but both centre on the same maximum, so smoke drifts diagonally toward
			// positive x and y.
			mSmokeDriftX = (int) (mSmokeDriftMax + (mSmokeDriftVariation * (InterfaceView.UI_RANDOM.nextFloat() - 0.5)));
			mSmokeDriftY = (int) (mSmokeDriftMax + (mSmokeDriftVariation * (InterfaceView.UI_RANDOM.nextFloat() - 0.5)));
			// Reads the outer Smoke's current life, so a later setParams applies to the next
			// reset.
			mStepTimeLeft = mSmokeStepLife;
		}
		
		/**
		 * Updates this smoke step, drains the TTL.
		 * @param elapsed the amount of time passed since
		 * 		the last update call, in milliseconds.
		 * @return true if this step is still smoking.
		 */
		private boolean update(int elapsed) {
			// TTL
			mStepTimeLeft -= elapsed;
			// Returns false at exactly zero, while draw still renders at zero, so a step may draw
			// once more after reporting itself done.
			return (mStepTimeLeft > 0);
		}
		
		/**
		 * Draws this smoke step to the board. Position,
		 * alpha and size are all handled here.
		 * @param g the game canvas to render to.
		 * @param bv a reference to the board view.
		 */
		private void draw(Canvas g, BoardView bv) {
			// Inactive steps are not drawn.
			if (mStepTimeLeft >= 0) {
			
				// Time to pages/alpha. Alpha is inversely proportionate to age here.
				final float page = 1.0f - (float)mStepTimeLeft/mSmokeStepLife;
				// Page runs from 0 when newly reset to 1 at end of life, so the step grows and
				// drifts outward while fading out.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)(255 * (1.0f - page)));
				
				// Set dst rect and offset [offset based on drift value].
				mDstRect.set(0, 0, 
						(int) (mBitmap.getWidth()  * bv.getScale() * page * SMOKE_BITMAP_SCALE), 
						(int) (mBitmap.getHeight() * bv.getScale() * page * SMOKE_BITMAP_SCALE));
				// The drift offset is added in board space before the transform, so it scales with
				// the board zoom.
				mDstRect.offset((int) bv.transformX(mLocation.x + (mSmokeDriftX * page)) -
						(mDstRect.width()/2),
						(int) bv.transformY(mLocation.y + (mSmokeDriftY * page)) -
						(mDstRect.height()/2));
				
				// Draw it, restore its alpha just in case.
				g.drawBitmap(mBitmap, null, mDstRect, 
						PaintShop.BITMAP_RESAMPLED_PAINT);
				// Restores the shared paint after each step, because every step sets its own
				// alpha.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			}
		}
	}
}
