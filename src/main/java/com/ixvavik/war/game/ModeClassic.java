/*
 * Implements the classic victory rules using fixed indexes into the board's city array, and
 * reports which sides have met their goal as a bit value that Victory tests against team IDs.
 * getVictoryBits must run before getVictoryWarning, because it refills mAlliedCaptured, and the
 * warning reads that list to name up to three cities. Victory compares the bits with
 * getVictoryEndTurn to decide when the game ends. getWinners, getGameOverLabel and the icon
 * methods then turn the faction whose turn ended the game into the result shown.
 */
package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.ui.BitmapManager;

import java.util.ArrayList;
import java.util.List;

public class ModeClassic extends Victory.Mode {

    /**
     * Holds the cities among indexes 0, 1 and 3 whose isFactionControlled returned false at the
     * last getVictoryBits call. It is kept between calls so getVictoryWarning can list them.
     */
    private final List<City> mAlliedCaptured = new ArrayList<>();

    @Override
    public int getType() {
        return Victory.Mode.CLASSIC;
    }

    @Override
    public int getVictoryBits() {
        // Bit value 2 is added when cities 2 and 4 both report false from isFactionControlled. Bit
        // value 1 is added when at least two of cities 0, 1 and 3 do. For example, cities 0 and 3
        // alone give 1, and adding cities 2 and 4 gives 3.
        int result = 0;
        City[] cities = GameActivity.getGame().getBoard().getCities();
        if (!cities[2].isFactionControlled() && !cities[4].isFactionControlled())
            result += 2;
        populateAlliedCaptured(cities);
        if (mAlliedCaptured.size() > 1)
            ++result;
        return result;
    }

    @Override
    public Faction getVictoryEndTurn(Faction turn) {
        // An Allies-team faction's goal ends the game only on Japan's turn, and any other team's
        // only on the USA's turn. The bits are recomputed at each check, so the condition must
        // still hold when that turn arrives.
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
        return true;
    }

    @Override
    public float getCityImportanceMultiplier() {
        return 1.0f;
    }

    @Override
    public boolean isCaptureAllTerritories() {
        return false;
    }

    @Override
    public Faction[] getWinners(Faction turn) {
        // Receives the faction whose turn ended the game and returns the other side: an Axis-team
        // turn gives Russia, the UK and the USA, and any other team gives Germany and Japan.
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
        City[] cities = GameActivity.getGame().getBoard().getCities();
        // Reads mAlliedCaptured as the last getVictoryBits call left it. On a non-Axis inciting
        // turn, three entries name all three cities, two entries name two, and fewer entries give
        // an empty string.
        return facIncitingTurn.getTeam() == Faction.TEAM_AXIS ?
                res.getString(R.string.ui_prompt_win_allies_classic, cities[2].getLabelOneLine(), cities[4].getLabelOneLine()) :
                mAlliedCaptured.size() > 2 ? res.getString(
                        R.string.ui_prompt_win_axis_classic_3,
                        mAlliedCaptured.get(0).getLabelOneLine(),
                        mAlliedCaptured.get(1).getLabelOneLine(),
                        mAlliedCaptured.get(2).getLabelOneLine()) :
                    mAlliedCaptured.size() > 1 ? res.getString(
                            R.string.ui_prompt_win_axis_classic_2,
                            mAlliedCaptured.get(0).getLabelOneLine(),
                            mAlliedCaptured.get(1).getLabelOneLine()) : "";
    }

    @Override
    public int getVictoryWarningIcon(Faction factionWinner) {
        return factionWinner.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_ICON_FLAGS_AXIS : BitmapManager.UI_ICON_FLAGS_ALLIES;
    }

    @Override
    public int getVictoryWarningTableIcon(Faction victoryFaction) {
        return victoryFaction.getTeam() == Faction.TEAM_AXIS ? BitmapManager.UI_PLAYER_TABLE_FLAGS_AXIS :  BitmapManager.UI_PLAYER_TABLE_FLAGS_ALLIES;
    }

    private void populateAlliedCaptured( City[] cities ) {
        mAlliedCaptured.clear();
        if ( !cities[0].isFactionControlled() )
            mAlliedCaptured.add( cities[0] );
        if ( !cities[1].isFactionControlled() )
            mAlliedCaptured.add( cities[1] );
        if ( !cities[3].isFactionControlled() )
            mAlliedCaptured.add( cities[3] );
    }
}
