/*
 * Stand-in for Google Play services in this project (TurnBasedMatchBuffer), written from its
 * callers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TurnBasedMatchBuffer implements Iterable<TurnBasedMatch>
{
	private final List<TurnBasedMatch> mMatches;

	public TurnBasedMatchBuffer(List<TurnBasedMatch> matches)
	{
		mMatches = new ArrayList<TurnBasedMatch>(matches);
	}

	public int getCount()
	{
		return mMatches.size();
	}

	public TurnBasedMatch get(int position)
	{
		return mMatches.get(position);
	}

	@Override
	public Iterator<TurnBasedMatch> iterator()
	{
		return mMatches.iterator();
	}

	/**
	 * Does nothing here, whereas Play services data buffers release their data on close.
	 */
	public void close()
	{
	}
}
