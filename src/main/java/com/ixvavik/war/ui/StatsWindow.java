/*
 * Draws a line graph of tracked game statistics, one line per faction, with a row of faction flags
 * along the top and a column of selectable statistic labels on the left. Layout is computed lazily
 * by initBounds on the first onDraw, which then calls onChange; onChange loads the marks for the
 * selected statistic from the game tracker, derives the padded value range and horizontal step,
 * and posts a redraw. A touch release either toggles a faction's visibility or selects a label,
 * and both paths end in onChange. The draw helpers share static PaintShop paints, so each one sets
 * the size, alignment, colour or alpha it needs, and some restore CENTER alignment or full alpha
 * afterwards.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.stats.Mark;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class StatsWindow extends FrameLayout {
    /**
     * Number of intervals on the y axis, so drawAxisValues draws six value labels from the minimum
     * to the maximum.
     */
    private static final int AXIS_MARK_COUNT = 5;
    private static final float ICON_SCALE_FACTION = 0.5f;
    private static final float LABEL_PAD_X = 64f;
    /**
     * Unit-type selector meaning all unit types together; switchType steps it from here up to
     * Unit.TYPE_BATTLESHIP and wraps back.
     */
    private static final int TYPE_UNIT_ALL = -1;
    private static final int GRID_SIZE = 64;
    
    /**
     * PADDING is static and is rescaled from PADDING_RAW in each initBounds, so every StatsWindow
     * shares the most recently scaled value.
     */
    private static int PADDING_RAW = 32;
    private static int PADDING = 32;

    /**
     * Marks for the current statistic keyed by faction, replaced on each onChange and read by
     * plotMarks and drawAxisValues.
     */
    private Map<Faction, ArrayList<Mark>> mMarks;

    private RectF mBackgroundBounds;
    private RectF mGraphBounds;
    private boolean mBoundsMeasured;
    /**
     * Visibility flag per index of Game.FACTIONS, all true at first. Only drawing honours it:
     * onChange still takes hidden factions into the value range.
     */
    private boolean[] mFactions;
    private String[] mLabels;
    private RectF[] mLabelBounds;

    private float mMaxValue;
    private float mMinValue;

    /**
     * Horizontal pixel distance between consecutive marks, set in onChange.
     */
    private float mStepX;

    /**
     * Grid line counts, kept fractional so drawGrid's loops stop before the top and right edges.
     */
    private float mRowCount;
    private float mColCount;

    private Matrix mScratchMatrix = new Matrix();

    /**
     * mType is used both as a Mark type constant and as a label row index: a tapped row index is
     * passed straight to switchType, so the label array order must match the Mark type numbering.
     */
    private int mType = Mark.TYPE_CREDITS;
    private int mUnitType = TYPE_UNIT_ALL;

    public StatsWindow(Context context) {
        super(context);
    }

    public StatsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once, on the first draw, when the view size is known. For example, at scale 1 in a 1920
     * by 1080 view the graph spans 800,240 to 1888,1016, giving 776 / 64 = 12.125 grid rows and
     * 1088 / 64 = 17 columns.
     */
    private void initBounds(Canvas canvas) {
        float scale = InterfaceView.getScale();
        PADDING = (int) (PADDING_RAW * scale);

        mBackgroundBounds = new RectF();
        mBackgroundBounds.set(0, 0, getWidth(), getHeight());

        mBoundsMeasured = true;

        mGraphBounds = new RectF();
        mGraphBounds.set(800 * scale, 120 * 2 * scale, getWidth()
                - PADDING, getHeight() - PADDING * 2);

        // GRID_SIZE is in raw pixels and is not multiplied by the UI scale.
        mRowCount = mGraphBounds.height() / (float) GRID_SIZE;
        mColCount = mGraphBounds.width() / (float) GRID_SIZE;

        mFactions = new boolean[Game.FACTIONS.length];
        Arrays.fill(mFactions, true);

        mLabels = getResources().getStringArray(R.array.ui_graph_labels);
        mLabelBounds = new RectF[mLabels.length];

        Bitmap graphTypeAreaBitmap = GameActivity.getBitmapManager().getUI(
                BitmapManager.UI_GRAPH_TYPE);
        // Each label slot is twice the indicator bitmap's height, and marginY centres the stack
        // vertically. For example, with a 40 px bitmap, five labels and a 776 px graph, marginY =
        // (776 - 400 + 40) / 2 = 208, so label 0 starts at top + 208 and each later label is 80 px
        // lower.
        float sectionHeight = graphTypeAreaBitmap.getHeight() * 2;
        float marginLeft = mGraphBounds.left - PADDING * 5;
        float marginY = (mGraphBounds.height()
                - (mLabelBounds.length * sectionHeight) + (sectionHeight / 2)) / 2;

        for (int i = 0; i < mLabelBounds.length; i++) {
            mLabels[i] = mLabels[i].toUpperCase(Locale.getDefault());

            mLabelBounds[i] = new RectF();
            mLabelBounds[i].set(PADDING, 0, marginLeft,
                    graphTypeAreaBitmap.getHeight());
            mLabelBounds[i].offset(0, mGraphBounds.top + marginY
                    + i * sectionHeight);
        }

        // Earlier onChange calls returned early while mBoundsMeasured was false, so the first
        // marks are loaded here.
        onChange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!hitFaction(event.getX(), event.getY())) {
                for (int i = 0; i < mLabelBounds.length; i++) {
                    if (mLabelBounds[i].contains(event.getX(), event.getY())) {
                        switchType(i);
                        
                        if(WarSettings.getSoundMode() != 4) {
                            SoundManager.playSound(SoundManager.FX_TOUCH);
                        }

                        return true;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Uses the same flag centres as drawFactionBar: each faction gets an equal share of the graph
     * width and its flag is centred in that share. For example, with a 1088 px graph and 4
     * factions the share is 272, so faction 1 is centred at left + 408. The first flag within 100
     * * scale of the touch is toggled.
     */
    private boolean hitFaction(float hitX, float hitY) {
        float factionShare = mGraphBounds.width() / Game.FACTIONS.length;
        for (int i = 0; i < Game.FACTIONS.length; i++) {
            Bitmap flag = GameActivity.getBitmapManager().getFactionIcon(
                    Game.FACTIONS[i].getID(), true);

            float distance = Util.distance(hitX, hitY, mGraphBounds.left
                    + (i * factionShare) + (factionShare / 2), PADDING + flag.getHeight() / 2);

            if (distance < 100 * InterfaceView.getScale()) {
                mFactions[i] = !mFactions[i];
                onChange();
                
                if(WarSettings.getSoundMode() != 4) {
                    SoundManager.playSound(SoundManager.FX_TOUCH);
                }

                return true;
            }
        }
        
        return false;
    }

    /**
     * Tapping the label that is already selected does nothing, except on the unit-count label,
     * where each tap advances the unit type. Changing to another statistic keeps the current
     * mUnitType.
     */
    private void switchType(int newType) {
        if (mType == newType) {
            if (mType == Mark.TYPE_UNIT_COUNT) {
                mUnitType++;
                if (mUnitType > Unit.TYPE_BATTLESHIP) { // wrap around after the last unit type
                    mUnitType = TYPE_UNIT_ALL;
                }
                onChange();
            }
        }

        if (mType != newType) {
            mType = newType;
            onChange();
        }
    }

    /**
     * Does nothing until the bounds exist. The redraw is posted first, but when this runs on the
     * UI thread the draw happens after the fields below are updated.
     */
    public void onChange() {
        if (mBoundsMeasured) {
            postInvalidate();

            // A specific unit type maps to its own tracker type, found by offsetting
            // TYPE_UNIT_COUNT_PER_OFFSET by the unit index.
            int type = mType;
            if (type == Mark.TYPE_UNIT_COUNT && mUnitType != TYPE_UNIT_ALL) {
                type = Mark.TYPE_UNIT_COUNT_PER_OFFSET + mUnitType;
            }

            mMarks = GameActivity.getGame().getTracker().getMarks(type);

            mMinValue = Float.MAX_VALUE;
            // If every mark is zero or below, the maximum stays at 1, so the range is never empty.
            mMaxValue = 1;
            int markCount = 0;

            // determine max and min values
            for (Faction faction : Game.FACTIONS) {
                ArrayList<Mark> marks = mMarks.get(faction);

                for (Mark mark : marks) {
                    if (mark.value < mMinValue) {
                        mMinValue = mark.value;
                    }
                    if (mark.value > mMaxValue) {
                        mMaxValue = mark.value;
                    }
                }

                // Overwritten on each pass, so the last faction's mark count sets the step: n
                // marks give n - 1 intervals, and the last mark lands on the right edge.
                markCount = marks.size() - 1;
            }

            // With fewer than five marks the step is a quarter of the width, so a short series
            // covers only part of the graph. For example, 3 marks end at half the width.
            if(markCount < 4) {
                markCount = 4;
            }
            
            mStepX = mGraphBounds.width() / markCount;

            // Pads both ends by a tenth of the maximum, then clamps the minimum at zero. For
            // example, values from 20 to 50 give a range of 15 to 55, and all-zero values give 0
            // to 1.1.
            mMinValue -= mMaxValue * 0.1f;
            mMaxValue += mMaxValue * 0.1f;

            if (mMinValue < 0) {
                mMinValue = 0;
            }
        }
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

        drawGraph(canvas);
        drawFactionBar(canvas);
        drawTypeSelect(canvas);
    }

    /**
     * Labels are right-aligned 64 * scale inside their bounds, with the baseline placed so the
     * text sits vertically centred in the slot. The indicator bitmap marks the selected row.
     */
    private void drawTypeSelect(Canvas canvas) {
        PaintShop.UI_GENERAL_PAINT
                .setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());
        PaintShop.UI_GENERAL_PAINT_SHADOW
                .setTextSize(PaintShop.TEXT_SIZE_LARGE * InterfaceView.getScale());

        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.RIGHT);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.RIGHT);

        PaintShop.SCRATCH_PAINT.setColor(0xC00000FF);
        for (int i = 0; i < mLabelBounds.length; i++) {
            canvas.drawText(mLabels[i], mLabelBounds[i].right - LABEL_PAD_X
                    * InterfaceView.getScale(), mLabelBounds[i].bottom
                    - (mLabelBounds[i].height() - PaintShop.TEXT_ABOVE_HEIGHT_LARGE
                            * InterfaceView.getScale()) / 2, PaintShop.UI_GENERAL_PAINT);

            if (i == mType) {
                Bitmap indicator = GameActivity.getBitmapManager().getUI(
                        BitmapManager.UI_GRAPH_TYPE);
                canvas.drawBitmap(indicator, mLabelBounds[i].right
                        - indicator.getWidth(), mLabelBounds[i].top,
                        PaintShop.BITMAP_RESAMPLED_PAINT);
            }

            // The unit-type icon is drawn while handling the unit-count row, but it is positioned
            // beside the last label.
            if (i == Mark.TYPE_UNIT_COUNT) {
                drawUnitTypeBitmap(canvas);
            }
        }

        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The icon follows the faction whose turn it is. For all units it uses that faction's army
     * icon, offset from UI_ICON_ARMY_RUSSIA by the faction ID; otherwise it uses that faction's
     * piece for the selected unit type.
     */
    private void drawUnitTypeBitmap(Canvas canvas) {
        Bitmap unitBitmap;
        int id = GameActivity.getGame().getCurrentTurn().getID();
        
        if (mUnitType == TYPE_UNIT_ALL) {
            unitBitmap = GameActivity.getBitmapManager().getUI(
                    id + BitmapManager.UI_ICON_ARMY_RUSSIA);
        } else {
            unitBitmap = GameActivity.getBitmapManager().getPiece(
                    id, mUnitType);
        }

        drawBitmapAt(canvas, unitBitmap, InterfaceView.getScale()
                * Unit.getBitmapScale(true), PADDING + 112
                * InterfaceView.getScale(), mLabelBounds[mLabelBounds.length - 1]
                .centerY());

    }

    private void drawFactionBar(Canvas canvas) {
        float factionShare = mGraphBounds.width() / Game.FACTIONS.length;
        for (int i = 0; i < Game.FACTIONS.length; i++) {
            Bitmap flag = GameActivity.getBitmapManager().getFactionIcon(
                    Game.FACTIONS[i].getID(), true);

            // Hidden factions are drawn faded, at alpha 96.
            PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(mFactions[i] ? 255 : 96);

            drawBitmapAt(canvas, flag, ICON_SCALE_FACTION, mGraphBounds.left
                    + (i * factionShare) + (factionShare / 2), PADDING + flag.getHeight() / 2);
        }

        // The resampled bitmap paint is shared, so full alpha is restored for later bitmap draws.
        PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
    }

    private void drawGraph(Canvas canvas) {
        drawGrid(canvas);
        drawAxisValues(canvas);

        // drawGrid left a stroke width and colour on the shared paint, so it is reset before the
        // lines are plotted.
        PaintShop.SCRATCH_PAINT.reset();
        PaintShop.SCRATCH_PAINT.setAntiAlias(true);

        PaintShop.SCRATCH_PAINT.setStrokeWidth(6 * InterfaceView.getScale());
        for (int i = 0; i < Game.FACTIONS.length; i++) {
            if (mFactions[i]) {
                plotMarks(canvas, Game.FACTIONS[i]);
            }
        }
    }

    /**
     * Alpha is set after the colour because setColor replaces the alpha. Segment k joins mark k -
     * 1 to mark k.
     */
    private void plotMarks(Canvas canvas, Faction faction) {
        PaintShop.SCRATCH_PAINT.setColor(faction.getColor());
        PaintShop.SCRATCH_PAINT.setAlpha(192);
        ArrayList<Mark> marks = mMarks.get(faction);

        Mark lastMark = null;
        int segment = 1;
        for (Mark mark : marks) {
            if (lastMark == null) {
                lastMark = mark;
                
                continue;
            }
            
            drawSegment(canvas, faction, segment++, lastMark, mark);

            lastMark = mark;
        }
        
        // A single mark is drawn as a flat stub from the left edge to one step across, and the
        // x-axis labels are given the same width.
        if(segment == 1) { //if nothing plotted, just one mark, so draw it
            drawSegment(canvas, faction, segment, marks.get(0), marks.get(0));
        }
    }

    /**
     * Maps values to pixels linearly from the graph bottom. For example, with a 776 px graph, min
     * 15 and max 55 the factor is 19.4, so a value of 50 sits 679 px above the bottom.
     */
    private void drawSegment(Canvas canvas, Faction faction, int i,
            Mark lastMark, Mark mark) {
        // onChange keeps the maximum at 1 or more and widens both ends by a tenth of it, so min stays
        // below max.
        float factor = mGraphBounds.height() / (mMaxValue - mMinValue);

        canvas.drawLine(mGraphBounds.left + (i - 1) * mStepX,
                mGraphBounds.bottom - (lastMark.value - mMinValue) * factor,
                mGraphBounds.left + i * mStepX, mGraphBounds.bottom
                        - (mark.value - mMinValue) * factor,
                PaintShop.SCRATCH_PAINT);
    }

    /**
     * The first faction's mark count drives the x labels, while mStepX comes from the last
     * faction.
     */
    private void drawAxisValues(Canvas canvas) {
        PaintShop.UI_GENERAL_PAINT
                .setTextSize(PaintShop.TEXT_SIZE_MEDIUM * InterfaceView.getScale());

        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.RIGHT);

        int markCount = mMarks.get(Game.FACTIONS[0]).size();
        // Spacing leaves one text height free at the top, so the highest label sits that far below
        // the graph top.
        float stepY = (mGraphBounds.height() - PaintShop.TEXT_ABOVE_HEIGHT_MEDIUM
                * InterfaceView.getScale()) / AXIS_MARK_COUNT;

        for (int i = 0; i <= AXIS_MARK_COUNT; i++) {
            drawYAxisMarkValue(canvas, mMinValue + (mMaxValue - mMinValue) * i
                    / AXIS_MARK_COUNT, mGraphBounds.bottom - i * stepY);
        }

        PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);

        // With one mark, two labels are drawn, both showing the offset value, to match the stub
        // from plotMarks.
        boolean singleValue = markCount == 1;

        if (singleValue) {
            markCount = 2;
        }

        // Thins the labels: 30 marks give a step of 2, so labels appear at indices 0, 2, through
        // 28.
        int step = markCount / 12;
        if (step == 0) {
            step = 1;
        }

        for (int i = 0; i < markCount; i += step) {
            // Each label shows the mark index plus the tracker's offset value.
            drawXAxisMarkValue(canvas, (singleValue ? 0 : i)
                    + GameActivity.getGame().getTracker().getMarksOffsetValue(),
                    mGraphBounds.left + i * mStepX);
        }
    }

    private void drawXAxisMarkValue(Canvas canvas, int value, float startX) {
        // The baseline sits 2 * PADDING below the graph bottom, raised by half the medium text
        // size.
        canvas.drawText(
                Integer.toString(value),
                startX,
                mGraphBounds.bottom + PADDING * 2
                        - PaintShop.TEXT_SIZE_MEDIUM * InterfaceView.getScale() / 2,
                PaintShop.UI_GENERAL_PAINT);
    }

    /**
     * Right-aligned text ending PADDING left of the graph, using a decimal count chosen by the
     * value's size.
     */
    private void drawYAxisMarkValue(Canvas canvas, float value, float startY) {
        canvas.drawText(String.format(formatFloat(value), value),
                mGraphBounds.left - PADDING, startY,
                PaintShop.UI_GENERAL_PAINT);
    }

    /**
     * Returns a format pattern, not formatted text. For example, 55 gives "55", 3.14 gives "3.1"
     * and 0.5 gives "0.50"; String.format uses the default locale, so the decimal separator can
     * vary.
     */
    public static String formatFloat(float value) {
        if (value >= 10) {
            return "%.0f";
        }
        if (value >= 1) {
            return "%1.1f";
        }
        return "%.2f";
    }

    /**
     * Draws the two axes bold, then faint grid lines every GRID_SIZE pixels measured from the
     * bottom-left corner.
     */
    private void drawGrid(Canvas canvas) {
        PaintShop.SCRATCH_PAINT
                .setStrokeWidth(4 * InterfaceView.getScale());

        PaintShop.SCRATCH_PAINT.setColor(0xDDFFFFFF);
        canvas.drawLine(mGraphBounds.left, mGraphBounds.top, mGraphBounds.left,
                mGraphBounds.bottom, PaintShop.SCRATCH_PAINT);
        canvas.drawLine(mGraphBounds.left, mGraphBounds.bottom,
                mGraphBounds.right, mGraphBounds.bottom, PaintShop.SCRATCH_PAINT);

        PaintShop.SCRATCH_PAINT
                .setStrokeWidth(2 * InterfaceView.getScale());
        PaintShop.SCRATCH_PAINT.setColor(0x33FFFFFF);
        // With 12.125 rows, lines are drawn for i = 1 to 12, and none is drawn on the top edge.
        for (int i = 1; i < mRowCount; i++) {
            int y = (int) (mGraphBounds.bottom - (i * GRID_SIZE));
            canvas.drawLine(mGraphBounds.left, y, mGraphBounds.right, y,
                    PaintShop.SCRATCH_PAINT);
        }
        for (int i = 1; i < mColCount; i++) {
            int x = (int) (mGraphBounds.left + (i * GRID_SIZE));
            canvas.drawLine(x, mGraphBounds.top, x, mGraphBounds.bottom,
                    PaintShop.SCRATCH_PAINT);
        }
    }

    /**
     * Translating by minus half the size before scaling makes the scale act about the bitmap's
     * centre, and the final translate places that centre at x, y. Integer halving drops half a
     * pixel for odd sizes.
     */
    private void drawBitmapAt(Canvas canvas, Bitmap bitmap, float scale,
            float x, float y) {
        mScratchMatrix.reset();
        
        mScratchMatrix.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
        mScratchMatrix.postScale(scale, scale);
        mScratchMatrix.postTranslate(x, y);

        canvas.drawBitmap(bitmap, mScratchMatrix,
                PaintShop.BITMAP_RESAMPLED_PAINT);
    }
}
