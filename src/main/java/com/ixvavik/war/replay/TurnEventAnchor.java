/*
 * Records that a unit is anchored at a territory's label position and replays it instantly. update
 * sets the anchor on the turn's copy of the unit and finishes in the same call, and reset clears
 * the anchor again. The position is stored as whole numbers, with the pair -1, -1 marking no
 * territory.
 */
package com.ixvavik.war.replay;

import android.graphics.PointF;
import android.util.Log;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class TurnEventAnchor extends TurnEvent {

    private int mUnitID;
    private PointF mAnchorLocation = null;

    public TurnEventAnchor(Unit unit, Territory territory ) {
        if (unit != null) {
            mUnitID = unit.getID();
        }
        if (territory != null) {
            mAnchorLocation = territory.getLabelPosition();
        }
    }

    @Override
    public int getType() {
        return TYPE_ANCHOR;
    }

    @Override
    public boolean update(TurnState turn, int delta) {
        // Returning false makes the event complete after a single update.
        turn.getUnit(mUnitID).setAnchorLocation(mAnchorLocation);
        return false;
    }

    @Override
    public void reset(TurnState turn) {
        Log.v("war", "anchor reset [" + turn.getTurn() + "] (" + mUnitID + ") => " + turn.getUnit(mUnitID));
        turn.getUnit(mUnitID).setAnchorLocation(null);
    }

    public void onSave(List<Integer> data) {
        data.add(mUnitID);
        // A missing anchor is written as the pair -1, -1, so every record has the same length.
        if (mAnchorLocation == null) {
            data.add(-1);
            data.add(-1);
        } else {
            data.add((int) mAnchorLocation.x);
            data.add((int) mAnchorLocation.y);
        }
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        mUnitID = data[index++];
        int x = data[index++];
        int y = data[index++];
        // Only the exact pair -1, -1 is read as no anchor; a point with just one coordinate at -1
        // is still restored.
        if (x != -1 || y != -1) {
            mAnchorLocation = new PointF(x, y);
        }
        return index;
    }

    public void onSend(List<Byte> data) {
        // Each value takes four bytes through Util.addInteger, matching the 4-byte steps in
        // onReceive.
        Util.addInteger(data, mUnitID);
        if (mAnchorLocation == null) {
            Util.addInteger(data, -1);
            Util.addInteger(data, -1);
        } else {
            Util.addInteger(data, (int) mAnchorLocation.x);
            Util.addInteger(data, (int) mAnchorLocation.y);
        }
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        mUnitID = Util.getInteger(data, index);
        index += 4;
        int x = Util.getInteger(data, index);
        index += 4;
        int y = Util.getInteger(data, index);
        index += 4;
        if (x == -1 && y == -1) {
            mAnchorLocation = null;
        } else {
            mAnchorLocation = new PointF(x, y);
        }
        return index;
    }

}
