/*
 * On each draw, shows the play image while the replay is paused and the pause image otherwise,
 * reloading the drawable only when the paused state differs from the last draw.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;

public class InterfaceMenuButtonPlay extends InterfaceMenuButton {
	private boolean mDrawnPaused;
	
	public InterfaceMenuButtonPlay(Context context) {
		super(context);
		init();
	}
	
	public InterfaceMenuButtonPlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Starting at true, a replay that begins paused keeps the image the view already has.
		mDrawnPaused = true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(mDrawnPaused != GameActivity.getGame().getReplay().isPaused()) {
			mDrawnPaused = GameActivity.getGame().getReplay().isPaused();
			setImageResource(mDrawnPaused ? R.drawable.ui_menu_step_play : R.drawable.ui_menu_step_pause);
		}
		super.onDraw(canvas);
	}
}
