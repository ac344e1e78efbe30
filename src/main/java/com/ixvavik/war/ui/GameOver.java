/*
 * Plays an end-of-game celebration over the board: after one animate call, two translucent bar
 * halves slide in from the sides to form a band across the middle, faction flags rise from below
 * into a centred stack, and fireworks launch from the bottom edge in faction colours. update
 * advances the bar, flags and particles by elapsed milliseconds and requests a redraw, and draw
 * renders the frame from the same fields. While the game's replay is active, both update and draw
 * do nothing. animate must run after layout, because the bar, flag and rocket positions all come
 * from the view's width and height.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.game.Faction;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GameOver extends View
{
    private static final int PARTICLE_SPAWN_TIMER = 350;
    private static final int PARTICLE_MAX_COUNT = 20;

    /**
     * Progress units per millisecond, so the bar goes from 0 to 100 in about 333 ms.
     */
    private static final float BAR_SPEED = 0.3f;

    private Bitmap[] mFlags;
    private int[] mFlagTargetY;
    private int[] mFlagActualY;

    private float mScale;
    private int mFlagTimer;

    private float mParticleTimer;
    private float mBarPosition;

    private boolean mAnimating = false;

    private Faction[] mFactions;

    private Rect mBarBounds = new Rect();
    private String mLabelFaction;
    private String mLabelWin;

    /**
     * Concurrent queues let draw iterate while update adds, resets or removes particles; update
     * ends with postInvalidate, which may be called from a thread other than the UI thread.
     */
    private ConcurrentLinkedQueue<ParticleUI> mRockets = new ConcurrentLinkedQueue<ParticleUI>();
    private ConcurrentLinkedQueue<ParticleUI> mSparks = new ConcurrentLinkedQueue<ParticleUI>();

    public GameOver(Context context)
    {
        super(context);
    }

    public GameOver(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Besides reading the view size and scale, this sets mAnimating, which update and draw check
     * before doing anything else.
     */
    public void animate(Faction factions[], String factionLabel, String winLabel)
    {
        // The game-over sound plays in every sound mode except 4.
        if (WarSettings.getSoundMode() != 4)
            SoundManager.playSound(SoundManager.FX_GAME_OVER);

        loadFlags(factions);

        mScale = InterfaceView.getScale();

        // The band is 640 scaled pixels tall, spans the full width and is centred vertically by
        // the offset on the next line.
        mBarBounds.set(0, 0, getWidth(), (int)(640*mScale));
        mBarBounds.offset(0, (getHeight() - mBarBounds.height()) / 2);
        mBarPosition = 0;

        mFactions = factions;

        mLabelFaction = factionLabel.toUpperCase(Locale.getDefault());
        mLabelWin = winLabel.toUpperCase(Locale.getDefault());

        mAnimating = true;
    }

    private void loadFlags(Faction[] factions)
    {
        mFlags = new Bitmap[factions.length];
        int numFactions = mFlags.length;

        for (int i=0; i < mFlags.length; i++)
        {
            // Each flag is chosen by its faction's ID, so flag i matches mFactions[i].
            mFlags[i] = GameActivity.getBitmapManager().getFactionFlag(factions[i].getID());
        }

        mFlagTargetY = new int[mFlags.length];
        mFlagActualY = new int[mFlags.length];

        // Every slot is spaced by the first flag's height, so the stack is centred as if all flags
        // were that tall.
        final int flagsBlockHeight = mFlags[0].getHeight() * numFactions;
        final int blockMarginTop = (getHeight() - flagsBlockHeight) / 2;

        for (int i=0; i < mFlags.length; i++)
        {
            mFlagTargetY[i] = (mFlags[0].getHeight()*i) + blockMarginTop;
            // Each flag starts below the bottom edge at the same spacing as its target, so the
            // stack rises as a block.
            mFlagActualY[i] = getHeight() + (mFlags[0].getHeight()*i);
        }
    }

    public void update(final int delta)
    {
        if (GameActivity.getGame().getReplay().isActive()) return;
        if (!mAnimating) return;

        if (mBarPosition < 100)
        {
            mBarPosition += delta * BAR_SPEED;

            // Clamping just above 100 makes the bar count as finished both for this check and for
            // the >= 100 tests in draw and drawBar.
            if (mBarPosition > 100) mBarPosition = 100.01f;
        }

        // Flags start moving once the bar is 30 percent in, after about 100 ms.
        if (mBarPosition > 30)
        {
            updateFlags(delta);
        }

        updateParticles(delta);

        postInvalidate();
    }

    private void updateFlags(final int delta)
    {
        // The counter stops at 10000; it is only compared against 500 and 1000.
        if (mFlagTimer < 10000) mFlagTimer += delta;

        for (int i=0; i < mFlags.length; i++)
        {
            // The second and third flags wait 500 ms and 1000 ms, so the flags rise one after
            // another.
            if (i == 1 && mFlagTimer < 500) continue;
            if (i == 2 && mFlagTimer < 1000) continue;

            if (mFlagActualY[i] > mFlagTargetY[i])
            {
                // Speed is proportional to the remaining gap, with 500 scaled pixels giving one
                // pixel per millisecond, so flags slow as they near their slot. Example at scale
                // 1: a 250 px gap gives 0.5, or 8 px over a 16 ms frame.
                float distance = (mFlagActualY[i] - mFlagTargetY[i]) / (500 * InterfaceView.getScale());

                // The floor keeps the last few pixels moving. With a 10 px gap and a 16 ms frame
                // the step is 0.8, and the compound assignment truncates 99.2 to 99, so the flag
                // still moves one pixel.
                if (distance < 0.05f) distance = 0.05f;

                mFlagActualY[i] -= delta * InterfaceView.getScale() * distance;
            }
            // Snaps an overshoot back onto the target.
            if (mFlagActualY[i] < mFlagTargetY[i]) mFlagActualY[i] = mFlagTargetY[i];
        }
    }

    private void updateParticles(int delta)
    {
        Iterator<ParticleUI> iterator;

        // While fewer than 20 rockets exist, one is added every 350 ms. After that the same
        // rockets are recycled.
        if (mRockets.size() < PARTICLE_MAX_COUNT)
        {
            mParticleTimer -= delta;

            if (mParticleTimer < 0)
            {
                createParticle();

                mParticleTimer = PARTICLE_SPAWN_TIMER;
            }
        }

        Particle particle;

        iterator = mRockets.iterator();

        while (iterator.hasNext())
        {
            particle = iterator.next();

            // A rocket whose update returns false bursts into sparks of its end colour at its
            // current position. It is then relaunched through resetParticle instead of being
            // removed, which keeps the rocket count steady.
            if (!particle.update(delta))
            {
                ParticleUI.createFireworkExplosion(mSparks, particle.getPosition().x, particle.getPosition().y,
                        0, (int)(384 * InterfaceView.getScale()), 0.2f * InterfaceView.getScale(), particle.mColorEnd, 0);

                if (WarSettings.getSoundMode() != 4)
                    SoundManager.playSound(SoundManager.FX_EXPLODE_SMALL);

                resetParticle(particle);
            }
        }

        iterator = mSparks.iterator();

        while (iterator.hasNext())
        {
            particle = iterator.next();

            // Sparks are discarded once their update returns false.
            if (!particle.update(delta)) iterator.remove();
        }
    }

    private int getRandomFactionColor()
    {
        return mFactions[InterfaceView.UI_RANDOM.nextInt(mFactions.length)].getColor();
    }

    private void createParticle()
    {
        ParticleUI particle = new ParticleUI(0, 0, 0, -1, getRandomFactionColor());

        resetParticle(particle);

        mRockets.add(particle);
    }

    private void resetParticle(Particle particle)
    {
        // The factor falls in (0.25, 1], so rocket life ranges from 1500 to 6000 ms.
        final float randomSpeedScale = 1 - InterfaceView.UI_RANDOM.nextFloat() * 0.75f;

        particle.setSlowDown(false);
        particle.setLife((int)(6000 * randomSpeedScale));
        particle.setGravityY(0);

        final int halfWidth = getWidth() / 2;
        int randomX = InterfaceView.UI_RANDOM.nextInt(halfWidth);
        // Rockets launched nearer an edge get more sideways speed toward the centre. Example: with
        // width 1000 and randomX 100, speedX is 0.8. On the mirrored side the launch point becomes
        // x = 900 and the speed becomes -0.8.
        float speedX = 1 - ((float) randomX / halfWidth);

        boolean left = InterfaceView.UI_RANDOM.nextBoolean();

        if (left)
        {
            speedX *= -1;
            randomX = getWidth() - randomX;
        }

        // Launches from the bottom edge, moving upward at a fixed 0.5 scaled pixels per
        // millisecond.
        particle.getPosition().set(randomX, getHeight());
        particle.setSpeedX(speedX * 0.1f * InterfaceView.getScale());
        particle.setSpeedY(-0.5f * InterfaceView.getScale());
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (GameActivity.getGame().getReplay().isActive()) return;
        if (!mAnimating) return;

        drawBar(canvas);

        Iterator<ParticleUI> iterator;

        iterator = mRockets.iterator();

        while (iterator.hasNext()) iterator.next().draw(canvas);

        iterator = mSparks.iterator();

        while (iterator.hasNext()) iterator.next().draw(canvas);

        if (mBarPosition >= 100) drawContent(canvas);

        if (mBarPosition > 30)
        {
            for (int i=0; i < mFlags.length; i++)
            {
                canvas.drawBitmap(mFlags[i], 0, mFlagActualY[i], PaintShop.BITMAP_RESAMPLED_PAINT);
            }
        }
    }

    private void drawContent(Canvas canvas)
    {
        PaintShop.UI_GENERAL_PAINT.setTextSize(120 * mScale);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(120 * mScale);
        // Labels are anchored at two thirds of the band width. The shadow copies are drawn first,
        // offset down and right by 2 or 3 scaled pixels. The faction name sits above the band
        // centre and the larger win text sits below it.
        canvas.drawText(mLabelFaction, mBarBounds.width() * 0.6667f + 2 * mScale, mBarBounds.centerY() - 64 * mScale + (2 * mScale), PaintShop.UI_GENERAL_PAINT_SHADOW);
        canvas.drawText(mLabelFaction, mBarBounds.width() * 0.6667f, mBarBounds.centerY() - 64 * mScale, PaintShop.UI_GENERAL_PAINT);

        PaintShop.UI_GENERAL_PAINT.setTextSize(260 * mScale);
        PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(260 * mScale);
        canvas.drawText(mLabelWin, mBarBounds.width() * 0.6667f + 3 * mScale, mBarBounds.centerY() + 192 * mScale + (3 * mScale), PaintShop.UI_GENERAL_PAINT_SHADOW);
        canvas.drawText(mLabelWin, mBarBounds.width() * 0.6667f, mBarBounds.centerY() + 192 * mScale, PaintShop.UI_GENERAL_PAINT);
    }

    private void drawBar(Canvas canvas)
    {
        PaintShop.SCRATCH_PAINT.reset();
        PaintShop.SCRATCH_PAINT.setColor(0x88000000);

        if (mBarPosition >= 100)
        {
            mBarBounds.offsetTo(0, mBarBounds.top);
            canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
        }
        else
        {
            // Before completion, two band-width rects move inward from both sides. At position 100
            // the left one spans -w/2 to w/2 and the right one spans w/2 to 3w/2, so together they
            // cover the width exactly. mBarBounds is moved in place, and its top is kept for the
            // next frame.
            mBarBounds.offsetTo((int)(-mBarBounds.width() + mBarBounds.width() * mBarPosition / 200), mBarBounds.top);
            canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);

            mBarBounds.offsetTo((int)(getWidth() - mBarBounds.width() * mBarPosition / 200), mBarBounds.top);
            canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
        }
    }
}
