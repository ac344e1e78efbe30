/*
 * Checks whether Google Play services can be used and turns the outcome of the install or update
 * dialog into calls to the abstract onPlayInstallSuccess or onPlayInstallFail hooks. It also
 * forwards achievement unlocks and increments to the games API. googleServicesCheck starts the
 * flow. When it shows the error dialog, the result arrives later in onActivityResult under
 * REQUEST_INSTALL_SERVICES, while cancelling the dialog reports failure at once. The achievement
 * methods rely on the signed-in state and API client from the base class.
 */
package com.ixvavik.war.google;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

public abstract class GoogleActivity extends GoogleBaseActivity
{
	/**
	 * Request codes for activity results; of these, only REQUEST_INSTALL_SERVICES is matched in
	 * onActivityResult below.
	 */
	protected static final int REQUEST_INSTALL_SERVICES = 1;
	protected static final int REQUEST_SETTINGS = 2;
	protected static final int REQUEST_MATCHES = 3;
	protected static final int REQUEST_PLAYERS = 4;
	protected static final int REQUEST_ACHIEVEMENTS = 5;
	protected static final int REQUEST_LEADERBOARDS = 6;
	protected static final int REQUEST_PLUS_ONE = 7;
	
	abstract public void onPlayInstallFail();
	abstract public void onPlayInstallSuccess();
	
	/**
	 * Returns true only when the status is SUCCESS. Any other status returns false, and if alert
	 * is set the error dialog opens. Its outcome comes later, through onActivityResult or the
	 * cancel listener, so a caller waiting for services must react to the success or fail hook
	 * rather than to this return value.
	 */
	protected boolean googleServicesCheck(boolean alert)
	{
		boolean result = false;
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if(status == ConnectionResult.SUCCESS)
		{
			Log.v("war", "play services OKAY");
			result = true;
		}
		else if(alert)
		{
			// Show a dialog to appropriately update the library.
			GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_INSTALL_SERVICES, new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        Log.v("war", "play services FAIL");
			        onPlayInstallFail();
			    }
			}).show();
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
	    super.onActivityResult(requestCode, responseCode, intent);
	    
	    switch (requestCode) {
	    	case REQUEST_INSTALL_SERVICES:
		        Log.v("war", "install result: " + responseCode);
	            // Any response other than RESULT_OK, including a cancelled result, is treated as a
	            // failed install.
	            if(responseCode == Activity.RESULT_OK)
	            	onPlayInstallSuccess();
	            else
		            onPlayInstallFail();
	    		break;
		}
	}
	
	/**
	 * Resolves the achievement ID from a string resource. When not signed in, the call is only
	 * logged and dropped, and nothing is kept to send later.
	 */
	public void unlockAchievement(int resID)
	{
		if(!isSignedIn())
		{
			Log.v("war", "unlockAchievement not signed in");
			return;
		}
		
		String achievementID = getResources().getString(resID);
		Games.Achievements.unlock(getApiClient(), achievementID);
	}

	/**
	 * Has the same sign-in guard as unlockAchievement; amount is passed unchanged as the number of
	 * steps to add.
	 */
	public void incrementAchievement(int resID, int amount)
	{
		if(!isSignedIn())
		{
			Log.v("war", "incrementAchievement not signed in");
			return;
		}
		
		String achievementID = getResources().getString(resID);
		Games.Achievements.increment(getApiClient(), achievementID, amount);
	}
	
}
