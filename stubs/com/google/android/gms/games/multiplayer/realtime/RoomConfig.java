/*
 * Stand-in for Google Play services in this project (RoomConfig), written from its callers. With
 * no real-time service behind it, a config carries nothing.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig
{
	private RoomConfig()
	{
	}

	public static Builder builder(RoomUpdateListener listener)
	{
		return new Builder();
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt("min_players", minAutoMatchPlayers);
		criteria.putInt("max_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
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
