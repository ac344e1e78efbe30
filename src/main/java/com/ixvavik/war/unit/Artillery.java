/*
 * Artillery unit of type 9, whose properties for the STANDARD_1942 board are registered once when
 * the class loads.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

public class Artillery extends Unit {

	static {
		putUnitProperties(Board.Type.STANDARD_1942,	9,		new Unit.Properties(4,  1, 2, 2));
	}
	
	public Artillery(int id, Territory t, Faction owner) {
		super(id, 9, t, owner);
	}
	
}
