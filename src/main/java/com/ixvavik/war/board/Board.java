/*
 * Holds the board's territories, neutral labels and cities as arrays set after construction, and
 * answers lookups by linear search over them. Threat calculation first clears every territory's
 * threat, then for each target runs travelBack from that target before asking it to doThreat with
 * its own unit list held locked. The all-territory form then rescales the results into the 0 to 1
 * range. travelBack always clears every territory's travel data first, so the results of one
 * search never mix with another's.
 */
package com.ixvavik.war.board;

import com.ixvavik.war.game.Faction;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class Board {
	public final static int SIZE_WIDTH = 3600;
	public final static int SIZE_HEIGHT = 1600;

	private Territory[] mTerritories;
	private Neutral[] mNeutrals;
	private City[] mCities;
	
	private boolean mTravelIgnoreEnemies = false;
	
	public Territory[] getTerritories() { return mTerritories; }
	public void setTerritories(Territory[] t) { mTerritories = t; }
	
	/**
	 * Matches on the territory's own ID, not its array index, and returns null when no territory
	 * has that ID.
	 */
	public Territory getTerritory(int id) {
		for(Territory t : mTerritories) {
			if(t.getID() == id) return t;
		}
		
		return null;
	}
	
	/**
	 * Walks every territory's unit list in turn and returns the first unit with the ID, or null if
	 * none has it.
	 */
	public Unit getUnit(int id) {
		for(Territory t : mTerritories) {
			List<Unit> units = t.getUnits();
			for(Unit u : units) {
				if(u.getID() == id) return u;
			}
		}
		
		return null;
	}
	
	public void setNeutrals(Neutral[] ns) { mNeutrals = ns; }
	public Neutral[] getNeutrals() { return mNeutrals; }
	
	public City[] getCities() { return mCities; }
	/**
	 * Compares by reference with each city's parent and returns the first match, or null for a
	 * territory without a city.
	 */
	public City getCity(Territory t) {
		for(City city : mCities) {
			if(city.getParent() == t) return city;
		}
		
		return null;
	}
	public void setCities(City[] cs) { mCities = cs; }
	
	public void setTravelIgnoreEnemies(boolean ignoreEnemies) { mTravelIgnoreEnemies = ignoreEnemies; }
	public boolean travelIgnoreEnemies() { return mTravelIgnoreEnemies; }

	/**
	 * A null start is a no-op; otherwise the whole board's travel state is cleared before the
	 * search starts from start, passing next, the cost method and the starting cost through.
	 */
	public void travelBack(Unit u, Territory start, Territory next,
			int startCost, int costMethod) {
		if(start == null) return;
		
		clearTravelBack();
		start.travelBack(u, next, costMethod, startCost);
	}
	
	private void clearTravelBack() {
		for(Territory t : mTerritories) {
			t.clearTravelBack();
		}
	}
	
	public void calculateThreat(Faction threatFaction, Territory target) {
		clearThreat();
		// The target's first link supplies the next territory, so a target with an empty link
		// array throws ArrayIndexOutOfBoundsException.
		travelBack(null, target, target.getLinks()[0].mTerritory, 0, Territory.TRAVEL_COST_DISTANCE);
		List<Unit> units = target.getUnits();
		synchronized(units) {
			target.doThreat(threatFaction, target, units);
		}
	}
	
	public void calculateThreat(Faction threatFaction) {
		clearThreat();
		for(Territory target : mTerritories) {
			travelBack(null, target, target.getLinks()[0].mTerritory, 0, Territory.TRAVEL_COST_DISTANCE);
			List<Unit> units = target.getUnits();
			synchronized(units) {
				target.doThreat(threatFaction, target, units);
			}
		}
		// Only the all-territory form rescales; the single-target form leaves raw threat values.
		normalizeThreat();
	}
	
	/**
	 * Linear rescale into 0 to 1: with a lowest threat of 2 and a highest of 6 the factor is 0.25,
	 * so 2 becomes 0, 4 becomes 0.5 and 6 becomes 1.
	 */
	private void normalizeThreat() {
		float minThreat = Float.MAX_VALUE;
		float maxThreat = Float.MIN_VALUE;
		for(Territory t : mTerritories) {
			if(t.getThreat() < minThreat) minThreat = t.getThreat();
			if(t.getThreat() > maxThreat) maxThreat = t.getThreat();
		}
		
		float factor = 1f/(maxThreat-minThreat);
		
		// When every territory has the same threat the spread is zero and the factor is infinite,
		// so the values are left unscaled.
		if(Float.isInfinite(factor) || Float.isNaN(factor)) return;
		
		for(Territory t : mTerritories) {
			t.setThreat((t.getThreat()-minThreat)*factor);
		}
	}
	
	private void clearThreat() {
		for(Territory t : mTerritories) {
			t.clearThreat();
		}
	}
	
	/**
	 * Counts only land territories whose current faction is the given one; water is skipped
	 * whatever its owner.
	 */
	public int getTerritoryCount(Faction faction) {
		int sum = 0;
		
		for(Territory t : mTerritories) {
			if(t.isWater()) continue;
			if(t.getCurrentFaction() == faction) sum++;
		}
		
		return sum;
	}
}
