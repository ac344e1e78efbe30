/*
 * Orders units by the straight-line distance from their draw location to a target point, nearest
 * first, so sorting with it puts the closest units at the front.
 */
package com.ixvavik.war.ui;

import android.graphics.PointF;

import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Unit;

import java.util.Comparator;

public class UnitCompareProximity implements Comparator<Unit>{
    private PointF mTarget;
    
    public UnitCompareProximity() {
        mTarget = new PointF();
    }
    
    /**
     * Copies the coordinates, so later changes to the caller's point do not affect comparisons.
     */
    public void setTarget(PointF target) {
        mTarget.set(target.x, target.y);
    }

    @Override
    public int compare(Unit object1, Unit object2) {
        float dist1 = Util.distance(mTarget, object1.getDrawLocation());
        float dist2 = Util.distance(mTarget, object2.getDrawLocation());
        
        return Float.compare(dist1, dist2);
    }
}
