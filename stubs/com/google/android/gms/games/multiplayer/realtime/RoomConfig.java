/*
 * Stand-in for Google Play services in this project (RoomConfig), written from its callers. With
 * no real-time service behind it, a config carries nothing.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

public final class RoomConfig
{
	private RoomConfig()
	{
	}

	/**
	 * The listener is dropped here; the library's builder keeps it for room updates.
	 */
	public static Builder builder(RoomUpdateListener listener)
	{
		return new Builder();
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		return TurnBasedMatchConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask);
	}

	public static final class Builder
	{
		private Builder()
		{
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener)
		{
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener)
		{
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			return this;
		}

		public RoomConfig build()
		{
			return new RoomConfig();
		}
	}
}
