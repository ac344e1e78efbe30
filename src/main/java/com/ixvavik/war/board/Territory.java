/*
 * Models one board region: its links to neighbouring territories, the units stationed there, its
 * owning faction and per-turn state such as reinforcement and blitz counts and combat marks.
 * Board-wide searches run through per-territory fields: travelBack spreads least-cost
 * back-pointers across links, and doThreat floods enemy attack value outward using those costs, so
 * clearTravelBack and clearThreat must reset every territory before a new run. Combat marking
 * recomputes whether a fight is required and reports changes to the game, while update and
 * drawAbove animate and paint indicators on the board view. State is saved as integers and sent as
 * one faction byte, and loops over the synchronized unit list lock on it.
 */
package com.ixvavik.war.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.ixvavik.war.ai.GoalAttack;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;
import com.ixvavik.war.unit.Carrier;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Territory is a BoardItem with links and units. Links denote territories for movement, units denote troops and status.
 * A territory is owned by a faction and may have units from another faction.
 * In addition, it provides several functions for end-user manipulation such as on-screen drawing.
 */
public class Territory extends BoardItem implements Saveable, Sendable
{
	/**
	 * Counts reinforcements placed here this turn. Water territories also add to their linked
	 * factory's count, canFactory compares it against income as a cap, and turnReset clears it.
	 */
	private int mReinforceCount;
	private final int mID;
	private final int mIndex;
	private final boolean mWater;
	private final boolean mAirOnly;
	private final int mIncome;
	/**
	 * Fixed at construction; onRestore skips it because it never changes.
	 */
	private final Faction mDefaultFaction;
	private Faction mCurrentFaction;
	/**
	 * Set to the current faction at turnReset and onReceive, so isFactionChanged reports only a
	 * capture made during the current turn.
	 */
	private Faction mStartFaction;
	private boolean mFactory;
	/**
	 * For water, the first adjacent land factory found by setLinks; stays null for land and for
	 * sea with no such neighbour.
	 */
	private Territory mFactoryLink;
	private boolean mMarkedForCombat;
	/**
	 * Meaningful only while mMarkedForCombat is true; it is recomputed each time the territory is
	 * marked.
	 */
	private boolean mCombatOptional;
	private boolean mStartedHostile;
	private int mBlitzCount;
	/**
	 * Screen slots for drawing units; mPointIndex is -1 right after setPoints so the first
	 * getNextPoint scan starts at slot 0.
	 */
	private PointF[] mPoints;
	private int mPointIndex;
	/**
	 * A synchronized list; iterating it must hold its lock, which is why loops here wrap it in
	 * synchronized (mUnits).
	 */
	private final List<Unit> mUnits;
	private Link mLinks[];
	// region pathfinding
	public static final int TRAVEL_COST_DISTANCE = 0;
	public static final int TRAVEL_COST_FRIENDLY = 1;
	public static final int TRAVEL_COST_DISTANCE_FUZZY = 2;
	/**
	 * Reset value for the search; travelBack only overwrites a cost that a new path beats, so a
	 * territory still at this value was not reached.
	 */
	private int mTravelCost = 1024;
	private Link mTravelBack = null; // path back to original unit
	// endregion
	// region Threat Logic
	private float mThreat = 0;
	/**
	 * doThreat compares against this to visit each territory once per origin.
	 */
	private Territory mThreatSource; // retains origin of threat map
	// endregion
	// region drawing
	private boolean mDrawBlitz = false;
	// region combatIndicator
	private static final int COMBAT_INDICATOR_LENGTH = 1800;
	private static final int COMBAT_INDICATOR_SPIN = 180;
	private static final int COMBAT_INDICATOR_DISTANCE = -32;
	private static final int COMBAT_INDICATOR_MINIMUM = -32;
	private static final int COMBAT_INDICATOR_OFFSCREEN = 70;
	private static final int COMBAT_INDICATOR_OFFSCREEN_PAD = 32;
	private int mCombatIndicatorFrame;
	// endregion
	// endregion
	// region AI variable
	private boolean mAI_attackAvailable;
	private ArrayList<Unit> mAI_maneuverList;
	/**
	 * Unit type ids the AI wants reinforced here; ai_addReinforceList keeps it free of duplicates.
	 */
	private ArrayList<Integer> mAI_reinforceList;
	// endregion

	public Territory(String label, PointF point, int id, int idx, boolean water, boolean airOnly, int income, Faction faction, boolean hasFactory)
	{
		super(label, point);

		mAI_attackAvailable = true;
		mAI_maneuverList = new ArrayList<Unit>();
		mAI_reinforceList = new ArrayList<Integer>();

		mReinforceCount = 0;
		mID = id;
		mIndex = idx;
		mWater = water;
		mAirOnly = airOnly;
		mIncome = income;
		mDefaultFaction = faction;
		// All three faction fields start equal, so isFactionChanged is false until a capture.
		mCurrentFaction = faction;
		mStartFaction = faction;
		mFactory = hasFactory;
		mFactoryLink = null;
		mMarkedForCombat = false;
		mCombatOptional = false;
		mStartedHostile = false;
		mBlitzCount = 0;
		mUnits = Collections.synchronizedList(new ArrayList<Unit>());
	}

	public int getID()
	{
		return mID;
	}

	public int getIndex()
	{
		return mIndex;
	}

	public int getIncome()
	{
		return mIncome;
	}

	public int getReinforceCount()
	{
		return mReinforceCount;
	}

	/**
	 * Reference comparison; factions are shared instances from Game.FACTIONS, as onRestore and
	 * onReceive show.
	 */
	public boolean isFactionChanged()
	{
		return mStartFaction != mCurrentFaction;
	}

	public Faction getDefaultFaction()
	{
		return mDefaultFaction;
	}

	public Faction getCurrentFaction()
	{
		return mCurrentFaction;
	}

	public void setCurrentFaction(Faction faction)
	{
		mCurrentFaction = faction;
	}

	public Faction getStartFaction()
	{
		return mStartFaction;
	}

	public void setPoints(PointF[] points)
	{
		mPointIndex = -1;
		mPoints = points;
	}

	/**
	 * Advances round-robin to the next point not already occupied by a drawn unit. If every point
	 * is taken, it returns the last one handed out again. On the first call after setPoints the
	 * index is -1, so the scan stops at a free point or at the last point. Throws if no points
	 * were set.
	 */
	public PointF getNextPoint()
	{
		// With four points and index 1, the scan checks slots 2, 3 and 0 and, if all are occupied,
		// stops at 1 and returns it again.
		int tempIndex = (mPointIndex + 1) % mPoints.length;
		// With index -1 the stop slot is the last one, which is then returned without checking
		// whether a unit is drawn there.
		int lastIndex = mPointIndex < 0 ? mPoints.length - 1 : mPointIndex;
		while (tempIndex != lastIndex)
		{
			boolean match = false;
			for (Unit tempUnit : mUnits)
			{
				if(tempUnit.drawnAt(mPoints[tempIndex]))
				{
					match = true;
					break;
				}
			}
			if(!match)
			{
				break;
			}
			tempIndex = (tempIndex + 1) % mPoints.length;
		}
		mPointIndex = tempIndex;
		return mPoints[mPointIndex];
	}

	public PointF[] getPoints()
	{
		return mPoints;
	}

	public void setLinks(Link[] links)
	{
		mLinks = links;

		// A sea territory next to a land factory becomes a factory itself, so naval reinforcements
		// can be placed there; only the first such neighbour in link order is kept.
		if (mWater)
		{
			for (Link link : links)
			{
				if (!link.mTerritory.isWater() && link.mTerritory.isFactory())
				{
					mFactory = true;
					mFactoryLink = link.mTerritory;

					break;
				}
			}
		}
	}

	public Link[] getLinks()
	{
		return mLinks;
	}

	public boolean isWater()
	{
		return mWater;
	}

	public boolean isAirOnly()
	{
		return mAirOnly;
	}

	public boolean isIsland()
	{
		// Needs setLinks first. A land territory with no land neighbours counts as an island,
		// including one with no links at all.
		boolean result = false;
		if (!mWater)
		{
			result = true;
			for (Link link : mLinks)
			{
				if (!link.mTerritory.isWater())
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public boolean isLandLocked()
	{
		// Land with no water neighbours; water territories always answer false.
		boolean result = false;
		if (!mWater)
		{
			result = true;
			for (Link link : mLinks)
			{
				if (link.mTerritory.isWater())
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public boolean isFactory()
	{
		return mFactory;
	}

	public Territory getLinkedFactory()
	{
		return mFactoryLink;
	}

	public boolean canFactory(Faction faction, boolean checkSupply)
	{
		boolean result = false;

		// Air-only territories never qualify, and water qualifies only through a linked land
		// factory.
		if ((!this.isAirOnly() && this.isWater() && this.getLinkedFactory() != null) || (!this.isAirOnly() && !this.isWater()))
		{
			Territory real = this;

			if (real.isWater())
			{
				// Sea is judged by its linked factory, so ownership and supply come from the land
				// territory.
				real = real.getLinkedFactory();
			}
			if (real.getCurrentFaction() == faction && real.isFactory() && !real.isFactionChanged())
			{
				// With checkSupply, a factory whose reinforcement count equals its income is
				// refused, for example income 3 with 3 placed.
				if(!checkSupply || (checkSupply && (real.getReinforceCount() != real.getIncome())))
				{
					result = true;
				}
			}
		}
		return result;
	}

	public boolean isMarkedForCombat()
	{
		return mMarkedForCombat;
	}

	public boolean isMarkedForOptionalCombat()
	{
		return mMarkedForCombat && mCombatOptional;
	}

	/**
	 * Returns +1 when this call makes combat required, -1 when it stops being required, and 0
	 * otherwise; markStartedHostile forwards a nonzero result to adjustCombatRequired. For
	 * example, unmarking a territory that had required combat gives needed true and required
	 * false, so -1.
	 */
	public int setMarkedForCombat(boolean mark)
	{
		int result = 0;
		boolean needed = mMarkedForCombat && !mCombatOptional;
		mMarkedForCombat = mark;
		if(mMarkedForCombat)
		{
			// Optional-ness is only recomputed when marking; unmarking leaves the old flag, which
			// required ignores because the mark is off.
			mCombatOptional = !isCombatRequired();
		}

		synchronized (mUnits)
		{
			// Runs even when marking, so a request to mark can leave the territory unmarked.
			if (isAutoNotCombat())
			{
				mMarkedForCombat = false;
				mCombatOptional = false;
			}
		}

		boolean required = mMarkedForCombat && !mCombatOptional;

		if(needed && !required)
		{
			result = -1;
		}
		else if(!needed && required)
		{
			result = 1;
		}
		return result;
	}

	private boolean isAutoNotCombat()
	{
		boolean result = false;

		// If blitzed and no units left in the territory
		// then combat is not necessary
		if ((mUnits.size() != 0) || mBlitzCount <= 0)
		{
			// If only transports are left
			// then combat is not necessary
			// If no ground units are left and only air units
			// then combat is not necessary
			if (mCombatOptional && Unit.countType(mUnits, Unit.TYPE_TRANSPORT) == mUnits.size())
			{
				result = true;
			}
			else if (!this.isWater() && !Unit.containsAny(mUnits, this.getCurrentFaction(), true) && Unit.countAir(mUnits) == mUnits.size())
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Combat is optional only in water or in territory allied to the player, with no destroyer
	 * present, and then only when one side lacks a unit that has to fight. Transports and
	 * submarines do not force combat, except a transport that cannot retreat on the attacking side.
	 */
	private boolean isCombatRequired()
	{
		boolean required = true;
		// The side to attack is whoever has the current turn; units of the player's allies count
		// on neither side.
		Faction player = GameActivity.getGame().getCurrentTurn();
		synchronized (mUnits)
		{
			// Outside these conditions combat stays required, so a destroyer anywhere in the
			// territory forces it.
			if ((mWater || mCurrentFaction.isAllied(player)) && !Unit.containsType(mUnits, Unit.TYPE_DESTROYER))
			{
				// Combat is only required when both sides have units that must fight
				boolean attackRequired = false;
				boolean defenseRequired = false;
				for (Unit unit : mUnits)
				{
					if(unit.getOwner() == player)
					{
						if (unit.getType() != Unit.TYPE_TRANSPORT && unit.getType() != Unit.TYPE_SUBMARINE)
						{
							attackRequired = true;
						}
						if(unit.getType() == Unit.TYPE_TRANSPORT && !unit.canRetreat())
						{
							attackRequired = true;
						}
					}
					else if(!unit.getOwner().isAllied(player))
					{
						if(unit.getType() != Unit.TYPE_TRANSPORT && unit.getType() != Unit.TYPE_SUBMARINE)
						{
							defenseRequired = true;
						}
					}
				}
				// For example, an attacker with only submarines against a defending battleship
				// leaves attackRequired false, so combat becomes optional.
				if(!defenseRequired || !attackRequired)
				{
					required = false;
				}
			}
		}

		return required;
	}

	public boolean startedHostile()
	{
		return mStartedHostile;
	}

	public void markStartedHostile()
	{
		// Cleared first so the flag reflects only the current scan.
		mStartedHostile = false;
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				// Only the current player's non-cargo units can make the territory hostile at turn
				// start; the loop stops at the first one that does.
				if (unit.getOwner() == GameActivity.getGame().getCurrentTurn() && !unit.isCargo())
				{
					if (isHostile(unit))
					{
						// setMarkedForCombat locks mUnits again; Java monitors are reentrant, so
						// taking it inside this loop is allowed.
						int result = setMarkedForCombat(true);
						if(result != 0)
						{
							GameActivity.getGame().adjustCombatRequired(this, result > 0);
						}

						mStartedHostile = true;

						break;
					}
				}
			}
		}
	}

	public int getBlitzCount()
	{
		return mBlitzCount;
	}

	public void addBlitzCount(int change)
	{
		mBlitzCount += change;
	}

	/**
	 * On land, hostility is only a question of faction alliance. In water, the territory is
	 * hostile if the unit has a target here, or if some defender able to fire can hit it. A
	 * transport never counts as a defender, a submarine doesn't during maneuver, and cargo counts
	 * only if it is airborne.
	 */
	public boolean isHostile(Unit unit)
	{
		boolean result = false;

		if (this.isWater())
		{
			// Empty water is never hostile.
			if (this.mUnits.size() != 0)
			{
				synchronized (mUnits)
				{
					boolean hostileSub_attacker = Unit.containsType(mUnits, Unit.TYPE_DESTROYER, unit.getOwner(), true);
					// If the moving unit has something to target here the territory is hostile
					// without checking defenders.
					if (!Unit.hasTarget(unit, mUnits, hostileSub_attacker))
					{
						boolean hostileSub_defender = Unit.containsType(mUnits, Unit.TYPE_DESTROYER, unit.getOwner(), false);
						for (Unit defendingUnit : mUnits)
						{
							if (defendingUnit.getType() != Unit.TYPE_TRANSPORT && !(GameActivity.getGame().getCurrentStage() == Game.STAGE_MANEUVER && defendingUnit.getType() == Unit.TYPE_SUBMARINE) && ((!defendingUnit.isCargo()) || defendingUnit.isAirType()))
							{
								if (defendingUnit.canHit(unit, hostileSub_defender))
								{
									result = true;

									break;
								}
							}
						}
					}
					else
					{
						result = true;
					}
				}
			}
		}
		else
		{
			if (!this.getCurrentFaction().isAllied(unit.getOwner()))
			{
				result = true;
			}
		}

		return result;
	}

	public int numEnemy(Faction faction, int type)
	{
		// Visible units of every owner minus those allied to faction; for example 5 visible units
		// with 2 allied gives 3 enemies.
		return numFriendly(null, type) - numFriendly(faction, type);
	}

	/**
	 * A null faction counts every owner and type -1 counts every type; cargo counts only when it
	 * is an air unit, so loaded ground troops are ignored.
	 */
	public int numFriendly(Faction faction, int type)
	{
		int count = 0;

		synchronized (mUnits)
		{
			for(Unit unit : mUnits)
			{
				if(!unit.isCargo() || unit.isAirType())
				{
					if(faction == null || unit.getOwner().isAllied(faction))
					{
						if(type == -1 || unit.getType() == type)
						{
							count++;
						}
					}
				}
			}
		}

		return count;
	}

	/**
	 * Exact owner match that, unlike numFriendly, also counts cargo.
	 */
	public int numUnits(Faction faction)
	{
		int count = 0;

		synchronized (mUnits)
		{
			for(Unit unit : mUnits)
			{
				if(unit.getOwner() == faction)
				{
					count++;
				}
			}
		}

		return count;
	}

	public int numUnitsLinked(Faction faction, int type, boolean friendly)
	{
		int count = 0;
		if (friendly)
		{
			count += numFriendly(faction, type);
		}
		else
		{
			count += numEnemy(faction, type);
		}

		// Only neighbours of the same kind, water with water and land with land, are added.
		for (Link link : mLinks)
		{
			if (link.mTerritory.isWater() == isWater())
			{
				if (friendly)
				{
					count += link.mTerritory.numFriendly(faction, type);
				}
				else
				{
					count += link.mTerritory.numEnemy(faction, type);
				}
			}
		}

		return count;
	}

	// fuzzy logic
	public int numTransportEscortLinked(Faction faction)
	{
		// Allied visible units minus transports counted for faction, here and in adjacent water; a
		// land territory still counts its own units.
		int count = numFriendly(faction, -1) - Unit.countType(mUnits, Unit.TYPE_TRANSPORT, faction);
		for (Link link : mLinks)
		{
			if (link.mTerritory.isWater())
			{
				count += link.mTerritory.numFriendly(faction, -1) - Unit.countType(link.mTerritory.getUnits(), Unit.TYPE_TRANSPORT, faction);
			}
		}

		return count;
	}

	// fuzzy logic
	public int numBorderLinks(Faction faction)
	{
		// Counts land neighbours held by factions not allied to faction; sea links are ignored.
		int count = 0;
		for (Link link : mLinks)
		{
			if (!link.mTerritory.isWater())
			{
				if (!link.mTerritory.getCurrentFaction().isAllied(faction))
				{
					count++;
				}
			}
		}
		return count;
	}

	public void addUnit(Unit unit)
	{
		// Reinforcements raise the count, which water forwards to its linked factory.
		if(unit.isReinforcement())
		{
			adjustReinforceCount(1);
		}
		mUnits.add(unit);
		// Re-sorting keeps the list in Unit's natural order after each insertion.
		sortUnits();
	}

	public void addAll(List<Unit> units)
	{
		// Unlike addUnit and removeUnit, the bulk methods leave the reinforcement count unchanged.
		mUnits.addAll(units);
		sortUnits();
	}

	public void removeUnit(Unit unit)
	{
		if(unit.isReinforcement())
		{
			adjustReinforceCount(-1);
		}
		mUnits.remove(unit);
	}

	public void removeAll(List<Unit> units)
	{
		mUnits.removeAll(units);
	}

	public void adjustReinforceCount(int amount)
	{
		Log.v("war", "adjust " + this + " by " + amount);
		if(isWater())
		{
			// Water territories need a linked factory here; the factory's count then covers
			// reinforcements placed in adjacent sea as well as its own.
			mFactoryLink.adjustReinforceCount(amount);
		}
		mReinforceCount+= amount;
	}

	public void setReinforcementCount(int amount)
	{
		mReinforceCount = amount;
	}

	public List<Unit> getUnits()
	{
		return mUnits;
	}

	public void sortUnits()
	{
		synchronized (mUnits)
		{
			Collections.sort(mUnits);
		}
	}

	// region Pathfinding
	public Link getTravelBack()
	{
		return mTravelBack;
	}
	public int getTravelBackCost()
	{
		return mTravelCost;
	}
	public void setTravelBackCost(int cost)
	{
		mTravelCost = cost;
	}
	public void setTravelBack(Link link)
	{
		mTravelBack = link;
	}

	/**
	 * Must run on every territory before a new travelBack, since relaxation only lowers costs.
	 */
	public void clearTravelBack()
	{
		mTravelBack = null;
		mTravelCost = 1024;
	}
	// endregion

	// region Strategy
	public float getThreat()
	{
		return mThreat;
	}
	public void setThreat(float threat)
	{
		mThreat = threat;
	}
	public void clearThreat()
	{
		mThreat = 0;
		mThreatSource = null;
	}
	public void doThreat(Faction attacker, Territory origin, List<Unit> units)
	{
		// Marks the territory as visited for this origin, which also stops the recursion through
		// cycles in the link graph.
		if(mThreatSource != origin)
		{
			mThreatSource = origin;

			boolean canContinueThreat = false;
			for(Unit unit : units)
			{
				// Only units not allied to the attacker add threat.
				if(!unit.getOwner().isAllied(attacker))
				{
					// Reach cutoff from the last travelBack costs: a non-air unit with move 2
					// reaches cost 3, an air unit with move 4 reaches cost 3.
					if(mTravelCost > unit.getMove() * (!unit.isAirType() ? 1.5f : 0.75f))
					{
						continue;
					}

					float threat = GoalAttack.unitAttackValue(unit);
					// Threat falls with distance: attack value 3 at cost 2 gives 1.0.
					threat /= (mTravelCost + 1);

					if(unit.getType() == Unit.TYPE_TRANSPORT && ((Transport)unit).numEmptySpots() > 0)
					{
						// A transport with room is scored as two tanks' attack regardless of
						// distance.
						threat = Unit.getAttack(Unit.TYPE_TANK) * 2;
					}

					// If crossing between water and land
					if(origin.isWater() != mWater)
					{
						// Only transports and air units keep their full threat
						if(unit.getType() != Unit.TYPE_TRANSPORT && !unit.isAirType())
						{
							// For example a land unit worth 3 at cost 2 threatening water from a
							// land origin gives 3 / 3 / 6 = 0.5, then doubled to 1.0 below.
							threat /= 6;
						}
					}

					if(!unit.isAirType() && !unit.isWaterType())
					{
						threat *= 2;
					}

					mThreat += threat;
					canContinueThreat = true;
				}
			}

			// Spreading stops at territories where every enemy unit was out of reach.
			if(canContinueThreat)
			{
				for(Link link : mLinks)
				{
					link.mTerritory.doThreat(attacker, origin, units);
				}
			}
		}
	}
	// endregion

	public void travelBack(Unit unit, Territory origin, int costMethod, int parentCost)
	{
		// Records the cost it was reached with, then relaxes each neighbour; reaching the origin
		// ends this branch.
		mTravelCost = parentCost;

		if(!this.equals(origin))
		{
			for (Link link : mLinks)
			{
				// A null unit means a generic search in which every link is travelable.
				if (unit != null && !unit.isValidTravel(link.mTerritory))
				{
					continue;
				}
				if (unit == null || link.canTravel(unit))
				{
					int cost = getTravelCost(origin, link.mTerritory, unit, costMethod);

					if (link.mTerritory.getTravelBackCost() > parentCost + cost)
					{
						// The neighbour's back pointer is its own link to this territory, so
						// following getTravelBack from any reached territory walks toward where
						// the search started.
						link.mTerritory.setTravelBack(link.mTerritory.getLink(this));

						// Depth-first relaxation: a territory is searched again whenever a cheaper
						// path reaches it, so the final costs are minimal though territories may
						// be visited many times.
						link.mTerritory.travelBack(unit, origin, costMethod, parentCost + cost);
					}
					else if(link.mTerritory.getTravelBackCost() == parentCost + cost)
					{
						// On equal cost, the predecessor whose label is closer on screen wins,
						// which keeps drawn paths short.
						float currentDistance = Util.distance(link.mTerritory.getTravelBack().mTerritory.getLabelPosition(), link.mTerritory.getLabelPosition());
						float altDistance = Util.distance(this.getLabelPosition(), link.mTerritory.getLabelPosition());

						if(altDistance < currentDistance)
						{
							link.mTerritory.setTravelBack(link.mTerritory.getLink(this));

							link.mTerritory.travelBack(unit, origin, costMethod, parentCost + cost);
						}
					}
				}
			}
		}
	}

	private int getTravelCost(Territory origin, Territory target, Unit unit, int costMethod)
	{
		// TRAVEL_COST_DISTANCE and any unknown method cost 1 per step.
		int result = 1;
		if(costMethod == Territory.TRAVEL_COST_FRIENDLY)
		{
			if(unit != null)
			{
				// Each allied visible unit already in the target adds 1, so a target holding 2
				// allied units costs 3.
				result = target.numFriendly(unit.getOwner(), -1)
						+ 1;
			}
		}
		else if(costMethod == Territory.TRAVEL_COST_DISTANCE_FUZZY)
		{
			if(origin.isWater() == target.isWater())
			{
				result = 1;
			}
			else
			{
				// Crossing between water and land costs 2 under the fuzzy method.
				result = 2;
			}
		}
		return result;
	}

	public Link getLink(Territory other)
	{
		for (Link link : mLinks)
		{
			if (link.mTerritory == other)
			{
				return link;
			}
		}

		// Null when other is not a neighbour.
		return null;
	}

	public Carrier getCarrier(Unit fighter, boolean matchFaction, boolean mustLand)
	{
		// Returns the first allied carrier, or same-owner one when matchFaction, in list order.
		// With mustLand a full carrier is skipped unless it already carries this fighter.
		Carrier result = null;
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				if (unit.getType() == Unit.TYPE_CARRIER && unit.getOwner().isAllied(fighter.getOwner()))
				{
					if (!matchFaction || unit.getOwner() == fighter.getOwner())
					{
						Carrier carrier = (Carrier) unit;
						if(carrier.getPlanes().contains(fighter))
						{
							result = carrier;
							break;
						}
						if(carrier.numEmptySpots() == 0 && mustLand)
						{
							continue;
						}

						result = carrier;
						break;
					}
				}
			}
		}

		return result;
	}

	public List<Transport> getOpenTransports(Unit unit)
	{
		// Allied transports for which Transport.canLand accepts the unit, in list order.
		List<Transport> transports = new ArrayList<Transport>();
		synchronized (mUnits)
		{
			for (Unit tempUnit : mUnits)
			{
				if (tempUnit.getType() == Unit.TYPE_TRANSPORT && tempUnit.getOwner().isAllied(unit.getOwner()))
				{
					Transport transport = (Transport) tempUnit;
					if (transport.canLand(unit))
					{
						transports.add(transport);
					}
				}
			}
		}

		return transports;
	}

	// fuzzy logic
	public int getTransportableCount()
	{
		int transportable = 0;
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				// Ground units of any owner that the AI still lists as able to attack.
				if (!unit.isAirType() && !unit.isWaterType() && unit.ai_isAttackAvailable())
				{
					transportable++;
				}
			}
		}

		return transportable;
	}

	public Unit getStackOf(Unit unit)
	{
		Unit result = null;

		synchronized (mUnits)
		{
			for (Unit check : mUnits)
			{
				// First non-cargo unit of the same type and owner, which may be unit itself if it
				// is already here.
				if (!check.isCargo() && check.getType() == unit.getType() && check.getOwner().equals(unit.getOwner()))
				{
					result = check;
					break;
				}
			}
		}

		return result;
	}

	public void moveStack(Unit unit, PointF last)
	{
		synchronized (mUnits)
		{
			for (Unit check : mUnits)
			{
				if (check.getType() == unit.getType() && check.getOwner().equals(unit.getOwner()) && !check.isCargo())
				{
					// A replay move is recorded only for units not already drawn at the target
					// spot.
					if (!check.drawnAt(last))
					{
						check.createReplayMove();
					}
					// Every non-cargo unit of the same type and owner is moved, so a stack stays
					// together.
					check.setStackLocation(last.x, last.y);
				}
			}
		}
	}

	// region drawing
	public void markDrawBlitz()
	{
		mDrawBlitz = true;
	}

	public void drawAbove(Canvas canvas, BoardView view)
	{
		if (mMarkedForCombat)
		{
			drawCombatIndicator(canvas, view);
			// A marked, empty territory that was blitzed shows the blitz icon.
			if (mBlitzCount > 0 && mUnits.size() == 0)
			{
				markDrawBlitz();
			}
		}

		if (mDrawBlitz)
		{
			drawBlitzIndicator(canvas, view);
		}
	}

	public void drawBlitzIndicator(Canvas canvas, BoardView view)
	{
		Bitmap icon = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_BLITZ);

		Matrix matrix = BitmapManager.getScratchMatrix();
		matrix.reset();
		// Centres the icon on its origin before scaling and moving it to the label's screen
		// position.
		matrix.setTranslate(icon.getWidth() / -2, icon.getHeight() / -2);
		matrix.postScale(view.getScale(), view.getScale());
		matrix.postTranslate(view.transformX(getLabelPosition().x), view.transformY(getLabelPosition().y));

		canvas.drawBitmap(icon, matrix, PaintShop.BITMAP_RESAMPLED_PAINT);

		// Cleared after each draw, so the icon shows only on frames where it is set again.
		mDrawBlitz = false;
	}

	private void drawCombatIndicator(Canvas canvas, BoardView view)
	{
		if (mMarkedForCombat)
		{
			float x = view.transformX(getLabelPosition().x);
			float y = view.transformY(getLabelPosition().y);

			// An off-screen territory gets one edge arrow instead of the ring.
			if (!checkCombatOffScreen(canvas, view, x, y))
			{
				// The shared paint fades with the cycle, for example frame 900 gives alpha 127.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int) (255 * (1f - (float)mCombatIndicatorFrame / (float) COMBAT_INDICATOR_LENGTH)));

				float aggregateScale = view.getScale();
				// Half the unit count clamped to 3 through 6, so 10 units give 5 arrows 72 degrees
				// apart and 1 unit gives 3.
				int indicatorCount = Math.max(3, Math.min(6, mUnits.size() / 2));
				int rotationOffset = 360 / indicatorCount;
				float scale = 1f - (float)mCombatIndicatorFrame / (float) COMBAT_INDICATOR_LENGTH;
				for (int i = 0; i < indicatorCount; i++)
				{
					// The spin term shrinks from 180 degrees to 0 over the cycle, so the ring
					// rotates back as it fades.
					drawCombatIndicatorArrow(canvas, x, y, (int) (i * rotationOffset + (scale * COMBAT_INDICATOR_SPIN)), aggregateScale);
				}

				// The paint is static and shared, so its alpha must be restored for other bitmaps.
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			}
		}
	}

	private boolean checkCombatOffScreen(Canvas canvas, BoardView view, float x, float y)
	{
		boolean result = false;

		float uiScale = InterfaceView.getScale();
		// The label counts as off screen only past a margin of 70 times the board scale around the
		// view.
		float offScreen = COMBAT_INDICATOR_OFFSCREEN * view.getScale();
		float effectiveOffset = COMBAT_INDICATOR_OFFSCREEN_PAD * uiScale;
		if (x <= -offScreen || x >= view.getWidth() + offScreen || y <= -offScreen || y >= view.getHeight() + offScreen)
		{
			result = true;

			float clampedX = x;
			float clampedY = y;
			// Clamps the arrow inside the view edges, padded by 32 times the interface scale.
			if (x < effectiveOffset)
			{
				clampedX = effectiveOffset;
			}
			else if (x > view.getWidth() - effectiveOffset)
			{
				clampedX = view.getWidth() - effectiveOffset;
			}

			if (y < effectiveOffset)
			{
				clampedY = effectiveOffset;
			}
			else if (y > view.getHeight() - effectiveOffset)
			{
				clampedY = view.getHeight() - effectiveOffset;
			}

			Bitmap bitmap = GameActivity.getBitmapManager().getAsset(mCombatOptional ? BitmapManager.ASSET_ATTACK_INDICATOR_OPTIONAL_BIG : BitmapManager.ASSET_ATTACK_INDICATOR_BIG);
			// The arrow points along the line from the label to the clamped spot.
			float angle = Util.angle(x, y, clampedX, clampedY);

			Matrix matrix = BitmapManager.getScratchMatrix();
			matrix.reset();
			matrix.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
			matrix.postScale(uiScale, uiScale);
			matrix.postRotate((float) Math.toDegrees(angle));
			matrix.postTranslate(clampedX, clampedY);

			canvas.drawBitmap(bitmap, matrix, PaintShop.BITMAP_RESAMPLED_PAINT);
		}

		return result;
	}

	private void drawCombatIndicatorArrow(Canvas canvas, float x, float y, int rotateOffset, float aggregateScale)
	{
		Bitmap bitmap = GameActivity.getBitmapManager().getAsset(mCombatOptional ? BitmapManager.ASSET_ATTACK_INDICATOR_OPTIONAL : BitmapManager.ASSET_ATTACK_INDICATOR);
		float scale = 1f - (float)mCombatIndicatorFrame / (float) COMBAT_INDICATOR_LENGTH;
		Matrix matrix = BitmapManager.getScratchMatrix();
		matrix.reset();

		// Arrows start 64 units from the centre at the start of the cycle and close in to 32 as
		// scale falls.
		matrix.setTranslate(bitmap.getWidth() / -2, COMBAT_INDICATOR_MINIMUM + (COMBAT_INDICATOR_DISTANCE * scale));
		matrix.postScale(aggregateScale, aggregateScale);
		matrix.postRotate(rotateOffset);
		matrix.postTranslate(x, y);

		canvas.drawBitmap(bitmap, matrix, PaintShop.BITMAP_RESAMPLED_PAINT);
	}

	// endregion

	public void update(int elapsedFrames)
	{
		// The cycle keeps running only while marked and restarts from 0 when unmarked.
		mCombatIndicatorFrame = mMarkedForCombat ? (mCombatIndicatorFrame + elapsedFrames) % COMBAT_INDICATOR_LENGTH : 0;

		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				unit.update(elapsedFrames);
			}
		}
	}

	@Override
	public String toString()
	{
		return "Territory[id: " + mID + ", '" + this.getLabel() + "', " + mUnits.size() + " units]";
	}

	/**
	 * Appends to the caller's list and returns it: non-cargo units owned by attacker plus planes
	 * taken from their carriers; the whole list, including anything already in it, is then sorted.
	 */
	public List<Unit> getAttackingUnits(Faction attacker, List<Unit> units)
	{
		List<Unit> allPlanes = new ArrayList<>();
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				if (!unit.isCargo() && unit.getOwner() == attacker)
				{
					units.add(unit);
					if (unit.getType() == Unit.TYPE_CARRIER)
					{
						List<Unit> temp = ((Carrier) unit).getAttackPlanes(attacker, true, true);
						units.addAll(temp);
						allPlanes.addAll(temp);
					}
				}
			}
		}
		for(Unit unit : allPlanes)
		{
			// Carrier planes get their location applied so they appear in the battle.
			unit.applyLocation();
		}
		Collections.sort(units);
		return units;
	}

	/**
	 * Same as getAttackingUnits, but takes non-cargo units of every faction not allied to attacker
	 * and their carriers' defence planes.
	 */
	public List<Unit> getDefendingUnits(Faction attacker, List<Unit> units)
	{
		List<Unit> allPlanes = new ArrayList<>();
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				if (!unit.isCargo() && !unit.getOwner().isAllied(attacker))
				{
					// Skips a unit already collected as a carrier plane.
					if (!allPlanes.contains(unit))
					{
						Log.v("war", "add defender: " + unit);
						units.add(unit);
						if (unit.getType() == Unit.TYPE_CARRIER)
						{
							List<Unit> temp = ((Carrier) unit).getDefensePlanes(true);
							Log.v("war", "add planes: " + temp.size());
							units.addAll(temp);
							allPlanes.addAll(temp);
						}
					}
				}
			}
		}
		for(Unit unit : allPlanes)
		{
			unit.applyLocation();
		}
		Collections.sort(units);
		return units;
	}

	public Carrier getCarrierNear(Unit unit)
	{
		Carrier result = null;
		synchronized (mUnits)
		{
			for (Unit tempUnit : mUnits)
			{
				if (tempUnit.getType() != Unit.TYPE_CARRIER || !unit.getOwner().isAllied(tempUnit.getOwner()))
				{
					continue;
				}

				Carrier carrier = (Carrier) tempUnit;
				if (carrier.numEmptySpots() == 0)
				{
					continue;
				}

				// Picks the first allied carrier with room whose drawn position is within loading
				// range of the unit's drawn position.
				if (Util.distance(carrier.getDrawLocation(), unit.getDrawLocation()) < Unit.CARRIER_LOAD_RADIUS)
				{
					result = carrier;

					break;
				}
			}
		}

		return result;
	}

	/**
	 * Closes the turn: counts reset, the current owner becomes the start owner, and unit positions
	 * are committed before re-sorting.
	 */
	public void turnReset()
	{
		mBlitzCount = 0;
		mReinforceCount = 0;
		mStartFaction = mCurrentFaction;

		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				unit.commitLocation();
			}
			Collections.sort(mUnits);
		}
	}

	public boolean containsPossibleCarrier(Unit fighter)
	{
		// True at once if a carrier can still be bought and this territory has a linked factory
		// where one could be placed.
		boolean purchase = GameActivity.getGame().getAvailableUnitCount(Unit.TYPE_CARRIER) > 0;

		if(!purchase || getLinkedFactory() == null)
		{
			Territory[] territories = GameActivity.getGame().getBoard().getTerritories();

			for(Territory territory : territories)
			{
				// During the reinforcement stage no carrier is searched, so the method then
				// returns false.
				if(territory.isWater() && !territory.isMarkedForCombat() && GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE)
				{
					List<Unit> units = territory.getUnits();
					synchronized(units)
					{
						for (Unit unit : units)
						{
							if (unit.getType() == Unit.TYPE_CARRIER && !unit.didCombat() && unit.getOwner() == fighter.getOwner())
							{
								// Runs a board-wide travelBack that overwrites every territory's
								// travel cost and back pointer, which any search in progress would
								// lose.
								GameActivity.getGame().getBoard().travelBack(unit, this, unit.getTerritory(), 0, TRAVEL_COST_DISTANCE);
								// The carrier qualifies if its path cost to this territory is
								// within its move.
								if (unit.getTerritory().getTravelBackCost() <= unit.getMove())
								{
									return true;
								}
							}
						}
					}
				}
			}

			return false;
		}

		return true;
	}

	public boolean hasUnitOf(Faction faction)
	{
		boolean result = false;
		synchronized (mUnits)
		{
			for (Unit unit : mUnits)
			{
				if (unit.getOwner() == faction)
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	// region save
	@Override
	public void onSave(List<Integer> data)
	{
		// Eleven integers in a fixed order; onRestore reads them back in the same order.
		data.add(0); // version
		data.add(mID);
		data.add(mDefaultFaction.getID());
		data.add(mCurrentFaction.getID());
		data.add(mStartFaction.getID());
		data.add(mPointIndex);
		data.add(mReinforceCount);
		data.add(SaveWar.getValue(mMarkedForCombat));
		data.add(SaveWar.getValue(mCombatOptional));
		data.add(SaveWar.getValue(mStartedHostile));
		data.add(mBlitzCount);
	}

	@Override
	public int onRestore(int[] data, int index)
	{
		// Version, id and default faction are fixed at construction, so they are skipped; the
		// returned index points past all eleven values.
		index += 1; // version
		index += 1; // id
		index += 1; // default faction
		mCurrentFaction = Game.FACTIONS[data[index++]];
		mStartFaction = Game.FACTIONS[data[index++]];
		mPointIndex = data[index++];
		mReinforceCount = data[index++];
		Log.v("war", "restore " + this + " r " + mReinforceCount);
		mMarkedForCombat = SaveWar.fromValue(data[index++]);
		mCombatOptional = SaveWar.fromValue(data[index++]);
		mStartedHostile = SaveWar.fromValue(data[index++]);
		mBlitzCount = data[index++];

		return index;
	}
	// endregion

	// region send
	@Override
	public void onSend(List<Byte> data)
	{
		// Peers receive only ownership, as one byte.
		data.add((byte) mCurrentFaction.getID());
	}

	@Override
	public int onReceive(byte[] data, byte version, int index)
	{
		// Bytes are signed, so a negative or too-large id leaves the current faction as it was.
		int factionIndex = data[index++];
		if (factionIndex >= 0 && factionIndex < Game.FACTIONS.length)
		{
			mCurrentFaction = Game.FACTIONS[factionIndex];
		}
		// Syncs the start faction even when the id was rejected, so isFactionChanged is false
		// after every receive.
		mStartFaction = mCurrentFaction;
		return index;
	}
	// endregion

	// ai
	public boolean ai_isAttackAvailable()
	{
		return mAI_attackAvailable;
	}
	public void ai_setAttackAvailable(boolean isAttackAvailable)
	{
		mAI_attackAvailable = isAttackAvailable;
	}
	public ArrayList<Unit> ai_getManeuverList()
	{
		return mAI_maneuverList;
	}
	public void ai_addManeuverList(Unit unit)
	{
		mAI_maneuverList.add(unit);
	}
	public void ai_removeManeuverList(Unit unit)
	{
		mAI_maneuverList.remove(unit);
	}
	public void ai_addReinforceList(int type)
	{
		// contains on a boxed Integer checks by value, keeping each type at most once.
		if(!mAI_reinforceList.contains(type))
		{
			mAI_reinforceList.add(type);
		}
	}
	public ArrayList<Integer> ai_getReinforceList()
	{
		return mAI_reinforceList;
	}
}
