/*
 * Implements a domination rule in which a side's bit is set once the opposing group holds no
 * territory at all, using board territory counts rather than cities. getVictoryBits yields a bit
 * value that Victory tests against team IDs and pairs with getVictoryEndTurn to decide when the
 * game ends. The remaining methods supply the winners, labels and icons for the result. Unlike the
 * city-based modes, isVictoryCity answers false for every city and isCaptureAllTerritories answers
 * true.
 */
package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.City;
import com.ixvavik.war.ui.BitmapManager;

public class ModeDomination extends Victory.Mode {

    @Override
    public int getType() {
        return DOMINATION;
    }

    @Override
    public int getVictoryBits() {
        // Bit value 1 is set when Russia, the UK and the USA together hold zero territories, and
        // bit value 2 when Germany and Japan together do; if both totals are zero, the result is
        // 3. Only the summed count matters, so a single remaining territory held by any one
        // faction in a group keeps that group's sum at 1 and its bit clear.
        int result = 0;
        Board board = GameActivity.getGame().getBoard();
        int countAllies = board.getTerritoryCount(Game.FACTIONS[Faction.FACTION_ID_RUSSIA]) +
                board.getTerritoryCount(Game.FACTIONS[Faction.FACTION_ID_UK]) +
                board.getTerritoryCount(Game.FACTIONS[Faction.FACTION_ID_USA]);
        if (countAllies == 0)
            ++result;
        int countAxis = board.getTerritoryCount(Game.FACTIONS[Faction.FACTION_ID_GERMANY]) +
                board.getTerritoryCount(Game.FACTIONS[Faction.FACTION_ID_JAPAN]);
        if (countAxis == 0)
            result += 2;
        return result;
    }

    @Override
    public boolean isVictoryStage(int stage) {
        return stage == getVictoryStage();
    }

    @Override
    public int getVictoryStage() {
        return Game.STAGE_MANEUVER;
    }

    @Override
    public Faction getVictoryEndTurn(Faction turn) {
        // A goal met by an Allies-team faction takes effect only on Japan's turn, and any other
        // team's only on the USA's turn.
        return turn.getTeam() == Faction.TEAM_ALLIES ? Game.FACTIONS[Faction.FACTION_ID_JAPAN] : Game.FACTIONS[Faction.FACTION_ID_USA];
    }

    @Override
    public Faction[] getWinners(Faction turn) {
        return turn.getTeam() == Faction.TEAM_AXIS ? new Faction[] {
                Game.FACTIONS[Faction.FACTION_ID_RUSSIA],
                Game.FACTIONS[Faction.FACTION_ID_UK],
                Game.FACTIONS[Faction.FACTION_ID_USA]
        } : new Faction[] {
                Game.FACTIONS[Faction.FACTION_ID_GERMANY],
                Game.FACTIONS[Faction.FACTION_ID_JAPAN]
        };
    }

    @Override
    public String getGameOverLabel(Faction turn) {
        Resources res = GameActivity.getGameActivity().getResources();
        return turn.getTeam() ==
                Faction.TEAM_AXIS ? res.getString(R.string.ui_faction_allies) :
                res.getString(R.string.ui_faction_axis);
    }

    @Override
    public String getGameOverWin() {
        Resources res = GameActivity.getGameActivity().getResources();
        return res.getString(R.string.ui_win);
    }

    @Override
    public String getVictoryWarning(Faction factionWinner, Faction facIncitingTurn) {
        Resources res = GameActivity.getGameActivity().getResources();
        // Only the inciting turn's team chooses the message, so factionWinner does not affect the
        // text.
        return facIncitingTurn.getTeam() == Faction.TEAM_AXIS ?
                res.getString(R.string.ui_prompt_win_allies_domination) :
                res.getString(R.string.ui_prompt_win_axis_domination);
    }

    @Override
    public int getVictoryWarningIcon(Faction factionWinner) {
        return factionWinner.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_ICON_FLAGS_AXIS : BitmapManager.UI_ICON_FLAGS_ALLIES;
    }

    @Override
    public int getVictoryWarningTableIcon(Faction winningFaction) {
        return winningFaction.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_PLAYER_TABLE_FLAGS_AXIS :  BitmapManager.UI_PLAYER_TABLE_FLAGS_ALLIES;
    }

    @Override
    public boolean isVictoryCity(City city) {
        return false;
    }

    @Override
    public float getCityImportanceMultiplier() {
        return 1.0f;
    }

    @Override
    public boolean isCaptureAllTerritories() {
        return true;
    }
}
