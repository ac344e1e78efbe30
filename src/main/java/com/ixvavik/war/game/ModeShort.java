/*
 * Implements a shorter victory rule in which one city of a pair reporting false from
 * isFactionControlled is enough to set a bit, instead of both. It reads fixed indexes of the
 * board's city array. getVictoryBits yields a bit value that Victory tests against team IDs and
 * combines with getVictoryEndTurn to decide when the game ends. getVictoryWarning reads the city
 * state itself, so it does not depend on getVictoryBits having run first.
 */
package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.ui.BitmapManager;

public class ModeShort extends Victory.Mode {

    @Override
    public int getType() {
        return SHORT;
    }

    @Override
    public int getVictoryBits() {
        // Bit value 2 is set when city 2 or city 4 reports false from isFactionControlled, and bit
        // value 1 when city 0 or city 1 does. For example, city 4 alone gives 2, and adding city 0
        // gives 3.
        int result = 0;
        City[] cities = GameActivity.getGame().getBoard().getCities();
        if (!cities[2].isFactionControlled() || !cities[4].isFactionControlled())
            result += 2;
        if (!cities[0].isFactionControlled() || !cities[1].isFactionControlled())
            ++result;
        return result;
    }

    @Override
    public Faction getVictoryEndTurn(Faction turn) {
        // An Allies-team faction's goal ends the game only on Japan's turn, and any other team's
        // only on the USA's turn. The condition must therefore still hold when that turn arrives.
        return turn.getTeam() == Faction.TEAM_ALLIES ? Game.FACTIONS[Faction.FACTION_ID_JAPAN] : Game.FACTIONS[Faction.FACTION_ID_USA];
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
    public boolean isVictoryCity(City city) {
        // Excludes city 3, in line with getVictoryBits, which looks only at cities 0, 1, 2 and 4.
        return city.getID() != 3;
    }

    @Override
    public float getCityImportanceMultiplier() {
        return 1.5f;
    }

    @Override
    public boolean isCaptureAllTerritories() {
        return false;
    }

    @Override
    public Faction[] getWinners(Faction turn) {
        // Receives the faction whose turn ended the game and returns the factions of the other
        // side.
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
        String output = "";
        City[] cities = GameActivity.getGame().getBoard().getCities();
        if ( facIncitingTurn.getTeam() == Faction.TEAM_AXIS ) {
            // The three conditions are mutually exclusive. If exactly one of cities 2 and 4
            // reports false, that city is named; if both do, the pair is named; if neither does,
            // the empty string is returned.
            if (!cities[2].isFactionControlled() && cities[4].isFactionControlled())
                output = res.getString(R.string.ui_prompt_win_allies_short_1,cities[2].getLabelOneLine());
            if (cities[2].isFactionControlled() && !cities[4].isFactionControlled())
                output = res.getString(R.string.ui_prompt_win_allies_short_1,cities[4].getLabelOneLine());
            if (!cities[2].isFactionControlled() && !cities[4].isFactionControlled())
                output = res.getString(
                        R.string.ui_prompt_win_allies_short_2,
                        cities[2].getLabelOneLine(),
                        cities[4].getLabelOneLine());
        } else {
            // Applies the same selection for the other side, using cities 0 and 1.
            if (!cities[0].isFactionControlled() && cities[1].isFactionControlled())
                output = res.getString(R.string.ui_prompt_win_axis_short_1,cities[0].getLabelOneLine());
            if (cities[0].isFactionControlled() && !cities[1].isFactionControlled())
                output = res.getString(R.string.ui_prompt_win_axis_short_1,cities[1].getLabelOneLine());
            if (!cities[0].isFactionControlled() && !cities[1].isFactionControlled())
                output = res.getString(
                        R.string.ui_prompt_win_axis_short_2,
                        cities[0].getLabelOneLine(),
                        cities[1].getLabelOneLine());
        }
        return output;
    }

    @Override
    public int getVictoryWarningIcon(Faction factionWinner) {
        return factionWinner.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_ICON_FLAGS_AXIS : BitmapManager.UI_ICON_FLAGS_ALLIES;
    }

    @Override
    public int getVictoryWarningTableIcon(Faction victoryFaction) {
        return victoryFaction.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_PLAYER_TABLE_FLAGS_AXIS :  BitmapManager.UI_PLAYER_TABLE_FLAGS_ALLIES;
    }
}
