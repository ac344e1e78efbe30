/*
 * Stand-in for Google Play services in this project (GooglePlayServicesUtil), written from its
 * callers. The stand-in service is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		// Always SUCCESS; the real check reports missing or outdated services.
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener)
	{
		Dialog dialog = new Dialog(activity);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
