package com.ixvavik.war.unit;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.replay.TurnEventMove;
import com.ixvavik.war.replay.TurnEventMultiple;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.ui.BoardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Transport extends Unit {
	
	public static final int ATTACK = 0;
	public static final int DEFENSE = 0;
	public static final int MOVE = 2;
	public static final int COST = 7;
	
	private static final int CAPACITY = 2;
	
	// always sorted in desc order
	private final List<Unit> mUnits;
	// unloaded units, for units that can finish their move since they unloaded
	private final List<Unit> mUnloaded;
	/**
	 * Fixed slot per cargo unit, indexed like UNIT_LOCATION. A unit keeps its slot when the other
	 * one leaves.
	 */
	private final Unit[] mUnitPositions;
	/**
	 * Maps a draw territory to the number of units loaded there from land that is not linked to
	 * the transport's territory.
	 */
	private final HashMap<Territory, Integer> mLoadZones; 
	
	/**
	 * One offset per slot, so the length must match CAPACITY.
	 */
	private static final Point UNIT_LOCATION[] = {
		new Point(12, 12),
		new Point(-19, -19)
	};

	public Transport(int id, Territory territory, Faction owner) {
		super(id, TYPE_TRANSPORT, territory, owner);

		mUnits = Collections.synchronizedList(new ArrayList<Unit>(CAPACITY));
		mUnloaded = Collections.synchronizedList(new ArrayList<Unit>(CAPACITY));
		mUnitPositions = new Unit[CAPACITY];
		Arrays.fill(mUnitPositions, null);
        
		mLoadZones = new HashMap<Territory, Integer>(3);
	}

	@Override
	public void updateRollValue(boolean attacking) {
		super.updateRollValue(attacking);

		GameActivity.getGame().updateUnitRollValues(mUnits);
	}
	
	public int numEmptySpots() {
		return CAPACITY - numFullSpots();
	}

	public int numFullSpots() {
		// Example: one unit aboard and one unloaded gives 2 full spots and 0 empty ones.
		return mUnits.size() + mUnloaded.size();
	}
	
	public List<Unit> getCargo() {
		return mUnits;
	}
	
	public List<Unit> getUnloaded() {
		return mUnloaded;
	}

	public List<Unit> getAttackCargo(Faction attackingFaction, boolean removeCargo, boolean includeSelected) {
		List<Unit> attackCargo = new ArrayList<Unit>();
		
		for(Unit u : mUnits) {
			// only units of the attacking faction, selected ones only when asked
			if(u.getOwner() == attackingFaction && (includeSelected || !u.isSelected())) {
				attackCargo.add(u);
			}
		}
		
		if(removeCargo) {
			// transport is the attacker and leaving with owner cargo, so clear
			synchronized(mUnits) {
				mUnits.removeAll(attackCargo);
			}
			
			// remove from position lookup; cargo that stays aboard keeps its slot
			for(int i = 0; i < mUnitPositions.length; ++i) {
				// Cargo that stays aboard keeps its slot, so its drawn position does not jump.
				if(attackCargo.contains(mUnitPositions[i])) {
					mUnitPositions[i] = null;
				}
			}
		}
		
		return attackCargo;
	}
	
	public boolean hasUnloaded() {
		return mUnloaded.size() > 0;
	}
	
	public boolean landUnit(Unit unit) {
		if(canLand(unit)) {
			Log.v("war", "landUnit (" + mUnits.size() + "): " + unit);

			unit.setCargo(true);
			unit.setCargoParent(this);
			
			synchronized(mUnits) {
				mUnits.add(unit);
			}
			
			for(int i = 0; i < mUnitPositions.length; ++i) {
				if(mUnitPositions[i] == null) {
					mUnitPositions[i] = unit;
					break;
				}
			}
			
			synchronized(mUnits) {
				Collections.sort(mUnits);
				Collections.reverse(mUnits);
			}
			
			updateCargoLocation();
			
			// if we are unloading, remove from removed list since we are back in
			// business
			synchronized(mUnloaded) {
				mUnloaded.remove(unit);
			}
			
			// unit is loading in place, add load zone entry
			if(!unit.getTerritory().isWater() && unit.getLastTerritory() == unit.getTerritory()) {
				if(unit.getTerritory().getLink(getTerritory()) == null) {
					// first load zone created, so set anchor
					if(getAnchorTerritory() == null) {
						Log.v("war", "set anchor: " + getDrawTerritory());
						setAnchorTerritory(getDrawTerritory());
					}
					
					Log.v("war", "increment load zone");
					// The count is keyed by the current draw territory.
					mLoadZones.put(getDrawTerritory(), getLoadZoneValue(getDrawTerritory()) + 1);
				}
			}
			
			// check out again
			if(getLoadZoneTotal() == 0) {
				Log.v("war", "landUnit clear anchor no load zone");
				setAnchorTerritory(null);
			}
			
			return true;
		}
		return false;
	}
	
	public boolean removeUnit(Unit unit) {
		boolean result = false;
		synchronized(mUnits) {
			result = mUnits.remove(unit);
		}
		
		synchronized(mUnloaded) {
			mUnloaded.remove(unit);
		}

		if(result) {
			unit.setCargo(false);

			// remove from position lookup
			for(int i = 0; i < mUnitPositions.length; ++i) {
				if(mUnitPositions[i] == unit) {
					mUnitPositions[i] = null;
				}
			}
			
			// A unit dropped on land away from its own territory is kept as unloaded so it can
			// finish its move or reboard.
			if(!unit.getDrawTerritory().isWater() && unit.getDrawTerritory() != unit.getTerritory()) {
				Log.v("war", "unloaded: " + unit + " -> " + unit.getDrawTerritory());
				synchronized(mUnloaded) {
					mUnloaded.add(unit);
				}
			}
			
			// if we are removing at our current location AND there was no
			// adjacent link
			if(unit.getDrawTerritory() == unit.getTerritory()) {
				if(unit.getTerritory().getLink(getTerritory()) == null) {
					int entry = getLoadZoneValue(getDrawTerritory());

					Log.v("war", "decrement load zone " + entry + "-1");
					
					if(entry == 1) {
						mLoadZones.remove(getDrawTerritory());
					}
					else {
						mLoadZones.put(getDrawTerritory(), entry - 1);
					}
				}
			}
		}

		// check out again
		if(getLoadZoneTotal() == 0) {
			setAnchorTerritory(null);
			Log.v("war", "removeUnit clear anchor no load zone");
		}
		else {
			Log.v("war", "rem unit, unloaded = " + mUnloaded.size());
		}
		
		return result;
	}
	
	@Override
	public void territorySwap(Territory to, Territory from) {
		super.territorySwap(to, from);
		
		for(Unit u : mUnits) {
			// Selected cargo is being dragged on its own, so it does not follow the transport.
			if(!u.isSelected()) {
				u.territorySwap(to, u.getLastTerritory());
				u.setLastTerritory(to);
			}
		}
	}
	
	@Override
	public boolean isValidStrike(Territory target, boolean requireHostile) {
		// two load zones, restrict further movement
		if(getLoadZoneTotal() == 2) {
			// only allow land territories
			if(target != getLastTerritory() && target.isWater()) {
				return false;
			}
			
			// and only when adjacent
			if(target != getLastTerritory() && target.getLink(getLastTerritory()) == null) {
				return false;
			}
		}
		
		return super.isValidStrike(target, requireHostile);
	}
	
	@Override
	public boolean isValidManeuver(Territory territory) {
		// two load zones, restrict further movement
		if(getLoadZoneTotal() == 2) {
			// only allow land territories
			if(territory != getLastTerritory() && territory.isWater()) {
				return false;
			}
			
			// and only when adjacent
			if(territory != getLastTerritory() && territory.getLink(getLastTerritory()) == null) {
				return false;
			}
		}
		
		return super.isValidManeuver(territory);
	}
	
	@Override
	public boolean canRetreat() {
		// cannot leave if outstanding unloads
		return super.canRetreat() && mUnloaded.size() == 0;
	}
	
	private int getLoadZoneValue(Territory territory) {
		Integer entry = mLoadZones.get(getDrawTerritory());

		entry = entry == null ? 0 : entry;
		
		return entry;
	}
	
	/**
	 * Counts distinct zones, not units. Two units loaded at the same draw territory give 1.
	 */
	private int getLoadZoneTotal() {
		int i = 0;
		for(Map.Entry<Territory, Integer> e : mLoadZones.entrySet()) {
			++i;
		}
		return i;
	}
	
	public boolean canLand(Unit unit) {
		boolean result = false;

		// no planes allowed
		if(unit.isAirType()) {
			result = false;
		}
		else if(unit.isWaterType()) {
			result = false;
		}
		// if we can unload it, we can load it
		else if(mUnloaded.contains(unit)) {
			result = true; 
		}
		// no spots, return false
		else if(numEmptySpots() == 0) {
			result = false;
		}
		// infantry will always work then
		else if(unit.getType() == TYPE_INFANTRY) {
			result = true;
		}
		// can get at least one, count on infantry to fill up later
		else if(numEmptySpots() == CAPACITY) {
			result = true;
		}
		// one spot, no tank present, take the chance
		else if(!Unit.containsType(mUnits, TYPE_TANK) && !Unit.containsType(mUnloaded, TYPE_TANK)) {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void setDrawLocation(float x, float y) {
		super.setDrawLocation(x, y);
		
		updateCargoLocation();
	}

	@Override
	public void setDrawTerritory(Territory next, boolean forcePath) {
		super.setDrawTerritory(next, forcePath);
		
		for(Unit u : mUnits) {
			// avoid dialog animating here
			if(!u.isSelected()) {
				u.setDrawTerritory(next, forcePath);
			}
		}
	}
	
	@Override
	public void createReplayMove() {
		// create root of turn
		TurnEventMultiple root = new TurnEventMultiple();
		root.addEvent(new TurnEventMove(getID(), getDrawTargetLocation()));

		// add every cargo
		for(Unit cargo : mUnits) {
			root.addEvent(new TurnEventMove(cargo.getID(), cargo.getDrawTargetLocation()));
		}
		
		// add this root to replay state
		GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(root);
	}
	
	private void updateCargoLocation() {
		for(int i = 0; i < mUnitPositions.length; ++i) {
			if(mUnitPositions[i] != null) {
				// Cargo still on the transport's territory gets setLocation. Cargo that has moved
				// off it only has its draw location changed.
				if(mUnitPositions[i].getTerritory() == this.getTerritory()) {
					mUnitPositions[i].setLocation(
							getDrawLocation().x + UNIT_LOCATION[i].x,
							getDrawLocation().y + UNIT_LOCATION[i].y); 
				}
				else {
					mUnitPositions[i].setDrawLocation(
							getDrawLocation().x + UNIT_LOCATION[i].x,
							getDrawLocation().y + UNIT_LOCATION[i].y); 
				}
			}
		}
		
		for(Unit u : mUnloaded) {
			// Unloaded units are no longer in a slot, so they are only told where the transport is
			// drawn.
			u.cargoParentMoved(this.getDrawLocation().x, this.getDrawLocation().y);
		}
	}
	
	@Override
	public void drawOnScreen(Canvas canvas, int posX, int posY, float scale, int count, int drawMode) {
		super.drawOnScreen(canvas, posX, posY, scale, count, drawMode);
		
		// outlined cargo, drawing above parent
		// this shows others already loaded since we draw before loading
		// the selected unit
		if((drawMode & DRAW_FLAG_ICON) != 0) {
			for(int i = 0; i < mUnitPositions.length; ++i) {
				if(mUnitPositions[i] != null && !mUnitPositions[i].isSelected()) {
					// Offsets scale with the view. Example: at scale 2, slot 1 is drawn 38 pixels
					// left of and above the transport.
					int x = (int)(posX + UNIT_LOCATION[i].x * scale);
					int y = (int)(posY + UNIT_LOCATION[i].y * scale);
					
					mUnitPositions[i].drawOnScreen(canvas, x, y, scale, 1, DRAW_FLAG_ICON | DRAW_FLAG_WARNINGS);
				}
			}
		}
	}
	
	@Override
	public void onRemove() {
		super.onRemove();
		
		// cancel reinforcement of the cargo
		for(Unit u : mUnits) {
			GameActivity.getInterfaceView().reinforceCancelled(u);
		}
	}
	
	@Override
	public void commitLocation() {
		// Committing ends all unload and load-zone tracking for the move, before the base class
		// commits.
		synchronized(mUnloaded) {
			mUnloaded.clear();
		}
		
		mLoadZones.clear();
		
		super.commitLocation();
	}
	
	@Override
	public void battleReset() {
		super.battleReset();
	}

	@Override
	public int compareTo(Unit unit) {
		int result = super.compareTo(unit);
		
		// On a tie, the first cargo unit owned by another faction decides the order. Otherwise the
		// transport with more empty spots returns -1.
		if(result == 0) {
			// if sort is equal, check the cargo for enemy units
			Transport other = (Transport)unit;

			for(Unit u : mUnits) {
				if(u.getOwner() != getOwner()) {
					return u.compareTo(unit);
				}
			}
			
			// all friendly or all empty cargo, check number of spots
			if(numEmptySpots() == other.numEmptySpots()) {
				return 0;
			}
			
			return (numEmptySpots() > other.numEmptySpots() ? -1 : 1);
		}
		
		return result;
	}

	@Override
	public boolean singleStackAttack() {
		return (numFullSpots() > 0 ? true : false);
	}

	@Override
	public void update(int deltaMS) {
		super.update(deltaMS);

		for(Unit cargo : mUnits) {
			cargo.update(deltaMS);
		}
	}
	
	public void clearCasualtyCargo() {
		// casualty cargo on transport
		for(Unit cargo : mUnits) {
			// casualty, when player hits done, queue removal
			cargo.setCasualty(true);
			BoardView.clearCasualty(cargo.getLastTerritory(), cargo);		
		}

		// casualty cargo on land territory due to cleared transport
		for(Unit cargo : mUnloaded) {
			// casualty, when player hits done, queue removal
			cargo.setCasualty(true);
			BoardView.clearCasualty(cargo.getDrawTerritory(), cargo);		
		}
		
		// update combat marks where unloaded units were
		for(Unit u : mUnloaded) {
			// Each unloaded unit's territory stays marked only if its owner has more than one unit
			// there. A nonzero delta means the mark changed.
			final int delta = u.getDrawTerritory().setMarkedForCombat(u.getDrawTerritory().numFriendly(u.getOwner(), -1) > 1);
			if(delta != 0) {
				GameActivity.getGame().adjustCombatRequired(u.getDrawTerritory(), (delta > 0));
			}
		}		
	}

	@Override
	public void onSave(List<Integer> data) {
		super.onSave(data);

		// cargo units
		data.add(mUnits.size());
		for(int i = 0; i < mUnits.size(); ++i) {
			data.add(SaveWar.getID(mUnits.get(i)));
		}

		// cargo slot positions
		data.add(mUnitPositions.length);
		for(int i = 0; i < mUnitPositions.length; ++i) {
			data.add(SaveWar.getID(mUnitPositions[i]));
		}

		// unloaded cargo
		data.add(mUnloaded.size());
		for(int i = 0; i < mUnloaded.size(); ++i) {
			data.add(SaveWar.getID(mUnloaded.get(i)));
		}

		// unit boarding zones
		data.add(mLoadZones.size());
		for(Map.Entry<Territory, Integer> zone : mLoadZones.entrySet()) {
			data.add(SaveWar.getID(zone.getKey()));
			data.add(zone.getValue());
		}
	}
	
	@Override
	public int onRestorePassTwo(int[] data, int i) {
		i = super.onRestorePassTwo(data, i);

		final Board board = GameActivity.getGame().getBoard();

		// cargo
		final int numCargo = data[i++];
		for(int e = 0; e < numCargo; ++e) {
			// Units are looked up by id in pass two, after every unit exists on the board.
			mUnits.add(board.getUnit(data[i++]));
		}
		
		// cargo slot positions
		final int numCargoPos = data[i++];
		for(int e = 0; e < numCargoPos; ++e) {
			// skip empty slots
			final int id = data[i++];
			// A slot is filled only within the array bounds, so a longer saved slot list is read
			// but ignored.
			if(id != -1 && e < mUnitPositions.length) {
				mUnitPositions[e] = board.getUnit(id);
			}
		}
		
		// unloaded cargo
		final int numUnloaded = data[i++];
		for(int e = 0; e < numUnloaded; ++e) {
			mUnloaded.add(board.getUnit(data[i++]));
		}
		
		// load zones
		final int numZones = data[i++];
		for(int e = 0; e < numZones; ++e) {
			mLoadZones.put(board.getTerritory(data[i++]), data[i++]);
		}
		
		return i;
	}
	
	@Override
	public void onSendPassTwo(List<Byte> data) {
		super.onSendPassTwo(data);

		// count, cargo
		data.add((byte)mUnits.size());
		for(int i = 0; i < mUnits.size(); ++i) {
			Util.addInteger(data, SaveWar.getID(mUnits.get(i)));
		}
		
		// cargo slot positions
		data.add((byte)mUnitPositions.length);
		for(int i = 0; i < mUnitPositions.length; ++i) {
			Util.addInteger(data, SaveWar.getID(mUnitPositions[i]));
		}
	}
	
	@Override
	public int onReceivePassTwo(byte[] data, byte version, int i) {
		i = super.onReceivePassTwo(data, version, i);

		final Board board = GameActivity.getGame().getBoard();

		// cargo
		final int numCargo = data[i++];
		int id;
		for(int e = 0; e < numCargo; ++e) {
			// Each id is 4 bytes, which matches Util.addInteger in onSendPassTwo.
			id = Util.getInteger(data, i); i += 4;
			Log.v("war", "onReceive Transport unit(" + e + ") [id: " + id + "] =>" + board.getUnit(id));
			mUnits.add(board.getUnit(id));
		}
		
		// cargo slot positions
		final int numCargoPos = data[i++];
		for(int e = 0; e < numCargoPos; ++e) {
			id = Util.getInteger(data, i); i += 4;
			if(e < mUnitPositions.length) {
				mUnitPositions[e] = board.getUnit(id);
			}
		}

		return i;
	}
}
