/*
 * Holds one faction's identity, team, controller type and economy (credits, income, city count),
 * along with a reference to its capital city. Income counts only while the capital's parent is
 * held by this same faction. There are two serialization paths. onSave and onRestore write and
 * read all six int fields in a fixed order, while onSend and onReceive carry only the economic
 * fields in compact byte form. Each reader must take the fields in the same order its writer
 * emitted them.
 */
package com.ixvavik.war.game;

import com.ixvavik.war.board.City;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;

import java.util.List;

public class Faction implements Comparable<Faction>, Saveable, Sendable {
    public static final int FACTION_ID_RUSSIA = 0;
    public static final int FACTION_ID_GERMANY = 1;
    public static final int FACTION_ID_UK = 2;
    public static final int FACTION_ID_JAPAN = 3;
    public static final int FACTION_ID_USA = 4;
    public static final int TEAM_NONE = 0;
    public static final int TEAM_AXIS = 1;
    public static final int TEAM_ALLIES = 2;
    /**
     * Each colour table is indexed by faction id, so ids must stay within 0 to 4 to match its five
     * entries.
     */
    public static final int[] COLORS = new int[] {
            0xffff0000,  // red
            0xff888888,  // grey
            0xffffc082,  // yellow
            0xffe45900,  // orange
            0xff67a02e   // green
    };
    public static final int[] FILTER_COLORS = new int[] {
            0xffff0000,  // red
            0xff222222,  // dark grey
            0xffffc082,  // yellow
            0xffff6400,  // orange
            0xff89d53d   // lt green
    };

    private final String mLabel;
    private int mID;
    private int mTeam;
    private int mPlayerType;
    private int mCredits;
    private int mIncome;
    private int mCityCount;
    private City mCapital;

    public Faction(final int id, final int team, final String label) {
        mID = id;
        mTeam = team;
        mLabel = label;
        mPlayerType = 0;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setPlayerType(final int type) {
        mPlayerType = type;
    }

    public boolean isAI() {
        // player type 0 is a human player
        return mPlayerType != 0;
    }

    public int getPlayerType() {
        return mPlayerType;
    }

    public int getID() {
        return mID;
    }

    public int getTeam() {
        return mTeam;
    }

    public City getCapital() {
        return mCapital;
    }

    public void setCapital(final City capital) {
        mCapital = capital;
    }

    /**
     * The capital must be set before this is called, because the chain dereferences mCapital
     * directly.
     */
    public boolean hasCapitalControl() {
        return mCapital.getParent().getCurrentFaction() == this;
    }

    public void setCredits(final int credits) {
        mCredits = credits;
    }

    public int getCredits() {
        return mCredits;
    }

    public void setIncome(final int income) {
        mIncome = income;
    }

    public int getIncome() {
        return mIncome;
    }

    /**
     * For example, with income 12 and the capital's parent held by another faction, this returns
     * 0.
     */
    public int getAvailableIncome() {
        return hasCapitalControl() ? getIncome() : 0;
    }

    public void setCityCount(final int cities) {
        mCityCount = cities;
    }

    public int getCityCount() {
        return mCityCount;
    }

    /**
     * Two factions with TEAM_NONE are never allied with each other, but a faction is always allied
     * with itself.
     */
    public boolean isAllied(final Faction faction) {
        return faction != null && (faction == this || (mTeam != TEAM_NONE && mTeam == faction.getTeam()));
    }

    /**
     * Orders factions by ascending id.
     */
    public int compareTo(final Faction faction) {
        return faction.mID > mID ? -1 : 1;
    }

    public int getColor() {
        return COLORS[mID];
    }

    public int getFilterColor() {
        return FILTER_COLORS[mID];
    }

    public String toString() {
        return "Faction[id: " + mID + ", team: " + mTeam + "]";
    }

    public void onSave(final List<Integer> data) {
        data.add(mID);
        data.add(mTeam);
        data.add(mPlayerType);
        data.add(mCredits);
        data.add(mIncome);
        data.add(mCityCount);
    }

    /**
     * Reads the six values in the order onSave wrote them and returns the index just past them, so
     * the caller can continue restoring from there.
     */
    public int onRestore(final int[] data, int index) {
        mID = data[index++];
        mTeam = data[index++];
        mPlayerType = data[index++];
        mCredits = data[index++];
        mIncome = data[index++];
        mCityCount = data[index++];
        return index;
    }

    /**
     * Income and city count are each cast to one byte, so they must lie within -128 to 127 to
     * arrive unchanged.
     */
    public void onSend(final List<Byte> data) {
        Util.addInteger(data, mCredits);
        data.add((byte) mIncome);
        data.add((byte) mCityCount);
    }

    public int onReceive(final byte[] data, final byte version, int index) {
        mCredits = Util.getInteger(data, index);
        // The credit field is taken as four bytes, matching what onSend wrote with
        // Util.addInteger.
        index += 4;
        mIncome = data[index++];
        mCityCount = data[index++];

        return index;
    }
}
