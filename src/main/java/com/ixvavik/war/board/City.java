/*
 * A labelled point tied to its parent territory, numbered in order of creation from a shared
 * counter.
 */
package com.ixvavik.war.board;

import android.graphics.PointF;

public class City extends BoardItem {
	/**
	 * Static and public: each new City takes the current value and then increments it.
	 */
	public static int NEXT_ID = 0;
	private final Territory mParent;
	private final int mID;

	public City(String label, PointF labelPosition, Territory parent) {
		super(label, labelPosition);

		mParent = parent;

		mID = NEXT_ID;
		NEXT_ID++;
	}

	public int getID() {
		return mID;
	}

	public Territory getParent() {
		return mParent;
	}

	/**
	 * True when the parent territory's current faction is its default faction.
	 */
	public boolean isFactionControlled() {
		return mParent.getDefaultFaction() == mParent.getCurrentFaction();
	}
}
