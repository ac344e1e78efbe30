package com.ixvavik.war.ai;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Link;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Unit;

import java.util.List;

/**
 * AI Goal to build a new factory.
 */
public class GoalFactoryReinforce extends GoalReinforce
{
  public GoalFactoryReinforce(Faction turn, Territory target, int unitType, List<Unit> attackerUnitList)
  {
    super(turn, target, unitType, attackerUnitList);
  }

  @Override
  protected float evaluatePriority()
  {
    // no factories if under threat
    if(mTurn.getCapital().getParent().getThreat() > 0.1f)
      return 0.0f;

    float priority = 0.0f;

    // base value
    priority += 0.45f;
    
    // skip if we have an available factory unit to place
    Game game = GameActivity.getGame(); 
    // Returns early with only the 0.45 base, so a factory already waiting to be placed keeps
    // further factory goals at low priority.
    if(game.getAvailableUnitCount(12) > 0)
      return priority;

    // income
    priority += mTarget.getIncome() / 40.0f;

    // bonus for cities
    priority += (game.getBoard().getCity(mTarget) != null ? 0.15f : 0.00f);

    // threat bonus
    float threat = mTarget.getThreat();
    // Threat is clamped to 1, so the threat bonus never exceeds 0.2.
    threat = threat > 1.0f ? 1.0f : threat;
    priority += (0.2f * threat);

    // penalty for islands
    priority *= (mTarget.isIsland() ? 0.6f : 1.0f);

    // bonus for all friendly neighbors
    boolean allFriendly = GoalLoadTransport.allFriendly(mTarget, mTurn, true);
    priority *= (allFriendly ? 1.2f : 1.0f);

    // bonus for above average income
    int averageIncome = getAverageIncome(Game.FACTIONS);
    // Uses integer averages, so income must strictly exceed the truncated mean for the 1.4 bonus.
    if(mTurn.getIncome() > averageIncome)
      priority *= 1.4f;
    
    // prorate against number of current factories; with none it counts as one
    priority = 3.0f * priority / Math.max(1, game.getBoard().getUnitCount(mTurn, 12));
    
    // penalize by number of neighbors that could hold a factory
    for (Link link : mTarget.getLinks())
    {
      Territory neighbor = link.mTerritory;
      // Each neighbor that could also take a factory lowers the score by 10%, for example three
      // such neighbors leave 0.9^3 ≈ 0.73 of it.
      if(neighbor.canFactory(mTurn, false, false))
        priority *= 0.9f;
    }
    
    return priority;
  }

  /**
   * Helper to get the average income of the given factions.
   * @param factions the factions to query.
   * @return the average.
   */
  public static int getAverageIncome(Faction[] factions)
  {
    int total = 0;
    for (Faction faction : factions)
      total += faction.getIncome();
    // Integer division truncates; an empty array throws ArithmeticException.
    return total / factions.length;
  }
  
  @Override
  public void reset()
  {
  }

  @Override
  public void commit()
  {
    // place factory
    Game game = GameActivity.getGame(); 
    // Commit only raises the available factory count by one; the placement itself is not done
    // here.
    game.setAvailableUnitCount(12, game.getAvailableUnitCount(12) + 1, true);
    mTimer = 600;
  }
}
