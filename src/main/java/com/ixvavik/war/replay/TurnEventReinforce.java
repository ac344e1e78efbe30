/*
 * Replays a new unit appearing, using the recorded ID, owner ID, type and draw location. The first
 * update builds a DummyUnit from these once, adds it to the turn and re-sorts, then shows it. The
 * event runs until TIME_DELAY units of delta elapse. reset hides the unit and restarts the timer,
 * so stepping back takes it out of view while it stays in the turn.
 */
package com.ixvavik.war.replay;

import android.graphics.PointF;

import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class TurnEventReinforce extends TurnEvent {

    public static final int TIME_DELAY = 300;
    
    private int mID;
    private int mOwner;
    private int mType;
    private PointF mLocation;
    
    /**
     * Created lazily and reused across resets, so replaying the turn shows the same unit instead
     * of adding another.
     */
    public DummyUnit mUnit = null;
    public int mTimer;

    public TurnEventReinforce(Unit unit) {
        if (unit != null) {
            mID = unit.getID();
            mOwner = unit.getOwner().getID();
            mType = unit.getType();
            mLocation = unit.getDrawLocation();
        }
        mTimer = TIME_DELAY;
    }
    
    @Override
    public int getType() {
        return TYPE_REINFORCE;
    }

    @Override
    public boolean update(TurnState turn, int delta) {
        // As in the destroy event, a timer at its start value marks the first update since
        // construction or reset.
        if (mTimer == TIME_DELAY) {
            if (mUnit == null) {
                mUnit = new DummyUnit(mID, mOwner, mType, true);
                mUnit.setLocation(mLocation);
                turn.addUnit(mUnit);
                turn.resortUnits();
            }
            mUnit.setDraw(true);
        }
        mTimer -= delta;
        return (mTimer > 0);
    }

    @Override
    public void reset(TurnState turn) {
        mTimer = TIME_DELAY;
        if (mUnit != null) {
            mUnit.setDraw(false);
        }
    }

    public void onSave(List<Integer> data) {
        data.add(mID);
        data.add(mOwner);
        data.add(mType);
        data.add((int) mLocation.x);
        data.add((int) mLocation.y);
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        mID = data[index++];
        mOwner = data[index++];
        mType = data[index++];
        int x = data[index++];
        int y = data[index++];
        mLocation = new PointF(x, y);
        return index;
    }

    public void onSend(List<Byte> data) {
        Util.addInteger(data, mID);
        // Owner and type take one byte each while the ID and coordinates take four, matching
        // onReceive, which reads owner and type back as signed bytes.
        data.add((byte) mOwner);
        data.add((byte) mType);
        Util.addInteger(data, (int) mLocation.x);
        Util.addInteger(data, (int) mLocation.y);
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        mID = Util.getInteger(data, index);
        index += 4;
        mOwner = data[index++];
        mType = data[index++];
        int x = Util.getInteger(data, index);
        index += 4;
        int y = Util.getInteger(data, index);
        index += 4;
        mLocation = new PointF(x, y);
        return index;
    }

}
