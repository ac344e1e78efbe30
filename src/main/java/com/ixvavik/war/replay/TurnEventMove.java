/*
 * Replays a unit sliding from its current board position to a recorded target. The first update
 * after reset works out a velocity toward the target and turns on the unit's trail. Each update
 * then adds velocity times delta. When the direction to the target flips, the unit has passed it:
 * it is snapped onto the target, the turn's units are re-sorted, and the event ends.
 */
package com.ixvavik.war.replay;

import android.graphics.PointF;

import com.ixvavik.war.board.Board;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class TurnEventMove extends TurnEvent {

    private int mUnitID;
    /**
     * A copy of the target point, whose x update may shift by one map width.
     */
    private PointF mDrawLocation;
    private float mMoveX;
    private float mMoveY;
    private float mAngle;
    private boolean mHasRun;
    
    public TurnEventMove(int unitID, PointF drawTargetLocation) {        
        mUnitID = unitID;
        if (drawTargetLocation != null) {
            mDrawLocation = new PointF(drawTargetLocation.x, drawTargetLocation.y);
        }
        mHasRun = false;
    }

    @Override
    public int getType() {
        return TYPE_MOVE;
    }

    @Override
    public boolean update(TurnState turn, int delta) { 
        boolean stillRunning = false; 
        DummyUnit unit = turn.getUnit(mUnitID);
        if (!mHasRun) {
            float distance = Util.distance(unit.getBoardLocation(), mDrawLocation);                 
            // A unit already at the target ends the event without moving or showing a trail.
            if (distance < Unit.SAME_LOCATION_TOLERANCE) {
                return stillRunning;
            }
            // Speed scales with distance, so each move lasts about 1 / UNIT_DRAW_MOVE_SPEED_FACTOR
            // units of delta whatever its length; a move twice as long goes twice as fast.
            float speed = distance * Unit.UNIT_DRAW_MOVE_SPEED_FACTOR;
            // take the shorter way around the horizontally wrapping map
            if (unit.getBoardLocation().x - mDrawLocation.x > 1800.0f) {
                // Shifting the target by the map width sends the unit across the wrapping edge; a
                // unit 2000 to the right of its target heads on rightward to a copy of the target
                // one width further right.
                mDrawLocation.x += Board.SIZE_WIDTH;
            } else if (unit.getBoardLocation().x - mDrawLocation.x < -1800.0f) {
                mDrawLocation.x -= Board.SIZE_WIDTH;
            }
            mAngle = Util.angle(unit.getBoardLocation(), mDrawLocation) - (float) (Math.PI / 2.0);
            mMoveX = (float) (speed * Math.cos(mAngle));
            mMoveY = (float) (speed * Math.sin(mAngle));
            mHasRun = true;
            unit.setDrawTrail(true);
        }
        
        unit.getBoardLocation().set(unit.getBoardLocation().x + (mMoveX * delta), unit.getBoardLocation().y + (mMoveY * delta));
 
        float newAngle = Util.angle(unit.getBoardLocation(), mDrawLocation) - (float) (Math.PI / 2.0);
        // Once the unit overshoots, the angle to the target swings sharply, so a change above 0.1
        // radians ends the move; a large enough delta can end it in one step.
        if (Math.abs(newAngle - mAngle) > 0.1f) {
            unit.getBoardLocation().set(mDrawLocation);
            turn.resortUnits();
            unit.setDrawTrail(false);
        } else {
            stillRunning = true;
        }
        
        return stillRunning;
    }
    
    @Override
    public void reset(TurnState turn) {
        mHasRun = false;
    }

    public void onSave(List<Integer> data) {
        data.add(mUnitID);
        data.add((int) mDrawLocation.x);
        data.add((int) mDrawLocation.y);
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        mUnitID = data[index++];
        int x = data[index++];
        int y = data[index++];
        mDrawLocation = new PointF(x, y);
        return index;
    }

    public void onSend(List<Byte> data) {
        Util.addInteger(data, mUnitID);
        Util.addInteger(data, (int) mDrawLocation.x);
        Util.addInteger(data, (int) mDrawLocation.y);
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        mUnitID = Util.getInteger(data, index);
        index += 4;
        int x = Util.getInteger(data, index);
        index += 4;
        int y = Util.getInteger(data, index);
        index += 4;
        mDrawLocation = new PointF(x, y);
        return index;
    }

}
