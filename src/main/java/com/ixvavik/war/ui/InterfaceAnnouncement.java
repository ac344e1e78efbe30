/*
 * Shows a timed banner: a rounded translucent box centred horizontally, holding an optional icon
 * and a label. doAnnouncement lays out the icon and arms a countdown of the requested time plus a
 * 400 ms fade. update counts it down and requests redraws. draw measures the box once per
 * announcement and fades box, text and icon during the last 400 ms. The shared PaintShop paints
 * are borrowed during draw and restored afterwards.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class InterfaceAnnouncement extends View
{
    private static final int CONTENT_MARGIN_GAP_X = 16;
    private static final int CONTENT_MARGIN_X = 32;
    private static final int CONTENT_MARGIN_Y = 16;

    private static final int FADE_TIME = 400;

    /**
     * A negative value hides the banner; the value otherwise holds the milliseconds left,
     * including the fade.
     */
    private int mTimer = -1;

    private Bitmap mIcon;

    private String mLabel;
    private float mLabelWidth;
    private RectF mBounds;
    private Rect mScratchRectSrc = new Rect();
    private Rect mScratchRectDst = new Rect();
    private boolean mBoundsMeasured = false;
    private int mTextSize;
    private int mTextHeight;

    private int mScaledWidth, mScaledHeight;

    public InterfaceAnnouncement(Context context)
    {
        super(context);
        init();
    }

    public InterfaceAnnouncement(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mBounds = new RectF(0, 0, 0, 0);
        mTextSize = PaintShop.TEXT_SIZE_HUGE;
        mTextHeight = PaintShop.TEXT_ABOVE_HEIGHT_HUGE;
    }

    /**
     * The box width is only remeasured after doAnnouncement or setIcon, so a new size should be
     * set before one of those calls.
     */
    public void setTextSize(int size, int height)
    {
        mTextSize = size;
        mTextHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When the interface is scaled, only the height is multiplied by the scale and the width
        // stays the default size.
        if (InterfaceView.isScaled())
        {
            mScaledWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            mScaledHeight = (int)(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec) * InterfaceView.getScale());
            setMeasuredDimension(mScaledWidth, mScaledHeight);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (mTimer < 0) return;

        float scale = InterfaceView.getScale();
        float alpha;
        float iconGap = 0;

        // Measurement waits until draw because it needs the view width and the label set by
        // doAnnouncement. The box fits the label plus 32 scaled pixels on each side, plus the icon
        // and a 16 px gap if present. It is then centred, and the icon rect is shifted into it.
        if (!mBoundsMeasured)
        {
            PaintShop.UI_GENERAL_PAINT.setTextSize(mTextSize * InterfaceView.getScale());
            mLabelWidth = PaintShop.UI_GENERAL_PAINT.measureText(mLabel);
            mBounds.set(0, 0, mLabelWidth + (CONTENT_MARGIN_X * 2 * scale) + (mIcon != null ? ((CONTENT_MARGIN_GAP_X * scale) + mScratchRectDst.width()) : 0), getHeight());
            mBounds.offset((getWidth() - mBounds.width()) / 2, 0);
            mScratchRectDst.offset((int)mBounds.left, 0);
            mBoundsMeasured = true;
        }

        super.draw(canvas);

        // The timer counts down, so the alpha falls from 1 to 0 over the final 400 ms. Example:
        // mTimer 100 gives alpha 0.25.
        if (mTimer < FADE_TIME)
            alpha = (float) mTimer / (float) FADE_TIME;
        else
            alpha = 1.0f;

        PaintShop.SCRATCH_PAINT.reset();
        PaintShop.SCRATCH_PAINT.setAntiAlias(true);
        PaintShop.SCRATCH_PAINT.setColor(0xFF000000);
        PaintShop.SCRATCH_PAINT.setAlpha((int)(0x7F * alpha));

        canvas.drawRoundRect(mBounds, CONTENT_MARGIN_Y * scale, CONTENT_MARGIN_Y * scale, PaintShop.SCRATCH_PAINT);

        PaintShop.UI_GENERAL_PAINT.setTextSize(mTextSize * scale);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(mTextSize * scale);
        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.LEFT);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.LEFT);
        // Colour includes alpha, so restoring these colours at the end also undoes the alpha
        // changes below.
        int tempColor1 = PaintShop.UI_GENERAL_PAINT.getColor();
        int tempColor2 = PaintShop.UI_GENERAL_PAINT_SHADOW.getColor();
        PaintShop.UI_GENERAL_PAINT.setAlpha((int)(255 * alpha));
        PaintShop.UI_GENERAL_PAINT_SHADOW.setAlpha((int)(PaintShop.UI_GENERAL_PAINT_SHADOW.getAlpha() * alpha));
        PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int)(255 * alpha));

        if (mIcon != null) iconGap = (CONTENT_MARGIN_GAP_X * scale) + mScratchRectDst.width();

        int x = (int)(mBounds.left + iconGap + CONTENT_MARGIN_X * scale);
        int y = getHeight();
        // Places the baseline so that text mTextHeight tall is vertically centred. Example: height
        // 100, text height 40 and scale 1 give y = 70.
        y -= (y - (mTextHeight * scale)) / 2;

        canvas.drawText(mLabel, x + (2 * scale), y + (2 * scale), PaintShop.UI_GENERAL_PAINT_SHADOW);
        canvas.drawText(mLabel, x, y, PaintShop.UI_GENERAL_PAINT);

        if (mIcon != null) canvas.drawBitmap(mIcon, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);

        // Leaves the shared text paints centre-aligned and the bitmap paint fully opaque for other
        // views.
        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.CENTER);
        PaintShop.UI_GENERAL_PAINT.setColor(tempColor1);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setColor(tempColor2);
        PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
    }

    /**
     * Needs the laid-out height, because the icon is scaled to fill it minus the top and bottom
     * margins.
     */
    public void doAnnouncement(String label, Bitmap icon, int timer)
    {
        mTimer = -1;
        mLabel = label;
        mIcon = icon;

        float scale = InterfaceView.getScale();
        float iconScale;
        int startX;
        int startY;

        if (mIcon != null)
        {
            // Example: height 100, scale 1 and a 34 px tall icon give a scale of 2. The icon is
            // drawn 68 px tall starting 16 px from the top.
            iconScale = (getHeight() - CONTENT_MARGIN_Y * 2 * scale) / mIcon.getHeight();

            startX = (int)(CONTENT_MARGIN_X * scale);
            startY = (int)(CONTENT_MARGIN_Y * scale);

            mScratchRectSrc.set(0, 0, mIcon.getWidth(), mIcon.getHeight());
            mScratchRectDst.set(startX, startY, startX + (int) (mScratchRectSrc.width() * iconScale), startY + (int) (mScratchRectSrc.height() * iconScale));
        }
        else
        {
            mScratchRectDst.set(0, 0, 0, 0);
        }

        mTimer = timer + FADE_TIME;
        mBoundsMeasured = false;
    }

    public void update(int delta)
    {
        if (mTimer >= 0)
        {
            mTimer -= delta;
            postInvalidate();
        }
    }

    public void setTimer(int timer)
    {
        mTimer = timer;
    }

    /**
     * At exactly zero this reports false, even though draw still runs at zero alpha.
     */
    public boolean isVisible()
    {
        return mTimer > 0;
    }

    public void setIcon(Bitmap icon)
    {
        // Rebuilds the layout with the current label and remaining time, which also restarts
        // measurement; the fade doAnnouncement adds is already in the remaining time, and a hidden
        // banner stays hidden.
        doAnnouncement(mLabel, icon, mTimer - FADE_TIME);
    }
}
