/*
 * Orders transports by how far their draw location is from a target point, nearest first;
 * setTarget must be called before sorting. Distances within 8 of each other count as equally near,
 * and then the transport with fewer empty spots sorts first.
 */
package com.ixvavik.war.ui;

import android.graphics.PointF;

import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Transport;

import java.util.Comparator;

public class TransportCompareProximity implements Comparator<Transport>{
	
	private PointF mTarget;
	
	public TransportCompareProximity() {
		mTarget = new PointF();
	}
	
	public void setTarget(PointF target) {
		// Copies the coordinates, so later changes to the caller's point don't move the target.
		mTarget.set(target.x, target.y);
	}
	
	@Override
    public int compare(Transport tu1, Transport tu2) {
		int result = -1;
		
		float distance1 = Util.distance(mTarget, tu1.getDrawLocation());
		float distance2 = Util.distance(mTarget, tu2.getDrawLocation());
		
		// e.g. distances 10 and 15 differ by 5, so a transport with 1 empty spot sorts before one
		// with 3.
		if (Math.abs(distance1 - distance2) < 8.0f) {
			if (tu1.numEmptySpots() == tu2.numEmptySpots()) {
				result = 0;
			} else {
				result = tu1.numEmptySpots() >= tu2.numEmptySpots() ? 1 : -1;
			}
		} else {
			result = distance1 < distance2 ? -1 : 1;
		}
		
		return result;
    }
}
