/*
 * Keeps a history of Marks per stat type and faction. mark() samples every code in Mark.TYPE_LIST
 * for every faction, adding one Mark to each list, so all lists keep the same length and the first
 * faction's credits list serves as the shared sample count. History is saved as ints and sent as
 * bytes with values scaled by 1000; sending keeps only the newest samples and adds the number
 * dropped to the offset.
 */
package com.ixvavik.war.stats;

import android.util.SparseArray;

import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.save.Sendable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker implements Saveable, Sendable {

    /**
     * Reused by createMark to collect new marks; cleared before each call so only that call's
     * marks are appended.
     */
    private final List<Mark> mScratchMarks = new ArrayList<Mark>();
    private final SparseArray<Map<Faction, ArrayList<Mark>>> mMarks = new SparseArray<Map<Faction, ArrayList<Mark>>>();
    /**
     * Count of samples that came before the first one held.
     */
    private int mMarksOffsetValue = 0;

    public Tracker() {
        initMarks();
    }

    private void initMarks() {
        for(Integer type : Mark.TYPE_LIST) {
            Map<Faction, ArrayList<Mark>> markMap = new HashMap<Faction, ArrayList<Mark>>();
            for(Faction faction : Game.FACTIONS)
                markMap.put(faction, new ArrayList<Mark>());
            // TYPE_LIST is in ascending order, which suits SparseArray.append.
            mMarks.append(type, markMap);
        }
    }

    public Map<Faction, ArrayList<Mark>> getMarks(int type) { return mMarks.get(type); }
    public int getMarksCount() { return mMarks.get(Mark.TYPE_CREDITS).get(Game.FACTIONS[0]).size(); }
    public int getMarksOffsetValue() { return mMarksOffsetValue; }

    public void mark() {
        for(Faction faction : Game.FACTIONS) {
            factionMark(faction);
        }
    }
    private void factionMark(Faction faction) {
        for(Integer type : Mark.TYPE_LIST)
            createMark(type, faction);
    }

    private void createMark(int type, Faction faction) {
        ArrayList<Mark> marks = mMarks.get(type).get(faction);
        mScratchMarks.clear();
        Mark.createMark(mScratchMarks, type, faction);
        marks.addAll(mScratchMarks);
    }

    //data
    @Override
    public void onSave(List<Integer> data) {
        // Layout is offset, samples per faction, then for each type in TYPE_LIST order and each
        // faction entry, the faction ID followed by its values times 1000 truncated to int, so
        // 12.3456 is stored as 12345.
        data.add(mMarksOffsetValue);
        data.add(mMarks.get(Mark.TYPE_CREDITS).get(Game.FACTIONS[0]).size());
        for(Integer type : Mark.TYPE_LIST) {
            Map<Faction, ArrayList<Mark>> markMap = mMarks.get(type);

            for(Map.Entry<Faction, ArrayList<Mark>> entry : markMap.entrySet()) {
                data.add(entry.getKey().getID());
                for(Mark mark : entry.getValue())
                    data.add((int)(mark.value * 1000));
            }
        }
    }

    @Override
    public int onRestore(int[] data, int i) {
        mMarksOffsetValue = data[i++];
        int markPerFaction = data[i++];

        for(Integer type : Mark.TYPE_LIST) {
            Map<Faction, ArrayList<Mark>> markMap = mMarks.get(type);

            for(Map.Entry<Faction, ArrayList<Mark>> entry : markMap.entrySet()) {
                // The faction ID is read from the data instead of relying on map order, so values
                // land under the faction they were saved for.
                int factionActual = data[i++];
                markMap.get(Game.FACTIONS[factionActual]).clear();
                for(int m = 0; m < markPerFaction; m++) {
                    int rawMarkValue = data[i++];
                    markMap.get(Game.FACTIONS[factionActual]).add(new Mark(type, rawMarkValue / 1000f));
                }
            }
        }

        return i;
    }

    @Override
    public void onSend(List<Byte> data) {
        int activeMarkCount = mMarks.get(Mark.TYPE_CREDITS).get(Game.FACTIONS[0]).size();
        int sendMarkCount = activeMarkCount;
        if(sendMarkCount > SendWar.STATS_TRACKER_MAX)
            sendMarkCount = SendWar.STATS_TRACKER_MAX;

        // With 30 samples held and a cap of 21, 21 are sent and the offset grows by 9, keeping
        // sample positions consistent on the receiver.
        Util.addInteger(data, mMarksOffsetValue + (activeMarkCount - sendMarkCount));
        data.add((byte)sendMarkCount);

        for(Integer type : Mark.TYPE_LIST) {
            Map<Faction, ArrayList<Mark>> markMap = mMarks.get(type);
            for(Map.Entry<Faction, ArrayList<Mark>> entry : markMap.entrySet()) {
                data.add((byte)entry.getKey().getID());
                addMarks(data, entry.getValue(), sendMarkCount);
            }
        }
    }

    private void addMarks(List<Byte> data, List<Mark> marks, int sendMarkCount) {
        // Takes the newest sendMarkCount values; a shorter list is sent whole from index 0.
        int markStart = marks.size() - sendMarkCount;
        if(markStart < 0)
            markStart = 0;

        for(int i = markStart; i < marks.size(); i++)
            Util.addInteger(data, (int)(marks.get(i).value * 1000));
    }

    @Override
    public int onReceive(byte[] data, byte dataVersion, int i) {
        // Mirrors onSend: 4-byte offset, one count byte (0 to 21), then per type and faction a
        // faction byte and 4-byte values.
        mMarksOffsetValue = Util.getInteger(data, i); i += 4;
        int markPerFaction = data[i++];
        if(markPerFaction < 0 || markPerFaction > SendWar.STATS_TRACKER_MAX)
            throw new IllegalArgumentException("Invalid mark count: " + markPerFaction);

        for(Integer type : Mark.TYPE_LIST) {
            Map<Faction, ArrayList<Mark>> markMap = mMarks.get(type);
            for(Map.Entry<Faction, ArrayList<Mark>> entry : markMap.entrySet()) {
                int factionActual = data[i++];
                if(factionActual < 0 || factionActual >= Game.FACTIONS.length)
                    throw new IllegalArgumentException("Invalid faction: " + factionActual);
                markMap.get(Game.FACTIONS[factionActual]).clear();

                for(int m = 0; m < markPerFaction; m++) {
                    int rawMarkValue = Util.getInteger(data, i); i += 4;
                    markMap.get(Game.FACTIONS[factionActual]).add(new Mark(type, rawMarkValue / 1000f));
                }

            }
        }

        // With no samples received, a fresh one is taken so the lists are not left empty.
        if(markPerFaction == 0)
            mark();

        return i;
    }

}
