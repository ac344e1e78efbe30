/*
 * Awards player achievements from game events. Game code calls the public static hooks at stage
 * changes, attacks, casualty removal, stranded-unit loss and game over, and each hook fans out to
 * private checks. The checks read the current game through GameActivity's static accessors and
 * unlock or increment an achievement through the game activity. Most checks first require
 * isPlayerTurn, so AI turns and remote online turns earn nothing. Two counters carry state across
 * calls: the per-battle air kill count on the most recently built instance, which is saved and
 * restored, and a static tank kill count that is flushed when casualty clearing ends.
 */
package com.ixvavik.war.online;

import android.content.pm.ApplicationInfo;

import com.ixvavik.war.R;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.ui.AttackWindow;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class Achievements implements Saveable
{
	/**
	 * Holds the most recently constructed instance; hooks that touch mAircraftDestroyedThisBattle
	 * need one to have been built first.
	 */
	private static Achievements achievements;
	/**
	 * Counts enemy tanks removed as casualties since the last flush; it is static and is not part
	 * of onSave.
	 */
	private static int tanksDestroyedThisRound = 0;
	
	private int mAircraftDestroyedThisBattle = 0;
	
	public Achievements()
	{
		achievements = this;
	}
		
	@Override
	public void onSave(List<Integer> ints) {
		ints.add(mAircraftDestroyedThisBattle);
		
	}
	@Override
	public int onRestore(int[] ints, int offset) {
		mAircraftDestroyedThisBattle = ints[offset]; offset++;
		return offset;
	}
	
	public static void onSignInSucceeded()
	{
		checkForDrisk();
	}
	public static void afterGameOver()
	{
		checkForVictory();
	}
	public static void afterStageChanged()
	{
		checkForAdmiral();
		checkForAttrition();
	}
	public static void beforeStageChanged()
	{
		checkForGroundPounder();
		checkFor100Coins();
	}
	public static void beforeAttack(Territory combatTarget)
	{
		checkForLondonBlitz(combatTarget);
	}
	public static void afterAttack(Territory combatTarget, int attackResult)
	{
		checkForAmphibiousAssault(combatTarget, attackResult);
		checkForBlitz(combatTarget, attackResult);
		checkFor100Coins();
		// Resetting after every attack makes the air superiority count start over for each battle,
		// so kills from separate attacks never add up to the threshold.
		achievements.mAircraftDestroyedThisBattle = 0; //for air superiority
	}
	public static void onAutomaticWin(Territory combatTarget, List<Unit> losingUnits)
	{
		checkForHelpless(losingUnits);
	}
	public static void onCargoAdded(Unit parent, Unit cargo)
	{
		checkForLogistics();
	}
	public static void onClearCasualty(Unit casualty)
	{
		checkForGenocide(casualty.getOwner());
		checkForScrapMetal(casualty);
		checkForAirSuperiority(casualty);
	}
	public static void afterClearCasualties()
	{
		// A null casualty tells both checks that clearing has ended, so they evaluate and flush
		// their counters instead of counting.
		checkForScrapMetal(null);
		checkForAirSuperiority(null);
	}
	public static void onDestroyStranded(List<Unit> killed)
	{
		checkForKamikaze(killed);
	}
	
	/**
	 * True only when the current faction is not AI and the game is offline or, online, it is this
	 * device's turn.
	 */
	private static boolean isPlayerTurn()
	{
		boolean isAI = GameActivity.getGame().getCurrentTurn().isAI();
		boolean isLocalTurn = !GameActivity.getGameActivity().isGameOnline() || GameActivity.getGameActivity().getGameOnline().isLocalTurn();
		return !isAI && isLocalTurn;
	}
	
	
	
	private static void checkForVictory()
    {
		// Win checks run only when at least one winning faction is human and the game is either
		// offline or isLocalTurn reports false.
		Faction[] vic = GameActivity.getGame().getVictory().getMode().getWinners(GameActivity.getGame().getCurrentTurn());
		boolean hasHuman = false;
		for(Faction f : vic)
		{
			if(!f.isAI())
			{
				hasHuman = true;
				break;
			}
		}
		if(hasHuman && (!GameActivity.getGameActivity().isGameOnline() || !GameActivity.getGameActivity().getGameOnline().isLocalTurn()))
		{
    		checkForFactionWin();
    		checkForRisingSun();
    		checkForSacrifice();
    		checkFor100Wins();
		}
    }
	private static void checkForKamikaze(List<Unit> killed)
	{
		// Only on Japan's player turn. The first stranded fighter that is already a casualty
		// unlocks the achievement, and the loop stops there.
		if(isPlayerTurn() && GameActivity.getGame().getCurrentTurn().getID() == Faction.FACTION_ID_JAPAN)
    	{
			for(Unit killedUnit : killed)
			{
				if(killedUnit.getType() == Unit.TYPE_FIGHTER && killedUnit.isCasualty())
	    		{
	    			if(killedUnit.isCasualty())
	    			{
	    				//suicide!
	    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_kamikaze);
	    				break;
	    			}
	    		}
			}
    	}
	}
	private static void checkForHelpless(List<Unit> losingUnits)
	{
		if(isPlayerTurn())
		{
			// Only the first losing unit is examined. If it is a transport with no empty spots
			// left, the achievement unlocks.
			if(losingUnits.iterator().hasNext())
			{
				Unit losingUnit = losingUnits.iterator().next();
				if(losingUnit.getType() == Unit.TYPE_TRANSPORT)
				{
					Transport carrier = (Transport)losingUnit;
					if(carrier.numEmptySpots() <= 0)
					{
						GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_helpless);
					}
				}
			}
		}
	}
	private static void checkForAttrition()
	{
		// Needs no player-turn check; any stage change once the turn count reaches 200 unlocks it.
		if(GameActivity.getGame().getTurnCount() >= 200)
    		GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_attrition);
	}
	private static void checkForAirSuperiority(Unit casualty)
	{
		if(isPlayerTurn())
		{
			if(casualty == null)
			{//casualty clearing phase ended
				// The counter is reset only in afterAttack, so this sees every enemy air kill
				// since the last attack ended. For example, 5 kills in one clearing round and 3 in
				// the next reach 8 and unlock.
				if(achievements.mAircraftDestroyedThisBattle >= 8)
					GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_airsuperiority);
			}
    		else if(Unit.isAirType(casualty.getType()) && !casualty.getOwner().isAllied(GameActivity.getGame().getCurrentTurn()))
    		{
    			//enemy air unit
    			achievements.mAircraftDestroyedThisBattle++;
    		}
		}
	}
	/**
	 * Counts non-allied tanks per casualty, then at the end of clearing adds the whole count in
	 * one increment and zeroes it. For example, 3 tanks add 3 steps once.
	 */
	private static void checkForScrapMetal(Unit casualty)
	{
		if(isPlayerTurn())
		{
			if(casualty == null)
			{//casualty clearing phase ended
				if(tanksDestroyedThisRound != 0)
				{
	    			GameActivity.getGameActivity().incrementAchievement(R.string.achievement_id_scrapmetal, tanksDestroyedThisRound);
	    			tanksDestroyedThisRound = 0;
				}
			}
    		else if(casualty.getType() == Unit.TYPE_TANK && !casualty.getOwner().isAllied(GameActivity.getGame().getCurrentTurn()))
    		{
    			tanksDestroyedThisRound++;
    		}
		}
	}
	/**
	 * Scans the installed packages for one whose name starts with the given prefix; the first
	 * match unlocks the achievement and stops the scan.
	 */
	private static void checkForDrisk()
    {
    	List<ApplicationInfo> pkgs = AppActivity.getAppActivity().getPackageManager().getInstalledApplications(0);
    	for(ApplicationInfo info : pkgs)
    	{
    		if(info.packageName.startsWith("com.game.drisk"))
    		{
    			AppActivity.getAppActivity().unlockAchievement(R.string.achievement_id_drisk);
    			break;
    		}
    	}
    }
	/**
	 * Triggered for each removed casualty of a non-allied faction. It returns as soon as it finds
	 * any living unit of that faction on the board, so it unlocks only when none is left.
	 */
	private static void checkForGenocide(Faction destroyed)
	{
		if(isPlayerTurn() && !destroyed.isAllied(GameActivity.getGame().getCurrentTurn()))
		{
    		for(Territory t : GameActivity.getGame().getBoard().getTerritories())
    		{
    			for(Unit u : t.getUnits())
    			{
    				if(u.getOwner() == destroyed && !u.isCasualty())
    					return;
    			}
    		}
    		GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_genocide);
		}
	}
	private static void checkForLogistics()
	{
		if(isPlayerTurn())
		{
    		// Counts across the whole board only in the strike or maneuver stage. With 9 full
    		// transports, adding cargo that fills a 10th reaches 10 and unlocks.
    		int stage = GameActivity.getGame().getCurrentStage();
    		if(stage == Game.STAGE_STRIKE || stage == Game.STAGE_MANEUVER)
    		{
    			int count = 0;
    			Faction f = GameActivity.getGame().getCurrentTurn();
    			for(Territory t : GameActivity.getGame().getBoard().getTerritories())
    			{
    				for(Unit u : t.getUnits())
        			{
    					if(u.getOwner() == f && u.getType() == Unit.TYPE_TRANSPORT)
    					{
    						Transport trans = (Transport)u;
    						if(trans.numEmptySpots() <= 0)
    							count++;
    					}
        			}
    			}
    			if(count >= 10)
    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_logistics);
    		}
		}
	}
	private static void checkForGroundPounder()
	{
		if(isPlayerTurn())
		{
			// Infantry placed during the stage that is ending is added to the running total.
			int count = GameActivity.getGame().getPlacedUnitCount(Unit.TYPE_INFANTRY);
			// A zero count is skipped, so a stage with no infantry placed sends no increment.
			if(count != 0)
    			GameActivity.getGameActivity().incrementAchievement(R.string.achievement_id_groundpounder, count);
		}
	}
	private static void checkFor100Coins()
	{
		// Checked before each stage change and after each attack, so credits reaching 100 at any
		// of those points unlock it.
		if(isPlayerTurn() && GameActivity.getGame().getCurrentTurn().getCredits() >= 100)
			GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_100coins);
	}
	/**
	 * Adds one step for each game over that passes the human-winner gate in checkForVictory.
	 */
	private static void checkFor100Wins()
	{
    	GameActivity.getGameActivity().incrementAchievement(R.string.achievement_id_100wins, 1);
	}
	private static void checkForLondonBlitz(Territory combatTarget)
	{
		if(isPlayerTurn() && GameActivity.getGame().getCurrentTurn().getID() == Faction.FACTION_ID_GERMANY)
    	{
    		// Needs a German player turn, a target labelled exactly "United Kingdom" and a German
    		// bomber among the target's units before the attack resolves.
    		if(combatTarget.getLabelOneLine().equals("United Kingdom"))
    		{
    			boolean hasPlane = false;
    			for(Unit unit : combatTarget.getUnits())
    			{
    				if(unit.getOwner() == GameActivity.getGame().getCurrentTurn() && unit.getType() == Unit.TYPE_BOMBER)
    				{
    					hasPlane = true;
    					break;
    				}
    			}
    			
    			if(hasPlane)
    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_londonblitz);
    		}
    	}
	}
	private static void checkForRisingSun()
	{
		// Free-for-all games only; it unlocks if Japan is among the winners. It has no
		// isPlayerTurn check of its own and relies on checkForVictory's gate.
		if(GameActivity.getGame().getVictory().getMode().getType() == Victory.Mode.FFA)
    	{
    		Faction[] winners = GameActivity.getGame().getVictory().getMode().getWinners(GameActivity.getGame().getCurrentTurn());
    		for(Faction winner : winners)
    		{
    			if(winner.getID() == Faction.FACTION_ID_JAPAN)
    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_risingsun);
    		}
    	}
	}
	private static void checkForFactionWin()
	{
    	if(GameActivity.getGame().getVictory().getMode().getType() != Victory.Mode.FFA)
    	{
    		Faction[] winners = GameActivity.getGame().getVictory().getMode().getWinners(GameActivity.getGame().getCurrentTurn());
    		// Only the first winner's team decides between the allied and axis victory
    		// achievements.
    		int id = winners[0].getTeam() == Faction.TEAM_ALLIES ? R.string.achievement_id_allied_victory : R.string.achievement_id_axis_victory;
    		GameActivity.getGameActivity().unlockAchievement(id);
    	}
	}
	private static void checkForSacrifice()
	{
		if(GameActivity.getGame().getVictory().getMode().getType() != Victory.Mode.FFA)
    	{
    		Faction[] winners = GameActivity.getGame().getVictory().getMode().getWinners(GameActivity.getGame().getCurrentTurn());
    		
    		// Counts winners whose capital is not faction-controlled; one such winner is enough to
    		// unlock.
    		int nowLost = 0;
    		for(Faction winner : winners)
    		{
    			City capital = winner.getCapital();
    			if(!capital.isFactionControlled())
    				nowLost++;
    		}
    		if(nowLost != 0)
    			GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_sacrifice);
    	}
	}
	private static void checkForAdmiral()
	{
		// Counted only at the income stage, over every territory, for battleships owned by the
		// current faction.
		if(isPlayerTurn() && GameActivity.getGame().getCurrentStage() == Game.STAGE_INCOME)
    	{
			int count = 0;
			Faction f = GameActivity.getGame().getCurrentTurn();
			for(Territory t : GameActivity.getGame().getBoard().getTerritories())
			{
				for(Unit u : t.getUnits())
    			{
					if(u.getOwner() == f && u.getType() == Unit.TYPE_BATTLESHIP)
    					count++;
    			}
			}
			// Five battleships anywhere on the board count; they need not share a territory.
			if(count >= 5)
				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_admiral);
    	}
	}
	private static void checkForBlitz(Territory combatTarget, int attackResult)
	{
		// An attackResult of STEP_VALUE_WIN means the territory was conquered.
		if(isPlayerTurn() && attackResult == AttackWindow.STEP_VALUE_WIN)
    	{
    		//territory conquered
    		if(combatTarget.getBlitzCount() != 0)
    		{
    			// Unlocks only when the conquered territory has a nonzero blitz count and no units
    			// at all are left in it.
    			if(combatTarget.getUnits().size() <= 0)
    			{
    				//no units left in the territory
    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_blitz);
    			}
    		}
    	}
	}
	private static void checkForAmphibiousAssault(Territory combatTarget, int attackResult)
	{
		if(isPlayerTurn() && attackResult == AttackWindow.STEP_VALUE_WIN)
    	{
    		//territory conquered
    		Faction f = GameActivity.getGame().getCurrentTurn();
			// Searches every territory for a transport of the current faction that unloaded cargo
			// into the conquered territory. The has flag is needed because the inner break exits
			// only the unit loop.
			for(Territory t : GameActivity.getGame().getBoard().getTerritories())
			{
				boolean has = false;
				for(Unit u : t.getUnits())
    			{
					if(u.getType() == Unit.TYPE_TRANSPORT && u.getOwner() == f)
						if(unloadedInto((Transport)u, combatTarget))
						{
		    				// The beachhead unlock and the D-Day check run once, for the first
		    				// matching transport found.
		    				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_beachhead);
		    				//checks if conquering dday country
		    				checkForDDay(combatTarget, f);
		    				has = true;
		    				break;
						}
    			}
				if(has)
				{break;}
			}
    	}
	}
	private static void checkForDDay(Territory combatTarget, Faction attackFaction)
	{
		// Unlocks when a territory labelled "Western Europe" is taken by a faction other than its
		// default faction.
		if(combatTarget.getLabelOneLine().equals("Western Europe"))
		{
			Faction defaultFaction = combatTarget.getDefaultFaction();
			if(attackFaction != defaultFaction)
				GameActivity.getGameActivity().unlockAchievement(R.string.achievement_id_dday);
		}
	}
	private static boolean unloadedInto(Transport trans, Territory dest)
	{
		for(Unit cargo : trans.getUnloaded())
		{
			// A cargo unit counts as unloaded into dest when its draw territory is dest; the first
			// match returns true.
			if(cargo.getDrawTerritory() == dest)
				return true;	
		}
		return false;
	}

}
