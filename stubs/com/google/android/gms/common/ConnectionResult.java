/*
 * Stand-in for Google Play services in this project (ConnectionResult), written from its callers.
 */
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;

	private ConnectionResult()
	{
	}
}
