/*
 * Stand-in for Google Play services in this project (TurnBasedMatchConfig), written from its
 * callers. A config with auto-match criteria leaves one seat open for an opponent.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

public final class TurnBasedMatchConfig
{
	private final int mVariant;
	private final Bundle mAutoMatchCriteria;

	private TurnBasedMatchConfig(Builder builder)
	{
		mVariant = builder.mVariant;
		mAutoMatchCriteria = builder.mAutoMatchCriteria;
	}

	public static Builder builder()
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

	public int getVariant()
	{
		return mVariant;
	}

	/** Null when the match was built without auto-match criteria. */
	public Bundle getAutoMatchCriteria()
	{
		return mAutoMatchCriteria;
	}

	public static final class Builder
	{
		private int mVariant = -1;
		private Bundle mAutoMatchCriteria;

		private Builder()
		{
		}

		public Builder setVariant(int variant)
		{
			mVariant = variant;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria)
		{
			mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		public TurnBasedMatchConfig build()
		{
			return new TurnBasedMatchConfig(this);
		}
	}
}
