/*
 * Surrender menu button that is hidden in offline games and, online, enabled only on the local
 * player's turn after turn five. onDraw recomputes availability each frame and caches it in
 * mDrawnSurrender. onTouchEvent reads that cache to decide whether touches reach the base button
 * or are dropped.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvavik.war.app.GameActivity;

public class InterfaceMenuButtonSurrender extends InterfaceMenuButton {

	/**
	 * Starts true, so the first frame where surrender is unavailable counts as a change and dims
	 * the button.
	 */
	private boolean mDrawnSurrender;
	
	public InterfaceMenuButtonSurrender(Context context) {
		super(context);
		init();
	}
	
	public InterfaceMenuButtonSurrender(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mDrawnSurrender = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDrawnSurrender) {
			return super.onTouchEvent(event);
		}
		
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Returning here skips both the alpha update and the base drawing for offline games.
		if (!GameActivity.getGameActivity().isGameOnline()) {
			setVisibility(View.INVISIBLE);
			return;
		}
		
		// Surrender is only available on the local turn after the fifth turn.
		boolean canSurrender = GameActivity.getGameActivity().getGameOnline().isLocalTurn() && GameActivity.getGame().getTurnCount() > 5;
		// Alpha is set only when availability flips, not on every frame.
		if (mDrawnSurrender != canSurrender) {
			mDrawnSurrender = canSurrender;
			setAlpha(mDrawnSurrender ? 255 : 127);
		}
		
		super.onDraw(canvas);
	}

}
