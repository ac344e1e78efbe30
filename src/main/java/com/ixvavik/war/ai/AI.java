package com.ixvavik.war.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

/**
 * Computer player driver: builds goals for a game stage via Decider and Generator, then lets Actor
 * carry them out while drawing a spinning thinking icon.
 */
public class AI {
    private static final float ROTATION_THINKING_SPEED = 0.1f;

	private final Actor mActor;
	private final Decider mDecider;
	private final Generator mGenerator;
	private boolean mReady;
	private float mThinkingRotation;
	
	public AI() {
		mActor = new Actor(this);
		mDecider = new Decider();
		mGenerator = new Generator();
		mReady = false;
	}
	
	/**
	 * Goals are only built for the purchase and maneuver stages; the first clears old goals,
	 * the second appends to them. mReady stays false while building so update and draw see the AI
	 * as thinking.
	 */
	public void go(int currentStage) {
        mReady = false;
        if(currentStage == Game.STAGE_PURCHASE) {
            mActor.go();
            mDecider.clearGoals();
            mDecider.populateGoals(mGenerator, currentStage);
        }
        else if(currentStage == Game.STAGE_MANEUVER) {
            mDecider.populateGoals(mGenerator, currentStage);
        }
		mReady = true;
	}
	
	public void done() {
        mDecider.reset();
		mReady = false;
	}
	
	/**
	 * dt is elapsed time; at 0.1 degrees per unit, dt=16 adds 1.6 degrees and the modulo keeps the
	 * angle in [0, 360).
	 */
	public void update(int dt) {
		if(GameActivity.getGame().getVictory().isGameOver() || GameActivity.getGame().getReplay().isActive()) return;
		
		mThinkingRotation = (mThinkingRotation + ROTATION_THINKING_SPEED*(float)dt) % 360.0f;
		
		// is AI ready?
		if(mReady) {
			int stage = GameActivity.getGame().getCurrentStage();
			mActor.update(dt, stage, mDecider.getGoals());
		}
	}

	public void draw(Canvas canvas) {
		// The thinking icon shows only while goals are being built, and never in the income
		// stage.
		if(GameActivity.getGame().getReplay().isActive() || mReady || GameActivity.getGame().getCurrentStage() == Game.STAGE_INCOME) return;
	
		// draw computer icon
		float x = GameActivity.getBoardView().getWidth()/2;
		float y = GameActivity.getBoardView().getHeight()/2;
		Bitmap b = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AI_COMPUTER);
		final Matrix m = BitmapManager.getScratchMatrix();
		m.setTranslate(b.getWidth()/-2, b.getHeight()/-2);	//We want our center around x, y
		m.postTranslate(x, y);
		canvas.drawBitmap(b, m, PaintShop.BITMAP_RESAMPLED_PAINT);
		
		// draw thinking icon
		b = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AI_THINKING);
		// Translate to the bitmap centre before rotating so the icon spins in place rather than
		// around its corner.
		m.setTranslate(b.getWidth()/-2, b.getHeight()/-2);
		m.postRotate(mThinkingRotation);
		// Placed 24 scaled units above the computer icon's centre.
		m.postTranslate(x, y - 24*InterfaceView.getScale());
		canvas.drawBitmap(b, m, PaintShop.BITMAP_RESAMPLED_PAINT);
	}
}
