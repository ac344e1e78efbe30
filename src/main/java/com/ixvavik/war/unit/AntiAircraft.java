package com.ixvavik.war.unit;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;

public class AntiAircraft extends Unit {

	static {
		// Key 10 must match the type passed to the superclass constructor.
		putUnitProperties(Board.Type.STANDARD_1942,	10,	new Unit.Properties(5,  1, 0, 0));
	}
	
	public AntiAircraft(int id, Territory t, Faction owner) {
		super(id, 10, t, owner);
	}

	@Override
	protected boolean isValidStrike(Territory t, boolean conquer) {
		// The last territory is always a valid strike target.
		if (t == getLastTerritory()) {
			return true;
		} else {
			// No other strike targets during the strike stage.
			if (GameActivity.getGame().getCurrentStage() == Game.STAGE_STRIKE) {
				return false;
			} else {
				return super.isValidStrike(t, conquer);
			}
		}
	}
	
}
