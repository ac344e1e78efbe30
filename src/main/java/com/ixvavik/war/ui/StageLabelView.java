package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvavik.war.app.GameActivity;

import java.util.Locale;

/**
 * This class is a somewhat weird use of an ImageView that actually just
 * draws a text label based on stage label text. When the stage changes,
 * a new label is assigned. This is purely an interface class.
 */
public class StageLabelView extends ImageView {
	
	/* ==================================================
	 *  Members.
	 * ================================================== */
	/** Has this class been measured yet? */
	private boolean mMeasured = false;

	/** Width, updated at measure time, prevents flicker. */
	private int mScaledWidth;

	/** Height, updated at measure time, prevents flicker. */
	private int mScaledHeight;

	/** Text! */
	private String mStageLabel = "";

	/*==================================================
	 * Methods.
	 *================================================== */
	/** Required constructor. */
	public StageLabelView(Context context) {
		// Nothing is set up here; the label waits for the first scaled measure.
		super(context);
	}

	/** Required constructor [inflation]. */
	public StageLabelView(Context context, AttributeSet attrs) {
		// Same deferral as the other constructor.
		super(context, attrs);
	}

	/**
	 * Init/layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only measure ONCE.
		if (!mMeasured && InterfaceView.isScaled()) {
			// Preserve behavior.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Set zoomed size.
			mScaledWidth = (int) (getMeasuredWidth() * InterfaceView.getScale());
			// Size is fixed from the first scaled measure and reused after.
			mScaledHeight = (int) (getMeasuredHeight() * InterfaceView.getScale());
			// Marked measured before the label is set, so the label is filled just once here;
			// later changes come from afterStageChanged.
			mMeasured = true;
			// Needs the game model, which exists by the time the interface is scaled.
			afterStageChanged(GameActivity.getGame().getCurrentStage());
		}

		// Set the measured size every time - this is
		// part of the base implementation.
		setMeasuredDimension(mScaledWidth, mScaledHeight);
	}

	/**
	 * Draws the stage label, centered, with a shadow.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Text sizes are set on every draw because the paints are shared, and other views may
		// change them.
		super.draw(canvas);

		// Draw the label.
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
		// The shadow paint must match the text paint's size or the shadow would not line up.
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
		int textX = getWidth() / 2;
		// Vertically centres the text's above-baseline height; the baseline sits half the leftover
		// space above the bottom.
		int textY = getHeight();
		textY -= (textY - PaintShop.TEXT_ABOVE_HEIGHT_LARGE * InterfaceView.getScale()) / 2.0f;
		// The shadow is drawn first, 2 scaled pixels down and right, so the label covers it.
		canvas.drawText(mStageLabel, textX + (2 * InterfaceView.getScale()),
				textY + (2 * InterfaceView.getScale()),
				PaintShop.UI_GENERAL_PAINT_SHADOW);
		// Horizontal centring depends on the paint's text alignment, as textX is the view centre.
		canvas.drawText(mStageLabel, textX, textY, PaintShop.UI_GENERAL_PAINT);

	}

	/**
	 * Called back externally when the game stage changes.
	 * @param stage
	 *            the stage that's being switched to.
	 */
	public void afterStageChanged(final int stage) {
		// The stage argument picks the label; the label is upper-cased in the default locale.
		mStageLabel = GameActivity.getGame().getStageLabel(stage)
				.toUpperCase(Locale.getDefault());
	}
}
