package com.ixvavik.war.app;

import com.ixvavik.war.ui.BitmapManager;

/**
 * Counts the loading steps BitmapManager reports, so a loading screen can show getStep() out of
 * getTotal(). Steps are written by the loading thread and may be read from any other.
 */
public class ResourceLoader
{
	/**
	 * The total is fixed when the loader is made.
	 */
	private final int mTotal = BitmapManager.getLoadingStepCount();
	private volatile int mStep = 0;

	public void updateStep(int steps)
	{
		// Adds to the count: steps is how many steps just finished.
		mStep += steps;
	}

	public int getStep()
	{
		return mStep;
	}

	public int getTotal()
	{
		return mTotal;
	}
}
