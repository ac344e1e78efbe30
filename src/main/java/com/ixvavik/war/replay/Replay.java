/*
 * Keeps a rolling history of recorded turns and plays them back one at a time on the game board.
 * During play, markTurn appends a new TurnState. start rewinds to the newest turn, update advances
 * the current turn's animation each frame and moves on when it finishes, and stop returns to the
 * live view after the last turn. Every playback method reads mTurnIndex into mTurns, so the list
 * must hold at least one turn before start, draw, update or getCurrentTurnState is called.
 * onSave/onRestore and onSend/onReceive each write or read a count followed by the turns in order.
 */
package com.ixvavik.war.replay;

import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;

import java.util.ArrayList;
import java.util.List;

public class Replay implements Saveable, Sendable {
    
    /**
     * markTurn drops the oldest turns so that, after it adds one, the list holds at most this
     * many; with 50, a list of 50 is trimmed to 49 and then grows back to 50.
     */
    private static final int REPLAY_MAX_TURNS = 50;
    
    private boolean mActive = false;
    /**
     * Starts paused; pauseResume flips it and stop forces it back to true.
     */
    private boolean mPaused = true;
    /**
     * Index of the turn being shown; markTurn, stop, onRestore and onReceive all set it to size -
     * 1, so outside a replay it rests on the newest turn.
     */
    private int mTurnIndex = 0;

    private List<TurnState> mTurns = new ArrayList<TurnState>();

    public void stop() {
        Log.v("war", "replay stop");
        mPaused = true;
        mActive = false;
        // Leaves the index on the newest turn so that a later start or markTurn works from the
        // end.
        mTurnIndex = mTurns.size() - 1;
        GameActivity.postVisibility(GameActivity.getInterfaceView().getReplayMenu(), View.INVISIBLE);
        GameActivity.getInterfaceView().getCombatComplete().stop();
        GameActivity.getInterfaceView().getReinforceBar().postInvalidate();
        GameActivity.getInterfaceView().getReplayMenu().postInvalidateChildren();
    }

    public void start() {
        Log.v("war", "replay start");
        mActive = true;
        // Sets the index one past the end so that stepBack decrements it onto the newest turn and
        // resets that turn's events; with three turns the index goes 3, then 2.
        mTurnIndex = mTurns.size();
        stepBack();
    }
    
    public void pauseResume() {
        mPaused = !mPaused;
        Log.v("war", "replay running: " + mPaused);
        GameActivity.getInterfaceView().getReplayMenu().postInvalidateChildren();
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * At index 0 the index stays put but the turn is still reset, so stepping back on the first
     * turn replays it from its start.
     */
    public void stepBack() {
        if (mTurnIndex != 0) {
            mTurnIndex--;
        }
        mTurns.get(mTurnIndex).reset();
        Log.v("war", "replay stepBack " + mTurnIndex + " : " + mTurns.get(mTurnIndex).getEvents().size() + " events");
        GameActivity.getInterfaceView().getReplayMenu().postInvalidate();
        GameActivity.getInterfaceView().getReplayMenu().postInvalidateChildren();
    }

    public void stepForward() {
        // Moving forward from the newest turn ends the replay instead of going out of range.
        if (mTurnIndex == mTurns.size() - 1) {
            stop();
        } else {
            mTurnIndex++;
            mTurns.get(mTurnIndex).reset();
            Log.v("war", "replay stepForward " + mTurnIndex + " : " + mTurns.get(mTurnIndex).getEvents().size() + " events");
            GameActivity.getInterfaceView().getReplayMenu().postInvalidate();
            GameActivity.getInterfaceView().getReplayMenu().postInvalidateChildren();
        }
    }

    /**
     * Trims before adding so the new turn is never the one removed, then points the index at it
     * and calls make on it.
     */
    public void markTurn() {
        Log.v("war", "Replay.markTurn");
        while (mTurns.size() > (REPLAY_MAX_TURNS - 1)) {
            mTurns.remove(0);
        }
        TurnState newState = new TurnState();
        mTurns.add(newState);
        mTurnIndex = mTurns.size() - 1;
        newState.make();
    }

    public TurnState getCurrentTurnState() {
        return mTurns.get(mTurnIndex);
    }

    public int getCurrentTurnIndex() {
        return mTurnIndex;
    }

    public List<TurnState> getTurns() {
        return mTurns;
    }

    public void draw(Canvas canvas) {
        mTurns.get(mTurnIndex).draw(canvas);
    }

    /**
     * Advances only the current turn; when its update returns false the replay moves to the next
     * turn, or stops after the last one.
     */
    public void update(int delta) {
        boolean stillRunning = mTurns.get(mTurnIndex).update(delta);
        if (!stillRunning) {
            stepForward();
        }
        GameActivity.getInterfaceView().getReplayMenu().postInvalidate();
        GameActivity.getInterfaceView().getReplayMenu().postInvalidateChildren();
    }

    public boolean canStepBack() {
        // Stepping back is possible from any later turn, or on the first turn once its events have
        // moved past the first one, in which case stepBack rewinds it.
        return (mTurnIndex > 0) || (getCurrentTurnState().getEventIndex() > 0);
    }
    
    public void onSave(List<Integer> data) {
        data.add(mTurns.size());
        for (TurnState turn : mTurns) {
            turn.onSave(data);
        }
    }

    /**
     * Reads a count, then that many turns, each TurnState returning the offset past its own
     * fields; restored turns are appended to the list as it stands.
     */
    public int onRestore(int[] data, int offset) {
        int index = offset;
        int size = data[index++];
        for (int i = 0; i < size; i++) {
            TurnState state = new TurnState();
            index = state.onRestore(data, index);
            mTurns.add(state);
        }
        mTurnIndex = mTurns.size() - 1;
        return index;
    }

    public void onSend(List<Byte> data) {
        // At most the REPLAY_MAX (10) newest turns are sent.
        int numMarks = SendWar.REPLAY_MAX;
        int size = mTurns.size();
        if (size > numMarks) {
            size = numMarks;
        }
        Log.v("war", "Replay.onSend (" + mTurns.size() + ") turns => send " + size);
        // The count is written as a single byte and read back as a signed byte in onReceive.
        data.add((byte) size);
        // Starts at the first of the newest size turns; with 14 turns and a cap of 10, turns 4
        // through 13 are sent.
        int index = mTurns.size() - size;
        if (index < 0) {
            index = 0;
        }
        for (int i = index; i < mTurns.size(); i++) {
            mTurns.get(i).onSend(data);
        }
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        // Received turns replace the stored history entirely, unlike onRestore, which appends.
        mTurns.clear();

        int size = data[index++];
        Log.v("war", "Replay.onReceive (" + size + ") turns");
        for (int i = 0; i < size; i++) {
            TurnState state = new TurnState();
            index = state.onReceive(data, version, index);
            Log.v("war", "Replay.onReceive " + state.getTurn() + " -> " + state.getEvents().size());
            mTurns.add(state);
        }
        mTurnIndex = mTurns.size() - 1;
        return index;
    }

}
