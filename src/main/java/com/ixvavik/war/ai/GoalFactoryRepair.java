package com.ixvavik.war.ai;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Factory;

/**
 * AI Goal to repair a factory unit.
 */
public class GoalFactoryRepair extends Goal
{
  /**
   * The territory that this goal is targeting.
   */
  private final Territory mTarget;

  /**
   * The timer countdown in milliseconds.
   */
  private static final int TIMER_UNIT_REPAIR = 600;
  private int mTimer = 0;

  public GoalFactoryRepair(Faction turn, final Territory target)
  {
    super(turn);
    mTarget = target;
  }

  @Override
  protected float evaluateValue()
  {
    return 1.0f;
  }

  @Override
  protected float evaluateCost()
  {
    return 1.5f;
  }

  @Override
  protected float evaluateProbability()
  {
    return 1.0f;
  }

  @Override
  protected float evaluatePriority()
  {
    float priority = 0.0f;

    // value the integrity of the current faction's factories
    Factory factory = mTarget.getFactoryUnit();
    
    // base factor
    City city = GameActivity.getGame().getBoard().getCity(mTarget);
    priority += (city == null ? 0.05f : 0.3f);

    // threat factor
    priority += (mTarget.getThreat() / 2.0f);
    
    // cost factor
    int damageOverIncome = factory.getBombedCount() - mTarget.getIncome();
    priority += damageOverIncome > 0 ? 0.2f / damageOverIncome : 0.0f;

    // boost when less than half of the factory capacity is working
    Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
    int factoryTotal = 0;
    int factoryWorkingTotal = 0;
    for (Territory territory : territories)
    {
      if(territory.isWater() == false && territory.isFactory(mTurn))
      {
        factoryTotal += territory.getIncome();
        // Income is summed as full capacity and getMaxFactory as working capacity, so the doubling
        // applies when working capacity is under half of income.
        factoryWorkingTotal += territory.getMaxFactory();
      }
    }
    // factoryTotal / 2 is integer division, so an odd total rounds down.
    if(factoryWorkingTotal < factoryTotal / 2)
      priority *= 2.0f;

    return priority;
  }

  /**
   * Goal update.
   */
  @Override
  public boolean update(Actor actor, int delta, int stage)
  {
    // only updated in the first stage
    if (stage != Game.STAGE_PURCHASE)
      return false;

    // count down timer for repairing unit
    if (mTimer >= 0)
    {
      // The repair lands once the timer drops below zero, about 600 ms after commit.
      mTimer -= delta;
      if (mTimer < 0)
      {
        // return the credit and repair the factory
        GameActivity.getGame().getCurrentTurn().setCredits(GameActivity.getGame().getCurrentTurn().getCredits() + 1);
        mTarget.getFactoryUnit().onRepair();
        GameActivity.getInterfaceView().getReinforceBar().postInvalidate();
        GameActivity.getInterfaceView().getUnitTable().postInvalidate();
      }
    }
    // Stays true while counting down and false once repaired or when never committed, since mTimer
    // starts at 0 and falls below it on the first update.
    return mTimer >= 0;
  }

  @Override
  public void commit()
  {
    // spend credits
    GameActivity.getGame().getCurrentTurn().setCredits(GameActivity.getGame().getCurrentTurn().getCredits() - 1);

    // mark factory for repair
    mTarget.getFactoryUnit().ai_markForRepair();
    // Credit is taken at commit, before the timer elapses.
    mTimer = TIMER_UNIT_REPAIR;
  }

  @Override
  public void reset()
  {
    // Clears only the repair mark; credits spent in commit are not returned here.
    mTarget.getFactoryUnit().ai_clearMarkForRepair();
  }
}
