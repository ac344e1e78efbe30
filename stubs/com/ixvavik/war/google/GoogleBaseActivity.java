/*
 * Stand-in for Google Play services in this project (the Play Games sign-in base activity),
 * written from its callers. It connects an in-memory client on start, which signs in the one
 * local stand-in player, and disconnects it on stop.
 */
package com.ixvavik.war.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class GoogleBaseActivity extends Activity
{
	private GoogleApiClient mApiClient;

	public abstract void onSignInSucceeded();
	public abstract void onSignInFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mApiClient = new GoogleApiClient(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Succeeds at once here; the library's connect() returns before connecting and reports
		// later.
		mApiClient.connect();
		onSignInSucceeded();
	}

	@Override
	protected void onStop()
	{
		mApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		super.onActivityResult(requestCode, responseCode, intent);
	}

	public GoogleApiClient getApiClient()
	{
		return mApiClient;
	}

	public boolean isSignedIn()
	{
		return mApiClient != null && mApiClient.isConnected();
	}
}
