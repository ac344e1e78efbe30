/*
 * Stand-in for Google Play services in this project (PendingResult), written from its callers.
 * The in-memory service finishes every call at once, so the result is already there.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await(long time, TimeUnit units)
	{
		// Never blocks; the real await waits for the result.
		return mResult;
	}

	/**
	 * Delivers the result later on the main thread, never inside this call.
	 */
	public void setResultCallback(final ResultCallback<R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				callback.onResult(mResult);
			}
		});
	}
}
