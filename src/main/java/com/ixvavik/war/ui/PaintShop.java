package com.ixvavik.war.ui;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Color and text helpers
 *
 */
public class PaintShop {
	
	// Fonts
    public static final String FONT_FILE = "fonts/typo.ttf";
    /**
     * This is null until init runs, and the measured metrics stay 0 until then.
     */
    public static Typeface FONT;

    // Scratch Paint
    public static final Paint SCRATCH_PAINT = new Paint();
	/**
	 * These paints are shared and mutable; callers such as InterfaceTopBar set the text size
	 * before each draw.
	 */
	public static final Paint UI_GENERAL_PAINT = new Paint();
	public static final Paint UI_GENERAL_PAINT_SHADOW = new Paint();
    public static final Paint BITMAP_RESAMPLED_PAINT = new Paint();
	   
    // Text Sizes
    public static int TEXT_SIZE_HUGE = 82;
    public static int TEXT_SIZE_LARGE = 42;
    public static int TEXT_SIZE_MEDIUM = 30;
    public static int TEXT_SIZE_SMALL = 15;

    // Text Metrics
    public static int TEXT_ABOVE_HEIGHT_HUGE;
    public static int TEXT_ABOVE_HEIGHT_LARGE;
    public static int TEXT_ABOVE_HEIGHT_MEDIUM;
    public static int TEXT_ABOVE_HEIGHT_SMALL;
    public static int TEXT_FULL_HEIGHT_HUGE;
    public static int TEXT_FULL_HEIGHT_LARGE;
    public static int TEXT_FULL_HEIGHT_MEDIUM;
    public static int TEXT_FULL_HEIGHT_SMALL;
    
	/**
	 * Fonts and static settings. Just call once.
	 * 
	 * @param assets
	 */
    public static void init(AssetManager assets) {
        FONT = Typeface.createFromAsset(assets, FONT_FILE);
        Rect r = new Rect();

        // Get height of "Above baseline" text (eg. JJ)
        TEXT_ABOVE_HEIGHT_HUGE = textMeasure(TEXT_SIZE_HUGE, true, r);
        TEXT_ABOVE_HEIGHT_LARGE = textMeasure(TEXT_SIZE_LARGE, true, r);
        TEXT_ABOVE_HEIGHT_MEDIUM = textMeasure(TEXT_SIZE_MEDIUM, true, r);
        TEXT_ABOVE_HEIGHT_SMALL = textMeasure(TEXT_SIZE_SMALL, true, r);
        
        // Get height of full text (eg. Jj)
        TEXT_FULL_HEIGHT_HUGE = textMeasure(TEXT_SIZE_HUGE, false, r);
        TEXT_FULL_HEIGHT_LARGE = textMeasure(TEXT_SIZE_LARGE, false, r);
        TEXT_FULL_HEIGHT_MEDIUM = textMeasure(TEXT_SIZE_MEDIUM, false, r);
        TEXT_FULL_HEIGHT_SMALL = textMeasure(TEXT_SIZE_SMALL, false, r);
        
        // Text Default Paint
        UI_GENERAL_PAINT.setAntiAlias(true);
        UI_GENERAL_PAINT.setTypeface(FONT);
        UI_GENERAL_PAINT.setColor(Color.WHITE);
        UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
        // Text shadow Default Paint
        UI_GENERAL_PAINT_SHADOW.setAntiAlias(true);
        UI_GENERAL_PAINT_SHADOW.setTypeface(FONT);
        // The shadow colour is black with partial alpha.
        UI_GENERAL_PAINT_SHADOW.setColor(0x60000000);
        UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.CENTER);

        // Bitmap Default Paint
        BITMAP_RESAMPLED_PAINT.setFilterBitmap(true);
    }

    /**
     * Return the height of text when drawn at the specified size and position.
     * 
     * @param textSize
     * @param complete
     * @param r
     * @return
     */
    private static int textMeasure(float textSize, boolean complete, Rect r) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(FONT);
        paint.setTextSize(textSize);

        // The "complete" flag picks "JJ", which has no descender, so it measures only the height
        // above the baseline. Otherwise "Jj" measures the full height including the descender.
        String s = "Jj";
        if (complete) {
        	s = "JJ";
        }
        paint.getTextBounds(s, 0, s.length(), r);
        return r.height();
    }
    
    /**
	 * Return an integer color value between c1 and c2, based on progress
	 * 
	 * @param c1
	 * @param c2
	 * @param progress
	 * @return
	 */
	public static int colorBlend(int c1, int c2, float progress) {
		// Alpha uses an unsigned shift so the top bit does not sign-extend. The progress value is
		// not clamped, so values outside 0..1 extrapolate.
		int a = (int) ((((c1 & 0xFF000000) >>> 24) * (1.0f - progress)) + (((c2 & 0xFF000000) >>> 24) * progress));
		int r = (int) ((((c1 & 0x00FF0000) >> 16) * (1.0f - progress)) + (((c2 & 0x00FF0000) >> 16) * progress));
		int g = (int) ((((c1 & 0x0000FF00) >> 8) * (1.0f - progress)) + (((c2 & 0x0000FF00) >> 8) * progress));
		int b = (int) (((c1 & 0x000000FF) * (1.0f - progress)) + ((c2 & 0x000000FF) * progress));
		return a << 24 | r << 16 | g << 8 | b;
	}

}
