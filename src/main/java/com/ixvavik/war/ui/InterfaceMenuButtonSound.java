/*
 * Sound button whose image follows the sound mode in WarSettings: on each draw, modes 0 to 4 each
 * select their own drawable, which is then set on the view.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvavik.war.R;
import com.ixvavik.war.app.WarSettings;

public class InterfaceMenuButtonSound extends InterfaceMenuButton {
	private int mDrawn;
	
	public InterfaceMenuButtonSound(Context context) {
		super(context);
		init();
	}
	
	public InterfaceMenuButtonSound(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mDrawn = 0;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(mDrawn != WarSettings.getSoundMode()) {
			if(WarSettings.getSoundMode() == 0) {
				mDrawn = R.drawable.ui_menu_sound_all;
			}
			if(WarSettings.getSoundMode() == 1) {
				mDrawn = R.drawable.ui_menu_sound_fx_3;
			}
			if(WarSettings.getSoundMode() == 2) {
				mDrawn = R.drawable.ui_menu_sound_fx_2;
			}
			if(WarSettings.getSoundMode() == 3) {
				mDrawn = R.drawable.ui_menu_sound_fx_1;
			}
			if(WarSettings.getSoundMode() == 4) {
				mDrawn = R.drawable.ui_menu_sound_none;
			}
			// A mode outside 0 to 4 matches no branch, so the previously chosen value of mDrawn is
			// set again unchanged.
			setImageResource(mDrawn);
		}
		super.onDraw(canvas);
	}
}
