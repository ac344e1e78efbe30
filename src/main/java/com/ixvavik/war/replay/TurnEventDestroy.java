/*
 * Replays a unit being destroyed. The first update hides the turn's copy of the unit, and the
 * event then runs until TIME_DELAY units of delta have elapsed. reset shows the unit again and
 * restarts the timer; only the unit ID is stored.
 */
package com.ixvavik.war.replay;

import com.ixvavik.war.game.Util;

import java.util.List;

public class TurnEventDestroy extends TurnEvent {

    public static final int TIME_DELAY = 300;
    public int mUnitID;
    public int mTimer;

    public TurnEventDestroy(int unitID) {
        mUnitID = unitID;
        mTimer = TIME_DELAY;
    }

    @Override
    public int getType() {
        return TYPE_DESTROY;
    }

    @Override
    public boolean update(TurnState turn, int delta) {
        // A timer still at its start value marks the first update since construction or reset;
        // with deltas of 16 the event runs 19 updates, because 300 - 18*16 = 12 is still above
        // zero.
        if (mTimer == TIME_DELAY) {
            turn.getUnit(mUnitID).setDraw(false);
        }
        mTimer -= delta;
        return (mTimer > 0);
    }

    @Override
    public void reset(TurnState turn) {
        mTimer = TIME_DELAY;
        DummyUnit dummy = turn.getUnit(mUnitID);
        if (dummy != null) {
            dummy.setDraw(true);
        }
    }

    public void onSave(List<Integer> data) {
        data.add(mUnitID);
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        mUnitID = data[index++];
        return index;
    }

    public void onSend(List<Byte> data) {
        Util.addInteger(data, mUnitID);
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        mUnitID = Util.getInteger(data, index);
        index += 4;
        return index;
    }

}
