package com.ixvavik.war.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes the board's gestures to BoardView in int coordinates. Flings are left unhandled, so the
 * ACTION_UP that ends a drag still reaches onUp through CustomGestureDetector.
 */
public class InputListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * All coordinates are cut to int before they are passed on.
     */
    private final BoardView boardView;

    public InputListener(BoardView boardView) {
        this.boardView = boardView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Must be true, or the detector sees none of the gesture's later events.
        boardView.onDown((int)e.getX(), (int)e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Panning is measured from the down event, not from the previous move. The detector
        // gives no down event if it never saw one.
        if (e1 == null) return false;
        // Passes the start and the current point, so BoardView works from the total offset.
        // distanceX and distanceY are not used.
        return boardView.onScroll((int)e1.getX(), (int)e1.getY(), (int)e2.getX(), (int)e2.getY());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A handled tap suppresses onUp, so the tap releases any drag itself.
        return boardView.onTap((int)e.getX(), (int)e.getY(), true);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return boardView.onDoubleTap((int)e.getX(), (int)e.getY());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Not a GestureDetector callback. Returns BoardView's result for the lifted finger.
     */
    public boolean onUp(MotionEvent e) {
        return boardView.onUp((int)e.getX(), (int)e.getY());
    }
}
