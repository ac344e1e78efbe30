package com.ixvavik.war.save;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.ui.BitmapManager;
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
			mImage = Bitmap.createBitmap((int) (3600.0f*mScale), (int) (1600.0f*mScale), Bitmap.Config.ARGB_8888);
		}
		Canvas screenCanvas = new Canvas(mImage);
		screenCanvas.drawColor(0xFF000000);
		Territory[] t = GameActivity.getGame().getBoard().getTerritories();
		for(Territory terr : t) {
			if(terr.isWater() == false) {
				drawTerritory(screenCanvas, terr);
			}
		}
		mPaint.setColorFilter(null);
	}
	
	/* drawing */
	private void drawTerritory(Canvas canvas, Territory territory) {
		Bitmap b = GameActivity.getBitmapManager().getSelection(territory.getIndex());
		Point bl = GameActivity.getBitmapManager().getSelectionLocation(territory.getIndex());
		Matrix options = BitmapManager.getScratchMatrix();
		options.setScale(mScale*2.0f, mScale*2.0f);
		options.postTranslate(bl.x*mScale, bl.y*mScale);
		int colorIndex = 362+territory.getCurrentFaction().getID();
		if(territory.getCurrentFaction().getID() == 1) {
			colorIndex = 360;
		}
		LightingColorFilter colorFilter = GameActivity.getBoardView().getColorFilterByIndex(colorIndex);
		mPaint.setColorFilter(colorFilter);
		canvas.drawBitmap(b, options, mPaint);
	}
	
}
