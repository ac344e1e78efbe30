/*
 * Keeps the InputListener given to the GestureDetector so touch code can forward up events to it
 * through onUp, which GestureDetector's own callbacks lack.
 */
package com.ixvavik.war.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class CustomGestureDetector extends GestureDetector {
    private InputListener inputListener;

    public CustomGestureDetector(InputListener inputListener) {
        super(inputListener);
        this.inputListener = inputListener;
    }

    public boolean onUp(MotionEvent event) {
        return inputListener.onUp(event);
    }
}
