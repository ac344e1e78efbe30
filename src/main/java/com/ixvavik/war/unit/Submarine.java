/*
 * Submarine unit that adds two flags, submerged and surprise-fired, both cleared when it is built;
 * the surprise flag resets each round and the submerged flag after each battle, and both are saved
 * after the base unit's fields.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.save.SaveWar;

import java.util.List;

public class Submarine extends Unit {
	
	public static final int ATTACK = 2;
	public static final int DEFENSE = 1;
	public static final int MOVE = 2;
	public static final int COST = 6;

	private boolean mSubmerged;
	private boolean mSurpriseFired;
	
	public Submarine(int id, Territory territory, Faction owner) {
		super(id, TYPE_SUBMARINE, territory, owner);
		setSubmerged(false);
		setSurpriseFired(false);
	}

	public boolean isSubmerged() {
		return mSubmerged;
	}

	public void setSubmerged(boolean submerged) {
		this.mSubmerged = submerged;
	}
	public boolean didSurpriseFire() {
		return mSurpriseFired;
	}

	public void setSurpriseFired(boolean fired) {
		this.mSurpriseFired = fired;
	}
	
	@Override
	public void roundReset() {
		super.roundReset();
		// reset surprise
		setSurpriseFired(false);
	}

	@Override
	public void battleReset() {
		super.battleReset();
		// surface again once the battle is over
		setSubmerged(false);
	}
	
	@Override
	public void onSave(List<Integer> data) {
		super.onSave(data);

		// Order must match onRestore, which reads submerged and then surprise-fired after the base
		// fields.
		data.add(SaveWar.getValue(mSubmerged));
		data.add(SaveWar.getValue(mSurpriseFired));
	}

	@Override
	public int onRestore(int[] data, int i) {
		i = super.onRestore(data, i);

		mSubmerged = SaveWar.fromValue(data[i++]);
		mSurpriseFired = SaveWar.fromValue(data[i++]);
		
		// Returns the index just past these two values so reading can continue from there.
		return i;
	}
}
