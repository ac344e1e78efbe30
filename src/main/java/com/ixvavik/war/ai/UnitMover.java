/*
 * Moves a unit's draw position along a straight line from a source point to a target point. move
 * sets the direction and speed, and update advances the position on each tick and snaps it to the
 * target once the target is passed. Speed is proportional to distance, so every trip above the
 * minimum speed takes about 750 elapsed units.
 */
package com.ixvavik.war.ai;

import android.graphics.PointF;
import android.util.FloatMath;

import com.ixvavik.war.board.Board;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Unit;

public class UnitMover {

	public static final float SPEED_DEFAULT = 0.8f;
	public static final float SPEED_MINIMUM = 0.10f;
	private static final int PAN_SPEED_DIVISOR = 600;			//divides the travel distance to get the speed
	
	private PointF mLocation = new PointF();
	private PointF mFinalTarget = new PointF();
	private PointF mDragTarget = new PointF();
	private float mMovementX, mMovementY, mSpeed, mAngle;
	private Unit mUnit;
	private boolean mMoving = false;
	
	public void move(Unit unit, PointF source, PointF target) {
		mLocation.set(source);
		mFinalTarget.set(target);
		
		float tx = target.x;
		float ty = target.y;
		
		//check if dragTarget is out of bounds (the "across the poles" problem)
		if (mLocation.x - tx > 1800.0f)
			tx += Board.SIZE_WIDTH;
		else if (mLocation.x - tx < -1800.0f)
			tx -= Board.SIZE_WIDTH;
		
		// On a board that wraps sideways, a target more than 1800 away in x is shifted by the
		// board width to take the shorter way; mFinalTarget keeps the unshifted point for the
		// final snap.
		mDragTarget.set(tx, ty);
			
		mUnit = unit;
		// Example: a distance of 300 gives 300/600*0.8=0.4 per elapsed unit.
		mSpeed = Util.distance(mLocation, mDragTarget) / (float)PAN_SPEED_DIVISOR * SPEED_DEFAULT;
		
		if (mSpeed < SPEED_MINIMUM)
			mSpeed = SPEED_MINIMUM;
		
		mAngle = Util.angle(mLocation, mDragTarget);
		mMovementX = FloatMath.cos(mAngle - (float)Math.PI/(float)2);
		mMovementY = FloatMath.sin(mAngle- (float)Math.PI/(float)2);
		
		mMoving = true;
	}
	
	public boolean update(int elapsed) {
		boolean ret = false;
		
		if (mMoving) {
			mLocation.x += mMovementX * elapsed * mSpeed;
			mLocation.y += mMovementY * elapsed * mSpeed;
			
			float newAngle = Util.angle(mLocation, mDragTarget);
			// Once the unit passes the target the bearing to it turns sharply, so a change above
			// 0.10 marks the overshoot and ends the move.
			float diff = Math.abs(newAngle - mAngle);
			
			if (diff > 0.10f) {
				//passed destination, stop dragTo
				mLocation.x = mFinalTarget.x;
				mLocation.y = mFinalTarget.y;
				mMoving = false;
			}
			
			mUnit.setDrawLocation(mLocation.x, mLocation.y);
			ret = mMoving;
		}
		
		return ret;
	}
}
