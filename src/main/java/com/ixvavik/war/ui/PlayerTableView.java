/*
 * Draws a table with one bar per faction showing city count, income and an animated credit
 * counter, plus victory warning flags. onMeasure fixes the scaled size and the shared column
 * positions once, and draw renders every bar using those positions. update is driven by an outside
 * tick; it steps the shown credits toward the game's values and asks for a redraw. Touches are
 * always consumed, and a release inside the padded area works out a row and logs it.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;

public class PlayerTableView extends ImageView {
	
	/**
	 * Amount of delta that must pass between credit steps; mCoinTimer starts at zero, so the first
	 * update call steps at once.
	 */
	private static final int COIN_CHECK_INTERVAL = 50;
	
	public PlayerTableView(Context context) {
		super(context);
		init();
	}

	public PlayerTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mDrawCoins = new int[5];
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Measurement happens once, and only after the interface scale is known; later passes
		// reuse the stored size.
		if(!mMeasured && InterfaceView.isScaled()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			Bitmap background = GameActivity.getBitmapManager().getUI(BitmapManager.UI_PLAYER_TABLE_0_OFF);
			mScaledWidth = (int)(getMeasuredWidth() * InterfaceView.getScale());
			// Height is the bar bitmap height times the faction count plus top and bottom padding;
			// only the padding is multiplied by the scale, so with scale 2 it adds 24 pixels.
			mScaledHeight = (int)(background.getHeight() * Game.FACTIONS.length + (PlayerTableView.BAR_PAD_Y*2) * InterfaceView.getScale());
			
			mMeasured = true;
		
			// The column positions are static, so every instance's first measure rewrites them for
			// all instances; drawFactionBar reads them.
			TABLE_COLUMN_X[0] = TABLE_COLUMN_0_X * InterfaceView.getScale();
			TABLE_COLUMN_X[1] = TABLE_COLUMN_1_X * InterfaceView.getScale();
			TABLE_COLUMN_X[2] = TABLE_COLUMN_2_X * InterfaceView.getScale();
		}
		setMeasuredDimension(mScaledWidth, mScaledHeight);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
		
		for(int i = 0; i < Game.FACTIONS.length; i++) {
			drawFactionBar(canvas, i);
		}
	}
	
	private void drawFactionBar(Canvas canvas, int index) {
		Faction f = Game.FACTIONS[index];
		
		//bar background
		int resID = BitmapManager.UI_PLAYER_TABLE_0_OFF + index * 2;
		// Bar bitmaps come in pairs per faction starting at UI_PLAYER_TABLE_0_OFF, and the faction
		// whose turn it is gets the next id in its pair, so faction 2 uses offset 4, or 5 on its
		// turn.
		if(GameActivity.getGame().getCurrentTurn().getID() == index) {
			resID++;
		}
		Bitmap background = GameActivity.getBitmapManager().getUI(resID);
		float left = BAR_PAD_X * InterfaceView.getScale();
		// Bars stack downward under the top padding, each one bitmap height below the last.
		float top = BAR_PAD_Y * InterfaceView.getScale() + background.getHeight() * index;
		canvas.drawBitmap(background, left, top, null);
		
		float textY = top + background.getHeight();
		// Moves the baseline up by half the space left after the text height, which centers the
		// text in the bar.
		textY -= (background.getHeight() - PaintShop.TEXT_ABOVE_HEIGHT_LARGE * InterfaceView.getScale()) / 2.f;
		
		float textX = PlayerTableView.TABLE_COLUMN_X[0];
		// Each value is drawn twice, with the shadow two scaled pixels down and right drawn first
		// so the main text covers it.
		canvas.drawText(Integer.toString(f.getCityCount()), 2*InterfaceView.getScale()+textX, 2*InterfaceView.getScale()+textY, PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(Integer.toString(f.getCityCount()), textX, textY, PaintShop.UI_GENERAL_PAINT);
		textX = PlayerTableView.TABLE_COLUMN_X[1];
		canvas.drawText(Integer.toString(f.getAvailableIncome()), 2*InterfaceView.getScale()+textX, 2*InterfaceView.getScale()+textY, PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(Integer.toString(f.getAvailableIncome()), textX, textY, PaintShop.UI_GENERAL_PAINT);
		textX = PlayerTableView.TABLE_COLUMN_X[2];
		// The credit column shows mDrawCoins, the animated value kept by update, not the live
		// credits.
		canvas.drawText(Integer.toString(mDrawCoins[index]), 2*InterfaceView.getScale()+textX, 2*InterfaceView.getScale()+textY, PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(Integer.toString(mDrawCoins[index]), textX, textY, PaintShop.UI_GENERAL_PAINT);
		
		drawVictoryMarker(canvas, f, GameActivity.getGame().getVictory(), top + background.getHeight()/2);
	}
	
	private void drawVictoryMarker(Canvas canvas, Faction f, Victory v, float centerY) {
		// Each faction whose team has met victory and whose victory end turn falls on this row's
		// faction puts its warning icon on this row; several matches draw at the same spot.
		for(Faction endTurn : Game.FACTIONS) {
			if(v.isVictoryMetTeam(endTurn.getTeam()) && (v.getMode().getVictoryEndTurn(endTurn) == f)) {
			
				drawVictoryFlags(canvas, v.getMode().getVictoryWarningTableIcon(endTurn), centerY);
			}
		}
	}
	
	private void drawVictoryFlags(Canvas canvas, int resID, float centerY) {
		Bitmap tile = GameActivity.getBitmapManager().getUI(resID);
		// Right-aligned with a scaled gap of FLAG_OFFSET_X_NEG and centered on the row's middle.
		canvas.drawBitmap(tile, getWidth()-tile.getWidth()-FLAG_OFFSET_X_NEG*InterfaceView.getScale(), centerY-tile.getHeight()/2, PaintShop.BITMAP_RESAMPLED_PAINT);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
			int index;
			if(e.getAction() == MotionEvent.ACTION_UP) {
				float scale = InterfaceView.getScale();
				float x = e.getX();
				float y = e.getY();
				
				x -= BAR_PAD_X * scale;
				y -= BAR_PAD_Y * scale;
				
				// Releases that land in the padding around the bars are ignored.
				if(x < 0 || x > this.getWidth() - BAR_PAD_X * scale * 2 ||
				   y < 0 || y > this.getHeight() - BAR_PAD_Y * scale * 2){        			
				} else {
					// The row is the unadjusted y as a share of the view height, times five: y 230
					// in a 500 pixel view gives 2.
					index = (int)Math.floor(e.getY() / (float)this.getHeight() * 5);
					Log.v("war", "player stats: " + index);
				}
			
			}
		return true;
	}
	
	public void update(int delta)
	{
		mCoinTimer -= delta;
		// Each expired interval moves every shown value one step toward the game's credits, so
		// shown 10 and actual 13 take three intervals. A redraw is posted only when some value
		// moved.
		if(mCoinTimer <= 0) {
			mCoinTimer = COIN_CHECK_INTERVAL;
			boolean update = false;
			int a;
			for(int i = 0; i < mDrawCoins.length; i++) {
				a = GameActivity.getGame().getAvailableCredits(Game.FACTIONS[i]);
				if(mDrawCoins[i] != a) {
					mDrawCoins[i] += mDrawCoins[i] > a ? -1 : 1;
					update = true;
				}
			}
			if(update) postInvalidate();
		}
	}
	
	private boolean mMeasured = false;
	private int mScaledWidth, mScaledHeight;
	private int mCoinTimer;
	private int[] mDrawCoins;
	/**
	 * Column and padding positions in unscaled pixels; onMeasure and the drawing code multiply
	 * them by the interface scale.
	 */
	private static float	
	TABLE_COLUMN_0_X = 174,
	TABLE_COLUMN_1_X = 278,
	TABLE_COLUMN_2_X = 372,
	BAR_PAD_X = 0,
	BAR_PAD_Y = 6,
	FLAG_OFFSET_X_NEG = 41;
	private static float[] TABLE_COLUMN_X = new float[3]; 
}
