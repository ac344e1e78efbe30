/*
 * Provides a deprecated base for real-time room games on Play Games. It builds a room config that
 * routes room updates, status changes and messages back to this object, and most callbacks only
 * log. Once the room connects with the required number of connected participants, the client whose
 * ID sorts first shuffles the turn order, broadcasts it and starts the game. Other clients take
 * the order from a received message through readSetOrderedParticipants. Subclasses supply joining,
 * the player count, the turn test and message decoding.
 */
package com.ixvavik.war.online;

import android.util.Log;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Deprecated
public abstract class GameRealtime implements RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener{
	
	/**
	 * Set by onConnectedToRoom and onJoinedRoom, and read by the ordering and counting code.
	 */
	protected Room mRoom;
	/**
	 * Turn order shared by all clients; it stays null until determineOrder or a start message sets
	 * it.
	 */
	protected String[] mOrderedParticipants;
    
	public abstract void joinGame();
	public abstract int getNumPlayersRequired();
	public abstract boolean isLocalTurn();	
	protected abstract void handleMessage(byte[] data);

	/**
	 * Sorting the IDs lets every client choose the same decider without exchanging messages.
	 */
	public boolean isInitialDecider(){
		ArrayList<String> participants = mRoom.getParticipantIds();
		Collections.sort(participants);
		return getLocalParticipantID().equals(participants.get(0));			
	}

	@Deprecated
	public String getLocalParticipantID(){
		return null;
	}
	
	public static void log(String message){
		Log.v("war", "GameOnline: " + message);
	}
	
    /**
     * The same object receives room updates, messages and status changes.
     */
    public RoomConfig.Builder getRoomConfigBuilder() {
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
    }	
		
	/**
	 * Both a successful sign-in and a successful Play store install lead to joinGame.
	 */
	public void onSignInSucceeded(){
		log("onSignInSucceeded");
		joinGame();	
	}

    public void onSignInFailed() {
    	log("onSignInFailed");
    }	
    
    // this is called when we returned from the play store
    public void onPlayInstallSuccess() {
    	log("onPlayInstallSuccess");
    	joinGame();
    }

    // something went wrong when trying to install from the play store
    public void onPlayInstallFail() {
    	log("onPlayInstallFail");
    }
    
    //CONNECTION
    
	@Override
    public void onConnectedToRoom(Room room) {
    	log("onConnectedToRoom [" + room.getRoomId() + "]");
    	mRoom = room;
    }
    
	@Override
    public void onDisconnectedFromRoom(Room room) {
    	log("onDisconnectedFromRoom [" + room.getRoomId() + "]");
    }
	
	@Override
    public void onP2PConnected(String id){
		log("onP2PConnected [" + id + "]");
    }
        
	@Override
    public void onP2PDisconnected(String id) {
    	log("onP2PDisconnected [" + id + "]");
    }
    
    //ROOM UPDATES
    
	@Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
    	log("onPeerDeclined [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
    }

	@Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
    	log("onPeerInvitedToRoom [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
    }
    
	@Override
    public void onPeerJoined(Room room, List<String> participantIds) {
    	log("onPeerJoined [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
    }
    
	@Override
    public void onPeerLeft(Room room, List<String> participantIds) {
    	log("onPeerLeft [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
    }

	@Override
    public void onPeersConnected(Room room, List<String> participantIds) {
    	log("onPeersConnected [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
    }
	
	@Override
    public void onPeersDisconnected(Room room, List<String> participantIds) {
		log("onPeersDisconnected [" + room.getRoomId() + ", " + Arrays.toString(participantIds.toArray()) + "]");
	}
	
	@Override
	public void onRoomAutoMatching(Room room) {
    	log("onRoomAutoMatching [" + room.getRoomId() + "]");			
	}
		
	@Override
	public void onRoomConnecting(Room room) {
    	log("onRoomConnecting [" + room.getRoomId() + "]");			
	}
	    
	//COMMAND RESULTS
	
    @Override
    public void onJoinedRoom(int statusCode, Room room) {
    	log("onJoinedRoom [" + room.getRoomId() + ", status = " + statusCode + "]");
    	mRoom = room;
    }
    @Override
    public void onLeftRoom(int statusCode, String roomID) {
    	log("onLeftRoom [" + roomID + ", status = " + statusCode + "]");
    }
    @Override
    public void onRoomConnected(int statusCode, Room room) {
    	log("onRoomConnected [" + room.getRoomId() + ", status = " + statusCode + "]");
    	// Status 0 means success. The order is fixed only when the connected count equals the
    	// subclass's required number of players.
    	if(statusCode == 0){
        	if(numJoined() == getNumPlayersRequired())
        		determineOrder();
    	}
    }
    @Override
    public void onRoomCreated(int statusCode, Room room) {
    	log("onRoomCreated [" + room.getRoomId() + ", status = " + statusCode + "]");   
    }
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		log("onRealTimeMessageReceived [from " + rtm.getSenderParticipantId() + "]");
		handleMessage(rtm.getMessageData());
	}
	
    //Game logic
    protected void determineOrder(){
    	log("determineOrder " + isInitialDecider());
    	
    	// Clients that are not the decider do nothing here and wait for the start message.
    	if(isInitialDecider()){
    		//randomly sort initial order
    		ArrayList<String> participants = mRoom.getParticipantIds();
    		Collections.shuffle(participants);
    		setOrderedParticipants(participants.toArray(new String[participants.size()]));
    		broadcastMessage(Protocol.getStartData(mOrderedParticipants));
    		initialUpdateGame();
    	}
    }
    
    protected void setOrderedParticipants(String[] players){
    	log("setOrderedParticipants");
		mOrderedParticipants = players;	 
    }
	
    /**
     * index is the byte offset in data where the encoded participant IDs begin.
     */
    protected void readSetOrderedParticipants(byte[] data, int index){
    	String[] tokens = Protocol.readStrings(data,index);
    	setOrderedParticipants(tokens);
    	initialUpdateGame();
    }
    
    /**
     * Hook that runs once the order is known, both on the decider and on receivers; the base
     * version only logs.
     */
    protected void initialUpdateGame(){
    	log("initialUpdateGame");
    }
    
	/**
	 * Counts only participants that are connected to the room, so invited but unconnected peers
	 * are not included.
	 */
	public int numJoined(){
        int aNumJoined = 0;
        for(Participant p : mRoom.getParticipants()){
            if(p.isConnectedToRoom())
                aNumJoined++;
        }
        return aNumJoined;
  	}
  	
    //MESSAGING
    
	protected void broadcastMessage(byte[] data){
		log("broadcastMessage");
        String sender = getLocalParticipantID();
	    for(Participant p : mRoom.getParticipants())
	    {
	        if(p.getParticipantId().equals(sender) || !p.isConnectedToRoom())
	        	continue;
	    }
	}	
}
