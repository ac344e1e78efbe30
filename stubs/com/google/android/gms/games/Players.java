/*
 * Stand-in for Google Play services in this project (Games.Players), written from its callers.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players
{
	String getCurrentPlayerId(GoogleApiClient client);
}
