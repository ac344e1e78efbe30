/*
 * Plans one AI step that puts a unit aboard a transport. evaluatePriority judges from the cargo's
 * surroundings and reach whether loading is worthwhile. commit reserves the cargo in the
 * transport's amphibious assault list and starts a countdown, after which update boards it during
 * the strike stage. reset undoes the reservation.
 */
package com.ixvavik.war.ai;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Link;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

public class GoalLoadTransport extends Goal
{
	private static final int TIMER_UNIT_PLACE = 400;		// amount of time between units moving into a transport
	
	private final Transport mTransport;
	private final Unit mCargo;
	
	public GoalLoadTransport(Faction turn, final Transport transport, final Unit cargo)
	{
		super(turn);
		mTransport = transport; 
		mCargo = cargo;
	}
	

	private int mTimer = 0;
	
	@Override
	protected float evaluateValue()
	{
		return 1.0f;
	}

	@Override
	protected float evaluateCost()
	{
		return 1.0f;
	}

	@Override
	protected float evaluateProbability()
	{
		return 1.0f;
	}
	
	
	/**
	 * Returns false at the first land neighbour held by a non-allied faction or, with
	 * includeWater, the first water neighbour holding enemy units; a territory without links
	 * counts as all friendly.
	 */
	public static boolean allFriendly(final Territory target, Faction friendly, boolean includeWater)
	{
		boolean value = false;
		
		final Link links[] = target.getLinks();
		for (Link link : links)
		{
			if (link.mTerritory.isWater())
			{
				if (includeWater && link.mTerritory.numEnemy(friendly, -1) > 0)
					return value;
			}
			else
			{
				if (link.mTerritory.getCurrentFaction().isAllied(friendly) == false)
					return value;
			}
		}	

		value = true;
		
		return value;
	}
	
	@Override
	protected float evaluatePriority()
	{
		final boolean valid = allFriendly(mCargo.getDrawTerritory(), mCargo.getOwner(), true);
		
		if (valid == false)
		{
			final Board board = GameActivity.getGame().getBoard();
			
			
			for (Territory territory : board.getTerritories())
			{
				if (territory.isWater() == false)
				if (territory.getCurrentFaction().isAllied(mCargo.getOwner()) == false)
				{
					// we won't load the cargo if an enemy land territory is reachable
					
					board.travelBack(mCargo, territory, mCargo.getDrawTerritory(), 0, Territory.TRAVEL_COST_DISTANCE);
					// Any enemy land territory still reachable from the cargo's territory drops
					// the priority to 0, so the unit fights on land instead; a travel cost of
					// Integer.MAX_VALUE means unreachable.
					if (mCargo.getDrawTerritory().getTravelBackCost() != Integer.MAX_VALUE)
					{
						return 0;
						
					}
				}
			}
			
			return Integer.MAX_VALUE;
		}
		else
		{
			return Integer.MAX_VALUE;
		}
	}

	@Override
	public boolean update(Actor actor, int advanceTime, int stage)
	{
		boolean stillGoing = false;

		if (stage == Game.STAGE_STRIKE)
		{
			// With commit's 400 and steps of 16, the 26th call reaches -16 and boards the cargo;
			// the timer then stays negative, so no further work is reported.
			if (mTimer >= 0)
			{
				mTimer -= advanceTime;
				if (mTimer < 0)
				{
					// ready to place cargo into transport
					
					
					mCargo.setCargo(false);
					mCargo.setCargoParent(mTransport);
					
					mCargo.setDrawTerritory(mTransport.getDrawTerritory(), true);
					mCargo.applyLocation();
				}
				
				if (mTimer >= 0)
					stillGoing = true;
			}
			
				

		}
		

		return stillGoing;
	}

	@Override
	public void commit()
	{
		mTransport.ai_addTransportAmphibAssault(mCargo);
		
		// Attack planning that checks ai_isAttackAvailable then skips this cargo.
		mCargo.ai_setAttackAvailable(false);
		
		mTimer = TIMER_UNIT_PLACE;		// delay before placing the cargo
	}

	@Override
	public void reset()
	{
		// Clears the transport's whole assault list, not only this cargo.
		mTransport.ai_getTransportAmphibAssault().clear();
		
		mCargo.ai_setAttackAvailable(true);
	}

}
