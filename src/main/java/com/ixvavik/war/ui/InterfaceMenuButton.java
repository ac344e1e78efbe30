/*
 * Menu image button that shows a pressed highlight while touched and reports each release to a
 * single ButtonListener. A touch down sets the pressed flag and redraws; a touch up fires the
 * listener, clears the flag, plays the touch sound unless muted and redraws.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;

public class InterfaceMenuButton extends ScaledButton {

	public static interface ButtonListener {
		public void onAction(View caller);
	}

	private boolean mDown;
	private ButtonListener mListener;

	public InterfaceMenuButton(Context context) {
		super(context);
	}

	public InterfaceMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(ButtonListener listener) {
		mListener = listener;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Drawn before super.onDraw so the button image sits on top of the highlight.
		if(mDown) {
			canvas.drawBitmap(InterfaceMenu.getButtonOn(), 0, 0, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mDown = true;
			invalidate();
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			if(mListener != null) {
				mListener.onAction(this);
			}
			mDown = false;
			// sound mode 4 means all sound is off
			if(WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_TOUCH);
			}
			invalidate();
		}
		// Returning true for every event keeps the later up event coming to this view.
		return true;
	}
}
