/*
 * Shows the banner that follows a combat: animate records the target, factions and outcome, lays
 * out the bar, territory image and city icon, and starts the sequence, possibly raising a flag and
 * playing a sound. Each update then advances exactly one phase, in order: two bar halves slide in,
 * the outcome text types out, the faction icon swaps if ownership changed, and a countdown runs
 * whose last 500 ms fade everything out. draw reads the same progress values to decide what to
 * paint. Shared PaintShop paints are changed while drawing, so their alpha and filter are reset
 * afterwards.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CombatComplete extends View
{
	private static final float TERRITORY_SHADOW_X = 6;
	private static final float TERRITORY_SHADOW_Y = 6;
	private static final float FACTION_ACTION_SPEED = 0.15f;
	private static final int FACTION_OFFSET_X = 164;
	private static final float CONTENT_IN_SPEED = 0.15f;
	private static final int DISPLAY_TIME = 750;
	private static final float BAR_SPEED = 0.3f;
	private static final int TEXT_OFFSET_BOTTOM = 32;
	private static final int TEXT_OFFSET_TOP = 32;
    private static final int FADE_TIME = 500;
    /**
     * True from animate until the countdown runs out or stop is called; draw paints nothing while
     * it is false.
     */
    private boolean mAnimating;
    private int mAttackStatus;
	private Rect mBarBounds;
	private String mLabel;
    private String mTargetLabel;
    private Territory mTarget;
    private City mCity;
	private int mDisplayTime;
	private Bitmap mTerritoryBitmap;
    private Bitmap mCityIcon;
    private Matrix mTerritoryMatrix;
    private Matrix mCityIconMatrix;
    private Matrix mScratchMatrix;
    /**
     * Progress values run 0 to 100 and are clamped to 100.01 on overshoot, so the strict below-100
     * checks read them as finished.
     */
    private float mBarPosition;
	private Faction mOldFaction;
	private Faction mNewFaction;
	private float mContentFadeIn;
	private float mFactionAction;
	/**
	 * The queue's weakly consistent iterators let draw walk the particles while updateParticles
	 * removes dead ones without a ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<ParticleUI> mParticles;

	public CombatComplete(Context appContext)
    {
        super(appContext);
        init();
	}

    public CombatComplete(Context appContext, AttributeSet attributeSet)
    {
        super(appContext, attributeSet);
        init();
    }

    private void init()
	{
        mBarBounds = new Rect();
		mParticles = new ConcurrentLinkedQueue<>();
        mTerritoryMatrix = new Matrix();
        mCityIconMatrix = new Matrix();
        mScratchMatrix = new Matrix();
        mAnimating = false;
	}

    public boolean isAnimating()
	{
		return mAnimating;
	}

    /**
     * Uses getWidth and getHeight, so the view must already be laid out for the bar and images to
     * be placed correctly.
     */
    public void animate(Territory target, Faction oldFaction, Faction newFaction, Faction localPlayer, int attackStatus)
	{
		float scale = InterfaceView.getScale();

        mAttackStatus = attackStatus;
        mTarget = target;
        mCity = GameActivity.getGame().getBoard().getCity(mTarget);

		mOldFaction = oldFaction;
		mNewFaction = newFaction;

		mBarBounds.set(0, 0, getWidth(), (int) (224 * scale));
		mBarBounds.offset(0, (getHeight() - mBarBounds.height()) / 2);
		mLabel = GameActivity.getGame().getOutcomeLabel(target, oldFaction, newFaction, localPlayer, attackStatus).toUpperCase(Locale.getDefault());

        mTargetLabel = mCity != null ? mCity.getLabelOneLine() : target.getLabelOneLine();

        if (mTarget.isWater())
        {
            mTargetLabel = GameActivity.getInterfaceView().getSeaLabel(mTargetLabel);
        }

        mTargetLabel = mTargetLabel.toUpperCase(Locale.getDefault());

        mTerritoryBitmap = GameActivity.getBitmapManager().getSelection(target.getIndex());
        mCityIcon = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_CITY);

        // Centres the territory bitmap on the origin, enlarges it by 1.5 times the UI scale, then
        // moves it to the view centre.
        mTerritoryMatrix.setTranslate(mTerritoryBitmap.getWidth() / -2, mTerritoryBitmap.getHeight() / -2);
        mTerritoryMatrix.postScale(1.5f * scale, 1.5f * scale);
        mTerritoryMatrix.postTranslate(getWidth() / 2, getHeight() / 2);

        // Measures the label at the large size used when drawing it, so the city icon can sit just
        // left of the centred text.
        PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
        float width = PaintShop.UI_GENERAL_PAINT.measureText(mTargetLabel);

        mCityIconMatrix.setTranslate(mCityIcon.getWidth() / -2, mCityIcon.getHeight() / -2);
        mCityIconMatrix.postScale(scale, scale);
        // The icon centre lands one scaled icon width left of the text's left edge, and half the
        // text ascent above the label baseline.
        mCityIconMatrix.postTranslate(mBarBounds.centerX() - width / 2f - mCityIcon.getWidth() * scale,
            mBarBounds.bottom - TEXT_OFFSET_BOTTOM * scale - PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale / 2f);

		mBarPosition = 0;
		mDisplayTime = DISPLAY_TIME + FADE_TIME;
		mContentFadeIn = 0;
		mFactionAction = 0;
		mAnimating = true;

        // On a win against a city, an ally of the city's parent default faction raises that
        // default faction's flag instead of its own.
        if (attackStatus == AttackWindow.STEP_VALUE_WIN && mCity != null)
        {
            Faction flagFaction = newFaction;

            if (mCity.getParent().getDefaultFaction().isAllied(newFaction))
            {
                flagFaction = mCity.getParent().getDefaultFaction();
            }

            GameActivity.getInterfaceView().raiseFlag(flagFaction);
        }

        // Sound mode 4 plays nothing; otherwise lose and draw get their own effects and any other
        // status plays the win effect.
        if (WarSettings.getSoundMode() != 4)
        {
            int soundID = SoundManager.FX_ATTACK_WIN;

            if (attackStatus == AttackWindow.STEP_VALUE_LOSE)
            {
                soundID = SoundManager.FX_ATTACK_FAIL;
            }
            else if (attackStatus == AttackWindow.STEP_VALUE_DRAW)
            {
                soundID = SoundManager.FX_ATTACK_DRAW;
            }

            SoundManager.playSound(soundID);
        }

		Log.v("war", "combatComplete [" + mTarget + "] " + mLabel);
	}

    public void update(int elapsedTime)
    {
        if (mAnimating)
        {
            // Requests a redraw every tick while animating, including during the final countdown.
            postInvalidate();

            updateParticles(elapsedTime);

            // Only one phase advances per call, and time left over when a phase ends is not
            // carried into the next. At 0.3 per ms the bar takes about 333 ms.
            if (mBarPosition < 100)
            {
                float barOld = mBarPosition;

                mBarPosition += elapsedTime * BAR_SPEED;

                if (mBarPosition > 100)
                {
                    mBarPosition = 100.01f;
                }

                // Passing 30 is when draw starts showing icons; with unchanged ownership the
                // sparks burst here, since no swap phase will follow.
                if (barOld <= 30 && mBarPosition > 30)
                {
                    if (mOldFaction == mNewFaction && mOldFaction != null)
                    {
                        createFactionSparks((int) (FACTION_OFFSET_X * InterfaceView.getScale()), mBarBounds.centerY());
                        createFactionSparks(getWidth() - (int) (FACTION_OFFSET_X * InterfaceView.getScale()), mBarBounds.centerY());
                    }
                }
            }
            else if (mContentFadeIn < 100)
            {
                mContentFadeIn += elapsedTime * CONTENT_IN_SPEED;

                if (mContentFadeIn > 100)
                {
                    mContentFadeIn = 100.01f;
                }
            }
            else if (mOldFaction != mNewFaction && mFactionAction < 100)
            {
                mFactionAction += elapsedTime * FACTION_ACTION_SPEED;

                if (mFactionAction > 100)
                {
                    mFactionAction = 100.01f;
                    createFactionSparks((int) (FACTION_OFFSET_X * InterfaceView.getScale()), mBarBounds.centerY());
                    createFactionSparks(getWidth() - (int) (FACTION_OFFSET_X * InterfaceView.getScale()), mBarBounds.centerY());
                }
            }
            else
            {
                // After all phases, counts down the display time; below zero the banner ends.
                mDisplayTime -= elapsedTime;

                if (mDisplayTime < 0)
                {
                    mAnimating = false;
                }
            }
        }
    }

    private void updateParticles(int elapsedTime)
	{
        if (mParticles.size() != 0)
		{
			Iterator<ParticleUI> iterator = mParticles.iterator();

			while (iterator.hasNext())
			{
				ParticleUI particle = iterator.next();

                if (!particle.update(elapsedTime))
                {
                    iterator.remove();
                }
			}
		}
	}

	/**
	 * Adds a yellow burst to the particle queue centred on (x, y), with its numeric arguments
	 * scaled by the UI scale.
	 */
	private void createFactionSparks(int x, int y)
	{
		float scale = InterfaceView.getScale();
        Particle.createFactionExplosion(mParticles, x, y, (int) (92 * scale), (int) (1024 * scale), 0.35f * scale, Color.YELLOW, 0xff0000);
	}

	@Override
	public void draw(Canvas canvas)
	{
        if (mAnimating)
		{
			drawBar(canvas);

            // Below 30 only the sliding bar is drawn; icons and particles appear past 30 and the
            // content at 100.
            if (!(mBarPosition < 30))
			{
				// A draw shows no faction icons or particles.
				if (mAttackStatus != AttackWindow.STEP_VALUE_DRAW)
				{
					Iterator<ParticleUI> iterator = mParticles.iterator();

					while (iterator.hasNext())
					{
						iterator.next().draw(canvas);
					}

					drawFactionIcons(canvas);
				}

                if (!(mBarPosition < 100))
				{
					drawContent(canvas);
				}
			}
		}
	}

	private void drawFactionIcons(Canvas canvas)
	{
		float scale = InterfaceView.getScale();
		Faction faction;

        // Shows the old faction until the swap finishes, then the new one; if old is null and new
        // is not, nothing is drawn here until the swap completes.
        if (mOldFaction == mNewFaction)
		{
			faction = mOldFaction;
		}
        else if (mFactionAction < 100)
        {
            faction = mOldFaction;
        }
		else
		{
            faction = mNewFaction;
		}

		if (faction != null)
		{
            Bitmap bitmap = GameActivity.getBitmapManager().getFactionIcon(faction.getID(), true);

			// alphaPaint scales whatever alpha the paint already holds, so the base alpha must be
			// set before calling it.
			alphaPaint(PaintShop.BITMAP_RESAMPLED_PAINT);
            drawFactionIcon(canvas, bitmap, 1);

			// During the swap the new icon is drawn over the old with rising alpha, shrinking from
			// three times to normal size: at 50 it has alpha 127 and scale 2.
			if (mFactionAction > 0 && mFactionAction < 100)
			{
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int) (255 * mFactionAction / 100));
				alphaPaint(PaintShop.BITMAP_RESAMPLED_PAINT);
                bitmap = GameActivity.getBitmapManager().getFactionIcon(mNewFaction.getID(), true);
                drawFactionIcon(canvas, bitmap, 2 * (1 - mFactionAction / 100) + 1);
			}

			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		}
	}

	private void drawFactionIcon(Canvas canvas, Bitmap bitmap, float scale)
	{
        mScratchMatrix.reset();
        mScratchMatrix.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
        mScratchMatrix.postScale(scale, scale);
        mScratchMatrix.postTranslate(FACTION_OFFSET_X * InterfaceView.getScale(), mBarBounds.centerY());
        canvas.drawBitmap(bitmap, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);

        // Shifting by width minus twice the offset mirrors the icon: width 1080 at scale 1 moves
        // it from 164 to 916, which is 164 from the right edge.
        mScratchMatrix.postTranslate(getWidth() - 2 * FACTION_OFFSET_X * InterfaceView.getScale(), 0);
        canvas.drawBitmap(bitmap, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);
	}

	private void drawContent(Canvas canvas)
	{
		float scale = InterfaceView.getScale();

		PaintShop.BITMAP_RESAMPLED_PAINT.setColorFilter(GameActivity.getBoardView().getColorFilterByIndex(BoardView.COLOR_FILTER_INDEX_BLACK));
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(164);
		alphaPaint(PaintShop.BITMAP_RESAMPLED_PAINT);
        // This shadow shift is undone below, returning the matrix to where animate put it; the two
        // translations must stay paired or the image drifts every frame.
        mTerritoryMatrix.postTranslate(TERRITORY_SHADOW_X * scale, TERRITORY_SHADOW_Y * scale);
		canvas.drawBitmap(mTerritoryBitmap, mTerritoryMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);

		PaintShop.BITMAP_RESAMPLED_PAINT.setColorFilter(GameActivity.getBoardView().getColorFilterByHue(0));
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		alphaPaint(PaintShop.BITMAP_RESAMPLED_PAINT);
        mTerritoryMatrix.postTranslate(-TERRITORY_SHADOW_X * scale, -TERRITORY_SHADOW_Y * scale);
		canvas.drawBitmap(mTerritoryBitmap, mTerritoryMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);

		String drawOutcome = getDrawString();

		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_HUGE * scale);
		PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_HUGE * scale);
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextAlign(Paint.Align.CENTER);

		alphaPaint(PaintShop.UI_GENERAL_PAINT);
		alphaPaint(PaintShop.UI_GENERAL_PAINT_SHADOW);

		canvas.drawText(drawOutcome, getWidth() / 2 + 2 * scale, (getHeight() + (PaintShop.TEXT_ABOVE_HEIGHT_HUGE * scale)) / 2f + 2 * scale - (TEXT_OFFSET_TOP * scale), PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(drawOutcome, getWidth() / 2, (getHeight() + (PaintShop.TEXT_ABOVE_HEIGHT_HUGE * scale)) / 2f - (TEXT_OFFSET_TOP * scale), PaintShop.UI_GENERAL_PAINT);

        PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);

        // City targets get a faint white outline from eight offset copies, then the label in red
        // on top; the paint's original colour is restored afterwards.
        if (mCity != null)
        {
            int colorSave = PaintShop.UI_GENERAL_PAINT.getColor();

            canvas.drawBitmap(mCityIcon, mCityIconMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);

            PaintShop.UI_GENERAL_PAINT.setColor(0x44ffffff);
            alphaPaint(PaintShop.UI_GENERAL_PAINT);
            float y = (getHeight() + mBarBounds.height()) / 2 - TEXT_OFFSET_BOTTOM * scale;
            canvas.drawText(mTargetLabel, getWidth() / 2, y - 3 * scale, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2 + 3 * scale, y, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2, y + 3 * scale, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2  - 3 * scale, y, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2 - 2 * scale, y - 2 * scale, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2 + 2 * scale, y - 2 * scale, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2 - 2 * scale, 2 * scale + y, PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2 + 2 * scale, 2 * scale + y, PaintShop.UI_GENERAL_PAINT);
            PaintShop.UI_GENERAL_PAINT.setColor(Color.RED);
            alphaPaint(PaintShop.UI_GENERAL_PAINT);
            canvas.drawText(mTargetLabel, getWidth() / 2, (getHeight() + mBarBounds.height()) / 2 - TEXT_OFFSET_BOTTOM * scale, PaintShop.UI_GENERAL_PAINT);

            PaintShop.UI_GENERAL_PAINT.setColor(colorSave);
        }
        else
        {
            canvas.drawText(mTargetLabel, getWidth() / 2 + 2 * scale, (getHeight() + mBarBounds.height()) / 2 - TEXT_OFFSET_BOTTOM * scale + 2 * scale, PaintShop.UI_GENERAL_PAINT_SHADOW);
            canvas.drawText(mTargetLabel, getWidth() / 2, (getHeight() + mBarBounds.height()) / 2 - TEXT_OFFSET_BOTTOM * scale, PaintShop.UI_GENERAL_PAINT);
        }

		// Resets the shared paints' alpha and color filter after the fades and filters above.
		PaintShop.UI_GENERAL_PAINT.setAlpha(255);
		PaintShop.UI_GENERAL_PAINT_SHADOW.setAlpha(96);
		PaintShop.BITMAP_RESAMPLED_PAINT.setColorFilter(null);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
	}

	private String getDrawString()
	{
		// Reveals the label letter by letter as the fade goes from 0 to 100: a 10-letter label
		// shows 5 letters at 50. The 100.01 clamp still floors to the full length for labels under
		// 10000 characters, so substring stays in range.
		int length = (int) (mLabel.length() * mContentFadeIn / 100);
		return mLabel.substring(0, length);
	}

	private void drawBar(Canvas canvas)
	{
		PaintShop.SCRATCH_PAINT.reset();
		PaintShop.SCRATCH_PAINT.setColor(0x88000000);
		alphaPaint(PaintShop.SCRATCH_PAINT);

		if (mBarPosition >= 100)
		{
			mBarBounds.offsetTo(0, mBarBounds.top);
			canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
		}
		else
		{
			// The halves enter from opposite sides, each showing width times progress over 200: at
			// 50 the left covers the first quarter and the right the last; at 100 they meet in the
			// middle. offsetTo only changes the horizontal position, so centerY stays valid
			// elsewhere.
			mBarBounds.offsetTo((int) (-mBarBounds.width() + mBarBounds.width() * mBarPosition / 200), mBarBounds.top);
			canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
			mBarBounds.offsetTo((int) (getWidth() - mBarBounds.width() * mBarPosition / 200), mBarBounds.top);
			canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
		}
	}

	private void alphaPaint(Paint paint)
	{
        // Only in the last 500 ms of display, scales the paint's current alpha by the time left:
        // 250 ms left turns 164 into 82. Before the countdown the value is 1250, so nothing
        // changes.
        if (mDisplayTime <= FADE_TIME)
        {
            int alphaValue = paint.getAlpha();
            alphaValue = (int) (mDisplayTime * alphaValue / (float) FADE_TIME);

            // The countdown can go below zero on its last tick, which would give a negative alpha.
            if (alphaValue < 0)
            {
                alphaValue = 0;
            }

            paint.setAlpha(alphaValue);
        }
	}

    public void stop()
    {
        // Ends the banner at once; the redraw paints nothing because draw checks mAnimating.
        mAnimating = false;
        postInvalidate();
    }
}
