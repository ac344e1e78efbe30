package com.ixvavik.war.unit;

import android.graphics.Canvas;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.ui.BoardView;

import java.util.List;

public class Tank extends Unit {
	
	public static final int ATTACK = 3;
	public static final int DEFENSE = 3;
	public static final int MOVE = 2;
	public static final int COST = 6;
	
	/**
	 * The territory whose blitz was last cleared. canBlitzThrough refuses it until the draw
	 * territory changes.
	 */
	private Territory mBlitzCleared = null;
	
	public Tank(int id, Territory territory, Faction owner) {
		super(id, TYPE_TANK, territory, owner);
	}
	
	@Override
	public void applyStrike(Territory hit, Territory lastVictory) {
		super.applyStrike(hit, lastVictory);

		Log.v("war", "tankStrike: " + hit);
		
		// stop here if tank is cargo
		if(getCargoParent() != null) {
			return;
		}
		
		// ignore hits on the way back while blitzing
		if(getAnchorTerritory() == hit) {
			return;
		}
		
		// nothing to do if already anchored or the territory was just hit
		if(getAnchorTerritory() != null || hit == lastVictory) {
			return;
		}

		if(hit.isHostile(this)) {
			// quick reference to see if there are defenders
			int numDefenders = hit.numFriendly(hit.getCurrentFaction(), -1);

			// trace the way back from the hit territory
			GameActivity.getGame().getBoard().travelBack(this, hit, getTerritory(), 0, Territory.TRAVEL_COST_DISTANCE);
			
			// A travel-back cost of 1 means the hit territory is adjacent to the tank's territory.
			// A higher cost means the drag passed through at least one other territory.
			final boolean onStep = (getTerritory().getTravelBackCost() == 1);
			
			Log.v("war", "onStep [" + onStep + "] -> " + getTerritory().getTravelBack().mTerritory);

			if(onStep) {
				// blitz if a factory or no defenders on territory
				if(hit.isFactory() || numDefenders != 0) {
					// stay put and clear defenders
				}
				// not factory and no defenders, blitz
				else {
					doBlitz(hit);
				}
			}
			// at least 2 away from the friendly territory, so set blitz back
			// one from our current position
			else if(getAnchorTerritory() == null) {
				// get the previous link as where to anchor blitz
				Territory previous = getTerritory().getTravelBack().mTerritory;

				// if previous is hostile, use it to anchor
				if(previous.isHostile(this)) {
					doBlitz(previous);
				}
			}
		}
	}
	
	@Override
	public void setDrawTerritory(Territory next, boolean forcePath) {
		// Any move to a new draw territory lifts the block on the last cleared blitz territory.
		if(next != getDrawTerritory()) {
			mBlitzCleared = null;
		}
		super.setDrawTerritory(next, forcePath);
	}
	
	public void clearBlitz(Territory territory) {
		Log.v("war", "clearBlitz " + territory);

		// no longer blitzing here
		mBlitzCleared = territory;
		territory.addBlitzCount(-1);
		
		// clear mark
		final int delta = territory.setMarkedForCombat(territory.numFriendly(getOwner(), -1) > 0);
		if(delta != 0) {
			GameActivity.getGame().adjustCombatRequired(territory, (delta > 0));
		}
		
		// reset anchor
		setAnchorTerritory(null);
	}
	
	/**
	 * Only one territory is anchored at a time. Any earlier anchor is released through clearBlitz
	 * before the new one is counted and marked.
	 */
	private void doBlitz(Territory target) {
		Log.v("war", "doBlitz " + target);

		// clear any previous anchor first
		if(getAnchorTerritory() != null) {
			clearBlitz(getAnchorTerritory());
		}
		
		// this shouldn't happen since we clear the anchor above
		if(target != getAnchorTerritory()) {
			target.addBlitzCount(1);
		}
		
		// tank blitz, mark the territory so it is added to the combat queue
		final int delta = target.setMarkedForCombat(true);
		if(delta != 0) {
			GameActivity.getGame().adjustCombatRequired(target, (delta > 0));
		}
		
		// set the target as the anchor so we can clear
		setAnchorTerritory(target);
	}
	
	public boolean canBlitzThrough(Territory territory) {
		// don't let tank blitz across blitz cleared territory
		if(territory == mBlitzCleared) {
			return false;
		}
		
		// also don't let tank blitz across enemy factory
		if(territory.isFactory()) {
			return false;
		}
		
		// also don't blitz through occupied territory
		if(territory.numFriendly(territory.getCurrentFaction(), -1) > 0) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void drawTrail(Canvas canvas, BoardView boardView) {
		super.drawTrail(canvas, boardView);
		
		// we are dragging, and passed territory to attack, show blitz trail
		if(isSelected() && getAnchorTerritory() != null && getDrawTerritory() != getAnchorTerritory()) {
			getAnchorTerritory().markDrawBlitz();
		}
	}

	@Override
	public void onSave(List<Integer> data) {
		super.onSave(data);

		// Stored as a territory id. onRestore resolves it through the board after the base fields.
		data.add(SaveWar.getID(mBlitzCleared));
	}
	
	@Override
	public int onRestore(int[] data, int i) {
		i = super.onRestore(data, i);

		final Board board = GameActivity.getGame().getBoard();

		mBlitzCleared = board.getTerritory(data[i++]);
		
		return i;
	}
}
