/*
 * Stand-in for Google Play services in this project (Invitation), written from its callers. The
 * stand-in service never sends invitations.
 */
package com.google.android.gms.games.multiplayer;

public interface Invitation
{
	int getInvitationType();
}
