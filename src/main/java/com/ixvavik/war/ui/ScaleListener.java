/*
 * Tracks a board zoom factor kept between a minimum and a maximum, and passes each clamped value
 * with a focus point to BoardView.doScale. Pinch gestures update it, and the scale is saved and
 * restored as one integer of thousandths.
 */
package com.ixvavik.war.ui;

import android.util.Log;
import android.view.ScaleGestureDetector;

import com.ixvavik.war.save.Saveable;

import java.util.List;

public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements Saveable {
    private final BoardView boardView;
    private float mScaleMin;
    private float mScaleMax;
    private float mCurrentScale;

    public ScaleListener(BoardView boardView)
    {
        this.boardView = boardView;

        Log.v("war", "board height: " + boardView.getHeight());

        this.mScaleMin = 1.0f;
        this.mScaleMax = 2.0f;
        this.mCurrentScale = this.mScaleMin;
    }

    public float getMinimumScale() {
        return mScaleMin;
    }

    public float getMaximumScale() {
        return mScaleMax;
    }

    public float getScale() {
        return mCurrentScale;
    }

    public void setScaleLimits(float min, float max) {
        this.mScaleMin = min;
        this.mScaleMax = max;
        // Changing the limits resets the scale to the new minimum but does not call doScale.
        this.mCurrentScale = mScaleMin;
    }

    public void setScale(float scale, int x, int y)
    {
        mCurrentScale = Math.max(mScaleMin, Math.min(mScaleMax, scale));
        boardView.doScale(mCurrentScale, x, y);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)  {
        // The gesture's incremental factor multiplies the stored scale, which setScale then
        // clamps: with default limits, 1.8 × 1.25 = 2.25 becomes 2.0.
        mCurrentScale *= detector.getScaleFactor();
        setScale(mCurrentScale, (int)detector.getFocusX(), (int)detector.getFocusY());
        return true;
    }

    @Override
    public void onSave(List<Integer> state) {
        // The cast truncates, so 1.2345 is saved as 1234 and restored as 1.234.
        state.add((int)(mCurrentScale * 1000f));
    }

    @Override
    public int onRestore(int[] state, int i) {
        // Sets the field only, without clamping or calling doScale, and returns the index of the
        // next slot.
        mCurrentScale = state[i] / 1000f;
        return i + 1;
    }
}
