package com.ixvavik.war.game;

/**
 * Gameplay mode which is tuned to mimick as close as possible the win conditions of 1942.
 */
public class Mode1942Total extends Mode1942Base
{
  @Override
  public int getType()
  {
    return 0;
  }

  @Override
  public int getVictoryCitiesRequiredCount(int team)
  {
    // Both teams need thirteen cities.
    return 13;
  }
}
