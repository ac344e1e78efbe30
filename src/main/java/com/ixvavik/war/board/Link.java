/*
 * One connection to a target territory, with optional canal territories that gate passage and the
 * control points read from the file.
 */
package com.ixvavik.war.board;

import android.graphics.PointF;

import com.ixvavik.war.unit.Unit;

public class Link {
	public final Territory mTerritory;
	public final Territory[] mCanalControl;
	public final PointF[] mControlPoints;
	
	public Link(Territory link, Territory[] controlArray, PointF[] control) {
		mTerritory = link;
		mControlPoints = control;
		mCanalControl = controlArray;
	}
	
	/**
	 * With no canal list passage is always allowed; otherwise every canal territory's start
	 * faction, not its current one, must be allied with the unit's owner, and the check stops at
	 * the first that is not.
	 */
	public boolean canTravel(Unit u) {
		boolean returnValue = true;
		
		if(mCanalControl != null) {
			for(Territory t : mCanalControl) {
				if(!t.getStartFaction().isAllied(u.getOwner())) {
					returnValue = false;
					break;
				}
			}
		}
		
		return returnValue;
	}
}
