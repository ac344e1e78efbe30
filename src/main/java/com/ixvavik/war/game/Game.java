/*
 * Runs one match on a board read from an XML asset: the constructor builds the five factions, the
 * board and the victory mode, and starts faction 0 at the purchase stage. setNextStage is the
 * state machine. It steps through six stages, does each stage's board-wide unit work, and after
 * the income stage wraps to the next faction, notifying the board view, the interface view,
 * autosave and the AI in a fixed order. Purchase counts and the cached amount spent are held until
 * refundAndIncome settles them into the faction's credits. Capture logic moves income, city counts
 * and capital credits between factions. Save/restore and send/receive write and read fields in
 * matching fixed orders.
 */
package com.ixvavik.war.game;

import android.graphics.PointF;
import android.util.Log;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.app.ui.MapAdapter;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.BoardLocated;
import com.ixvavik.war.board.BoardReader;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.replay.Replay;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;
import com.ixvavik.war.stats.Tracker;
import com.ixvavik.war.ui.AttackWindow;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.UnitCompareProximity;
import com.ixvavik.war.unit.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class Game implements Saveable, Sendable {

	/**
	 * Milliseconds the background thread started in the income stage sleeps before advancing the
	 * stage on its own.
	 */
	public static final long INCOME_WAIT = 1500L;

	/**
	 * Stage values are consecutive, and setNextStage increments them and wraps after STAGE_INCOME,
	 * so this numbering is the order of play.
	 */
	public static final int STAGE_PURCHASE = 0;
	public static final int STAGE_STRIKE = 1;
	public static final int STAGE_COMBAT = 2;
	public static final int STAGE_MANEUVER = 3;
	public static final int STAGE_REINFORCE = 4;
	public static final int STAGE_INCOME = 5;

	/**
	 * Filled by the constructor with each faction's index as its first argument; turn rotation and
	 * restore index this array by faction ID.
	 */
	public static final Faction[] FACTIONS = new Faction[5];

	/**
	 * One shared instance each, returned as is by the static getters, so every caller across all
	 * games gets the same object.
	 */
	private static final PointF scratchPoint = new PointF();
	private static final List<Unit> scratchUnits = new ArrayList<Unit>();
	private static final List<Territory> scratchTerritories = new ArrayList<Territory>();
	public static final UnitCompareProximity PROXIMITY_COMPARE = new UnitCompareProximity();

	/**
	 * Static label arrays, reloaded from resources each time a Game is constructed.
	 */
	private static String[] factionLabels;
	private static String[] stageLabels;
	private static String[] outcomeLabelsLand;
	private static String[] outcomeLabelsSea;

	private final String mXMLfile;
	/**
	 * Units still needing to land and territories still needing combat; the adjust methods change
	 * them and redraw the stage button, and saves store them as IDs.
	 */
	private final List<Unit> mLandingRequired = Collections.synchronizedList(new ArrayList<Unit>());
	private final List<Territory> mCombatRequired = Collections.synchronizedList(new ArrayList<Territory>());
	private final Board mBoard;
	private final Victory mVictory;
	private final Tracker mTracker;

	private Replay mReplay;

	/**
	 * Both arrays are indexed by unit type; mAmountSpent caches the total cost of mPurchasedUnits
	 * as of the last purchase update.
	 */
	private int[] mPurchasedUnits;
	private int[] mPlacedUnits;
	private int mAmountSpent;

	private Faction mCurrentTurn;
	private int mCurrentStage;

	public Game(GameActivity gameActivity, String xmlFile, int victoryMode) throws XmlPullParserException, IOException {
		mXMLfile = xmlFile;
		factionLabels = gameActivity.getResources().getStringArray(R.array.faction_labels);
		stageLabels = gameActivity.getResources().getStringArray(R.array.stage_labels);
		outcomeLabelsLand = gameActivity.getResources().getStringArray(R.array.combat_outcome_labels_land);
		outcomeLabelsSea = gameActivity.getResources().getStringArray(R.array.combat_outcome_labels_sea);

		// Counters restart so the board read below numbers cities and units from zero, matching
		// the IDs that onRestore looks up through mBoard.
		City.NEXT_ID = 0;
		Unit.NEXT_ID = 0;
		Log.v("war", "create game");
		for (int i = 0; i < FACTIONS.length; i++) {
			// Even indices go to the allies and odd to the axis: factions 0, 2, 4 against 1, 3.
			int team = (i % 2 == 0) ? Faction.TEAM_ALLIES : Faction.TEAM_AXIS;
			// free-for-all: every faction on its own team
			if (victoryMode == Victory.Mode.FFA) {
				// In free-for-all the teams become 1, 2, 4, 8, 16, a different value for every
				// faction.
				team = (int) Math.pow(2, i);
			}
			FACTIONS[i] = new Faction(i, team, factionLabels[i]);
			// Online games set player type 0 for every faction; local games take each faction's
			// type from settings.
			FACTIONS[i].setPlayerType((GameActivity.getGameActivity().isGameOnline()) ? 0 : WarSettings.getPlayerType(i));
		}

		// One slot per unit type.
		mPurchasedUnits = new int[Unit.TYPE_COUNT];
		mPlacedUnits = new int[Unit.TYPE_COUNT];

		Arrays.fill(mPurchasedUnits, 0);
		Arrays.fill(mPlacedUnits, 0);

		// FACTIONS is already filled when the reader receives this game.
		mBoard = BoardReader.readBoard(this, gameActivity.getAssets(), xmlFile);

		Victory.Mode mode;
		// Any unrecognized mode value falls through to the classic mode.
		switch (victoryMode) {
			case Victory.Mode.SHORT:
				mode = new ModeShort();
				break;
			case Victory.Mode.DOMINATION:
				mode = new ModeDomination();
				break;
			case Victory.Mode.FFA:
				mode = new ModeFFA();
				break;
			default:
				mode = new ModeClassic();
				break;
		}
		mVictory = new Victory(mode);

		mTracker = new Tracker();

		mReplay = new Replay();

		mCurrentStage = STAGE_PURCHASE;
		mCurrentTurn = FACTIONS[0];
	}

	public String getXMLFile() {
		return mXMLfile;
	}

	public static PointF getScratchPoint() {
		return scratchPoint;
	}

	public static List<Unit> getScratchUnits() {
		return scratchUnits;
	}

	public static List<Territory> getScratchTerritories() {
		return scratchTerritories;
	}

	public Board getBoard() {
		return mBoard;
	}

	public Tracker getTracker() {
		return mTracker;
	}

	public Replay getReplay() {
		return mReplay;
	}

	public Faction getCurrentTurn() {
		return mCurrentTurn;
	}

	/**
	 * Wraps past the end: faction 4 is followed by faction 0.
	 */
	public Faction getNextTurn() {
		return FACTIONS[(mCurrentTurn.getID() + 1) % FACTIONS.length];
	}

	/**
	 * Inverse of getNextTurn: faction 0 is preceded by faction 4.
	 */
	public Faction getLastTurn() {
		int index = mCurrentTurn.getID();
		index--;
		if (index == -1) {
			index = FACTIONS.length - 1;
		}
		return FACTIONS[index];
	}

	public Victory getVictory() {
		return mVictory;
	}

	public int getAvailableUnitCount(int unitType) {
		return mPurchasedUnits[unitType];
	}

	public int getAvailableUnitTotal() {
		int count = 0;
		for (int i = 0; i < mPurchasedUnits.length; i++) {
			count += mPurchasedUnits[i];
		}
		return count;
	}

	/**
	 * Only a purchase recomputes mAmountSpent; with purchase false the count changes but the
	 * cached spending stays as it was.
	 */
	public void setAvailableUnitCount(int unitType, int count, boolean purchase) {
		mPurchasedUnits[unitType] = count;
		if (purchase) {
			mAmountSpent = calculateAmountSpent();
		}
	}

	public int getPlacedUnitCount(int unitType) {
		return mPlacedUnits[unitType];
	}

	public void setPlacedUnitCount(int unitType, int count) {
		mPlacedUnits[unitType] = count;
	}

	public int getAmountSpent() {
		return mAmountSpent;
	}

	/**
	 * Sums count times cost per type, e.g. 2 units costing 3 plus 1 costing 5 gives 11.
	 */
	public int calculateAmountSpent() {
		int amount = 0;
		for (int i = 0; i < Unit.TYPE_COUNT; i++) {
			amount += getAvailableUnitCount(i) * Unit.getCost(i);
		}
		return amount;
	}

	/**
	 * Compares against credits left after pending spending: with 30 credits and 20 spent, 3 units
	 * costing 4 need 12 > 10, so this returns false.
	 */
	public boolean canAfford(int unitType, int count) {
		return (Unit.getCost(unitType) * count) <= getAvailableCredits();
	}

	public int getAvailableCredits() {
		return getCurrentTurn().getCredits() - getAmountSpent();
	}

	/**
	 * Only the current faction has pending spending deducted; the others report their raw credits.
	 */
	public int getAvailableCredits(Faction faction) {
		return (faction.equals(mCurrentTurn)) ? getAvailableCredits() : faction.getCredits();
	}

	public int getCurrentStage() {
		return mCurrentStage;
	}

	public void setCurrentStage(int stage) {
		mCurrentStage = stage;
	}

	/**
	 * Gets the label for the given stage
	 */
	public String getStageLabel(int stage) {
		return stageLabels[stage];
	}

	public String getOutcomeLabel(Territory target, Faction oldFaction, Faction newFaction, Faction currentFaction, int outcomeValue) {
		String[] labels = (target.isWater()) ? outcomeLabelsSea : outcomeLabelsLand;
		// A water win gives label 0. A land win on the old faction's capital gives 3. A win kept
		// by the current faction off its own capital gives 0. Any other win gives 4.
		if (outcomeValue == AttackWindow.STEP_VALUE_WIN) {
			return (target.isWater()) ? labels[0] : (oldFaction.getCapital().getParent() == target) ? labels[3] : (newFaction == currentFaction && currentFaction.getCapital().getParent() != target) ? labels[0] : labels[4];
		} else if (outcomeValue == AttackWindow.STEP_VALUE_LOSE) {
			return labels[1];
		} else if (outcomeValue == AttackWindow.STEP_VALUE_DRAW) {
			return labels[2];
		} else {
			// Outcome values other than win, lose or draw get an empty label.
			return "";
		}
	}

	/**
	 * Returns true only when the stage wrapped and the turn passed to the next faction.
	 * beforeStageChanged always sees the stage being left.
	 */
	public boolean setNextStage() {
		boolean didRestart = false;
		Log.v("war", "next stage (" + mCurrentStage + ")");
		beforeStageChanged();
		mCurrentStage++;
		if (mCurrentStage > STAGE_INCOME) {
			mCurrentStage = STAGE_PURCHASE;
			didRestart = true;

			// rotation has restarted (player change)
			Faction lastTurn = mCurrentTurn;
			mCurrentTurn = getNextTurn();
			afterTurnChanged(lastTurn);
			reevaluateAllLandingStatus();

			if (GameActivity.getGameActivity().isGameOnline()) {
				GameActivity.getGameActivity().onMultiplayerTurnStarted(lastTurn, mCurrentTurn);
			}
		} else {
			// Entering the strike stage, every territory records its hostile state as it starts.
			if (mCurrentStage == STAGE_STRIKE) {
				for (Territory t : mBoard.getTerritories()) {
					t.markStartedHostile();
				}

			} else if (mCurrentStage == STAGE_MANEUVER) {
				// This local list shadows the static scratch list and is never cleared between
				// territories. A carrier found earlier is asked again to grab fighters in each
				// later territory.
				List<Unit> scratchUnits = new ArrayList<Unit>();
				// Aircraft drawn in a territory other than their logical one are anchored to the
				// drawn territory, and repathed first when their travel distance is zero.
				for (Territory t : mBoard.getTerritories()) {
					List<Unit> units = t.getUnits();
					synchronized (units) {
						for (Unit u : units) {
							if (u.isAirType()) {
								if (u.getTerritory() != u.getDrawTerritory()) {
									if (u.getTravelDistance() == 0) {
										u.repath();
									}
									u.setAnchorTerritory(u.getDrawTerritory());
								}
							}

							if (u.getType() == Unit.TYPE_CARRIER) {
								scratchUnits.add(u);
							}
						}
					}

					// lonely fighter landing
					for (Unit u : scratchUnits) {
						u.grabLonelyFighters(u.getDrawTerritory());
					}
				}
				// Landing status is recomputed after the aircraft above were re-anchored.
				reevaluateAllLandingStatus();
			} else if (mCurrentStage == STAGE_REINFORCE) {
				// Entering reinforcement clears each unit's combat flag and detaches units that
				// are not cargo from any cargo parent.
				for (Territory t : mBoard.getTerritories()) {
					List<Unit> units = t.getUnits();
					synchronized (units) {
						for (Unit u : units) {
							u.setDidCombat(false);
							if (!u.isCargo()) {
								u.setCargoParent(null);
							}
						}
					}
				}
				reevaluateAllLandingStatus();
			} else if (mCurrentStage == STAGE_INCOME) {
				// Runs before refundAndIncome and only for the current faction; their aircraft
				// that are not landed are lost.
				destroyStrandedAircraft(mCurrentTurn); // fuel deprivation
				refundAndIncome();
				mTracker.mark();

				// After INCOME_WAIT the thread calls setNextStage from off the caller's thread;
				// from STAGE_INCOME that wraps to the next faction. It is skipped if the activity
				// was killed.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(INCOME_WAIT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!GameActivity.killed()) {
							Game.this.setNextStage();
						}
					}
				});
				t.start();
			}
			afterStageChanged();
		}

		return didRestart;
	}

	/**
	 * Deducts the cached spending, then refunds units still purchased and unplaced. With 40
	 * credits, 24 spent on two 12-cost units and one left in mPurchasedUnits, the result is 40 -
	 * 24 + 12 = 28, plus income.
	 */
	private void refundAndIncome() {
		mCurrentTurn.setCredits(mCurrentTurn.getCredits() - getAmountSpent());
		for (int i = 0; i < mPurchasedUnits.length; i++) {
			if (mPurchasedUnits[i] > 0) {
				mCurrentTurn.setCredits(mCurrentTurn.getCredits() + (mPurchasedUnits[i] * Unit.getCost(i)));
				mPurchasedUnits[i] = 0;
			}
		}

		Arrays.fill(mPlacedUnits, 0);
		mCurrentTurn.setCredits(mCurrentTurn.getCredits() + mCurrentTurn.getAvailableIncome());
		mAmountSpent = 0;
	}

	/**
	 * Territories reset first. Roll values are recomputed because they depend on alliance with the
	 * new current faction.
	 */
	private void afterTurnChanged(Faction lastTurn) {
		for (Territory t : mBoard.getTerritories()) {
			t.turnReset();
		}

		GameActivity.getInterfaceView().afterTurnChanged(mCurrentTurn.getID());
		updateUnitRollValues();

		// AI turns autosave once at the turn start, before afterStageChanged sets the AI going.
		// Human turns autosave on every stage change in afterStageChanged.
		if (GameActivity.getGame().getCurrentTurn().isAI()) {
			GameActivity.getGameActivity().doAutosave(false);
		}
		afterStageChanged();
	}

	private void beforeStageChanged() {
		Achievements.beforeStageChanged();
		GameActivity.getBoardView().beforeStageChanged(mCurrentStage);
	}

	/**
	 * Views update, then human turns autosave, then the AI handler runs, so the save comes before
	 * any AI move in this stage.
	 */
	private void afterStageChanged() {
		GameActivity.getBoardView().afterStageChanged(mCurrentStage);
		GameActivity.getInterfaceView().afterStageChanged(mCurrentStage);
		if (!getCurrentTurn().isAI()) {
			GameActivity.getGameActivity().doAutosave(false);
		}
		GameActivity.handleAIPlayer();
		Achievements.afterStageChanged();
	}

	/**
	 * Per territory, under that territory's unit-list lock: marks casualties, reports them to
	 * achievements, then has the board view clear them.
	 */
	public void destroyStrandedAircraft(Faction faction) {
		for (Territory t : mBoard.getTerritories()) {
			List<Unit> units = t.getUnits();
			synchronized (units) {
				for (Unit u : units) {
					if (u.isAirType()) {
						// A landing status other than good marks the aircraft as a casualty. Only the
						// given faction's aircraft are affected.
						if (u.getOwner() == faction && u.getLandingStatus() != Unit.LANDING_STATUS_GOOD) {
							u.setCasualty(true);
						}
					}
				}
				Achievements.onDestroyStranded(units);
				BoardView.clearCasualties(t, units);
			}
		}
	}

	public void reevaluateAllLandingStatus() {
		for (Territory t : mBoard.getTerritories()) {
			reevaluateLandingStatus(t);
		}
	}

	/**
	 * Only aircraft owned by the current faction are re-evaluated; other units keep their status.
	 */
	public void reevaluateLandingStatus(Territory t) {
		List<Unit> units = t.getUnits();
		synchronized (units) {

			for (Unit u : units) {
				if (u.getOwner() == mCurrentTurn) {
					if (u.isAirType()) {
						u.reevaluateLandingStatus();
					}
				}
			}
		}
	}

	public void updateUnitRollValues() {
		for (Territory t : mBoard.getTerritories()) {
			List<Unit> units = t.getUnits();
			synchronized (units) {
				updateUnitRollValues(units);
			}
		}
	}

	/**
	 * Iterates without locking; the board-wide overload calls this while holding each list's lock.
	 */
	public void updateUnitRollValues(List<Unit> units) {
		for (Unit u : units) {
			u.updateRollValue(u.getOwner().isAllied(mCurrentTurn));
		}
	}

	public void update(int delta) {
		// When the current faction's player type is 2, every update below gets double the delta,
		// e.g. 16 becomes 32.
		if (mCurrentTurn.getPlayerType() == 2) {
			delta *= 2;
		}

		if (mCurrentTurn.isAI()) {
			GameActivity.getAI().update(delta);
		}

		for (Territory t : mBoard.getTerritories()) {
			t.update(delta);
		}
		GameActivity.getBoardView().update(delta);
		GameActivity.getInterfaceView().update(delta);
	}

	public void handleFactionChange(Territory target, Faction conqueringFaction) {
		// Water territories never change faction.
		if (!target.isWater()) {
			Faction oldFaction = target.getCurrentFaction();
			Faction defaultFaction = target.getDefaultFaction();
			// capture logic
			if (defaultFaction.isAllied(conqueringFaction)) {
				// default faction is allied to actual conquering faction
				if (defaultFaction.getCapital().getParent() == target) {
					capitalChanged(defaultFaction.getCapital(), oldFaction, defaultFaction);
				} else {
					if (defaultFaction.hasCapitalControl()) {
						// return control to default owner
						changeFaction(target, oldFaction, defaultFaction);
					} else {
						changeFaction(target, oldFaction, conqueringFaction);
					}
				}
			} else {
				// default faction is enemy
				if (oldFaction.getCapital().getParent() == target) {
					capitalChanged(oldFaction.getCapital(), oldFaction, conqueringFaction);
				} else {
					changeFaction(target, oldFaction, conqueringFaction);
				}
			}
		}
	}

	/**
	 * Moves the territory's income and, if it has a city, one city count from old to new owner,
	 * then checks victory.
	 */
	private void changeFaction(Territory target, Faction oldFaction, Faction newFaction) {

		City city = mBoard.getCity(target);

		newFaction.setIncome(newFaction.getIncome() + target.getIncome());
		newFaction.setCityCount(newFaction.getCityCount() + ((city == null) ? 0 : 1));

		oldFaction.setIncome(oldFaction.getIncome() - target.getIncome());
		oldFaction.setCityCount(oldFaction.getCityCount() - ((city == null) ? 0 : 1));

		target.setCurrentFaction(newFaction);
		mVictory.checkVictoryMet();
	}

	/**
	 * Credits move only when the city is still the old faction's own capital; ownership changes
	 * either way.
	 */
	private void capitalChanged(City capital, Faction oldFaction, Faction newFaction) {

		if (oldFaction.getCapital() == capital) {
			// Transfer credits
			newFaction.setCredits(newFaction.getCredits() + oldFaction.getCredits());
			oldFaction.setCredits(0);
		}

		changeFaction(capital.getParent(), oldFaction, newFaction);
	}

	public List<Territory> getCombatRequired() {
		return mCombatRequired;
	}

	/**
	 * List add allows duplicates and remove drops one occurrence, so a territory added twice stays
	 * listed until removed twice.
	 */
	public void adjustCombatRequired(Territory target, boolean add) {
		if (add) {
			mCombatRequired.add(target);
		} else {
			mCombatRequired.remove(target);
		}
		GameActivity.getInterfaceView().getStageButton().postInvalidate();
	}

	public List<Unit> getLandingRequired() {
		return mLandingRequired;
	}

	public void adjustLandingRequired(Unit target, boolean add) {
		if (add) {
			mLandingRequired.add(target);
		} else {
			mLandingRequired.remove(target);
		}
		GameActivity.getInterfaceView().getStageButton().postInvalidate();
	}

	/**
	 * Appends to the caller's list without clearing it and matches units of every faction.
	 */
	public List<Unit> getLandingStatus(List<Unit> results, int landingStatus) {
		for (Territory t : mBoard.getTerritories()) {
			List<Unit> units = t.getUnits();
			synchronized (units) {
				for (Unit u : units) {
					if (u.getLandingStatus() == landingStatus) {
						results.add(u);
					}
				}
			}
		}
		return results;
	}

	/**
	 * Measures from the screen center in board coordinates; returns null for an empty list.
	 */
	public BoardLocated getClosest(List<? extends BoardLocated> targets) {
		BoardLocated result = null;
		BoardView boardView = GameActivity.getBoardView();
		float relX = boardView.reverseTransformX(boardView.getWidth() / 2);
		float relY = boardView.reverseTransformY(boardView.getHeight() / 2);
		float dist = Float.MAX_VALUE;
		for (BoardLocated t : targets) {
			// account for the horizontally wrapping map
			float adjustedX = t.getBoardLocation().x;
			// If a target is more than 1800 away horizontally, it is shifted by a board width to
			// its wrapped copy. For example, relX 100 and x 3900 give -3800, so SIZE_WIDTH is
			// subtracted.
			if ((relX - adjustedX) > 1800.0F) {
				adjustedX += Board.SIZE_WIDTH;
			} else if ((relX - adjustedX) < -1800.0F) {
				adjustedX -= Board.SIZE_WIDTH;
			}

			float localDist = Util.distance(relX, relY, adjustedX, t.getBoardLocation().y);
			if (localDist < dist) {
				result = t;
				dist = localDist;
			}
		}
		return result;
	}

	/**
	 * Offset plus the marks recorded in the tracker; mark is called once in each income stage.
	 */
	public int getTurnCount() {
		return mTracker.getMarksOffsetValue() + mTracker.getMarksCount();
	}

	@Override
	public void onSave(List<Integer> data) {
		// Order: turn count, victory type, factions, current turn, stage, spent, a
		// purchased/placed pair per type, then landing IDs and combat IDs each preceded by their
		// count, then victory and tracker. onRestore must read in the same order.
		data.add(getTurnCount());
		data.add(mVictory.getMode().getType());
		for (Faction f : FACTIONS) {
			f.onSave(data);
		}
		data.add(mCurrentTurn.getID());
		data.add(mCurrentStage);
		data.add(mAmountSpent);
		for (int i = 0; i < mPurchasedUnits.length; i++) {
			data.add(mPurchasedUnits[i]);
			data.add(mPlacedUnits[i]);
		}
		data.add(mLandingRequired.size());
		for (Unit u : mLandingRequired) {
			data.add(u.getID());
		}
		data.add(mCombatRequired.size());
		for (Territory t : mCombatRequired) {
			data.add(t.getID());
		}
		mVictory.onSave(data);
		mTracker.onSave(data);
	}

	@Override
	public void onSend(List<Byte> data) {
		for (Faction f : FACTIONS) {
			f.onSend(data);
		}
		data.add((byte) mCurrentTurn.getID());
		mVictory.onSend(data);
		mTracker.onSend(data);
	}

	@Override
	public int onRestore(int[] data, int offset) {
		Log.v("war", "restoreGame " + data.length);
		// The first two saved values are skipped here.
		offset++; // skip turns
		offset++; // skip victory
		int limit;
		for (Faction f : FACTIONS) {
			offset = f.onRestore(data, offset);
		}
		mCurrentTurn = FACTIONS[data[offset++]];
		mCurrentStage = data[offset++];
		mAmountSpent = data[offset++];
		for (int i = 0; i < mPurchasedUnits.length; i++) {
			mPurchasedUnits[i] = data[offset++];
			mPlacedUnits[i] = data[offset++];
			Log.v("war", "load purchased = " + mPurchasedUnits[i]);
		}
		// Appends to the lists without clearing them first.
		limit = data[offset++];
		for (int i = 0; i < limit; i++) {
			mLandingRequired.add(mBoard.getUnit(data[offset++]));
		}
		limit = data[offset++];
		for (int i = 0; i < limit; i++) {
			mCombatRequired.add(mBoard.getTerritory(data[offset++]));
		}
		offset = mVictory.onRestore(data, offset);
		offset = mTracker.onRestore(data, offset);
		return offset;
	}

	@Override
	public int onReceive(byte[] data, byte version, int offset) {
		for (Faction f : FACTIONS) {
			offset = f.onReceive(data, version, offset);
		}
		int turn = data[offset++];
		// Out-of-range turn values leave the current turn unchanged.
		if (turn >= 0 && turn < FACTIONS.length) {
			mCurrentTurn = FACTIONS[turn];
		}

		offset = mVictory.onReceive(data, version, offset);
		offset = mTracker.onReceive(data, version, offset);

		return offset;
	}

	public String getMapResourceKey() {
		return MapAdapter.getMapResourceKey(mXMLfile);
	}
}
