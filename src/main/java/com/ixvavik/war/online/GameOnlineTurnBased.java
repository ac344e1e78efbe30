/*
 * Runs a two-sided turn-based match on Google Play Games. loadMatch fetches the match, and
 * onGameLoaded either posts the opening turn or decodes the stored payload into a SendWar that
 * holds the participant order, the turn index and a device ID. When the team changes,
 * onTurnBasedMatchReceived and onTurnStarted rebuild that payload and post it with takeTurn,
 * naming the next participant. mMatch (latest snapshot) and mLoadedWar (decoded payload) are
 * shared by nearly every method, so loadMatch must succeed and onGameLoaded must run before the
 * rest are used. A per-match cache file on external storage holds a mid-turn save, tied to the
 * device whose ID is written into the payload.
 */
package com.ixvavik.war.online;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.save.SendWar;
import com.ixvavik.war.ui.InterfacePrompt;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GameOnlineTurnBased extends GameOnline implements OnTurnBasedMatchUpdateReceivedListener{

	/**
	 * Decoded or freshly built match payload; buildAndPostTurn and onGameOver replace it with a
	 * new instance, so a reference held elsewhere can point at an older payload.
	 */
	private SendWar mLoadedWar;
	/**
	 * Latest match snapshot from the service; it stays null until loadMatch succeeds, and most
	 * methods dereference it.
	 */
	private TurnBasedMatch mMatch;	
	/**
	 * True while the match carries no data; loadMatch sets it and onGameUpdated clears it.
	 */
	private boolean mNewGame = false;
	
	public GameOnlineTurnBased(String matchID){
		super(matchID);
	}
	
	public void setNewGame(boolean newGame){
		mNewGame = newGame;
	}
	
	public boolean isNewGame(){
		return mNewGame;
	}
	
	/**
	 * Only a match with no data needs a fresh board, because an existing match restores its board
	 * from the payload.
	 */
	public boolean shouldPopulateBoard(){
		return mNewGame;
	}
	
	public TurnBasedMatch getMatch(){
		return mMatch;
	}
	
	public boolean isTurnBased(){
		return true;
	}
	
	/**
	 * The rule bits are tested in order and the first match wins; a mask that has neither bit
	 * falls back to 1941.xml.
	 */
	public String getXMLFile(int rulesMask){
		if(Util.masked(rulesMask,16))
			return "1941.xml";
		if(Util.masked(rulesMask,32))
			return "1941_income.xml";			
		//default to mode 1941
		return "1941.xml";
	}
	
	/**
	 * Bit 256 forces classic before the other bits are checked; after it, 512 selects short and
	 * 768 selects domination, and anything else stays classic.
	 */
	public int getVictoryMode(int rulesMask){
		int mode = Victory.Mode.CLASSIC;
		
		if(Util.masked(rulesMask,256))
			return Victory.Mode.CLASSIC;
		if(Util.masked(rulesMask,512))
			mode = Victory.Mode.SHORT;
		else if(Util.masked(rulesMask,768))
			mode = Victory.Mode.DOMINATION;
		return mode;
	}
	
    /**
     * Blocks for up to TIMEOUT_SECONDS. On failure mMatch and mNewGame keep their old values, and
     * the caller must check the returned status.
     */
    public Status loadMatch(){
        final TurnBasedMultiplayer.LoadMatchResult r = Games.TurnBasedMultiplayer
        		.loadMatch(GameActivity.getGameActivity().getApiClient(),mMatchID).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        
        if(r.getStatus().isSuccess()){
        	mMatch = r.getMatch();
        	//if no data, treat as new game (data will be built by the turn taker)
        	mNewGame = mMatch.getData() == null;
        }
        return r.getStatus();
    }
    
	/**
	 * For a new match the local player posts the first turn at once, and mLoadedWar is created
	 * inside buildAndPostTurn. Otherwise the header is decoded and any empty automatch slot is
	 * filled from the current participant IDs.
	 */
	public void onGameLoaded() throws Exception{
		if(mNewGame)
			takeInitialTurn();
		else{
			mLoadedWar = new SendWar();
			mLoadedWar.readHeaderData(mMatch.getData());
			mLoadedWar.populateAutomatch(mMatch.getParticipantIds());
		}			
		
		Log.v("war","jay id = "+mMatchID);		
    }	
	
    /**
     * Runs on a background thread started by onTurnBasedMatchReceived, because onGameReady can
     * post a turn with a blocking call. On the local turn, if SendWar reports that the game is not
     * in progress on this device, it raises a critical error and returns before clearing the
     * working flag.
     */
    private final Runnable mOnlineUpdatedRunnable = new Runnable() {
      @Override public void run() {
    	Log.v("war","onTurnBasedMatchReceived my turn");  
    	setWorking(true);
		try {
			onGameUpdated(mMatch);
		} catch (Exception e) {
			e.printStackTrace();
			InterfacePrompt prompt = GameActivity.getGameActivity().multiplayerRetryError(e.getMessage());
			prompt.setListener(mUpdateErrorPromptListener);
		}
		if(isLocalTurn()){
			//ensure save exists if needed
			if(!mLoadedWar.inProgressLocally(GameActivity.getGameActivity().getDeviceID())){
				String error = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_inprogress);
				GameActivity.getGameActivity().multiplayerCriticalError(error);
				return;
			}				
		}
		setWorking(false);
      }
    };
    
    /**
     * OK hands the stored match back to onTurnBasedMatchReceived; cancel closes the activity.
     */
    private InterfacePrompt.PromptListener mUpdateErrorPromptListener = new InterfacePrompt.PromptListener(){
        
        @Override
        public void onOkay(int type) {
        	onTurnBasedMatchReceived(mMatch);
        }
        @Override
        public void onCancel(int type) {
        	GameActivity.getGameActivity().finish();
        }
    };    
    
    /**
     * The received match now carries data, so it is no longer treated as new before onGameReady
     * decodes it.
     */
    public void onGameUpdated(TurnBasedMatch match) throws Exception{
    	mNewGame = false;
    	mMatch = match;
    	onGameReady();
    }
		
	/**
	 * Decodes the header, restores the full game state from the same data, and then refreshes the
	 * waiting banner. On the local turn it either closes a finished game or, if no device has
	 * claimed the turn yet, claims it for this device.
	 */
	public void onGameReady() throws Exception{
		if(!mNewGame){
			//load new player if necessary
			mLoadedWar.readHeaderData(mMatch.getData());
			mLoadedWar.populateAutomatch(mMatch.getParticipantIds());
			mLoadedWar.restoreFromData(mMatch.getData());	
			mLoadedWar.populateAutomatch(mMatch.getParticipantIds());
		}	
    	
    	updateWaitingFor();
    	
    	//check if game is over
        if (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {           
            if(GameActivity.getGame().getVictory().isGameOver()){
            	Log.v("war", "mark game finishMatch");
            	// This finish call is not awaited, unlike the finish in onGameOver.
            	Games.TurnBasedMultiplayer.finishMatch(GameActivity.getGameActivity().getApiClient(), mMatchID);
            	Achievements.afterGameOver();
            	Leaderboards.afterGameOver();
            	
            }
            else{
            	//sync local game file with online cache if necessary
            	String localDeviceID = mLoadedWar.getDeviceID();
	            // No device ID in the header means no device has started this turn;
	            // registerDeviceTurn(true) writes the local cache and reposts the same turn
	            // carrying this device's ID.
	            if(localDeviceID == null){
	            	registerDeviceTurn(true);
	            }
            }
        }
	}
	
	/**
	 * Announces a turn start only when the turn belongs to the other participant.
	 */
	@Override
	public void onSaveRestored(){
		//add general turn notification
		if(!isLocalTurn())
			GameActivity.getGameActivity().onMultiplayerTurnStarted(GameActivity.getGame().getLastTurn(), GameActivity.getGame().getCurrentTurn());	    	
	}	
	
	/**
	 * The waiting banner shows the current participant only while it is another player's turn; in
	 * every other status it is cleared.
	 */
	private void updateWaitingFor(){
		if(mMatch.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)
			GameActivity.getInterfaceView().setPlayerWaiting(null,null);
		else
			GameActivity.getInterfaceView().setPlayerWaiting(getCurrentPlayerName(), getCurrentPlayerImage());
	}
	
	/**
	 * A completed match counts as local. Otherwise participant index 0 plays allies and any other
	 * index plays axis. For example, with order ["p2","p1"] the local player "p1" is at index 1,
	 * so it is the local turn only while axis moves. A player not yet in the cached order is
	 * looked up as the empty automatch slot.
	 */
	public boolean isLocalTurn(){
        // get participants and my ID:
		boolean localPlayer = true;
	    if(mMatch.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE){
	        String playerID = Games.Players.getCurrentPlayerId(GameActivity.getGameActivity().getApiClient());
	        int playerNum = mLoadedWar.getParticipants().indexOf(mMatch.getParticipantId(playerID));
	        //not cached in participants?  whoever is in invited slot is always second		
	        if(playerNum == -1)
	        	playerNum = mLoadedWar.getParticipants().indexOf("");
	        int localPlayerTeam = playerNum == 0 ? Faction.TEAM_ALLIES : Faction.TEAM_AXIS;
	        localPlayer = (GameActivity.getGame().getCurrentTurn().getTeam() == localPlayerTeam);
	    }
	    return localPlayer;	
	}
	
	/**
	 * A match with only its creator gets an empty slot for the automatched opponent. The shuffle
	 * picks who moves first, so after shuffling [me, ""] into ["", me], index 0 is the empty slot
	 * and the turn goes to automatch. The opening turn is posted with no device ID.
	 */
	private void takeInitialTurn() throws Exception{
		Log.v("war","takeInitialTurn");
		ArrayList<String> participantIds = mMatch.getParticipantIds();
		//use shuffled participants list for order
		//pad participant missing (user will be automatched 1 or 2 players)
		if(participantIds.size() == 1)
			participantIds.add("");
		Collections.shuffle(participantIds);
		buildAndPostTurn(null, participantIds, 0);
	}
	
	/**
	 * A faction change within the same team is a mid-turn step: it reposts the same turn index
	 * with this device's ID but writes no cache. A team change posts the next team's index (allies
	 * 0, axis 1) without a device ID, then deletes the mid-turn cache.
	 */
	public void onTurnStarted(Faction lastTurn, Faction newTurn) throws Exception{									
		if(lastTurn.getTeam() == newTurn.getTeam()){
			//same turn = temporary save
			registerDeviceTurn(false);
		}else{
			//player has changed - take turn/save solid
			buildAndPostTurn(null,mLoadedWar.getParticipants(), newTurn.getTeam() == Faction.TEAM_ALLIES ? 0 : 1);
		
			//clear temporary save now that turns have ended
			clearCacheFile(getLocalSaveTarget());
			updateWaitingFor();
		}
    }
    
    /**
     * Becomes true once a finish call such as the one in onGameOver has reached the service.
     */
    public boolean isGameOverSent(){
    	return mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE;
    }
	
	/**
	 * The header is rebuilt with the same turn index. The game ends on the losing side's turn, so
	 * the participant holding the turn is reported as the loser and every other participant as a
	 * winner.
	 */
	public void onGameOver() throws Exception{
		List<String> participants = mLoadedWar.getParticipants();
		int playerTurn = mLoadedWar.getPlayerTurn();
		
		mLoadedWar = new SendWar();
		mLoadedWar.buildHeader(null, participants, playerTurn);		
		mLoadedWar.buildSendables();			
		
		//Tell google who won/lost
		List<ParticipantResult> plays = new ArrayList<ParticipantResult>();
		for(String p : mMatch.getParticipantIds()){
			plays.add(new ParticipantResult(p,
					p.equals(mLoadedWar.getParticipant(mLoadedWar.getPlayerTurn())) ? 
							ParticipantResult.MATCH_RESULT_LOSS : 
							ParticipantResult.MATCH_RESULT_WIN,
							ParticipantResult.PLACING_UNINITIALIZED));
		}
		
        // Blocks for the result. On failure it throws the localized services error with the status
        // code and its description, and leaves mMatch unchanged.
        final TurnBasedMultiplayer.UpdateMatchResult r = Games.TurnBasedMultiplayer
        		.finishMatch(GameActivity.getGameActivity().getApiClient(),mMatchID,mLoadedWar.getCombined(),plays).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        
        if(r.getStatus().isSuccess()){
    		mMatch = r.getMatch(); 
        }else{
        	//error
        	String message = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_services);
        	throw new Exception(message + "\n" + r.getStatus().getStatusCode() + " [ " +
        			GameActivity.statusCodeDescription(GameActivity.getGameActivity().getResources(),r.getStatus().getStatusCode()) 
        			+ " ]");
        }
		
	}
	
	/**
	 * When storeCache is true, the full game is saved to this match's cache before posting. The
	 * turn index stays the same, so the turn remains with the local participant while the header
	 * records this device.
	 */
	private void registerDeviceTurn(boolean storeCache) throws Exception{
		if(storeCache)
			GameActivity.getGameActivity().saveGame(getLocalSaveTarget());
		buildAndPostTurn(GameActivity.getGameActivity().getDeviceID(),mLoadedWar.getParticipants(), mLoadedWar.getPlayerTurn());
	}
	
    /**
     * Each call discards the previous payload and builds a new header and sendables from the
     * arguments. The participant at playerTurn becomes the next player, and an empty ID is sent as
     * null so the turn goes to an automatch slot.
     */
    private void buildAndPostTurn(String deviceID, List<String> participants, int playerTurn) throws Exception{
    	Log.v("war","buildAndPostTurn ["+playerTurn +"] = " + participants.get(playerTurn));
    	for(String player : participants)
    		Log.v("war","player[] = " + player);
		mLoadedWar = new SendWar();
		mLoadedWar.buildHeader(deviceID,participants, playerTurn);		
		mLoadedWar.buildSendables();			
		String nextPlayerID = mLoadedWar.getParticipant(playerTurn);
		if(nextPlayerID.equals(""))
			nextPlayerID = null;
        final TurnBasedMultiplayer.UpdateMatchResult r = Games.TurnBasedMultiplayer
        		.takeTurn(GameActivity.getGameActivity().getApiClient(), mMatchID, mLoadedWar.getCombined(),nextPlayerID).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // A status code of 5 is accepted the same way as success, and the returned match is
        // stored; any other failure throws with the code and its description.
        if(r.getStatus().isSuccess() || r.getStatus().getStatusCode() == 5){
    		mMatch = r.getMatch(); 
        }else{
        	//error
        	String message = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_services);
        	throw new Exception(message + "\n" + r.getStatus().getStatusCode() + " [ " +
        					GameActivity.statusCodeDescription(GameActivity.getGameActivity().getResources(),r.getStatus().getStatusCode()) 
        					+ " ]");
        }
    }

    /**
     * Returns null unless it is the local turn and the header carries a device ID. In that case
     * the game must be in progress for this device and the cache file must exist, or a localized
     * error is thrown; otherwise the cache file name is returned.
     */
    public String getLocalSave() throws Exception{
    	String saveFile = null;
	    //sync with local cache if necessary
        if(mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN){
        	String localDeviceID = mLoadedWar.getDeviceID();
	        if(localDeviceID != null){	        	
	        	Log.v("war", "matchID " + mMatchID);
				Log.v("war", "deviceID loaded " + mLoadedWar.getDeviceID());
				Log.v("war", "deviceID ourss " + GameActivity.getGameActivity().getDeviceID());
	        	//ensure save belongs to this device
	        	if(!mLoadedWar.inProgressLocally(GameActivity.getGameActivity().getDeviceID())){
					String error = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_inprogress);
					throw new Exception(error);
	        	}         	
	            //check for turn cache file
				saveFile = getLocalSaveTarget();
				Log.v("war", "check local cache: " + saveFile);
	        	//cache file must exist
	        	if(!cacheFileExists(saveFile)){
					String error = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_nocache);
	        		throw new Exception(error);
	        	}           	            	
	        }
        }
        return saveFile;
    }
    
    /**
     * One cache file per match, named by the match ID plus the SendWar extension.
     */
    public String getLocalSaveTarget(){
    	return mMatchID + SendWar.CACHE_FILE_EXT;
    }
	
    public boolean shouldLocalSave(){
    	return mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN && 
    			mLoadedWar.inProgressLocally(GameActivity.getGameActivity().getDeviceID());    	
    }
    
    /**
     * Cache files are resolved under SendWar.CACHE_DIR on external storage; clearCacheFile uses
     * the same location.
     */
    private static boolean cacheFileExists(String file){
    	File multisaveDir = new File(Environment.getExternalStorageDirectory(),SendWar.CACHE_DIR);
    	File saveFile = new File(multisaveDir, file);
    	return saveFile.exists();
    }
    
    /**
     * A missing file is ignored, and the result of delete is not checked.
     */
    private static void clearCacheFile(String file){
    	File multisaveDir = new File(Environment.getExternalStorageDirectory(),SendWar.CACHE_DIR);
    	File saveFile = new File(multisaveDir,file);
    	if(saveFile.exists()){
    		Log.v("war","clearCacheFile : " + file);
    		saveFile.delete();
    	}
    }
    
    /**
     * The old snapshot is put back into mMatch before forwarding the reloaded one. Without this,
     * onTurnBasedMatchReceived would compare the reloaded match with itself and discard a turn
     * that just became local.
     */
    public void reload() throws Exception{
		setWorking(true);
		TurnBasedMatch previous = mMatch;
		Status status = loadMatch();
		TurnBasedMatch loaded = mMatch;
		
		if(status.isSuccess()){
			mMatch = previous;
			onTurnBasedMatchReceived(loaded);
		}else{
			String message = GameActivity.getGameActivity().getResources().getString(R.string.ui_error_game_services);
			throw new Exception(message + "\n" + status.getStatusCode() + " [ " +
	        			GameActivity.statusCodeDescription(GameActivity.getGameActivity().getResources(),status.getStatusCode()) 
	        			+ " ]");
		}
    }
	
    /**
     * Ignores updates for another match, updates that are not the local turn, and repeats that
     * arrive while the stored match is already the local turn; each of these only clears the
     * working flag. Only a change into the local turn is decoded, on a new thread because decoding
     * can make blocking network calls.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
    	//in the event of a recieved turn, reload turn
		if(!match.getMatchId().equals(mMatch.getMatchId()))
			setWorking(false);
		else if(match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
			setWorking(false);
		//discard repeated updates
		else if (mMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
			setWorking(false);
		else{
			mMatch = match;
			new Thread(mOnlineUpdatedRunnable).start();
		}
    }	
	
    /**
     * When the current match is removed, its mid-turn cache is deleted before the critical error
     * is shown.
     */
    @Override
    public void onTurnBasedMatchRemoved(String matchID) {	   	
	    if(matchID.equals(mMatch.getMatchId())){
	    	clearCacheFile(getLocalSaveTarget());	    	    
	    	GameActivity.getGameActivity().multiplayerCriticalError(R.string.ui_online_error_gone);
	    }	    
    }
    
    public boolean hasGameError(){
    	return mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED || mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED;
    }
    
    /**
     * Returns an empty string for any status other than canceled or expired.
     */
    public String getGameErrorMessage(){
    	int id = -1;
    	if(mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_CANCELED)
    		id = R.string.ui_alert_error_canceled;
    	if(mMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_EXPIRED)
    		id = R.string.ui_alert_error_expired;
    	return id == -1 ? "" : GameActivity.getGameActivity().getResources().getString(id);
    }
    
    /**
     * The winner is the participant not holding the turn index, matching onGameOver, which reports
     * the turn holder as the loser. For example, turn index 0 names the participant at index 1;
     * this assumes exactly two slots.
     */
    public String getGameOverLabel(){
    	int index = mLoadedWar.getPlayerTurn();
    	String participantId = mLoadedWar.getParticipants().get(index == 0 ? 1 : 0);
    	return mMatch.getParticipant(participantId).getDisplayName();
    }
    
    public String getGameOverLabelWin(){
    	return GameActivity.getGameActivity().getResources().getString(R.string.ui_wins);
    }
	
	/**
	 * An empty slot is an opponent not yet automatched, so it shows the waiting text instead of a
	 * display name.
	 */
	public String getCurrentPlayerName() {
		String currentParticipant = mLoadedWar.getParticipant(mLoadedWar.getPlayerTurn());
		if(currentParticipant.equals(""))
			return GameActivity.getGameActivity().getResources().getString(R.string.ui_online_waiting_automatch);
		return mMatch.getParticipant(currentParticipant).getDisplayName();
	}

	/**
	 * An empty automatch slot has no participant, so no image is returned.
	 */
	public Uri getCurrentPlayerImage() {
		String currentParticipant = mLoadedWar.getParticipant(mLoadedWar.getPlayerTurn());
		if(currentParticipant.equals(""))
			return null;
		return mMatch.getParticipant(currentParticipant).getIconImageUri();
	}
    
}
