/*
 * A Particle moved and drawn in screen pixels scaled by InterfaceView's scale, whose downward
 * speed grows on every update.
 */
package com.ixvavik.war.ui;

import android.graphics.Canvas;

public class ParticleUI extends Particle {

    private static final float SPEED_GRAVITY = 0.004f;

    /**
     * Constructor
     *
     * @param x
     * @param y
     * @param life
     * @param colorStart
     * @param colorEnd
     */
    public ParticleUI(float x, float y, int life, int colorStart, int colorEnd) {
        super(x, y, life, colorStart, colorEnd);
    }

    @Override
    public boolean update(int timeDelta) {
        // Gravity grows by a fixed step per call, not per millisecond, so the fall speeds up with
        // the frame count.
        setGravityY(getGravityY() + SPEED_GRAVITY*InterfaceView.getScale());
        return super.update(timeDelta);
    }

    @Override
    public void draw(Canvas canvas) {
        // Position is used directly as screen coordinates, with no board transform.
        drawOnScreen(canvas, getPosition().x, getPosition().y, InterfaceView.getScale());
    }
}
