/*
 * Renders a small preview of the board in which each land territory is painted with a tint for its
 * owning faction. The bitmap is created on the first make and reused after that; every make clears
 * it to black and redraws all land territories.
 */
package com.ixvavik.war.save;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.InterfaceView;

public class BoardImage {

	/* constants */
	private static final float SCALE = 0.2f;
	
	/* fields */
	private Bitmap mImage;
	private Paint mPaint;
	private float mScale;
	
	/* getters */
	public Bitmap getBitmap() { return mImage; }
	public static float getWidth() { return 720.0f*InterfaceView.getScale(); }
	public static float getHeight() { return 320.0f*InterfaceView.getScale(); }
	
	/* make */
	public void make() {
		if(mImage == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mScale = SCALE*InterfaceView.getScale();
			// The size is the board size times 0.2 times the interface scale, so the preview grows
			// with the interface.
			mImage = Bitmap.createBitmap((int) (Board.SIZE_WIDTH*mScale), (int) (Board.SIZE_HEIGHT*mScale), Bitmap.Config.ARGB_8888);
		}
		Canvas screenCanvas = new Canvas(mImage);
		screenCanvas.drawColor(0xFF000000);
		for(Territory terr : GameActivity.getGame().getBoard().getTerritories()) {
			if(terr.isWater() == false) {
				drawTerritory(screenCanvas, terr);
			}
		}
		// Clears the filter left over from the last territory drawn.
		mPaint.setColorFilter(null);
	}
	
	/* drawing */
	private void drawTerritory(Canvas canvas, Territory territory) {
		Bitmap b = GameActivity.getBitmapManager().getSelection(territory.getIndex());
		Point bl = GameActivity.getBitmapManager().getSelectionLocation(territory.getIndex());
		Matrix options = BitmapManager.getScratchMatrix();
		// Selection bitmaps are drawn at twice mScale while their position uses mScale; with
		// mScale 0.2, a selection at (100, 50) lands at (20, 10) and is drawn at 0.4 size.
		options.setScale(mScale*2.0f, mScale*2.0f);
		options.postTranslate(bl.x*mScale, bl.y*mScale);
		int colorIndex = BoardView.COLOR_FILTER_INDEX_FACTION_OFFSET+territory.getCurrentFaction().getID();
		// This faction uses the white filter instead of its own faction offset.
		if(territory.getCurrentFaction().getID() == Faction.FACTION_ID_GERMANY) {
			colorIndex = BoardView.COLOR_FILTER_INDEX_WHITE;
		}
		LightingColorFilter colorFilter = GameActivity.getBoardView().getColorFilterByIndex(colorIndex);
		mPaint.setColorFilter(colorFilter);
		canvas.drawBitmap(b, options, mPaint);
	}
	
}
