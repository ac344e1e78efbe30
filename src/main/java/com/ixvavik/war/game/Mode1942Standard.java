package com.ixvavik.war.game;

/**
 * Gameplay mode which is tuned to mimick as close as possible the win conditions of 1942.
 */
public class Mode1942Standard extends Mode1942Base
{
  @Override
  public int getType()
  {
    return 1;
  }

  @Override
  public int getVictoryCitiesRequiredCount(int team)
  {
    // The allies need ten cities and every other team needs nine.
    return team == Faction.TEAM_ALLIES ? 10 : 9;
  }
}
