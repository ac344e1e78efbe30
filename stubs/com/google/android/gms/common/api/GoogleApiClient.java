/*
 * Stand-in for Google Play services in this project (GoogleApiClient), written from its callers.
 * It only records whether GoogleBaseActivity has connected it.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	private final Context mContext;
	private volatile boolean mConnected;

	public GoogleApiClient(Context context)
	{
		mContext = context;
	}

	public void connect()
	{
		// Connected at once; the real connect is asynchronous.
		mConnected = true;
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public Context getContext()
	{
		return mContext;
	}
}
