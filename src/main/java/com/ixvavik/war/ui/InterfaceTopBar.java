/*
 * Shows the territory currently under a drag as a bar with its name in uppercase, centred with a
 * drop shadow, and for land territories the owning faction's icon drawn near both the left and
 * right edges. dragTargetChanged stores the target, sets visibility, builds the label and icon,
 * then posts a redraw; draw paints nothing while no target is set. Sizes and text scale by
 * InterfaceView's scale. The first measure after that scale is known fixes the bar's size and
 * hides it.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;

import java.util.Locale;

/**
 * Top Bar during dragging
 *
 */
public class InterfaceTopBar extends ImageView {

	// Constants
	private static final int ICON_PAD_X = 16;

	private Bitmap mTargetIcon;
	private String mTargetLabel = "";

	private Territory mCurrentTarget = null; 
	private boolean mVisible;

	private int mScaledWidth;
    private int mScaledHeight;
    private boolean mMeasured = false;
    
	private Rect mScratchRectSrc = new Rect();
	private Rect mScratchRectDst = new Rect();

    public InterfaceTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterfaceTopBar(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mMeasured && InterfaceView.isScaled()) {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The layout params are treated as unscaled pixels. Until InterfaceView reports it is
            // scaled, both sizes stay 0, so the bar measures 0x0.
            mScaledWidth = (int) (getLayoutParams().width * InterfaceView.getScale());
            mScaledHeight = (int) (getLayoutParams().height * InterfaceView.getScale());
            mMeasured = true;
            // Starts hidden, so nothing is drawn before dragTargetChanged supplies a target.
            mVisible = false;
        }
        setMeasuredDimension(mScaledWidth, mScaledHeight);
    }
    
	@Override
    public void draw (Canvas canvas) {
		if (mVisible) {
			// Allow background to be drawn
			super.draw(canvas);

			// Fix text size
			PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
			PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
			int textX = getWidth() / 2;
			int textY = getHeight();
			// Places the baseline so the above-baseline text height sits vertically centred. For
			// example, height 100 and metric 30 at scale 1 gives 100 - (100 - 30)/2 = 65, so the
			// text spans 35 to 65.
			textY -= ((float)textY - PaintShop.TEXT_ABOVE_HEIGHT_LARGE * InterfaceView.getScale())/2.0f;
			canvas.drawText(mTargetLabel, textX + 2*InterfaceView.getScale(), textY + 2*InterfaceView.getScale(), PaintShop.UI_GENERAL_PAINT_SHADOW);
			canvas.drawText(mTargetLabel, textX, textY, PaintShop.UI_GENERAL_PAINT);

			// Draw Icon
			Bitmap icon = mTargetIcon;
			if (icon != null) {
				int iconX = (int) (ICON_PAD_X * InterfaceView.getScale());
				// Centres the scaled icon vertically. For example, height 100 and an icon 40 high
				// at scale 1 gives 30.
				int iconY = (int) (getHeight() - icon.getHeight() * InterfaceView.getScale()) / 2;
				mScratchRectSrc.set(0, 0, icon.getWidth(), icon.getHeight());
				mScratchRectDst.set(iconX, iconY, iconX + (int) (mScratchRectSrc.width() * InterfaceView.getScale()), iconY + (int) (mScratchRectSrc.height() * InterfaceView.getScale()));
				canvas.drawBitmap(icon, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);

				// Draw the same icon again at the right edge
				mScratchRectDst.offset(this.getWidth() - iconX*2 - mScratchRectDst.width(), 0);
				canvas.drawBitmap(icon, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
			}
		}
    }

	/**
	 * Accessor
	 * @return
	 */
	public Territory getCurrentTarget() {
		return mCurrentTarget;
	}
	
	/**
	 * Observer
	 *
	 * @param target
	 */
    public void dragTargetChanged(Territory target) {
		mCurrentTarget = target;
		mVisible = mCurrentTarget != null;

		if (target == null) {
			// The old label and icon are kept, but draw skips them because mVisible is now false.
			postInvalidate();
		} else {
			// Update text and icon
			mTargetLabel = target.getLabelOneLine();
			if (target.isWater()) {
				mTargetLabel = GameActivity.getInterfaceView().getSeaLabel(target.getLabel());
				// Water shows a sea label and no icon, so draw's icon branch is skipped.
				mTargetIcon = null;
			} else {
				mTargetIcon = GameActivity.getBitmapManager().getFactionIcon(target.getCurrentFaction().getID(), false);
			}
			mTargetLabel = mTargetLabel.toUpperCase(Locale.getDefault());

			// Draw!
			postInvalidate();
		}
	}
}
