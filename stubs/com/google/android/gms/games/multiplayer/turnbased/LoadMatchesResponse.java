/*
 * Stand-in for Google Play services in this project (LoadMatchesResponse), written from its
 * callers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

public final class LoadMatchesResponse
{
	private final InvitationBuffer mInvitations;
	private final TurnBasedMatchBuffer mMyTurnMatches;
	private final TurnBasedMatchBuffer mTheirTurnMatches;
	private final TurnBasedMatchBuffer mCompletedMatches;

	public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurnMatches, TurnBasedMatchBuffer theirTurnMatches, TurnBasedMatchBuffer completedMatches)
	{
		mInvitations = invitations;
		mMyTurnMatches = myTurnMatches;
		mTheirTurnMatches = theirTurnMatches;
		mCompletedMatches = completedMatches;
	}

	public InvitationBuffer getInvitations()
	{
		return mInvitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches()
	{
		return mMyTurnMatches;
	}

	public TurnBasedMatchBuffer getTheirTurnMatches()
	{
		return mTheirTurnMatches;
	}

	public TurnBasedMatchBuffer getCompletedMatches()
	{
		return mCompletedMatches;
	}

	/**
	 * Closes none of the four buffers here, unlike the Play services response, whose close
	 * releases them all.
	 */
	public void close()
	{
	}
}
