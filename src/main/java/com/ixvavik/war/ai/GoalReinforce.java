/*
 * Plans and carries out one AI purchase of a unit of a given type for a target territory. Value
 * and probability are fixed at 1 and cost is the unit's price, so evaluatePriority is the part
 * that differs between candidates. On water, when specialTransport allows it, that priority weighs
 * threat against the units waiting at the linked factory. Otherwise it sums distance-discounted
 * threat across the board and scales it by location, unit kind and stock on hand. commit records
 * the purchase and arms a timer, update places the unit when that timer runs out during the
 * reinforce stage, and reset clears the target's reinforce list.
 */
package com.ixvavik.war.ai;

import android.graphics.PointF;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Link;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.ui.ReinforceBar;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class GoalReinforce extends Goal {
	
	private static final float ALL_FRIENDLY_AIR_MULTI = 1.25f;					//when territory is all friendly, favor air units
	private static final float ALL_FRIENDLY_WATER_MULTI = 1.05f;				//when territory is all friendly, favor water units
	private static final float FACTORY_NO_GROUND_UNITS_MULTI = 8.0f;			//few transportable units and nothing reinforced yet, favor ground units
	private static final float SUBMARINE_ESCORT_MULTI = 0.65f;					//scales the priority of escort purchases for transports
	/**
	 * Boosts land purchases at the turn's capital territory, and water purchases whose linked
	 * factory is that capital territory.
	 */
	private static final float CAPITAL_MULTI = 1.75f;
	private static final float STRANDED_UNIT_TRANSPORT_MOD = 8.0f;				//how much to favor stranded units being transported
	
	
	private static final int TIMER_UNIT_PLACE = 600;							//how long to wait before placing the unit when reinforcing
	
	private final Territory mTarget;
	private final int mUnitType;
	/**
	 * Attacking units used to count transports for specialTransport and fighters for the carrier
	 * scaling; the goal keeps the list reference it was given.
	 */
	private final List<Unit> mAttackerUnitList;
	
	/**
	 * Countdown set by commit; update places the unit on the tick that drives it below zero and
	 * then stays idle while it is negative.
	 */
	private int mTimer = 0;
	
	public GoalReinforce(Faction turn, Territory target, int unitType, List<Unit> attackerUnitList) {
		super(turn);
		
		mTarget = target;
		mUnitType = unitType;
		mAttackerUnitList = attackerUnitList;
	}
	
	@Override
	protected float evaluateValue() {
		return 1.0f;
	}
	
	@Override
	protected float evaluateCost() {
		return Unit.getCost(mUnitType);
	}
	
	@Override
	protected float evaluateProbability() {
		return 1.0f;
	}
	
	
	
	
	
	@Override
	protected float evaluatePriority() {
		float threatFloor = 0.20f;
		float priority = 0.0f;
		
		// The water path is taken only when specialTransport says transport purchases for the
		// linked factory make sense now.
		if (mTarget.isWater() && specialTransport()) {
			//optimize water reinforcements
			boolean purchaseCombat = false;
			// A combat ship is wanted when numUnitsLinked reports any unit for this turn, or when
			// fewer than two escorts are linked and nothing has been reinforced here yet.
			if (mTarget.numUnitsLinked(mTurn, -1, false) > 0)
				purchaseCombat = true;
			else if (mTarget.numTransportEscortLinked(mTurn) < 2 && mTarget.getReinforceCount() == 0)
				purchaseCombat = true;
			
			// Threat is floored at 0.20 so that a quiet sea still gives a nonzero priority while
			// units wait at the factory.
			float threat = mTarget.getThreat();
			if (threat < threatFloor)
				threat = threatFloor;
			
			// Example: threat 0.5 and 3 transportable units give 0.5*3*8=12; a unit costing 6
			// divides this by 2, giving 6; 1 available plus 2 here gives (3)/2+1=2 by integer
			// division, giving 3.
			priority = threat * (float)mTarget.getLinkedFactory().getTransportableCount() * STRANDED_UNIT_TRANSPORT_MOD;
			priority /= (Unit.getCost(mUnitType) / 3.0f);
			priority /= (float)((GameActivity.getGame().getAvailableUnitCount(mUnitType) + Unit.countType(mTarget.getUnits(), mUnitType))/2 + 1);
			
			// A transport is only wanted when no combat purchase is called for; every other type
			// except the submarine is wanted only when one is.
			if (mUnitType == Unit.TYPE_TRANSPORT) {
				if (purchaseCombat)
					priority = 0.0f;
			} else if (mUnitType == Unit.TYPE_SUBMARINE) {
				if (!purchaseCombat)
					priority = 0.0f;
				else
					priority *= SUBMARINE_ESCORT_MULTI;
			} else if (mUnitType == Unit.TYPE_CARRIER) {
				priority = 0.0f;
			} else {
				if (!purchaseCombat)
					priority = 0.0f;
			}
			
		} else {
			if (mUnitType == Unit.TYPE_TRANSPORT)
				priority = 0.0f;
			else {
	
				// Fills each territory's fuzzy travel-back cost from the target before
				// the threat loop reads those costs; the second travelBack call below overwrites
				// them.
				GameActivity.getGame().getBoard().travelBack(null, mTarget, mTarget.getLinks()[0].mTerritory, 0, Territory.TRAVEL_COST_DISTANCE_FUZZY);
				
				Territory[] ters = GameActivity.getGame().getBoard().getTerritories();
				
				priority = 0;
				for (Territory ter : ters) {
					
					// Air types count threat from every territory, other types only from
					// territories whose water or land matches their own.
					if (Unit.isAirType(mUnitType) || Unit.isWaterType(mUnitType) == ter.isWater()) {
						// Threat is divided by the fuzzy travel cost plus one, so a threat of 2 at
						// a cost of 3 adds 0.5.
						float threat = ter.getThreat() / (ter.getTravelBackCost()+1);
					
						priority += threat;
					}
				}
				
				
				// A near-zero total becomes 20 so that a quiet board does not rule out every
				// purchase.
				if (priority < 0.01f)
					priority = 20;
				
				if (Unit.isAirType(mUnitType))
					priority /= 3.0f;
				
				// Recomputes travel-back costs from the capital's territory, so dist measures how
				// far the target lies from the capital rather than from itself.
				GameActivity.getGame().getBoard().travelBack(null, mTurn.getCapital().getParent(), mTarget, 0, Territory.TRAVEL_COST_DISTANCE_FUZZY);
				float dist = mTarget.getTravelBackCost()+1;
				
				if (!mTarget.isWater()) {
					if (GoalLoadTransport.allFriendly(mTarget, mTurn, true) && Unit.isAirType(mUnitType)) {
						priority *= ALL_FRIENDLY_AIR_MULTI;
					}
					
					if (mTurn.getCapital().getParent() == mTarget) {
						priority *= CAPITAL_MULTI;
					}
					
					// Non-air types get an 8x boost when fewer than two transportable units sit
					// here and nothing has been reinforced here yet.
					if (mTarget.getTransportableCount() < 2 && mTarget.getReinforceCount() == 0 && !Unit.isAirType(mUnitType))
						priority *= FACTORY_NO_GROUND_UNITS_MULTI;
					
				} else {
					if (GoalLoadTransport.allFriendly(mTarget, mTurn, true) && Unit.isWaterType(mUnitType))
						priority *= ALL_FRIENDLY_WATER_MULTI;
					
					if (mTarget.getLinkedFactory() == mTurn.getCapital().getParent())
						priority *= CAPITAL_MULTI;
				}
				
				// Base worth grows with the type index; water types shift down by 4 first, so type
				// 6 gives (7-4)*0.6=1.8, and air types keep 70%.
				float val = mUnitType+1;
				if (Unit.isWaterType(mUnitType))
					val = (val-4)*0.6f;
				if (Unit.isAirType(mUnitType))
					val *= 0.7f;
				
				if (mUnitType == Unit.TYPE_CARRIER) {
					// A carrier's value rises with the number of fighters among the attackers: none
					// gives val/6, five gives val/1.
					float mod = 6.0f / (Unit.countType(mAttackerUnitList, Unit.TYPE_FIGHTER) + 1);
					val /= mod;
				}
				
				// Stock on hand damps priority: 3 available and 1 here divide by 1+4/4=2, using
				// float division here, unlike the water path.
				priority /= (1 + (GameActivity.getGame().getAvailableUnitCount(mUnitType) + Unit.countType(mTarget.getUnits(), mUnitType))/4.0f);
				// Farther targets lose value in proportion to dist; the result is then scaled by
				// val/2 and a fixed /12.
				priority /= dist;
				priority *= val / 2.0f;
				priority /= 12.0f; 
			}
		}
		
		return priority;
	}
	
	@Deprecated
	protected float evaluatePriority2() {
		int defendersAvailable, attacked, attacking;
		
		if (mTarget.isWater() && specialTransport()) {
			boolean purchaseCombat = false;
			if (mTarget.numUnitsLinked(mTurn, -1, false) > 0)
				purchaseCombat = true;
			else if (mTarget.numUnitsLinked(mTurn, -1, true) == 0 && mTarget.getReinforceCount() == 0)
				purchaseCombat = true;
			
			
			float priority = mTarget.getLinkedFactory().getTransportableCount() * STRANDED_UNIT_TRANSPORT_MOD;
			priority /= (float)((GameActivity.getGame().getAvailableUnitCount(mUnitType) + Unit.countType(mTarget.getUnits(), mUnitType))/2 + 1);
			
			if (mUnitType == Unit.TYPE_TRANSPORT) {
				if (purchaseCombat)
					priority = 0.0f;
			} else {
				if (!purchaseCombat)
					priority = 0.0f;
				priority *= (mUnitType==Unit.TYPE_SUBMARINE)?SUBMARINE_ESCORT_MULTI:1;
			}
			return priority;
		}
		if (mUnitType == Unit.TYPE_TRANSPORT)
			return 0.0f;
		
		attacked = GoalAttack.countAttackersValue(mAttackerUnitList, mUnitType);
		attacking = GoalAttack.countAttackersValue(mAttackerUnitList, -1);
		defendersAvailable = Unit.countType(mTarget.getUnits(), mUnitType);

		// With no attack value the priority is a random number in [0,1).
		if (attacking == 0)
			return (float)Math.random();
		
		//attempt to defend against attacker
		if (defendersAvailable == 0) //add one free friendly unit for the attacker to fight
			defendersAvailable = 1;
			
		// Adds 0 to 7 random points to this type's attack value before dividing by total attack
		// value and by the defenders.
		float priority = (float)(attacked + (int)(Math.random() * 8.0)) / (float)attacking / (float)defendersAvailable;
		
		if (!mTarget.isWater()) {	
			if (GoalLoadTransport.allFriendly(mTarget, mTurn, true)) {
				if (Unit.isAirType(mUnitType))
					priority *= ALL_FRIENDLY_AIR_MULTI;
				if (Unit.isWaterType(mUnitType))
					priority *= ALL_FRIENDLY_WATER_MULTI;
			}
			
			if (mTurn.getCapital().getParent() == mTarget) {
				priority *= CAPITAL_MULTI;
				if (mTarget.getTransportableCount() < 2 && !Unit.isAirType(mUnitType))
					priority *= FACTORY_NO_GROUND_UNITS_MULTI;
			}
		}
		
		if (mUnitType == Unit.TYPE_CARRIER) {
			float mod = 6.0f / (Unit.countType(mAttackerUnitList, Unit.TYPE_FIGHTER) + 1);
			priority /= mod;
		}
		
		if (priority > 1.0f)
			priority = 1.0f;
		
		
		priority -= 0.1f;
		if (priority < 0.0f)
			priority = 0.0f;
		
		priority += 0.01f * GoalManeuver.getTerritoryRating(mTurn, null, mUnitType, mTarget, true);
		
		return priority;
	}
	
	/**
	 * Returns false when the linked factory has nothing to carry, when transports on hand and
	 * among the attackers exceed a third of the factory's units (4 against 9 units, 9/3=3), or
	 * when the factory or any land territory next to it is not all friendly.
	 */
	private boolean specialTransport() {
		boolean ret = true;
		// Only re-checked when no transport is linked or some escort already is; otherwise the
		// special transport path is taken directly.
		if (mTarget.numUnitsLinked(mTurn, Unit.TYPE_TRANSPORT, true) <= 0 || mTarget.numTransportEscortLinked(mTurn) != 0) {
			
			int transportCount = Unit.countType(mAttackerUnitList, Unit.TYPE_TRANSPORT);
			transportCount += GameActivity.getGame().getAvailableUnitCount(Unit.TYPE_TRANSPORT);
			
			if (mTarget.getLinkedFactory().getTransportableCount() == 0)
				ret = false;
			else if (transportCount > mTarget.getLinkedFactory().getUnits().size() / 3)
				ret = false;
			else {
				if (GoalLoadTransport.allFriendly(mTarget.getLinkedFactory(), mTurn, false)) { //if factory is safe
					Link[] links = mTarget.getLinkedFactory().getLinks();
					for (Link link : links) {
						//for all land territories linked
						if (!link.mTerritory.isWater() && !GoalLoadTransport.allFriendly(link.mTerritory, mTurn, false)) {
							ret = false;//there are enemies on the land, wait
							break;
						}
					}
				} else
					ret = false;
				//if factory has enemy or enemy immanent, wait
			}
		}
		return ret;
	}
	
	@Override
	public boolean update(Actor actor, int elapsed, int stage) {
		boolean busy = false;
		
		// Runs only during the reinforce stage and only while the countdown is nonnegative, so the
		// unit is placed once per commit.
		if (stage == Game.STAGE_REINFORCE && mTimer >= 0) {

			mTimer -= elapsed;
			
			if (mTimer < 0) {
				// Creates the unit for the current turn with a fresh ID and registers it with the
				// board view and the reinforce bar, then sets its draw location and territory to
				// the target before calling onRelease.
				Unit newUnit = ReinforceBar.newUnit(GameActivity.getGame().getCurrentTurn(), mUnitType, Unit.nextID());
				newUnit.updateRollValue(true);
				GameActivity.getBoardView().onNewUnit(newUnit);
				
				ReinforceBar reinforceBar = GameActivity.getInterfaceView().getReinforceBar();
				reinforceBar.reinforcementAdded(newUnit);
				

				PointF loc = newUnit.getAutomaticLocation(mTarget);
				newUnit.setDrawLocation(loc.x, loc.y);
				newUnit.setDrawTerritory(mTarget, false);
				newUnit.onRelease();
			}
			
			// Reports busy until the placement tick, so the caller keeps calling update until the
			// unit is placed.
			if (mTimer >= 0)
				busy = true;
		}
		
		return busy;
	}
	
	@Override
	public void commit() {
		final Game game = GameActivity.getGame();
		// Raises the available count for this type and records the purchase on the target, which
		// later priority checks read through getAvailableUnitCount and getReinforceCount.
		game.setAvailableUnitCount(mUnitType, game.getAvailableUnitCount(mUnitType) + 1, true);
		
		mTarget.ai_addReinforceList(mUnitType);
		mTarget.adjustReinforceCount(1);
		
		mTimer = TIMER_UNIT_PLACE;
	}

	@Override
	public void reset() {
		// Clears only the target's reinforce list; the available count and reinforce count raised
		// in commit are left as they are.
		mTarget.ai_getReinforceList().clear(); 
	}
	
	@Override
	public String toString() {
		return super.toString() + " : " + mTarget.getLabelOneLine() + " (" + mUnitType + ") new";
	}
}
