/*
 * Draws a reference table of unit statistics in a grid of 10 columns by 6 rows of equal cells
 * inside PADDING. Row 0 holds the current faction's unit pieces for units 0 to 8 in columns 1 to
 * 9. Column 0 holds the row icons for cost, move, attack, defence and reinforcements. The other
 * cells hold each unit's values. Bounds are computed once, on the first onDraw, and drawBitmapAt
 * and drawTextAt both map a row and column to that cell's centre.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.unit.Unit;

public class UnitTable extends FrameLayout {
    private static final float DICE_BITMAP_SCALE = 0.7f;
    private static final int COLUMN_COUNT = 10;
    private static final int ROW_COUNT = 6;
    
    /**
     * Static and rescaled in each initBounds, so all tables share the last scaled padding.
     */
    private static int PADDING_RAW = 32;
    private static int PADDING = 32;

    private RectF mBackgroundBounds;
    private boolean mBoundsMeasured;

    private float mRowHeight;
    private float mColWidth;

    private Matrix mScratchMatrix = new Matrix();

    public UnitTable(Context context) {
        super(context);
    }

    public UnitTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cell sizes come from the view size at the first draw. For example, a 1000 by 600 view at
     * scale 1 gives cells of (1000 - 64) / 10 = 93.6 by (600 - 64) / 6, about 89.3.
     */
    private void initBounds(Canvas canvas) {
        PADDING = (int) (PADDING_RAW * InterfaceView.getScale());

        mBackgroundBounds = new RectF();
        mBackgroundBounds.set(0, 0, getWidth(), getHeight());

        mBoundsMeasured = true;

        mRowHeight = (mBackgroundBounds.height() - PADDING * 2) / ROW_COUNT;
        mColWidth = (mBackgroundBounds.width() - PADDING * 2) / COLUMN_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mBoundsMeasured) {
            initBounds(canvas);
        }

        float scale = InterfaceView.getScale();

        PaintShop.SCRATCH_PAINT.reset();
        PaintShop.SCRATCH_PAINT.setAntiAlias(true);
        PaintShop.SCRATCH_PAINT.setColor(0xC0000000);
        canvas.drawRoundRect(mBackgroundBounds, (int) (scale * 16),
                (int) (scale * 16), PaintShop.SCRATCH_PAINT);

        // The reset above left a stroke width of 0, so grid lines are hairlines in this faint
        // white.
        PaintShop.SCRATCH_PAINT.setColor(0x33FFFFFF);
        drawGrid(canvas);
        drawColumnIcons(canvas, scale);
        drawRowIcons(canvas, scale);

        // The text size is set on the shared paint here because drawValues relies on it.
        PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);

        drawValues(canvas, scale);
    }

    /**
     * Only interior lines are drawn, starting at i = 1; the rounded background forms the outer
     * edge.
     */
    private void drawGrid(Canvas canvas) {
        for (int i = 1; i < ROW_COUNT; i++) {
            int y = (int) (i * mRowHeight) + PADDING;
            canvas.drawLine(PADDING, y, getWidth() - PADDING, y, PaintShop.SCRATCH_PAINT);
        }
        for (int i = 1; i < COLUMN_COUNT; i++) {
            int x = (int) (i * mColWidth) + PADDING;
            canvas.drawLine(x, PADDING, x, getHeight() - PADDING,
                    PaintShop.SCRATCH_PAINT);
        }
    }

    private void drawValues(Canvas canvas, float scale) {
        // Column i shows unit i - 1, because column 0 holds the row icons.
        for (int i = 1; i < COLUMN_COUNT; i++) {
            int unit = i - 1;

            drawUnit(canvas, scale, unit, i);
        }
    }

    /**
     * Rows follow drawRowIcons: 1 cost, 2 move, 3 attack, 4 defence, 5 available units.
     */
    private void drawUnit(Canvas canvas, float scale, int unit, int col) {
        int value;

        int rowValue = 1;
        value = Unit.getCost(unit);
        drawTextAt(canvas, unitValueString(value),
                PaintShop.UI_GENERAL_PAINT,
                (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale), rowValue, col);

        rowValue = 2;

        value = Unit.getMove(unit);
        drawTextAt(canvas, unitValueString(value),
                PaintShop.UI_GENERAL_PAINT,
                (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale), rowValue, col);

        rowValue = 3;
        value = Unit.getAttack(unit);
        // A zero attack is shown as "-" text, and any other value as the matching dice bitmap.
        if (value == 0) {
            drawTextAt(canvas, unitValueString(value),
                    PaintShop.UI_GENERAL_PAINT,
                    (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale), rowValue, col);
        } else {
            Bitmap b = Unit.getDiceBitmapAttack(value);

            drawBitmapAt(canvas, b, DICE_BITMAP_SCALE * scale, rowValue, col);
        }

        rowValue = 4;
        value = Unit.getDefend(unit);
        if (value == 0) {
            drawTextAt(canvas, unitValueString(value),
                    PaintShop.UI_GENERAL_PAINT,
                    (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale), rowValue, col);
        } else {
            Bitmap b = Unit.getDiceBitmapDefend(value);

            drawBitmapAt(canvas, b, DICE_BITMAP_SCALE * scale, rowValue, col);
        }

        rowValue = 5;
        // Always prefixed with "+", so zero shows as "+0" rather than "-".
        value = GameActivity.getGame().getAvailableUnitCount(unit);
        drawTextAt(canvas, "+" + value,
                PaintShop.UI_GENERAL_PAINT, (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE
                        * scale), rowValue, col);
    }

    /**
     * Maps zero to "-", so empty stats read as a dash.
     */
    private static String unitValueString(int value) {
        String valueString;
        if (value == 0) {
            valueString = "-";
        } else {
            valueString = Integer.toString(value);
        }
        return valueString;
    }

    private void drawColumnIcons(Canvas canvas, float scale) {
        // Pieces follow the faction whose turn it is.
        int id = GameActivity.getGame().getCurrentTurn().getID();

        Bitmap pieceBitmap;
        for (int i = 1; i < COLUMN_COUNT; i++) {
            pieceBitmap = GameActivity.getBitmapManager().getPiece(
                    id, i - 1);

            drawBitmapAt(canvas, pieceBitmap, scale * Unit.getBitmapScale(true), 0,
                    i);
        }
    }

    /**
     * Icons are drawn at their native size, unaffected by the UI scale, in column 0 of rows 1 to
     * 5.
     */
    private void drawRowIcons(Canvas canvas, float scale) {
        Bitmap ui;
        int offset = 1;

        ui = GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_COST);
        drawBitmapAt(canvas, ui, 1, offset++, 0);

        ui = GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_MOVE);
        drawBitmapAt(canvas, ui, 1, offset++, 0);

        ui = GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_ATTACK);
        drawBitmapAt(canvas, ui, 1, offset++, 0);

        ui = GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_DEFEND);
        drawBitmapAt(canvas, ui, 1, offset++, 0);

        ui = GameActivity.getBitmapManager().getUI(
                BitmapManager.UI_ICON_REINFORCEMENTS);
        drawBitmapAt(canvas, ui, 1, offset++, 0);
    }

    private void drawBitmapAt(Canvas canvas, Bitmap bitmap, float scale, int row,
            int col) {
        // Cell centre: for column 1 with 93.6 px cells and 32 px padding, x = 93.6 * 1.5 + 32 =
        // 172.4.
        float x = mColWidth * (col + 0.5f) + PADDING;
        float y = mRowHeight * (row + 0.5f) + PADDING;

        mScratchMatrix.reset();
        
        mScratchMatrix.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
        mScratchMatrix.postScale(scale, scale);
        mScratchMatrix.postTranslate(x, y);
        
        canvas.drawBitmap(bitmap, mScratchMatrix,
                PaintShop.BITMAP_RESAMPLED_PAINT);
    }

    private void drawTextAt(Canvas canvas, String str, Paint textPaint, int fontHeight, int row, int col) {
        float x = mColWidth * (col + 0.5f) + PADDING;
        // The baseline is lowered by half the font height so the text sits vertically centred.
        // Horizontal centring depends on UI_GENERAL_PAINT's current alignment, which this class
        // does not set.
        float y = mRowHeight * (row + 0.5f) + PADDING + fontHeight / 2;

        canvas.drawText(str, x, y, textPaint);
    }
}
