/*
 * Stand-in for Google Play services in this project (Status), written from its callers. Code 0 is
 * success.
 */
package com.google.android.gms.common.api;

public final class Status
{
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public boolean isSuccess()
	{
		// The real isSuccess also accepts codes below 0.
		return mStatusCode == 0;
	}

	@Override
	public String toString()
	{
		return "Status " + mStatusCode;
	}
}
