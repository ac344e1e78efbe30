/*
 * Stand-in for Google Play services in this project (real-time Room), written from its callers.
 * The stand-in has no real-time service; rooms only come from whoever drives the listeners.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room
{
	String getRoomId();
	/** A new list each call. */
	ArrayList<String> getParticipantIds();
	ArrayList<Participant> getParticipants();
}
