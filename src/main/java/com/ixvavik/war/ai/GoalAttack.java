package com.ixvavik.war.ai;

import android.graphics.PointF;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Battleship;
import com.ixvavik.war.unit.Unit;

import java.util.Iterator;
import java.util.List;

public class GoalAttack extends Goal
{
	public final int type = TYPE_ATTACK;		// goal type
	
	/**
	 * Multipliers on defend value in commit(): once attack value passes defend value times the
	 * unit's multiplier, further units of that kind are held back.
	 */
	private static final float VALUE_MOD_COST_EVALUATE = 1.05f;
	private static final float VALUE_MOD_COST_COMMIT_LAND = 1.45f;
	private static final float VALUE_MOD_COST_COMMIT_AIR = 2.00f;
	private static final float VALUE_MOD_COST_COMMIT_WATER = 6.00f;
	
	/**
	 * Replaces VALUE_MOD_COST_EVALUATE for a non-air-only attack on an enemy capital; a smaller
	 * divisor raises the probability about fivefold.
	 */
	private static final float VALUE_MOD_COST_EVALUATE_CAPITAL = 0.2f;	
	
	private static final float VALUE_BASE_TERRITORY = 1.0f;		// base value for attacking a territory
	
	private static final float VALUE_BASE_CITY = 34.0f; 		// base value for attacking a city
	private static final float VALUE_BASE_CITY_DISTANCE = 18.0f;// value to base attacking a city by (divide by distance)
	private static final float VALUE_MOD_ISLAND = 0.2f;			// island value multiplier
	private static final float VALUE_MOD_0_ISLAND = 0.05f;		// island value multiplier (with no income / units)
	
	private static final float CAPITAL_THREAT_COST_MULTI = 2.0f;// if our capital is threatened, cost * # of duplicate threatners x 2
	private static final float CAPITAL_DIRECT_ATTACK_MOD = 12.0f;// if our capital will be directly attacked
	
	private static final float AIR_ONLY_MULTI = 0.05f; 				// if contains only air attackers we greatly limit reward value
	
	private static final float TRANSPORT_FREEBIE_MULTI = 36.0f;		// value of taking a free transport
	
	private static final float COUNTER_VALUE_WEIGHT = 2.0f;
	

	private static final float CAPTURED_OWN_CITY_MULTI = 7.0f;			// we get extra reward for capturing our own city
	
	private final Territory mTarget;
	private final List<Unit> mAttackerList;
	
	public GoalAttack(Faction turn, final Territory target, final List<Unit> attackerList)
	{
		super(turn);
		mTarget = target;
		mAttackerList = attackerList;
	}
	
	
	private int mAttackerStrikeIndex = 0;		// which attacker index we are striking
	private boolean mAllAirLanded = false;
	
	private int mTimer = 0;
	
	private static final int TIMER_UNIT_MOVE = 300;
	
	/**
	 * Returns true while this goal still has work in the given stage. Strike moves attackers,
	 * combat starts combat and maneuver lands aircraft.
	 */
	@Override
	public boolean update(Actor actor, int advanceTime, int stage)
	{
		boolean stillGoing = false;
		
		switch (stage)
		{
			case Game.STAGE_PURCHASE:
			case Game.STAGE_REINFORCE:
			case Game.STAGE_INCOME:
			{
				
				
			} break;
			
			case Game.STAGE_STRIKE:
			{
				// Attackers are placed one per timer expiry, TIMER_UNIT_MOVE apart, until the
				// index reaches the list size.
				if (mAttackerStrikeIndex != mAttackerList.size())
				{
					mTimer -= advanceTime;
					if (mTimer < 0)
					{
						// place another unit on the move
						
						
						final Unit unit = mAttackerList.get(mAttackerStrikeIndex);
						
											
						final PointF ptDest = unit.getAutomaticLocation(mTarget);
						// The start point is copied before setDrawLocation overwrites the draw
						// location, so the animation can still begin from the old spot.
						final PointF ptStart = new PointF();
						ptStart.set(unit.getDrawLocation());
						
						unit.setDrawLocation(ptDest.x, ptDest.y);
						unit.setDrawTerritory(mTarget, false);
						unit.applyLocation();
						
						if (unit.isAnimateLocation() == false &&
								unit.drawnAt(ptStart) == false)
						{
							// applyLocation has already committed the unit to the target. The draw
							// point is reset to the start so the actor animates the move instead
							// of jumping.
							actor.moveUnit(unit, ptStart, unit.getDrawLocation());
							unit.setDrawLocation(ptStart.x, ptStart.y);
						}
						
						mTimer = TIMER_UNIT_MOVE;
						
						mAttackerStrikeIndex++;
					}
					
					stillGoing = true;
				}
				
				
				
			} break;
			
			case Game.STAGE_MANEUVER:
			{
				if (mAllAirLanded == false)
				{
					mTimer -= advanceTime;
					if (mTimer < 0)
					{
						// Assumed done until some airborne unit still needs a move; that unit
						// clears the flag again.
						mAllAirLanded = true;
										
						for (Unit unit : mAttackerList)
						{
						
							if (unit.isAirType())
							{
								Log.v("war", "attack land " + unit);
								
								if (unit.isCasualty() == false)
								if (unit.getDrawTerritory() != unit.getValidLandingZone())
								{
									final PointF ptDest = unit.getAutomaticLocation(unit.getValidLandingZone());
									final PointF ptStart = Game.getScratchPoint();
									ptStart.set(unit.getDrawLocation());
									
									unit.setDrawLocation(ptDest.x, ptDest.y);
									unit.setDrawTerritory(unit.getValidLandingZone(), false);
									unit.applyLocation();
									
									if (unit.isAnimateLocation() == false &&
											unit.drawnAt(ptStart) == false)
									{
										actor.moveUnit(unit, ptStart, unit.getDrawLocation());
										unit.setDrawLocation(ptStart.x, ptStart.y);
									}
									// Only one aircraft is moved per timer expiry. The break
									// leaves the rest for later updates, spaced by the timer.
									mAllAirLanded = false;
									
									mTimer = TIMER_UNIT_MOVE;
									break;
								}
							}
						}
					}
				
					
					stillGoing = true;
				}
			} break;
			
			case Game.STAGE_COMBAT:
			{
				// The goal stays active in this stage for as long as its own target awaits combat.
				stillGoing = mTarget.isMarkedForCombat();
				
				for (Unit unit : mAttackerList)
				{
					if (unit.getType() == Unit.TYPE_TANK)
					if (unit.getAnchorTerritory() != null)
					{
						final Territory blitzTarget = unit.getAnchorTerritory();
						
						if (blitzTarget != unit.getDrawTerritory())
						{
							if (blitzTarget.isMarkedForCombat())
							{
								// A blitz anchor with no units of the attacker's own faction is
								// fought at once.
								if (blitzTarget.numFriendly(unit.getOwner(), -1) <= 0)
								{
									// this blitz target is free to take
									
									GameActivity.getBoardView().combatPan(blitzTarget); 
									GameActivity.getInterfaceView().startCombat(blitzTarget);
								}
							}
						}
					}
				}
				
				// The main target's combat starts only when the attack window is free, so one
				// combat never replaces another that is open.
				if (GameActivity.getInterfaceView().getAttackWindow().getCombatTarget() == null)
				{
					if (mTarget.isMarkedForCombat())
					{
						GameActivity.getBoardView().combatPan(mTarget); 
						GameActivity.getInterfaceView().startCombat(mTarget);
					}
				}
				
				
			} break;
			
			default:
			{
				stillGoing = true;
			} break;
		}
		
		
		return stillGoing;
	}
	

	/**
	 * Cargo that is not air contributes nothing. Any nonzero rating gets +1, and an undamaged
	 * battleship counts double: defend 4 gives 5, then 10.
	 */
	static public float unitDefendValue(final Unit unit)
	{
		float value = 0;
		
		if (unit.isCargo() && unit.isAirType() == false)
		{
			value = 0;
		}
		else
		{
			value = Unit.getDefend(unit.getType());
			
			if (value > 0)
				value += 1.0f;
		
			if (unit.getType() == Unit.TYPE_BATTLESHIP)
				if (((Battleship)unit).hitOnce() == false)
					value *= 2;
		}
		
		return value;
	}
	
	/**
	 * Same rating as unitDefendValue, using the attack stat. A transport also adds the value of
	 * its assault cargo and its current cargo, recursively.
	 */
	static public float unitAttackValue(final Unit unit)
	{
		float value = 0;
		
		if (unit.isCargo() && unit.isAirType() == false)
		{
			value = 0;
		}
		else
		{
			value = Unit.getAttack(unit.getType());
			
			if (value > 0)
				value += 1.0f;
			
			if (unit.getType() == Unit.TYPE_TRANSPORT)	// unit carrying cargo
			{
				for (Unit cargo : unit.ai_getTransportAmphibAssault())
					value += unitAttackValue(cargo);
				
				for (Unit cargo : Unit.getCargo(unit))
					value += unitAttackValue(cargo);	// cargo value
			}
			
			if (unit.getType() == Unit.TYPE_BATTLESHIP)
				if (((Battleship)unit).hitOnce() == false)
					value *= 2;
		}
		
		return value;
	}
	
	
	@Override
	protected float evaluatePriority()
	{
		return mValue;
	}


	@Override
	protected float evaluateValue()
	{
		// The board-wide city value is scaled by local factors below.
		float value = getTerritoryCityValue(mTurn, mTarget, true);		
		

		List<Unit> targetUnits = mTarget.getUnits();
		if (mTarget.isWater())
		if (Unit.containsType(targetUnits, Unit.TYPE_TRANSPORT))
		if (Unit.countCombatReady(targetUnits) == 0)
			value *= TRANSPORT_FREEBIE_MULTI;
		
		
		
		boolean airOnly = false;
		
		if (Unit.countAir(mAttackerList) == mAttackerList.size())
			airOnly = true;
		
		
		// value is increased if border enemy territories are touching this territory
		
		if (mTarget.isWater() == false)
		{
			// The +1 keeps a territory with no border links at full value; 2 links give ×3.
			final int numBorder = mTarget.numBorderLinks(mTarget.getCurrentFaction()) + 1;
			
			value *= numBorder;
			
			// Air alone cannot hold ground, so an air-only attack on a territory surrounded by
			// friends is worth very little.
			if (GoalLoadTransport.allFriendly(mTarget, mTarget.getCurrentFaction(), true))
			if (airOnly)
				value *= AIR_ONLY_MULTI;
		}

		
		if (mTarget.getCurrentFaction().getCapital().getParent() == mTarget && airOnly == false)
			value *= CAPITAL_DIRECT_ATTACK_MOD;
		
		return value;
	}
	
	
	
	// returns the relative value of attacking a city territory
	
	public static float getTerritoryCityValue(Faction currentPlayer, final Territory territory, boolean estimateByDistance)
	{
		
		// sums the value of every city on the board, weighted by travel distance
		
		final Board board = GameActivity.getGame().getBoard();
		
		float value = VALUE_BASE_TERRITORY;

		final City[] cities = board.getCities();

		
		boolean travelBackSet = false;
		for (City city : cities)
		{	
			float mult = 4;
			
			if (estimateByDistance)
			{
				if (travelBackSet == false)
				{
					// Travel costs are computed once, outward from this territory, and then read
					// per city through getTravelBackCost().
					board.travelBack(null, territory, city.getParent(), 0, Territory.TRAVEL_COST_DISTANCE_FUZZY);
					travelBackSet = true;
				}
				
				mult = city.getParent().getTravelBackCost();
			}
			
			// A cost of 0 means the city is in this territory and takes the full base value.
			// Otherwise the base is divided by the cost: a cost of 3 gives 18/3 = 6.
			if (mult == 0)
				mult = VALUE_BASE_CITY;
			else
				mult = VALUE_BASE_CITY_DISTANCE / mult;
			
			
			
			
			// our cities are more valuable than enemy cities
			
			if (city.getParent().getDefaultFaction() == currentPlayer)
			{
				mult *= 2;
				
				// our city borders enemies or is threatened
				if (GoalLoadTransport.allFriendly(city.getParent(), currentPlayer, true) == false || 
						city.getParent().getThreat() > 0.2f)
					mult *= CAPITAL_THREAT_COST_MULTI * 4;
			}
		
			if (city.getParent().getDefaultFaction().isAllied(currentPlayer))
			{
				// an allied city is at risk.. rebuilding it will give us extra reward
				
				if (city.getParent().getCurrentFaction() != city.getParent().getDefaultFaction())
					mult *= CAPTURED_OWN_CITY_MULTI;
				
				
				// The closer we are to winning the more a city is worth
				
				mult *= GameActivity.getGame().getVictory().getMode().getCityImportanceMultiplier();
			}
			
			
			else
			{
				// we already control this city, so conquering it will provide NO reward
				if (city.getParent().getCurrentFaction().isAllied(currentPlayer) &&
						GoalLoadTransport.allFriendly(city.getParent(), currentPlayer, true) == true)
				{
					// Zeroed before the counter weight, so the product stays 0.
					mult = 0;	
				}
				
				mult *= COUNTER_VALUE_WEIGHT * 3;
			}
			
			
			if (GameActivity.getGame().getVictory().getMode().isVictoryCity(city) == false)
				mult /= 3;
			
			
			// if we control this city with units and it has no threat, lower the reward
			
			if (GoalLoadTransport.allFriendly(city.getParent(), currentPlayer, true) == true)
			if (city.getParent().getThreat() < 0.2f)
				mult /= 6;
	
			value += mult;
		}
		
		
		
		// Islands without a city are discounted. Those with no income are discounted further
		// unless every territory must be captured for victory.
		if (territory.isIsland())
		{
			if (GameActivity.getGame().getBoard().getCity(territory) == null)
			{
				value *= VALUE_MOD_ISLAND;
				
				if (territory.getIncome() == 0 && GameActivity.getGame().getVictory().getMode().isCaptureAllTerritories() == false)
					value *= VALUE_MOD_0_ISLAND;
			}
		}
		
		
		return value;
	}

	@Override
	protected float evaluateCost()
	{
		// Starting above zero keeps an undefended target from costing nothing.
		float defendValue = 0.6f;	
		
		final List<Unit> units = mTarget.getUnits();
		
		for (Unit unit : units)	// make a cost for every unit that is defending
		{
			if (unit.getOwner().isAllied(mTurn) == false)
			{
				defendValue += unitDefendValue(unit);
			}

		}
		
		for (Unit unit : mAttackerList)
		{
			if (unit.getType() == Unit.TYPE_FIGHTER)
			{
				// A fighter whose landing zone is water adds risk to the cost.
				if (unit.getValidLandingZone().isWater())
				{
					// unit might go down and die
					defendValue += 4;
				}
			}
			
			if (unit.isAirType())
			{
				defendValue -= 1.0f;
			}
			
		}
		
		
		
		if (mTarget.isWater() == false)
		{
			final int numBorder = mTarget.numBorderLinks(mTurn);
			
			if (numBorder < 1)
				defendValue *= 1;
			else
				defendValue *= numBorder;
		}
		
		


		final Territory capitalParent = mTurn.getCapital().getParent();
		
		// The cost rises while our capital is threatened or has fewer linked units than its links
		// allow. With 2 border links it rises ×2×3 = ×6.
		if (capitalParent.getThreat() > 0.1f || 
				capitalParent.numUnitsLinked(mTurn, -1, true) < capitalParent.numUnitsLinked(mTurn, -1, false))
		{
			// we only directly double the cost if there is a 2nd attack impending
			
			int numBorder = capitalParent.numBorderLinks(mTurn);
			
			if (numBorder > 1 || mTarget.getLink(capitalParent) == null)
			{
				defendValue *= CAPITAL_THREAT_COST_MULTI;
				defendValue *= (numBorder + 1);
			}
		}
		

		// Air attackers subtract from the cost, so the result is clamped to stay positive for
		// later division.
		if (defendValue < 0.1f)
			defendValue = 0.1f;
		
		return defendValue;
	}
	
	

	@Override
	protected float evaluateProbability()
	{
		float probability = 1.0f;
		
		float attackValue = 0;
		
		final Territory capitalParent = mTurn.getCapital().getParent();
	
		for (Unit unit : mAttackerList)
		{
			attackValue += unitAttackValue(unit);
		}
		
		
		
		// attacks on our capital or on water next to it keep full probability
		
		if (mTarget != capitalParent)
		{
			// Attacks on our capital or on water bordering it skip this block and keep probability
			// 1.0.
			if (mTarget.isWater() == false || mTarget.getLink(capitalParent) == null)
			{
				float probabilityCostMod = VALUE_MOD_COST_EVALUATE;
								
					
				if (mTarget.isIsland() && mTarget.getIncome() == 0 && mTarget.getUnits().size() == 0)
				{
					if (GameActivity.getGame().getVictory().getMode().isCaptureAllTerritories())		// we possibly need to invade free territories if known we need all of them
						probability = 0.91f;
					else
						probability = 0.25f;		// we do not want to bother with free islands
				}
				else
				{
					if (mTarget.getCurrentFaction().getCapital().getParent() == mTarget)
					{
						if (Unit.countAir(mAttackerList) != mAttackerList.size())
						{
							// we use a very low cost modifier this means we are all out for the enemy capital
							
							probabilityCostMod = VALUE_MOD_COST_EVALUATE_CAPITAL;
						}
					}
					
					// Example: an attack value of 10 against a cost of 3 gives 10 / (4 × 1.05) ≈
					// 2.38. The 1 + mCost keeps the divisor above zero.
					probability = attackValue / ((1 + mCost) * probabilityCostMod);

				}
			}
		}
		

		return probability;
	}
	
	
	

	/**
	 * Sums unit costs of the given type, or of all types when type is -1, counting only units not
	 * marked attack-available.
	 */
	public static int countAttackersValue(final List<Unit> attackRange, int type)
	{
		int value = 0;
		
		for (Unit unit : attackRange)
		{
			// Transports are skipped on a water target. Cargo always commits, since it travels
			// with its carrier.
			if (unit.getType() != type && type != -1)
				continue;
			
			if (unit.ai_isAttackAvailable())
				continue;
			
			value += Unit.getCost(unit.getType());
		}
		
		return value;
	}
	
	@Override
	public void commit()
	{
		float defendValue = 0;		// count entire defend value
		

		for (Unit unit : mTarget.getUnits())
			defendValue += unitDefendValue(unit);
		
		
		float attackValue = 0;
		
		for (Unit unit : mAttackerList)
		{
			// numAttackers to be used per defender (ratios)
						
			
			if (unit.getType() != Unit.TYPE_TRANSPORT || mTarget.isWater() == false)
			{
				if (unit.isCargo() == false)
				{
					if (unit.isAirType() && attackValue > defendValue * VALUE_MOD_COST_COMMIT_AIR)
						continue;
				
					if (unit.isWaterType() && attackValue > defendValue * VALUE_MOD_COST_COMMIT_WATER)
						continue;
					
					if (unit.isAirType() == false && unit.isWaterType() == false && attackValue > defendValue * VALUE_MOD_COST_COMMIT_LAND)
						continue;
				}
				
				// Committed units are marked unavailable; the loop below uses that mark to tell
				// them apart.
				unit.ai_setAttackAvailable(false);
				
				
				attackValue += unitAttackValue(unit);
				
				// Against an empty target one unit is enough.
				if (defendValue == 0)
					break;
	
			}
		}
		
		
		// Units that were not committed are removed, so mAttackerList afterwards holds only the
		// committed attackers.
		for (Iterator<Unit> unitNdx = mAttackerList.iterator(); unitNdx.hasNext();)
		{
			Unit unit = unitNdx.next();
			
			// remove from the attackerlist
			
			if (unit.ai_isAttackAvailable())
				unitNdx.remove();
		}
		
		// The target is marked so other goals do not pick it this turn.
		mTarget.ai_setAttackAvailable(false);
	}


	@Override
	public void reset()
	{
		// Reverses commit(): every unit still listed and the target become available again.
		for (Unit unit : mAttackerList)
			unit.ai_setAttackAvailable(true);
		mTarget.ai_setAttackAvailable(true);
	}

	
	@Override
	public String toString()
	{
		return super.toString() + " : " + mTarget.getLabelOneLine() + " (" + mAttackerList.size() + ") attackers";
	}



}
