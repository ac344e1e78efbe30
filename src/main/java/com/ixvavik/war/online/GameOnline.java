/*
 * Abstract base for one online match tied to a match ID. It declares the hooks the game calls at
 * load, readiness, each turn change and game over, and the queries for turn ownership, errors,
 * saves and player display. Subclasses supply the protocol. This class keeps only the busy flag,
 * and it reports the match as busy whenever the game activity's API client is disconnected.
 */
package com.ixvavik.war.online;

import android.net.Uri;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;

public abstract class GameOnline
{
	public static final int BACKGROUND_RETRY_MAX = 3;
	public static final int TIMEOUT_SECONDS = 20;
	
	public abstract boolean isTurnBased();
	public abstract boolean isLocalTurn();
	public abstract boolean isGameOverSent();
	public abstract boolean hasGameError();
	public abstract String getGameErrorMessage();
	public abstract String getLocalSave() throws Exception;
	public abstract void onGameLoaded() throws Exception;
	public abstract void onGameReady() throws Exception;
	public abstract void onTurnStarted(Faction lastTurn, Faction newTurn) throws Exception;
	public abstract void onGameOver() throws Exception;
	public abstract String getXMLFile(int rulesMask);
	public abstract int getVictoryMode(int rulesMask);
	public abstract String getGameOverLabel();
	public abstract String getGameOverLabelWin();
	public abstract boolean shouldPopulateBoard();
	public abstract boolean shouldLocalSave();
	public abstract String getLocalSaveTarget();
	public abstract void onSaveRestored();
	public abstract Uri getCurrentPlayerImage();
	public abstract String getCurrentPlayerName();
	public abstract void reload() throws Exception;
	
	protected final String mMatchID;
	protected boolean mWorking;

	/**
	 * The match ID is fixed for the object's lifetime, and the busy flag starts false.
	 */
	public GameOnline(String matchID)
	{
		mMatchID = matchID;
		mWorking = false;
	}
	
	/**
	 * While the client is disconnected this returns true whatever mWorking holds, so callers stay
	 * blocked until reconnection, and setWorking cannot lift that block.
	 */
	public boolean isWorking() {
		if(!GameActivity.getGameActivity().getApiClient().isConnected())
			return true; //block interface until re/connected
		else
			return mWorking;
	}

	public void setWorking(boolean value) {
		Log.v("war", "setWorking " + value);
		mWorking = value;
	}
	
}
