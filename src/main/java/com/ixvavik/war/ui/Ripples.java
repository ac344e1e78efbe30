/*
 * Smoke effect reconfigured as ripples: the smudge bitmap is removed, the timing and drift
 * parameters take ripple values, and every spawned element uses the ripple asset instead of a
 * random smoke image.
 */
package com.ixvavik.war.ui;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.ixvavik.war.app.GameActivity;

public class Ripples extends Smoke {
	
	private static final int RIPPLE_STEP_LIFE = 8000;
	private static final int RIPPLE_STEP_SPAWN = 2000;
	private static final int RIPPLE_LENGTH = 10000;
	private static final int RIPPLE_DRIFT_MAX = 0;
	private static final int RIPPLE_DRIFT_VARIATION = 0;

	public Ripples(PointF location) {
		super(location);
		setSmudgeBitmap(null);
		setParams(RIPPLE_LENGTH, RIPPLE_LENGTH, RIPPLE_STEP_LIFE, RIPPLE_STEP_SPAWN,
				RIPPLE_DRIFT_MAX, RIPPLE_DRIFT_VARIATION);
	}

	@Override
	protected Bitmap getRandomSmoke() {
		// Always returns the one ripple asset.
		return GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_RIPPLES);
	}

}
