/*
 * Cruiser unit of type 11, whose properties for the STANDARD_1942 board are registered once when
 * the class loads.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

public class Cruiser extends Unit {

	static {
		putUnitProperties(Board.Type.STANDARD_1942,	11,		new Unit.Properties(12,  2, 3, 3));
	}
	
	public Cruiser(int id, Territory t, Faction owner) {
		super(id, 11, t, owner);
	}
	
}
