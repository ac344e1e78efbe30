package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.ui.BitmapManager;

/**
 * Gameplay mode base which is tuned to mimick as close as possible the win conditions of 1942.
 */
public abstract class Mode1942Base extends Victory.Mode
{
  /**
   * Helper to return the number of cities controlled by the specified team.
   * 
   * @param cities
   *          the list of city objects.
   * @param team
   *          the team to count for.
   * @return the number of cities controlled by team.
   */
  private static int countTeamControlled(City[] cities, int team)
  {
    int count = 0;
    for (City city : cities)
    if (city.getParent().getCurrentFaction().getTeam() == team)
      ++count;
    
    return count;
  }
  
  /**
   * Helper to get the required number of cities controlled by a team.
   * 
   * @param team
   *          the team to get victory requirements for.
   * @return the required number of cities which the team must control or zero.
   */
  public abstract int getVictoryCitiesRequiredCount(int team);

  @Override
  public int getVictoryBits()
  {
    // check for allied victory
    int bits = 0;
    City[] cities = GameActivity.getGame().getBoard().getCities();
    int count = countTeamControlled(cities, Faction.TEAM_ALLIES);
    // Team 2 is checked as the allies and adds bit 2; team 1, the axis, adds bit 1, so both
    // winning gives 3.
    if (count >= getVictoryCitiesRequiredCount(Faction.TEAM_ALLIES))
      bits += 2;
    
    // check for axis victory
    count = countTeamControlled(cities, Faction.TEAM_AXIS);
    if (count >= getVictoryCitiesRequiredCount(Faction.TEAM_AXIS))
      bits += 1;
    
    return bits;
  }

  @Override
  public boolean isVictoryStage(int stage)
  {
    // check for stage transition
    return (stage == getVictoryStage());
  }

  @Override
  public int getVictoryStage()
  {
    return Game.STAGE_MANEUVER;
  }

  @Override
  public boolean isVictoryCity(City city)
  {
    return true;
  }

  @Override
  public float getCityImportanceMultiplier()
  {
    return 1.0f;
  }

  @Override
  public Faction getVictoryEndTurn(Faction currentTurn)
  {
    // Victory is checked at the end of the turn of faction index 4.
    return Game.FACTIONS[Faction.FACTION_ID_USA];
  }

  @Override
  public boolean isCaptureAllTerritories()
  {
    return false;
  }

  @Override
  public Faction[] getWinners(Faction currentTurn)
  {
    // check to see who won
    boolean allyWon = GameActivity.getGame().getVictory().isVictoryMetTeam(Faction.TEAM_ALLIES);

    // online game without victory bits; decide by the current turn's team
    if (GameActivity.getGameActivity().isGameOnline())
    {
      if (GameActivity.getGame().getVictory().getMode().getVictoryBits() == 0)
        allyWon = (GameActivity.getGame().getCurrentTurn().getTeam() != Faction.TEAM_ALLIES);
    }

    // add players
    return allyWon ? new Faction[] { Game.FACTIONS[Faction.FACTION_ID_RUSSIA], Game.FACTIONS[Faction.FACTION_ID_UK],
        Game.FACTIONS[Faction.FACTION_ID_USA] } : new Faction[] { Game.FACTIONS[Faction.FACTION_ID_GERMANY],
        Game.FACTIONS[Faction.FACTION_ID_JAPAN] };
  }

  @Override
  public String getGameOverLabel(Faction currentTurn)
  {
    Resources resources = GameActivity.getGameActivity().getResources();

    // get label, naming the side getWinners picks, online override included
    boolean allyWon = getWinners(currentTurn)[0] == Game.FACTIONS[Faction.FACTION_ID_RUSSIA];
    return resources.getString(allyWon ? R.string.ui_faction_allies : R.string.ui_faction_axis);
  }

  @Override
  public String getGameOverWin()
  {
    Resources resources = GameActivity.getGameActivity().getResources();
    return resources.getString(R.string.ui_win);
  }

  @Override
  public String getVictoryWarning(Faction winner, Faction currentTurn)
  {
    Resources resources = GameActivity.getGameActivity().getResources();

    // check to see how many cities remaining until victory
    City[] cities = GameActivity.getGame().getBoard().getCities();
    // Cities still needed: controlled minus required plus one, for example 8 of 10 required gives
    // -1, and 9 of 10 gives 0 so no message; only 1 or more yields text.
    int count = countTeamControlled(cities, winner.getTeam()) - (getVictoryCitiesRequiredCount(winner.getTeam()) - 1);

    // message
    String message = "";
    if (count == 1)
      message = resources.getString(currentTurn.getTeam() == Faction.TEAM_AXIS ? 
          R.string.ui_prompt_win_allies_1942_single
        : R.string.ui_prompt_win_axis_1942_single);
    else if (count > 1)
      message = resources.getString(currentTurn.getTeam() == Faction.TEAM_AXIS ? 
          R.string.ui_prompt_win_allies_1942_multiple
        : R.string.ui_prompt_win_axis_1942_multiple, count);
    
    return message;
  }

  @Override
  public int getVictoryWarningIcon(Faction winner)
  {
    // get icon
    boolean allyWon = GameActivity.getGame().getVictory().isVictoryMetTeam(Faction.TEAM_ALLIES);
    return allyWon ? BitmapManager.UI_ICON_FLAGS_ALLIES : BitmapManager.UI_ICON_FLAGS_AXIS;
  }

  @Override
  public int getVictoryWarningTableIcon(Faction winner)
  {
    // get icon
    boolean allyWon = GameActivity.getGame().getVictory().isVictoryMetTeam(Faction.TEAM_ALLIES);
    return allyWon ? BitmapManager.UI_PLAYER_TABLE_FLAGS_ALLIES : BitmapManager.UI_PLAYER_TABLE_FLAGS_AXIS;
  }
}
