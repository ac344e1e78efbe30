/*
 * Animates one dice face settling into place: set arms it, update waits out a staggered delay and
 * then shrinks the face toward its target scale, and draw paints an empty slot with the face
 * fading in over it. When the shrink reaches its target, the window passed to setFireLastTarget is
 * told the roll is complete, then cleared so it hears only once.
 */
package com.ixvavik.war.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixvavik.war.app.GameActivity;

public class AnimatorDice
{
    private static final float SCALE_SPEED = 0.006f;
    private static final int ANIMATION_DELAY = 50;
    private Bitmap mBitmap;
    private boolean mMiss;
    private Rect mSrcRect = new Rect();
    private Rect mDstRect = new Rect();
    private Rect mEmptyDstRect = new Rect();
    private int mCenterX;
    private int mCenterY;
    private float mTargetScale;
    private float mCurrentScale;
    private boolean mPlaced;
    private AttackWindow mFireLastTarget;
    private int mAnimationDelay;

	public void set(Bitmap bitmap, boolean miss, int x, int y, float targetScale, float startScale, int animIndex)
    {
        mBitmap = bitmap;
        mMiss = miss;
        mFireLastTarget = null;
        mSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mCenterX = x;
        mCenterY = y;
        mTargetScale = targetScale;
        mCurrentScale = startScale;
        // Staggers dice by 50 ms per index: index 3 waits 150 ms.
        mAnimationDelay = ANIMATION_DELAY * animIndex;
        // Nothing draws until update computes the rectangles; a start scale not above the target
        // never does, so no callback fires either.
        mPlaced = false;
    }

    public boolean isHit()
    {
        return !mMiss;
    }

    public void setFireLastTarget(AttackWindow window)
    {
        mFireLastTarget = window;
    }

    public void update(int elapsedTime, int xOffset, int yOffset)
    {
        if (mAnimationDelay > 0)
        {
            mAnimationDelay -= elapsedTime;
        }
        else if (mCurrentScale > mTargetScale)
        {
            // At 16 ms and UI scale 1 this shrinks by about 0.096 per call.
            mCurrentScale -= elapsedTime * SCALE_SPEED * InterfaceView.getScale();

            if (mCurrentScale <= mTargetScale)
            {
                mCurrentScale = mTargetScale;

                if (mFireLastTarget != null)
                {
                    mFireLastTarget.diceRollComplete();
                    mFireLastTarget = null;
                }
            }

            // Rectangles are recomputed only while shrinking, so later offsets no longer move the
            // dice.
            mEmptyDstRect.set(0, 0, (int) (mBitmap.getWidth() * mTargetScale), (int) (mBitmap.getHeight() * mTargetScale));
            mEmptyDstRect.offset(mCenterX + xOffset - mEmptyDstRect.width() / 2, mCenterY + yOffset - mEmptyDstRect.height() / 2);

            mDstRect.set(0, 0, (int) (mSrcRect.width() * mCurrentScale), (int) (mSrcRect.height() * mCurrentScale));
            mDstRect.offset(mCenterX + xOffset - mDstRect.width() / 2, mCenterY + yOffset - mDstRect.height() / 2);

            mPlaced = true;
        }
    }

	public void draw(Canvas canvas)
    {
        if (mPlaced)
        {
            Bitmap emptyDice = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_DICE_EMPTY);
            canvas.drawBitmap(emptyDice, mSrcRect, mEmptyDstRect,
                PaintShop.BITMAP_RESAMPLED_PAINT);

            if (mAnimationDelay <= 0)
            {
                // Target 1 and current 2 give alpha 127, reaching 255 at the target; a miss is
                // halved.
                int alpha = (int) (mTargetScale / mCurrentScale * 255);

                if (mMiss)
                {
                    alpha /= 2;
                }

                // The paint is shared, so its alpha is put back to 255 after this draw.
                PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(alpha);
                canvas.drawBitmap(mBitmap, mSrcRect, mDstRect,
                        PaintShop.BITMAP_RESAMPLED_PAINT);
                PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
            }
        }
	}
}
