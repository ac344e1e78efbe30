/*
 * Moves one AI unit into a target territory as a planning goal: the constructor, evaluateValue,
 * evaluateCost and evaluatePriority score the move, and commit records it so later scoring sees
 * the territory as already reinforced. Scoring rests on the static getTerritoryRating, which mixes
 * city value, threat, income, borders, queued maneuvers and nearby transports into one number.
 * Transports are scored apart, from travel-back costs that Board.travelBack leaves on each
 * territory and that getBestLinkedWaterDistance reads back. After commit, update counts a timer
 * down during the maneuver stage, then relocates and animates the unit; reset undoes what commit
 * recorded.
 */
package com.ixvavik.war.ai;

import android.graphics.PointF;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Link;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.List;

/**
 * AI goal that moves one unit to mTarget; value and cost come from territory ratings, and the move
 * is animated during the maneuver stage once committed.
 */
public class GoalManeuver extends Goal {
	/**
	 * Countdown, in the same units as update's timeDelta, that commit loads before the unit is
	 * moved.
	 */
	private static final int TIMER_UNIT_MOVE = 300;
	
	private static final float CAPITAL_SAFE_AVOIDANCE_MULTIPLIER = 2.0f;
	
	/**
	 * Scoring factors used by getTerritoryRating and evaluateTransportValue; a factor below 1
	 * makes a move less attractive and one above 1 more attractive.
	 */
	private static final float ALLIED_TERRITORY_MULTIPLIER = 0.35f;
	private static final float ALLIED_TERRITORY_AIR_MULTIPLIER = 0.05f;
	private static final float NUM_BORDERS_MULTIPLIER = 0.4f;
	private static final float CAPITAL_ZONE_MULTIPLIER = 48.0f;
	private static final float FACTORY_ZONE_MULTIPLIER = 1.55f;
	private static final float INCOME_ZONE_MULTIPLIER = 1.25f;
	private static final float CAPITAL_ZONE_BASE = 8;
	private static final float LINKED_VALUE_MULTIPLIER = 0.1f;
	private static final float LANDING_ZONE_MULTIPLIER = 1.5f;
	private static final float HAS_ENEMY_MULTIPLIER = 0.05f;
	private static final float FRIENDLY_ZONE_MULTIPLIER = 0.1f;
	private static final float EMPTY_ZONE_MULTIPLIER = 1.5f;
	private static final float BOMBER_FRONT_LINE_MULTI = 0.01f;
	private static final float FIGHTER_LEAVE_CARGO_MULTIPLIER = 0.01f;
	private static final float UNIT_RATIO_BASE = 28.0f;
	private static final float TRANSPORT_ESCORT_MULTIPLIER = 40.0f;
	private static final float LAND_NEAR_TRANSPORT_MULTI = 2.0f;
	private static final float TRANSPORT_BAD_MOVE_MULTI = 0.05f;
	private static final float EMPTY_TRANSPORT_STRANDED_MULTI = 3.0f;
	private static final float STRANDED_UNIT_MOVE_TO_FACTORY_MULTI = 24.0f;
	
	private final Territory mTarget;
	private final Unit mUnit;
	/**
	 * Scanned only in the constructor to find units whose landing zone is mTarget.
	 */
	private final List<Unit> mUnitList;
	/**
	 * Stays 0 until commit sets it to TIMER_UNIT_MOVE; once update drives it below zero the move
	 * is done and update returns false from then on.
	 */
	private int mTimer = 0;
	private int mTerritoryLandingValue = 0;

	public GoalManeuver(Faction turn, Territory target, Unit unit, List<Unit> unitList) {
		super(turn);
		mTarget = target;
		mUnit = unit;
		mUnitList = unitList;
		
		// Sums the cost of non-cargo units whose valid landing zone is this target; evaluateValue
		// and evaluateCost use it for carriers.
		for (Unit u : mUnitList) {
			// Matches by identity, so only the exact Territory object returned as the landing zone
			// counts.
			if (u.getValidLandingZone() == mTarget) {
				if (!u.isCargo()) {
					mTerritoryLandingValue += Unit.getCost(u.getType());
				}
			}
		}
	}

	public Territory getTarget() {
		return mTarget;
	}
	
	public Unit getUnit() {
		return mUnit;
	}

	@Override
	public int getSortPriority() {
		// Transports (evaluateTransportValue casts them to Transport) get sort priority 2; all
		// other units get 1.
		if (mUnit.getType() == Unit.TYPE_TRANSPORT) {
			return 2;
		}
		return 1;
	}
	
	@Override
	protected float evaluateValue() {
		// A carrier with landing units here is valued only by their total cost, e.g. a total
		// of 20 gives 20 * 1.5 = 30, and evaluateCost returns 1 for it.
		if (mUnit.getType() == Unit.TYPE_CARRIER && mTerritoryLandingValue > 0) {
			return mTerritoryLandingValue * LANDING_ZONE_MULTIPLIER;
		}
		// Ordinary units get the full rating of the target with city distance included.
		if (mUnit.getType() != Unit.TYPE_TRANSPORT) {
			return getTerritoryRating(mTurn, mUnit, mUnit.getType(), mTarget, true);
		} else {
			return evaluateTransportValue();
		}
	}
	
	private float evaluateTransportValue() {
		// A transport only scores for moves onto water.
		if (!mTarget.isWater()) {
			return 0;
		}
		
		Transport transport = (Transport) mUnit;
		
		Board currentBoard = GameActivity.getGame().getBoard();
		Territory[] allTerritories = currentBoard.getTerritories();
		Territory lastTerritory = mUnit.getDrawTerritory();
		
		// Takes the first water neighbour of the current territory, or null when none exists, as
		// the second argument of the first travelBack.
		Territory tempLast = null;
		for (Link l : lastTerritory.getLinks()) {
			if (l.mTerritory.isWater()) {
				tempLast = l.mTerritory;
				break;
			}
		}
		// Enemies are ignored only while the distances below are computed and are restored further
		// down, also when no destination is found; the early return on non-water targets skips this
		// block.
		currentBoard.setTravelIgnoreEnemies(true);
		// Distances read by getBestLinkedWaterDistance in the loops below come from the
		// travel-back costs this call leaves on the board.
		currentBoard.travelBack(mUnit, lastTerritory, tempLast, 0, Territory.TRAVEL_COST_DISTANCE);
			
		Territory bestTarget = null;
		// Holds the smallest distance in the empty-transport branch but the highest
		// distance-weighted priority in the loaded branch.
		float bestDistanceN = Integer.MAX_VALUE;
		// Stays 1 when no destination is found, though that case returns 0 anyway.
		float n = 1;
			
		if (transport.numFullSpots() == 0) {
			// empty transport: head for the nearest coastal territory with units to pick up
			for (Territory t : allTerritories) {
				// Skips water, territories owned by another faction, and those with no friendly
				// units unless they hold a factory.
				if (t.isWater() || t.getCurrentFaction() != mTurn || ((t.numFriendly(mTurn, -1) == 0) && !t.isFactory())) {
					continue;
				}
				if (!GoalLoadTransport.allFriendly(t, mTurn, true) || t.isLandLocked()) {
					continue;
				}
				
				int tempD = getBestLinkedWaterDistance(t);
				// Both extreme distances are skipped, so a territory is only picked at a positive,
				// finite distance.
				if (tempD == 0 || tempD == Integer.MAX_VALUE) {
					continue;
				}
				
				if (bestTarget == null || tempD < bestDistanceN) {
					bestTarget = t;
					bestDistanceN = tempD;
				}
			}
	
			if (bestTarget != null) {
				// For example, 4 transportable units give n = 4 * 3 = 12.
				n = bestTarget.getTransportableCount() * EMPTY_TRANSPORT_STRANDED_MULTI;
			}
		} else {
			// loaded transport: head for the best enemy territory, strongly favouring nearby ones
			for (Territory t : allTerritories) {
				if (t.isWater() || t.getCurrentFaction().isAllied(mTurn)) {
					continue;
				}
				if (!GoalLoadTransport.allFriendly(t, mTurn, false) || !t.getCurrentFaction().isAllied(mTurn)) {
					int tempD = getBestLinkedWaterDistance(t);
					
					float priority = getTerritoryRating(mTurn, mUnit, mUnit.getType(), t, false);
					
					if (tempD == 0 || tempD == Integer.MAX_VALUE) {
						continue;
					}
					
					// Distance to the fifth power makes nearness dominate: a rating of 100 at
					// distance 2 gives 100 / 32 = 3.125, but at distance 3 only 100 / 243 ≈ 0.41.
					priority /= (float) (tempD * tempD * tempD * tempD * tempD);
					
					if (bestTarget == null || priority > bestDistanceN) {
						bestTarget = t;
						bestDistanceN = priority;
					}
				}
			}
			if (bestTarget != null) {
				// The chosen destination is re-rated with city distance included, which the
				// ranking pass left out.
				n = getTerritoryRating(mTurn, mUnit, mUnit.getType(), bestTarget, true);
			}
			n *= 8;
		}
		
		if (bestTarget == null) {
			currentBoard.setTravelIgnoreEnemies(false);
			return 0;
		}
		
		// Recomputes travel-back costs from the chosen destination, so the cost read from mTarget
		// next comes from this call, not the first.
		currentBoard.travelBack(mUnit, bestTarget, lastTerritory, 0, Territory.TRAVEL_COST_DISTANCE);
		currentBoard.setTravelIgnoreEnemies(false);
		
		float cost = mTarget.getTravelBackCost();
		
		// Clamping to 1 keeps small values from shrinking further; e.g. n = 12 with a cost of 3
		// gives 4.
		if (n < 1) {
			n = 1;
		}
		n /= cost;
		
		if (transport.numFullSpots() != 0) {
			// For example, 8 linked friendly units multiply n by 1 + 8 / 4 = 3.
			n *= (1 + (mTarget.numUnitsLinked(mTurn, -1, true) / 4.0f));
			
			// A loaded transport is cut to 5% when the target has more than twice as many linked
			// units as where it came from, or fewer than two linked escorts.
			if (mTarget.numUnitsLinked(mTurn, -1, false) > (mUnit.getLastTerritory().numUnitsLinked(mTurn, -1, true) * 2)) {
				n *= TRANSPORT_BAD_MOVE_MULTI;
			}
			else if (mTarget.numTransportEscortLinked(mTurn) < 2) {
				n *= TRANSPORT_BAD_MOVE_MULTI;
			}
		}
		
		return n;
	}
	
	/**
	 * Returns the smaller of the territory's own travel-back cost and those of its water
	 * neighbours, so it is only meaningful after a travelBack call has filled those costs.
	 */
	public static int getBestLinkedWaterDistance(Territory t) {
		int n = t.getTravelBackCost();
		for (Link l : t.getLinks()) {
			if (l.mTerritory.isWater()) {
				int tempD = l.mTerritory.getTravelBackCost();
				if (tempD < n) {
					n = tempD;
				}
			}
		}
		return n;
	}

	@Override
	protected float evaluateCost() {
		if (mUnit.getType() == Unit.TYPE_CARRIER && mTerritoryLandingValue > 0) {
			return 1;
		}
		if (mUnit.getType() == Unit.TYPE_TRANSPORT) {
			return 1;
		}
		// Cargo gets a huge cost, so evaluatePriority drops its ratio below 0.9 and to 0.
		if (mUnit.isCargo()) {
			return Integer.MAX_VALUE;
		}
		// Cost is the rating of the territory being left, so leaving a valuable place costs more.
		float y = getTerritoryRating(mTurn, mUnit, mUnit.getType(), mUnit.getDrawTerritory(), true);
		if (!mTarget.isWater() && !mUnit.getDrawTerritory().isWater()) {
			// Counts units maneuvering into the current territory plus units standing there with
			// no target; a sum of 1 multiplies the cost by 1.5, or 2.25 when the territory is not
			// all friendly.
			int sum = mUnit.getDrawTerritory().ai_getManeuverList().size();
			for (Unit u : mUnit.getDrawTerritory().getUnits()) {
				if (u.ai_getManeuverTarget() == null) {
					sum++;
				}
			}
			// leaving a territory with its last unit costs more
			if (sum == 1) {
				y *= LANDING_ZONE_MULTIPLIER;
				if (!GoalLoadTransport.allFriendly(mUnit.getDrawTerritory(), mTurn, true)) {
					y *= LANDING_ZONE_MULTIPLIER;
				}
			}
		}
		return y;
	}

	public static float getTerritoryRating(Faction turn, Unit unit, int type, Territory territory, boolean calculateCityDistance) {
		// Computed once with the flag set to true and reused by most checks below.
		boolean allFriendly = GoalLoadTransport.allFriendly(territory, turn, true);
		
		float v = GoalAttack.getTerritoryCityValue(turn, territory, calculateCityDistance);
		
		// Threat takes over from city value: v = 350 with threat 0.5 becomes 350 / 175 + 100 =
		// 102.
		if (territory.getThreat() >= 0.1f) {
			v = v / 175 + territory.getThreat() * 200;
		}
		
		if (!allFriendly) {
			v += territory.getIncome() * INCOME_ZONE_MULTIPLIER;
		}
		if (!allFriendly && territory.isFactory()) {
			v *= FACTORY_ZONE_MULTIPLIER;
		}
		
		// Spreads units out: with no queued maneuvers v is multiplied by 4, with 3 it is
		// unchanged, with 7 it is halved.
		v /= ((territory.ai_getManeuverList().size() + 1) / 4.0f);
		
		if (GameActivity.getGame().getBoard().getCity(territory) != null) {
			if (!allFriendly || territory.getThreat() > 0.2f) {
				v *= CAPITAL_ZONE_MULTIPLIER;
			}
		}

		// Territories with no units and no queued maneuvers reward ground units whose defence is
		// above 1.
		if (territory.getUnits().size() + territory.ai_getManeuverList().size() == 0) {
			if (Unit.getDefend(type) > 1 && !allFriendly && !Unit.isAirType(type) && ((!territory.isIsland() && !territory.isWater()) || territory.getIncome() > 0)) {
				v *= EMPTY_ZONE_MULTIPLIER;
			}
		}
		
		if (unit != null && unit.isCargo()) {
			// A fighter riding a carrier owned by this faction is pushed to stay, since any other
			// territory gets 1% of its value.
			if (type == Unit.TYPE_FIGHTER && unit.getCargoParent().getOwner() == turn) {
				if (territory != unit.getDrawTerritory()) {
					v *= FIGHTER_LEAVE_CARGO_MULTIPLIER;
				}
			}
		}
		
		if (!territory.isWater()) {
			if (allFriendly) {
				v *= FRIENDLY_ZONE_MULTIPLIER;
			}
			
			// When the capital is all friendly and threat is below 0.2, land moves are multiplied
			// by (1 + capital travel-back cost) * 2, e.g. a cost of 3 gives 8.
			if (unit != null && GoalLoadTransport.allFriendly(turn.getCapital().getParent(), turn, true) && turn.getCapital().getParent().getThreat() < 0.2f) {
				int tempD = turn.getCapital().getParent().getTravelBackCost();
				v *= (1 + tempD);
				v *= CAPITAL_SAFE_AVOIDANCE_MULTIPLIER;
			}
			
			if (territory.getCurrentFaction() != turn) {
				// Territory not held by this faction gets 0.35 (air 0.05), doubled to 0.7 (air
				// 0.1) while the capital is all friendly.
				if (GoalLoadTransport.allFriendly(turn.getCapital().getParent(), turn, true)) {
					v *= 2;
					v *= Unit.isAirType(type)? ALLIED_TERRITORY_AIR_MULTIPLIER : ALLIED_TERRITORY_MULTIPLIER;
				} else {
					v *= Unit.isAirType(type)? ALLIED_TERRITORY_AIR_MULTIPLIER : ALLIED_TERRITORY_MULTIPLIER;
				}
			}
			
			// For example, 3 border links give 0.5 + 1.2 = 1.7; none gives 0.5.
			float k = 0.5f + territory.numBorderLinks(turn) * NUM_BORDERS_MULTIPLIER;
			v *= k;
		}
		
		// Ground units that may need a ride value coastal spots next to transports twice as much
		// and coastal factories 24 times as much.
		if (shouldFindTransport(turn, unit, type, territory)) {
			boolean nearT = false;
			for (Link l : territory.getLinks()) {
				if (!l.mTerritory.isWater()) {
					continue;
				}
				if (l.mTerritory.ai_getReinforceList().contains(Unit.TYPE_TRANSPORT)) {
					nearT = true;
					break;
				}
				if (Unit.containsType(l.mTerritory.ai_getManeuverList(), Unit.TYPE_TRANSPORT)) {
					nearT = true;
					break;
				}
				if (unit != null) {
					if (l.mTerritory.getOpenTransports(unit).size() > 0) {
						nearT = true;
						break;
					}
				} else {
					if (Unit.containsType(l.mTerritory.getUnits(), Unit.TYPE_TRANSPORT)) {
						nearT = true;
						break;
					}
				}
			}
			if (nearT) {
				v *= LAND_NEAR_TRANSPORT_MULTI;
			}
			
			if (territory.isFactory() && !territory.isLandLocked()) {
				v *= STRANDED_UNIT_MOVE_TO_FACTORY_MULTI;
			}
		}
		
		if (type == Unit.TYPE_BOMBER && !GoalLoadTransport.allFriendly(territory, turn, false)) {
			v *= BOMBER_FRONT_LINE_MULTI;
		}
		
		// Warships are drawn to transports: a transport value of 20 with 2 non-transport
		// friendlies and 1 queued maneuver gives escorts (2 + 1 + 1) / 2 = 2, adding 40 * 20 / 2 =
		// 400.
		if (Unit.isWaterType(type) && type != Unit.TYPE_TRANSPORT) {
			float transportValue = getTransportValue(territory.getUnits(), territory);
			transportValue += getTransportValue(territory.ai_getManeuverList(), territory);
			
			territory.numTransportEscortLinked(turn);
			float escorts = (territory.numFriendly(turn, -1) - territory.numFriendly(turn, Unit.TYPE_TRANSPORT)) + territory.ai_getManeuverList().size() + 1;
			escorts /= 2.0f;
			
			float xv = TRANSPORT_ESCORT_MULTIPLIER * transportValue / escorts;
			v += xv;
			v += territory.numFriendly(turn, -1) + territory.ai_getManeuverList().size();
		}
		
		// Any enemy present cuts the rating to 5%.
		if (territory.numEnemy(turn, -1) > 0) {
			v *= HAS_ENEMY_MULTIPLIER;
		}
		
		return v;
	}

	/**
	 * Adds the cost of transports and their cargo, counting only those headed to or standing in
	 * this territory with no other target.
	 */
	private static float getTransportValue(List<Unit> units, Territory territory) {
		float s = 0;
		for (Unit u : units) {
			if (u.getType() != Unit.TYPE_TRANSPORT) {
				continue;
			}
			if (u.ai_getManeuverTarget() != null && u.ai_getManeuverTarget() != territory) {
				continue;
			}
			if (u.ai_getManeuverTarget() == null && u.getDrawTerritory() != territory) {
				continue;
			}
			s += Unit.getCost(Unit.TYPE_TRANSPORT);
			s += Unit.countValue(Unit.getCargo(u));
		}
		return s;
	}

	/**
	 * Only ground unit types qualify; with no unit the territory itself must be all friendly,
	 * otherwise the unit must not be cargo and must stand in an all-friendly territory with threat
	 * below 0.4.
	 */
	private static boolean shouldFindTransport(Faction owner, Unit unit, int type, Territory territory) {
		boolean sv = false;
		if (!Unit.isAirType(type) && !Unit.isWaterType(type)) {
			if (unit == null) {
				sv = GoalLoadTransport.allFriendly(territory, owner, true);
			} else if (!unit.isCargo() && GoalLoadTransport.allFriendly(unit.getDrawTerritory(), owner, true)) {
				if (unit.getDrawTerritory().getThreat() < 0.4f) {
					sv = true;
				}
			}
		}
		return sv;
	}

	/**
	 * Sums the strength of matching units in the territory and its queued maneuvers, then adds
	 * neighbours of the same medium, plus infantry and tanks on water next to a transport of this
	 * owner for land territories.
	 */
	private static float getTerritoryUnitsValue(Faction owner, int type, Territory territory, boolean allied) {
		
		float s = getUnitsValue(owner, type, territory, territory.getUnits(), allied);
		s += getUnitsValue(owner, type, territory, territory.ai_getManeuverList(), allied);
		
		{
			Link[] ll = territory.getLinks();
			// a single link means a dead end, so look at the neighbour's links instead
			if (ll.length == 1) {
				ll = ll[0].mTerritory.getLinks();
			}
			for (Link l : ll) {
				if (!territory.isWater() && l.mTerritory.isWater()) {

					if (Unit.containsType(l.mTerritory.getUnits(), Unit.TYPE_TRANSPORT, owner, false)) {
						// Next to a transport, tanks count twice as much as infantry.
						int t = Unit.countType(l.mTerritory.getUnits(), Unit.TYPE_INFANTRY) + Unit.countType(l.mTerritory.getUnits(), Unit.TYPE_TANK)*2;
						s += t;
					}
				} else if (territory.isWater() == l.mTerritory.isWater()) {
					s += getUnitsValueCombined(owner, type, l.mTerritory, allied);
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Neighbouring units of the requested side are weighted 0.1 when allied and 1.0 otherwise.
	 */
	private static float getUnitsValueCombined(Faction owner, int type, Territory territory, boolean allied) {
		float allyCoeff = 0.1f;
		float enemyCoeff = 1.0f;
		float s = getUnitsValue(owner, type, territory, territory.getUnits(), allied) * (allied ? allyCoeff : enemyCoeff);
		s += getUnitsValue(owner, type, territory, territory.ai_getManeuverList(), allied) * ((allied ? allyCoeff : enemyCoeff));
		return s;
	}

	private static float getUnitsValue(Faction owner, int type, Territory territory, List<Unit> vals, boolean allied) {
		float s = 0;
		for (Unit u : vals) {
			// Counts only units headed here, or standing here with no other target, on the
			// requested side.
			if (u.ai_getManeuverTarget() != null && u.ai_getManeuverTarget() != territory) {
				continue;
			}
			
			if (u.ai_getManeuverTarget() == null && u.getDrawTerritory() != territory) {
				continue;
			}
			
			if (u.getOwner().isAllied(owner) != allied) {
				continue;
			}
			float val;
			// Allied units count by attack, others by defence; battleships count twice.
			if (Unit.isAirType(type) || u.isAirType() || (Unit.isWaterType(type) == u.isWaterType())) {
				val = allied ? Unit.getAttack(u.getType()) : Unit.getDefend(u.getType());
				s += val;
				if (u.getType() == Unit.TYPE_BATTLESHIP) {
					s += val;
				}
			}
		}
		
		return s;
	}
	
	@Override
	protected float evaluateProbability() {
		return 1;
	}

	@Override
	protected float evaluatePriority() {
		// Cost is clamped to at least 1 so small costs do not inflate the ratio.
		float n = mCost;
		if (n < 1) {
			n = 1;
		}
		float r = mValue / n;
		
		// Ratios below 0.9 are dropped: value 45 with cost 50 gives 0.9 and is kept, 40 with cost
		// 50 gives 0.8 and becomes 0.
		if (r < 0.9f) {
			r = 0;
		}
		return r;
	}
	
	@Override
	public boolean update(Actor actor, int timeDelta, int stage) {
		// Works only in the maneuver stage after commit; once the timer goes negative later calls
		// return false.
		if (stage != Game.STAGE_MANEUVER || mTimer < 0) {
			return false;
		}
		mTimer -= timeDelta;
		if (mTimer < 0) {
			// The target position is computed before the unit moves, and the old position is
			// copied because setDrawLocation changes the draw location.
			PointF loc = mUnit.getAutomaticLocation(mTarget);
			PointF lastLoc = new PointF();
			lastLoc.set(mUnit.getDrawLocation().x, mUnit.getDrawLocation().y);
			{
				mUnit.setDrawLocation(loc.x, loc.y);
			}
			{
				mUnit.setDrawTerritory(mTarget, false);
				mUnit.applyLocation();
			}

			// animate from the old location to the new one
			if (!mUnit.isAnimateLocation() && !mUnit.drawnAt(lastLoc)) {
				actor.moveUnit(mUnit, lastLoc, mUnit.getDrawLocation());
				mUnit.setDrawLocation(lastLoc.x, lastLoc.y);
			}
		}
		// Returns true on each tick while the timer runs and on the tick the move happens.
		return true;
	}

	@Override
	public void commit() {
		// Records the move on both the unit and the target; the target's maneuver list feeds later
		// ratings and unit counts.
		mUnit.ai_setManeuverTarget(mTarget);
		mTarget.ai_addManeuverList(mUnit);
		mTimer = TIMER_UNIT_MOVE;
	}

	@Override
	public void reset() {
		// Undoes both records from commit but leaves mTimer as it is.
		mUnit.ai_setManeuverTarget(null);
		mTarget.ai_removeManeuverList(mUnit);
	}
	
	@Override
	public String toString() {
		return super.toString() + " : " + mUnit + " -> " + mTarget.getLabelOneLine();
	}

}
