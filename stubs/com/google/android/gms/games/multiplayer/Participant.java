/*
 * Stand-in for Google Play services in this project (Participant), written from its callers.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public interface Participant
{
	int STATUS_JOINED = 2;

	String getParticipantId();
	String getDisplayName();
	int getStatus();
	/** Null in the stand-in: there are no player pictures. */
	Uri getIconImageUri();
	boolean isConnectedToRoom();
}
