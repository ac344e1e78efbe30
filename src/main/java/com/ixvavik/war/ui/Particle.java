package com.ixvavik.war.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.FloatMath;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Representation of a individual particle
 *
 */
public class Particle {
	
	/**
	 * Lifetimes are offset by between +500 and -1500 from this value: (0.25 - [0,1)) * 2000.
	 */
	private static final float AGE_VARIATION = 2000.0f;
	public static final float EXPLODE_PARTICLE_SPEED_FACTOR = 0.35f;
	public static final float EXPLODE_PARTICLE_SPEED_VARIANCE = 0.2f;
	
	private PointF mPosition = new PointF();
	private float mSpeedX;
	private float mSpeedY;
	private float mGravityY;
	private int mTimer;
	private int mMaxTimer;
	
	private Bitmap mBitmapStart;
	private Bitmap mBitmapEnd;

	public final int mColorStart;
	public final int mColorEnd;
	
	private boolean mFadeOut;
	private boolean mSlowDown;

	/**
	 * Constructor
	 * 
	 * @param x
	 * @param y
	 * @param life
	 * @param colorStart
	 * @param colorEnd
	 */
	public Particle(float x, float y, int life, int colorStart, int colorEnd) {
		mPosition.set(x, y);
		mTimer = life;
		mMaxTimer = life;
		
		mColorStart = colorStart;
		mColorEnd = colorEnd;
		
		mFadeOut = true;
		mSlowDown = true;
	}

	/**
	 * Setter
	 * @param fadeOut
	 */
	public void setFadeOut(boolean fadeOut) {
		mFadeOut = fadeOut;
	}
	
	/**
	 * Setter
	 * @param slowDown
	 */
	public void setSlowDown(boolean slowDown) {
		mSlowDown = slowDown;
	}

	/**
	 * Set Start and end bitmap display for Particle
	 *
	 * @param start
	 * @param end
	 */
	public void setBitmaps(Bitmap start, Bitmap end) {
		mBitmapStart = start;
		mBitmapEnd = end;
	}
	
	/**
	 * Set life span of Particle
	 *
	 * @param life
	 */
	public void setLife(int life) {
		mTimer = life;
		mMaxTimer = life;
	}

	/**
	 * Accessor
	 * @return
	 */
	public float getSpeedX() {
		return mSpeedX;
	}

	/**
	 * Accessor
	 * @return
	 */
	public float getSpeedY() {
		return mSpeedY;
	}

	/**
	 * Accessor
	 * @return
	 */
	public float getGravityY() {
		return mGravityY;
	}

	/**
	 * Setter
	 * @param speedX
	 */
	public void setSpeedX(float speedX) {
		mSpeedX = speedX;
	}

	/**
	 * Setter
	 * @param speedY
	 */
	public void setSpeedY(float speedY) {
		mSpeedY = speedY;
	}

	/**
	 * Setter
	 * @param gravityY
	 */
	public void setGravityY(float gravityY) {
		mGravityY = gravityY;
	}

	/**
	 * Accessor
	 * @return
	 */
	public PointF getPosition() {
		return mPosition;
	}

	/**
	 * Blend of start and end color by elapsed life
	 *
	 * @return
	 */
	public int getColor() {
		// Progress runs from 0 at birth to 1 at death. It is not clamped once the timer goes
		// negative.
		return Util.colorBlend(mColorStart, mColorEnd, (1.0f - (float)mTimer/(float)mMaxTimer));
	}

	/**
	 * Update the particle
	 * 
	 * @param timeDelta
	 * @return
	 */
	public boolean update(int timeDelta) {
		// The timer counts down by the elapsed time; the particle dies when it reaches 0 or below.
		mTimer -= timeDelta;

		float mult = 1.0f;
		if (mSlowDown) {
			// With slow-down on, speed scales with the remaining life fraction, e.g. half-life
			// means half speed. Gravity is not scaled this way.
			mult = (float)mTimer/(float)mMaxTimer;
		}
		mPosition.x += (mSpeedX * timeDelta * mult);
		mPosition.y += (mSpeedY * timeDelta * mult) + (mGravityY * timeDelta);
		
		return mTimer > 0;
	}

	/**
	 * Draw the particle
	 * 
	 * @param canvas
	 */
	public void draw(Canvas canvas) {
		BoardView boardView = GameActivity.getBoardView();
		drawOnScreen(canvas, boardView.transformX(mPosition.x), boardView.transformY(mPosition.y), GameActivity.getBoardView().getScale());
	}
	
	/**
	 * Draw one particle
	 *
	 * @param canvas
	 * @param screenX
	 * @param screenY
	 * @param scale
	 */
	public void drawOnScreen(Canvas canvas, float screenX, float screenY, float scale) {
		if (mBitmapStart != null) {
			// The scratch matrix is shared, so it is reset before each use.
			Matrix m = BitmapManager.getScratchMatrix();
			m.reset();
			m.setTranslate(-mBitmapStart.getWidth() / 2, -mBitmapStart.getHeight() / 2);
			m.postScale(scale, scale);
			// Rotation is re-randomised every frame, which gives the sparks a flicker.
			m.postRotate(InterfaceView.UI_RANDOM.nextInt(360));
			m.postTranslate(screenX, screenY);

			float progress = ((float) mTimer / (float) mMaxTimer);
			// With fade-out on, alpha falls quadratically, e.g. progress 0.5 gives a maximum of
			// 127.5 before the cross-fade split.
			float maxProgress = (mFadeOut) ? progress*255.0f : 255.0f;

			// The start and end bitmaps cross-fade; their alphas sum to maxProgress.
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int) (progress * maxProgress));
			canvas.drawBitmap(mBitmapStart, m, PaintShop.BITMAP_RESAMPLED_PAINT);

			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int) ((1.0f - progress) * maxProgress));
			// This assumes that mBitmapEnd is non-null whenever mBitmapStart is set.
			canvas.drawBitmap(mBitmapEnd, m, PaintShop.BITMAP_RESAMPLED_PAINT);

			// The shared paint's alpha is restored so that other users draw opaque.
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(0xFF);
		} else {
			Paint p = PaintShop.SCRATCH_PAINT;
			p.reset();
			p.setAntiAlias(true);
			p.setColor(getColor());
			canvas.drawCircle(screenX, screenY, 2 * scale, p);
		}
	}
	
	/**
	 * Create collection of particles for death explosion 
	 * 
	 * @param particles
	 * @param x
	 * @param y
	 * @param size
	 * @param speed
	 */
	public static void createExplosion(ConcurrentLinkedQueue<Particle> particles, float x, float y, int size, float speed, int colorStart, int colorEnd) {
		Bitmap start = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_SPARK_START);
		Bitmap end = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_SPARK_END);

		// The particle count is size / 5, so a size under 5 produces no particles.
		int numParticles = (int)((float)size / 5);
		for (int i = 0; i < numParticles; i++) {
			float angle = (float) (Math.PI * 2) * InterfaceView.UI_RANDOM.nextFloat();

			// The velocity factor lies in (0.15, 0.35] of speed.
			float velocity = speed * (EXPLODE_PARTICLE_SPEED_FACTOR - InterfaceView.UI_RANDOM.nextFloat() * EXPLODE_PARTICLE_SPEED_VARIANCE);
			float velX = FloatMath.cos(angle) * velocity;
			float velY = FloatMath.sin(angle) * velocity;
			float age = (size / speed) + ((0.25f - InterfaceView.UI_RANDOM.nextFloat()) * AGE_VARIATION);

			// Particles start 400 time units along their path, so the burst begins as a ring
			// rather than a point.
			Particle p = new Particle(x + velX * 400, y + velY * 400, (int)age, colorStart, colorEnd);
			p.setSpeedX(velX);
			p.setSpeedY(velY);
			p.setBitmaps(start, end);

			particles.add(p);
		}
	}

    /**
     * Create collection of spark particles that start on a ring and move inward
     *
     * @param particles
     * @param x
     * @param y
     * @param sizeStart
     * @param sizeEnd
     * @param speed
     */
    public static void createFactionExplosion(ConcurrentLinkedQueue<ParticleUI> particles, float x, float y, int sizeStart, int sizeEnd, float speed, int colorStart, int colorEnd) {
        Bitmap start = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_SPARK_START);
        Bitmap end = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_SPARK_END);

        float scale = InterfaceView.getScale();

        // The count is sizeEnd / 12, so a sizeEnd under 12 produces no particles.
        int numParticles = (int)((float)sizeEnd / 12);
        for (int i = 0; i < numParticles; i++) {
            float angle = (float) (Math.PI * 2) * InterfaceView.UI_RANDOM.nextFloat();

            float velocity = (EXPLODE_PARTICLE_SPEED_FACTOR - InterfaceView.UI_RANDOM.nextFloat() * EXPLODE_PARTICLE_SPEED_VARIANCE) * speed * scale;
            float velX = FloatMath.cos(angle) * velocity;
            float velY = FloatMath.sin(angle) * velocity;
            // This is the nominal time to travel from sizeStart to sizeEnd, plus jitter.
            float age = ((sizeEnd-sizeStart) / speed) + ((0.25f - InterfaceView.UI_RANDOM.nextFloat()) * AGE_VARIATION);

            // Dividing by velocity gives a unit direction, so particles start sizeStart from the
            // centre. The velocity is then negated so they move inward.
            ParticleUI p = new ParticleUI(x - velX/velocity*sizeStart, y - velY/velocity*sizeStart, (int)age, colorStart, colorEnd);
            p.setSpeedX(-velX);
            p.setSpeedY(-velY);
            p.setBitmaps(start, end);

            particles.add(p);
        }
    }

    /**
     * Create collection of plain particles that start on a ring and move inward
     *
     * @param particles
     * @param x
     * @param y
     * @param sizeStart
     * @param sizeEnd
     * @param speed
     */
    public static void createFireworkExplosion(ConcurrentLinkedQueue<ParticleUI> particles, float x, float y, int sizeStart, int sizeEnd, float speed, int colorStart, int colorEnd) {
        float scale = InterfaceView.getScale();

        int numParticles = (int)((float)sizeEnd / 12);
        for (int i = 0; i < numParticles; i++) {
            float angle = (float) (Math.PI * 2) * InterfaceView.UI_RANDOM.nextFloat();

            float velocity = (EXPLODE_PARTICLE_SPEED_FACTOR - InterfaceView.UI_RANDOM.nextFloat() * EXPLODE_PARTICLE_SPEED_VARIANCE) * speed * scale;
            float velX = FloatMath.cos(angle) * velocity;
            float velY = FloatMath.sin(angle) * velocity;
            // The lifetime is the same as in createFactionExplosion.
            float age = ((sizeEnd-sizeStart) / speed) + ((0.25f - InterfaceView.UI_RANDOM.nextFloat()) * AGE_VARIATION);

            ParticleUI p = new ParticleUI(x - velX/velocity*sizeStart, y - velY/velocity*sizeStart, (int)age, colorStart, colorEnd);
            p.setSpeedX(-velX);
            p.setSpeedY(-velY);
            // No bitmaps are set, so these draw as colour-blended circles.
            particles.add(p);
        }
    }
    
}
