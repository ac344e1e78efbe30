/*
 * Stand-in for Google Play services in this project (RealTimeMessageReceivedListener), written
 * from its callers.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener
{
	void onRealTimeMessageReceived(RealTimeMessage message);
}
