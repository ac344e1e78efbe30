/*
 * Stand-in for Google Play services in this project (Result), written from its callers.
 */
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
