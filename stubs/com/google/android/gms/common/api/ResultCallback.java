/*
 * Stand-in for Google Play services in this project (ResultCallback), written from its callers.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
	void onResult(R result);
}
