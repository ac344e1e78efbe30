/*
 * Holds the active victory mode, the last computed victory bitmask and the game-over flag, and
 * writes them to save data and to network messages. Mode is the abstract rule set that each
 * victory type implements. checkGameOver asks the mode for fresh bits, then for each faction whose
 * team bit is set compares the current turn with that mode's end-turn faction. Restoring rebuilds
 * the mode from its saved type constant, which also indexes the mode label array.
 */
package com.ixvavik.war.game;

import android.content.res.Resources;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;

import java.util.List;
import java.util.Locale;

public class Victory implements Saveable, Sendable {

    public static abstract class Mode {
        public static final int CLASSIC = 0;
        public static final int SHORT = 1;
        public static final int DOMINATION = 2;
        public static final int FFA = 3;

        /**
         * Filled on the first getLabel call and reused by that mode instance from then on.
         */
        private String mLabel = null;

        public String getLabel() {
            if (mLabel == null) {
                Resources res = GameActivity.getGameActivity().getResources();
                String[] labels = res.getStringArray(R.array.victory_mode_labels);
                mLabel = labels[getType()].toUpperCase(Locale.getDefault());
            }
            return mLabel;
        }

        public abstract int getType();

        public abstract int getVictoryBits();

        public abstract boolean isVictoryStage(int stage);

        public abstract int getVictoryStage();

        public abstract Faction getVictoryEndTurn(Faction turn);

        public abstract Faction[] getWinners(Faction turn);

        public abstract String getGameOverLabel(Faction turn);

        public abstract String getGameOverWin();

        public abstract String getVictoryWarning(Faction factionWinner, Faction facIncitingTurn);

        public abstract int getVictoryWarningIcon(Faction factionWinner);

        public abstract int getVictoryWarningTableIcon(Faction factionWinner);

        public abstract boolean isVictoryCity(City city);

        public abstract float getCityImportanceMultiplier();

        public abstract boolean isCaptureAllTerritories();
    }



    private Mode mMode;
    /**
     * Holds the bit value from Mode.getVictoryBits; isVictoryMetTeam uses a team ID as the mask
     * for that team's bit.
     */
    private int mVictoryMetBit = 0x0000;
    private boolean mGameover = false;

    public Victory(Mode mode) {
        mMode = mode;
    }

    public boolean isGameOver() {
        return mGameover;
    }

    public boolean isVictoryMetTeam(int teamID) {
        return Util.masked(mVictoryMetBit, teamID);
    }

    public void checkVictoryMet() {
        mVictoryMetBit = mMode.getVictoryBits();
    }

    public Mode getMode() {
        return mMode;
    }

    public boolean checkGameOver() {
        checkVictoryMet();
        Game game = GameActivity.getGame();
        // The game ends at the first faction whose team has met its goal while the current turn is
        // that faction's end-turn faction. mGameover is never cleared here; only a restore
        // overwrites it.
        for (Faction faction : Game.FACTIONS)
            if (isVictoryMetTeam(faction.getTeam()) && game.getCurrentTurn() == mMode.getVictoryEndTurn(faction))
            {
                mGameover  = true;
                return mGameover;
            }
        return false;
    }

    @Override
    public void onSave(List<Integer> data) {
        // onRestore reads these three values back in the same order and returns the offset just
        // past them, so callers can continue reading from there.
        data.add(mMode.getType());
        data.add(mVictoryMetBit);
        data.add(SaveWar.getValue(mGameover));
    }

    @Override
    public int onRestore(int[] data, int o) {
        restoreMode(data[o++]);
        mVictoryMetBit = data[o++];
        mGameover = SaveWar.fromValue(data[o++]);
        return o;
    }

    @Override
    public void onSend(List<Byte> data) {

        // Each value is narrowed to one byte, which keeps only its low 8 bits; onReceive reads the
        // bytes back sign-extended.
        data.add( (byte) mMode.getType() );
        data.add( (byte) mVictoryMetBit );
        data.add( (byte) SaveWar.getValue(mGameover) );
    }

    @Override
    public int onReceive(byte[] data, byte version, int o) {
        restoreMode(data[o++]);
        mVictoryMetBit = data[o++];
        mGameover = SaveWar.fromValue(data[o++]);
        return o;
    }

    private void restoreMode(int type) {
        // A type that matches none of the four constants leaves mMode unchanged.
        if (type == Mode.CLASSIC)
            mMode = new ModeClassic();
        if (type == Mode.SHORT)
            mMode = new ModeShort();
        if (type == Mode.DOMINATION)
            mMode = new ModeDomination();
        if (type == Mode.FFA)
            mMode = new ModeFFA();
    }
}
