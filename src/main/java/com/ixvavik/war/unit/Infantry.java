/*
 * Defines the infantry unit, with attack 1, defense 2, move 1 and cost 3, and leaves the
 * reinforcement check to the base unit unchanged.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

public class Infantry extends Unit {

	public static final int ATTACK = 1;
	public static final int DEFENSE = 2;
	public static final int MOVE = 1;
	public static final int COST = 3;

	public Infantry(int id, Territory territory, Faction owner) {
		super(id, TYPE_INFANTRY, territory, owner);
	}

	@Override
	protected boolean isValidReinforce(Territory territory) {
		return super.isValidReinforce(territory);
	}
}
