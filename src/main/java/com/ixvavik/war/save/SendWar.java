/*
 * Packs a multiplayer turn into bytes and restores a game from them. buildHeader writes a version
 * byte, the length-prefixed device ID (one 0 byte when absent), the participant count, each
 * participant ID and the turn; buildSendables writes the game, its replay, every territory, a
 * 4-byte unit count and each unit in two passes. restoreFromData reads in exactly that order, so a
 * change to one side's order must be matched on the other.
 */
package com.ixvavik.war.save;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.ui.ReinforceBar;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendWar {
    
    public static final int DATA_VERSION_1         = 1;
    public static final int DATA_VERSION_CURRENT        = DATA_VERSION_1;
    
    public static final String  CACHE_DIR           = "/Android/data/com.ixvavik.war/multi/";
    public static final String  CACHE_FILE_EXT      = ".war_m";
    
    public static final int REPLAY_MAX = 10;
    /**
     * Most stats samples per faction and type that Tracker.onSend puts in a message; older ones
     * are dropped.
     */
    public static final int STATS_TRACKER_MAX = 21;
    
    /**
     * Written as the first header byte; on restore it is passed to every onReceive.
     */
    private byte mDataVersion = DATA_VERSION_1;
    
    private int mPlayerTurn = 0;
    private List<String> mParticipantOrder;
    
    private String mDeviceID = null;
    
    private byte[] mHeader;
    private byte[] mData;
    
    public SendWar() { }
    
    public String getParticipant(int playerTurn) { return mParticipantOrder.get(playerTurn); }
    public List<String> getParticipants() { return mParticipantOrder; }
    public int getPlayerTurn() { return mPlayerTurn; }
    public String getDeviceID() { return mDeviceID; }
    /**
     * Returns false when no device ID is set.
     */
    public boolean inProgressLocally(String deviceUniqueID) {
    	return (this.mDeviceID == null) ? false : this.mDeviceID.equals(deviceUniqueID);
    }
    
    public void buildHeader(String deviceID, List<String> participantOrder, int playerTurn) {
        mDataVersion = DATA_VERSION_CURRENT;
        mDeviceID = deviceID;
        mParticipantOrder = participantOrder;
        mPlayerTurn = playerTurn;
        
        List<Byte> data = new ArrayList<Byte>();
        data.add(mDataVersion);
        
        // readDeviceIdentifier maps a zero length back to null.
        if (deviceID == null) {
            data.add((byte)0);
        } else {
            addString(data, deviceID);
        }
        
        addPlayerData(data, mParticipantOrder, mPlayerTurn);
        
        mHeader = new byte[data.size()];
        for(int i = 0; i < mHeader.length; i++)
            mHeader[i] = data.get(i);
    }
    
    /**
     * Adding order fixes the body layout: game, replay, then territories in board order, as
     * restoreFromData reads them.
     */
    public void buildSendables() {
        List<Sendable> sendables = new ArrayList<Sendable>();
        sendables.add(GameActivity.getGame());
        sendables.add(GameActivity.getGame().getReplay());
        
        Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
        for(Territory territory : territories)
            sendables.add(territory);
        
        // Units are written after the territories, preceded by their count, so the reader knows
        // how many records follow.
        List<Unit> units = new ArrayList<Unit>();
        for(Territory territory : territories) {
            units.addAll(territory.getUnits());
        }
        
        intoData(sendables, units);
    }
    
    private void intoData(List<Sendable> sendables, List<Unit> units) {
        List<Byte> data = new ArrayList<Byte>();
        for(Sendable sendable : sendables)
            sendable.onSend(data);
        
        Util.addInteger(data, units.size());
        for(Unit unit : units)
        	unit.onSend(data);
        for(Unit unit : units)
        	unit.onSendPassTwo(data);
        
        mData = new byte[data.size()];
        for(int i = 0; i < mData.length; i++) {
            mData[i] = data.get(i);
        }
    }
    
    private static void addPlayerData(List<Byte> data, List<String> participantOrder, int playerTurn) {
        data.add((byte)participantOrder.size());
        
        for(String participantID : participantOrder)
            addString(data, participantID);
        
        data.add((byte)playerTurn);
    }
    
    /**
     * Returns the offset just past the header, where the body starts in a combined array.
     */
    public int readHeaderData(byte[] data) {
        int i = 0;
        mDataVersion = data[i++];
        
        i = readDeviceIdentifier(data, i);
        i = readPlayerData(data, i);
        
        return i;
    }
    
    private int readDeviceIdentifier(byte[] data, int offset) {
        int i = offset;
        // i++ skips the length byte before the string bytes.
        int deviceIdentifierLength = readLength(data, i++);
        
        if(deviceIdentifierLength == 0) {
            mDeviceID = null;
        } else {
            mDeviceID = new String(data, i, deviceIdentifierLength);
        }
        i += deviceIdentifierLength;
        
        return i;
    }
    
    private int readPlayerData(byte[] data, int offset) {
        int i = offset;
        
        // The count byte is signed, so values above 127 read as negative and are rejected.
        int participantCount = data[i++];
        if(participantCount < 0)
            throw new IllegalArgumentException("Invalid participant count: " + participantCount);
        mParticipantOrder = new ArrayList<String>(participantCount);
        
        for(int p = 0; p < participantCount; p++) {
            int participantIDLength = readLength(data, i++);
            String participantID = new String(data, i, participantIDLength);
            i += participantIDLength;
            
            mParticipantOrder.add(participantID);
        }
        
        mPlayerTurn = data[i++];
        
        return i;
    }
    
    /**
     * Accepts 0 to 127 and requires the length byte plus that many bytes inside the array; offset
     * 10, length 5 and a 16-byte array pass since 10 + 1 + 5 = 16.
     */
    private static int readLength(byte[] data, int offset) {
        int length = data[offset];
        if(length < 0 || offset + 1 + length > data.length)
            throw new IllegalArgumentException("Invalid length at offset " + offset);
        return length;
    }
    /**
     * Replaces the first slot equal to the empty string with the first real participant not yet
     * listed; with no such slot or no unlisted participant nothing changes, and at most one slot
     * is filled per call.
     */
    public void populateAutomatch(List<String> realParticipants) {
        int automatchLocationIndex = mParticipantOrder.indexOf("");
        if(automatchLocationIndex == -1)
            return;
        
        for(String realParticipant : realParticipants) {
            if(!mParticipantOrder.contains(realParticipant)) {
                mParticipantOrder.set(automatchLocationIndex, realParticipant);
                return;
            }
        }
    }
    
    /**
     * Each territory's unit list is emptied right after it is read, so units come only from the
     * unit records that follow; pass one returns where pass-two records begin.
     */
    public void restoreFromData(byte[] data) {
        int i = readHeaderData(data);
        i = GameActivity.getGame().onReceive(data, mDataVersion, i);
        i = GameActivity.getGame().getReplay().onReceive(data, mDataVersion, i);
        Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
        
        for(Territory territory : territories) {
            i = territory.onReceive(data, mDataVersion, i);
            territory.getUnits().clear();
        }
        
        int unitCount = Util.getInteger(data, i);
        i += 4;
        
        Map<Unit, Integer> modifierMap = new HashMap<Unit, Integer>();
        i = restoreUnits(data, mDataVersion, i, unitCount, 1, modifierMap); //pass one
        restoreUnits(data, mDataVersion, i, unitCount, 2, modifierMap); //pass two
        
        // Runs after both passes so roll values and the interface see the full restored unit set.
        GameActivity.getGame().updateUnitRollValues();
        GameActivity.getInterfaceView().onReceive();
    }
    
    private static int restoreUnits(byte[] data, byte version, int i, int unitCount, int pass, Map<Unit, Integer> modifierMap) {
    	for(int u = 0; u < unitCount; u++) {
            i = restoreUnit(data, version, i, pass, modifierMap);
        }
    	return i;
    }
    
    /**
     * A unit record starts with its 4-byte ID; pass one peeks at the type byte at i + 4 and owner
     * byte at i + 5 without advancing, builds the unit, and its onReceive reads the record from i.
     */
    private static int restoreUnit(byte[] data, byte version, int i, int pass, Map<Unit, Integer> modifierMap) {
        int unitID = Util.getInteger(data, i);
        int offset;

        // NEXT_ID is raised past the highest restored ID, so after IDs 3 and 7 it is at least 8.
        if(pass == 2) {
        	Unit unit = GameActivity.getGame().getBoard().getUnit(unitID);
        	offset = unit.onReceivePassTwo(data, version, i);
        	
        	if(unit.getID() >= Unit.NEXT_ID)
        		Unit.NEXT_ID = unit.getID() + 1;
        } else {
        	int unitType = data[i + 4];
        	int unitOwner = data[i + 5];
        	if(unitOwner < 0 || unitOwner >= Game.FACTIONS.length)
        		throw new IllegalArgumentException("Invalid unit owner: " + unitOwner);
        	Unit unit = ReinforceBar.newUnit(Game.FACTIONS[unitOwner], unitType, unitID);
        	offset = unit.onReceive(data, version, i);
        }
        
        return offset;
    }
    
    public byte[] getHeader() { return mHeader; }
    public byte[] getData() { return mData;}
    /**
     * Needs buildHeader and buildSendables to have run; header first, so readHeaderData's offset
     * points at the body.
     */
    public byte[] getCombined() {
        byte[] out = new byte[mHeader.length + mData.length];
        
        for(int i = 0; i < mHeader.length; i++)
            out[i] = mHeader[i];
        for(int i = 0; i < mData.length; i++)
            out[mHeader.length + i] = mData[i];
        
        return out;
    }
    
    /**
     * Uses the platform default charset, as new String does when reading; the one-byte prefix
     * means only strings up to 127 bytes read back.
     */
    public static void addString(List<Byte> data, String string) {
        byte[] dataBytes = string.getBytes();
        data.add((byte)dataBytes.length);
        for(int i = 0; i < dataBytes.length; i++) {
            data.add(dataBytes[i]);
        }
    }
    
}
