/*
 * Stand-in for Google Play services in this project (InvitationBuffer), written from its callers.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class InvitationBuffer implements Iterable<Invitation>
{
	private final List<Invitation> mInvitations;

	public InvitationBuffer(List<Invitation> invitations)
	{
		mInvitations = new ArrayList<Invitation>(invitations);
	}

	public int getCount()
	{
		return mInvitations.size();
	}

	public Invitation get(int position)
	{
		return mInvitations.get(position);
	}

	@Override
	public Iterator<Invitation> iterator()
	{
		return mInvitations.iterator();
	}

	/**
	 * Does nothing here, whereas Play services data buffers release their data on close.
	 */
	public void close()
	{
	}
}
