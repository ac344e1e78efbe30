package com.ixvavik.war.ui;

import android.graphics.Path;

/**
 * Container for vector paths
 *
 */
public class PathShop {

    public static final Path ATTACK_INDICATOR_PATH = new Path();

    /**
	 * Init paths. Just call once.
	 */
    public static void init() {
        // This is a downward-pointing triangle centred near the origin.
        ATTACK_INDICATOR_PATH.moveTo(-12f, -8f);
        ATTACK_INDICATOR_PATH.lineTo(12f, -8f);
        ATTACK_INDICATOR_PATH.lineTo(0f, 10f);
        ATTACK_INDICATOR_PATH.close();
    }
}
