package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;

/**
 * Gameplay mode which is tuned to mimick as close as possible the win conditions of 1942.
 */
public class ModeDomination1942 extends ModeDomination
{
  @Override
  public Faction getVictoryEndTurn(Faction currentTurn)
  {
    // As in Mode1942Base, victory is checked at the end of faction index 4's turn.
    return Game.FACTIONS[Faction.FACTION_ID_USA];
  }

  @Override
  public Faction[] getWinners(Faction currentTurn)
  {
    // check to see who won
    boolean allyWon = GameActivity.getGame().getVictory().isVictoryMetTeam(Faction.TEAM_ALLIES);

    // online game without victory bits; decide by the current turn's team
    if (GameActivity.getGameActivity().isGameOnline())
    {
      // Online with no victory bits set, the allies win only if the current turn's team is not 2.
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
}
