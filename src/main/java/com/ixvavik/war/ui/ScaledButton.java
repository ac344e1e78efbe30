/*
 * An ImageView whose reported size is its first measured size multiplied by InterfaceView's scale,
 * computed once and reused on every later measure pass.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaledButton extends ImageView {
    private int mScaledWidth;
    private int mScaledHeight;
    private boolean mMeasured = false;

    public ScaledButton(Context context) {
        super(context);
    }

    public ScaledButton(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // If isScaled() is false on a pass before the first scaled one, the size fields are still
        // zero, so the view reports 0 by 0.
        if (!mMeasured && InterfaceView.isScaled()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            this.mScaledWidth = (int)(this.getMeasuredWidth() * InterfaceView.getScale());
            this.mScaledHeight = (int)(this.getMeasuredHeight() * InterfaceView.getScale());
            InterfaceView.marginScaleChild(this);
            mMeasured = true;
        }
        setMeasuredDimension(mScaledWidth, mScaledHeight);
    }
}
