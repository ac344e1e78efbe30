/*
 * Moves a point at a constant speed in a straight line toward a target on a board that wraps
 * horizontally. It reports each step, and the finish after an optional delay, through a
 * DummyListener. setTarget computes the direction and starts tracking, and update is then called
 * with the elapsed time to advance the point and run the end timer. draw renders a target marker
 * with four arrows closing in on it, and the marker fades out once both tracking and the delay
 * have finished.
 */
package com.ixvavik.war.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.PaintShop;

public class Dummy
{
	public static final float SPEED_DEFAULT = 0.8f;
	public static final float SPEED_MINIMUM = 0.1f;
	
	private static final float ALPHA_FADE_SPEED = 0.2f;
	private static final int ARROW_ANIMATION_LENGTH = 1200;
	/**
	 * The arrow offset runs from ARROW_MINIMUM + ARROW_MAXIMUM at frame 0 to ARROW_MINIMUM at the
	 * end of the animation.
	 */
	private static final int ARROW_MAXIMUM = -36;
	private static final int ARROW_MINIMUM = -24;
	
	// listener
	public interface DummyListener
	{
		public void onUpdate(float x, float y);
		public void onDone(float x, float y);
	}
	
	// fields
	private final PointF mLocation = new PointF();
	private final PointF mTarget = new PointF();
	
	private boolean mTracking = false;
	private float mSpeed = SPEED_DEFAULT;
	private float mAngle;
	private float mMovementX;
	private float mMovementY;
	
	private int mEndTimer;
	private boolean mDrawTarget;
	private float mOverallAlpha;
	private int mArrowFrame;
	
	private DummyListener mListener = null;
	
	public void setDummyListener(DummyListener listener)
	{
		mListener = listener;
	}

	// query / set
	public boolean isTracking()
	{
		return mTracking;
	}
	
	public void stopTracking()
	{
		mTracking = false;
	}
	
	public void setSpeed(float speed)
	{
		mSpeed = speed;
		// The speed is clamped to SPEED_MINIMUM, so a zero or negative speed still moves the point
		// toward the target.
		if (mSpeed < SPEED_MINIMUM)
		{
			mSpeed = SPEED_MINIMUM;
		}
	}
	
	public void setEndDelay(int delay)
	{
		mEndTimer = delay;
	}
	
	public void setLocation(float x, float y)
	{
		mLocation.x = x;
		mLocation.y = y;
	}
	
	public PointF getLocation()
	{
		return mLocation;
	}
	
	public void setTarget(float x, float y)
	{
		// take the shorter way around the wrapping board
		if (mLocation.x - x > 1800.0f)
		{
			x += Board.SIZE_WIDTH;
		}
		else if (mLocation.x - x < -1800.0f)
		{
			x -= Board.SIZE_WIDTH;
		}
		
		mTarget.x = x;
		mTarget.y = y;
		mTracking = true;
		
		mDrawTarget = false;
		// An end timer of 1 makes onDone fire on the first update after arrival, unless
		// setEndDelay is called after setTarget.
		mEndTimer = 1;
		mAngle = Util.angle(mLocation, mTarget);
		// The angle from Util.angle is shifted by -π/2 before cos and sin, giving a unit direction
		// for each unit of delta times speed.
		mMovementX = FloatMath.cos(mAngle - (float)Math.PI / 2.0f);
		mMovementY = FloatMath.sin(mAngle - (float)Math.PI / 2.0f);
	}
	
	public PointF getTarget()
	{
		return mTarget;
	}
	
	public void setDrawTarget(boolean draw)
	{
		mDrawTarget = draw;
		mArrowFrame = 0;
		mOverallAlpha = 255;
	}
	
	public void update(int delta)
	{
		if (mDrawTarget)
		{
			updateGraphics(delta);
		}
		
		if (!mTracking)
		{
			if (mEndTimer > 0)
			{
				mEndTimer -= delta;
				// onDone fires once, when the timer crosses zero. Later updates skip it because
				// mEndTimer is no longer positive.
				if (mEndTimer <= 0)
				{
					// notify
					mListener.onDone(mLocation.x, mLocation.y);
				}
			}
		}
		else
		{
			mLocation.x += mMovementX * delta * mSpeed;
			mLocation.y += mMovementY * delta * mSpeed;
			// When the point overshoots, the angle to the target flips by about π. Any change
			// above 0.1 radians therefore snaps the point onto the target and ends tracking.
			if (Math.abs(Util.angle(mLocation, mTarget) - mAngle) > 0.1f)
			{
				mLocation.x = mTarget.x;
				mLocation.y = mTarget.y;
				mTracking = false;
			}
			
			// notify
			if (mListener != null)
			{
				mListener.onUpdate(mLocation.x, mLocation.y);
			}
		}
	}
	
	private void updateGraphics(int delta)
	{
		if (mDrawTarget)
		{
			mArrowFrame += delta;
			if (mArrowFrame > ARROW_ANIMATION_LENGTH)
			{
				// The arrow cycle loops while the point is moving or waiting. After that it is
				// parked just past its length, so draw skips the arrows.
				if (mTracking || mEndTimer > 0)
				{
					mArrowFrame = 0;
				}
				else
				{
					mArrowFrame = ARROW_ANIMATION_LENGTH + 1;
				}
			}
			
			if (!mTracking && mEndTimer <= 0)
			{
				// Fading begins only after tracking and the end delay are over. At 0.2 per unit of
				// delta, full alpha of 255 is gone after about 1275.
				mOverallAlpha -= ALPHA_FADE_SPEED * delta;
				if (mOverallAlpha < 0)
				{
					mDrawTarget = false;
				}
			}
		}
	}
	
	public void draw(Canvas canvas)
	{
		if (mDrawTarget)
		{
			BoardView boardView = GameActivity.getBoardView();
			float x = boardView.transformX(mTarget.x);
			float y = boardView.transformY(mTarget.y);	
			
			Matrix matrix = BitmapManager.getScratchMatrix();
			Bitmap targetBitmap = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_TARGET_BASE);
			matrix.reset();
			// The bitmap is centred on the origin, scaled with the board view, and then moved to
			// the target's screen position.
			matrix.setTranslate(targetBitmap.getWidth() / -2, targetBitmap.getHeight() / -2);
			matrix.postScale(boardView.getScale(), boardView.getScale());
			matrix.postTranslate(x, y);
			
			// BITMAP_RESAMPLED_PAINT is a shared static paint, so its alpha is set back to 255
			// after each draw.
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)mOverallAlpha);
			canvas.drawBitmap(targetBitmap, matrix, PaintShop.BITMAP_RESAMPLED_PAINT);
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			
			if (mArrowFrame <= ARROW_ANIMATION_LENGTH)
			{
				// Arrow alpha falls linearly with the frame. At frame 600 of 1200 it is half of
				// mOverallAlpha.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)(mOverallAlpha * (1 - ((float)mArrowFrame / (float)ARROW_ANIMATION_LENGTH))));
				
				drawArrow(canvas, x, y, boardView.getScale(), 0);
				drawArrow(canvas, x, y, boardView.getScale(), 90);
				drawArrow(canvas, x, y, boardView.getScale(), 180);
				drawArrow(canvas, x, y, boardView.getScale(), 270);
				
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			}
		}
	}
	
	private void drawArrow(Canvas canvas, float x, float y, float scale, float rotation)
	{
		Bitmap targetBitmap = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_TARGET_ARROW);
		// At frame 0 the distance is -24 + -36 = -60. At frame 1200 it is -24, so the arrows slide
		// inward before they are rotated around the target.
		float distance = ARROW_MINIMUM + ARROW_MAXIMUM * (1 - ((float)mArrowFrame / (float)ARROW_ANIMATION_LENGTH));
		
		Matrix matrix = BitmapManager.getScratchMatrix();
		matrix.reset();
		matrix.setTranslate(targetBitmap.getWidth() / -2, distance);
		matrix.postScale(scale, scale);
		// The arrow is offset upward first and then rotated, so the calls at 0, 90, 180 and 270
		// place one arrow on each side.
		matrix.postRotate(rotation);
		matrix.postTranslate(x, y);
		
		canvas.drawBitmap(targetBitmap, matrix, PaintShop.BITMAP_RESAMPLED_PAINT);
	}
}
