/*
 * Implements a free-for-all rule in which a single faction meets its goal by being the current
 * faction of the parent territory of every city on the board. Factions are treated as a ring
 * ordered by ID. getVictoryEndTurn picks the faction before the holder, and getWinners and
 * getGameOverLabel step forward one place to recover the holder from the turn that ended the game.
 * Icons are derived by offsetting the Russia flag constants by the faction ID.
 */
package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.ui.BitmapManager;

public class ModeFFA extends Victory.Mode {

    @Override
    public int getType() {
        return FFA;
    }

    /**
     * Wraps below zero, so ID 0 maps to the last entry of Game.FACTIONS.
     */
    private static Faction getPreviousFaction(Faction faction) {
        int id = faction.getID() - 1;
        if ( id < 0 )
            id+=Game.FACTIONS.length;
        return Game.FACTIONS[id];
    }

    private static Faction getNextFaction(Faction faction) {
        return Game.FACTIONS[(faction.getID() + 1) % Game.FACTIONS.length];
    }

    @Override
    public int getVictoryBits() {
        // Each faction that holds every city adds its own team value to the result. With no cities
        // at all, every faction passes and all team values are summed.
        int result = 0;
        City[] cities = GameActivity.getGame().getBoard().getCities();
        for (Faction faction : Game.FACTIONS) {
            if (allControlled(cities, faction))
                result += faction.getTeam();
        }
        return result;
    }

    private static boolean allControlled(City[] cities, Faction faction) {
        for (City city : cities) {
            if (city.getParent().getCurrentFaction() != faction)
                return false;
        }
        return true;
    }

    @Override
    public Faction getVictoryEndTurn(Faction turn) {
        return getPreviousFaction(turn);
    }

    @Override
    public String getVictoryWarning(Faction factionWinner, Faction facIncitingTurn) {
        Resources res = GameActivity.getGameActivity().getResources();
        return res.getString(R.string.ui_prompt_win_ffa, factionWinner.getLabel());
    }

    @Override
    public Faction[] getWinners(Faction turn) {
        // Inverse of getVictoryEndTurn: if the holder has ID 0, the game ends on the last
        // faction's turn, and stepping forward wraps back to 0.
        return new Faction[] {
                getNextFaction(turn)
        };
    }

    @Override
    public String getGameOverLabel(Faction turn) {
        Resources res = GameActivity.getGameActivity().getResources();
        String[] labels = res.getStringArray(R.array.faction_labels);
        return labels[getNextFaction(turn).getID()];
    }

    @Override
    public String getGameOverWin() {
        Resources res = GameActivity.getGameActivity().getResources();
        return res.getString(R.string.ui_wins);
    }

    @Override
    public int getVictoryWarningIcon(Faction factionWinner) {
        // Relies on the flag constants following the Russia constant in faction-ID order, one per
        // faction.
        return BitmapManager.UI_FLAG_RUSSIA + factionWinner.getID();
    }

    @Override
    public int getVictoryWarningTableIcon(Faction winningFaction) {
        return BitmapManager.UI_PLAYER_TABLE_FLAG_RUSSIA + winningFaction.getID();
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
        return 1.5f;
    }

    @Override
    public boolean isCaptureAllTerritories() {
        return false;
    }
}
