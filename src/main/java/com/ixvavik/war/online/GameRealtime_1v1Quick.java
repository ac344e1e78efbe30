/*
 * Plays a quick one-against-one real-time game: it automatches exactly one opponent, needs two
 * connected players, takes the turn order from start messages, and gives allies to the first
 * participant in that order.
 */
package com.ixvavik.war.online;

import android.os.Bundle;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

public class GameRealtime_1v1Quick extends GameRealtime{

	@Override
	public void joinGame() {
        // Asks for at least one and at most one automatched opponent, with no exclusive role bits.
        Bundle automatchCriteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);
        // build the room config
        RoomConfig.Builder roomConfigBuilder = getRoomConfigBuilder();
        roomConfigBuilder.setAutoMatchCriteria(automatchCriteria);
        roomConfigBuilder.build();
	}
	
	@Override
	public int getNumPlayersRequired(){
		return 2;
	}

	@Override
	public void handleMessage(byte[] data) {
		// The first byte holds the message type; EVENT_START carries the participant order starting
		// at offset 1.
		switch(data[0]){
		case Protocol.EVENT_START :
			readSetOrderedParticipants(data,1);
			break;
		default:
			log("invalid protocol: " + data[0]);
		}

		
	}

	@Override
	public boolean isLocalTurn() {
		// The first ordered participant plays allies. For example, if the local player is first,
		// the turn is local only while allies move; otherwise it is local only while axis moves.
		boolean localPlayer = mOrderedParticipants[0].equals(getLocalParticipantID());
		boolean isAllies = GameActivity.getGame().getCurrentTurn().getTeam() == Faction.TEAM_ALLIES;
		return isAllies == localPlayer;
	}
	

	
}
