/*
 * Replay step-back button whose image and touch handling follow the replay's canStepBack. Each
 * draw swaps between the on and off drawable only when that answer differs from the last drawn
 * state.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;

public class InterfaceMenuButtonBack extends InterfaceMenuButton {
	private boolean mDrawnBack;

	public InterfaceMenuButtonBack(Context context) {
		super(context);
		init();
	}

	public InterfaceMenuButtonBack(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mDrawnBack = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses the state from the last draw, so touches are ignored while the off image is
		// showing.
		return !mDrawnBack ? false : super.onTouchEvent(event);
	}

	@Override
	public void onDraw(Canvas canvas) {
		boolean currentStepBack = GameActivity.getGame().getReplay().canStepBack();
		if(mDrawnBack != currentStepBack) {
			mDrawnBack = currentStepBack;
			setImageResource(mDrawnBack ? R.drawable.ui_menu_step_back : R.drawable.ui_menu_step_back_off);
		}
		super.onDraw(canvas);
	}
}
