/*
 * Base type for playing pieces: it holds a piece's committed territory and position, its
 * in-progress drag, combat flags and rolls, and offers static helpers that scan unit lists for
 * types, counts, targets and casualties. A drag changes only the draw territory and location, and
 * setDrawTerritory rebuilds the trail in mDragList and decides validity for the current stage.
 * onRelease then either snaps the piece back or calls applyLocation, which moves it between
 * territory unit lists and runs the stage rule for boarding, combat marking or carrier docking.
 * Air units keep a landing status that feeds the game's count of landings still required, while
 * update advances selection and move animation each frame. onSave/onRestore and onSend/onReceive
 * serialize state, and the cargo parent and roll target are linked in a second pass once every
 * unit exists.
 */
package com.ixvavik.war.unit;

import static com.ixvavik.war.app.GameActivity.getBitmapManager;
import static com.ixvavik.war.app.GameActivity.getBoardView;
import static com.ixvavik.war.app.GameActivity.getGame;
import static com.ixvavik.war.game.Game.PROXIMITY_COMPARE;
import static com.ixvavik.war.game.Game.getScratchPoint;
import static com.ixvavik.war.game.Util.angle;
import static com.ixvavik.war.game.Util.circleHit;
import static com.ixvavik.war.game.Util.distance;
import static com.ixvavik.war.ui.BitmapManager.getScratchMatrix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.BoardLocated;
import com.ixvavik.war.board.Link;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.replay.TurnEventAnchor;
import com.ixvavik.war.replay.TurnEventMove;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.InterfaceView;
import com.ixvavik.war.ui.PaintShop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Abstract base that the per-kind classes cast to below (Submarine, Battleship, Transport,
 * Carrier, Tank) extend; the natural order from compareTo groups pieces by owner, then roll value,
 * type, reinforcement and landing status.
 */
public abstract class Unit implements Comparable<Unit>, BoardLocated, Saveable, Sendable {

	/**
	 * Bit flags combined into drawMode for drawOnScreen, one bit per layer, so DRAW_FLAG_ALL (1 +
	 * 2 + 4 + 8 + 16 = 31) draws path, icon, count badge, selection ring and warnings.
	 */
	public static final int DRAW_FLAG_NONE = 0;
	public static final int DRAW_FLAG_PATH = 1;
	public static final int DRAW_FLAG_ICON = 1 << 1;
	public static final int DRAW_FLAG_COUNT = 1 << 2;
	public static final int DRAW_FLAG_SELECTION = 1 << 3;
	public static final int DRAW_FLAG_WARNINGS = 1 << 4;
	public static final int DRAW_FLAG_ALL = DRAW_FLAG_PATH | DRAW_FLAG_ICON | DRAW_FLAG_SELECTION | DRAW_FLAG_COUNT
			| DRAW_FLAG_WARNINGS;

	/**
	 * Type codes index the per-type cost, move, attack and defence lookups below; isWaterType
	 * treats every code above TYPE_BOMBER as a ship, so the order of these values matters.
	 * TYPE_COUNT is one past the last code.
	 */
	public static final int TYPE_INFANTRY = 0;
	public static final int TYPE_TANK = 1;
	public static final int TYPE_FIGHTER = 2;
	public static final int TYPE_BOMBER = 3;
	public static final int TYPE_SUBMARINE = 4;
	public static final int TYPE_TRANSPORT = 5;
	public static final int TYPE_DESTROYER = 6;
	public static final int TYPE_CARRIER = 7;
	public static final int TYPE_BATTLESHIP = 8;
	public static final int TYPE_COUNT = 9;

	/**
	 * Fraction of the remaining distance covered per unit of update delta; because speed scales
	 * with distance, every animated move takes about 1 / 0.002 = 500 delta units whatever its
	 * length.
	 */
	public static final float UNIT_DRAW_MOVE_SPEED_FACTOR = 0.002f;
	/**
	 * Selection ring spin in degrees and growth in scale per delta unit: a full turn takes 360 /
	 * 0.05 = 7200 units and growing from 0 to 1 takes 200.
	 */
	private static final float SELECTION_ROTATE_SPEED = 0.05f;
	private static final float SELECTION_SCALE_SPEED = 0.005f;

	/**
	 * Shared counter that nextID returns and then increments.
	 */
	public static int NEXT_ID = 0;

	/**
	 * Landing outcomes for air units in rising severity; compareTo puts lower values first.
	 */
	public static final int LANDING_STATUS_GOOD = 0;
	public static final int LANDING_STATUS_WARNING = 1;
	public static final int LANDING_STATUS_ERROR = 2;
	public static final int LANDING_STATUS_DEAD = 3;

	/**
	 * Length of the mWarningAnimation cycle in delta units; error icons use the dimmer alpha for
	 * the first half of each cycle.
	 */
	private static final int WARNING_FLASH_PERIOD = 1000;
	/**
	 * Inset, multiplied by the interface scale, that keeps an off-screen warning icon inside the
	 * view edges.
	 */
	private static final int WARNING_INDICATOR_OFFSCREEN_PAD = 48;
	public static final float WARNING_ICON_SCALE = 0.5f;

	public static final int CARRIER_LOAD_RADIUS = 64;

	/**
	 * Draw positions closer than this many board units count as the same spot for drawnAt, and
	 * target moves shorter than it are not animated.
	 */
	public static final float SAME_LOCATION_TOLERANCE = 2;
	/**
	 * Hit radius as a fraction of the scaled bitmap width, so a tap must land within half a piece
	 * width of its centre.
	 */
	public static final float SELECT_RADIUS_SCALE = 0.5f;

	/**
	 * Bitmap scales for interface versus board drawing; getBitmapScale picks the low-memory value,
	 * which is double the normal one in both pairs.
	 */
	private static final float PIECE_UI_BITMAP_SCALE_LOW = 2.00f;
	private static final float PIECE_UI_BITMAP_SCALE = 1.00f;

	private static final float PIECE_BOARD_BITMAP_SCALE_LOW = 1.00f;
	private static final float PIECE_BOARD_BITMAP_SCALE = 0.5f;

	/**
	 * Gap in unscaled pixels between consecutive arrows of a trail segment.
	 */
	private static final int TRAIL_ARROW_SPACING = 8;

	private final Random mRandom;
	private final int mType;
	/**
	 * Hit threshold set by updateRollValue from the attack or defence lookup; a die roll at or
	 * below it hits.
	 */
	private int mRollValue;
	/**
	 * Committed territory; null for a piece just bought and not yet placed.
	 */
	private Territory mTerritory;
	/**
	 * Territory the piece is currently drawn or dragged over; it differs from mTerritory while a
	 * move is pending.
	 */
	private Territory mDrawTerritory;
	/**
	 * Intermediate stop in a multi-step move; when set it replaces mTerritory as home for path
	 * finding, and its travel cost is charged against the move.
	 */
	private Territory mAnchorTerritory;
	/**
	 * Landing place found by evaluateLandingStatus for air units.
	 */
	private Territory mValidLandingZone;
	private Faction mOwner;
	/**
	 * Carrier or transport that holds or last held this piece; it is kept when mCargo is cleared
	 * so the piece can rejoin it later.
	 */
	private Unit mCargoParent;
	private boolean mCargo;
	private boolean mReinforcement;
	private boolean mCasualty;
	private boolean mDidCombat;
	/**
	 * mLocation is the committed position, mLastLocation the position at the last applied move,
	 * mDrawLocation the current board position on screen, and mDrawTargetLocation the end of a
	 * running move animation.
	 */
	private PointF mLocation;
	private PointF mLastLocation;
	private PointF mDrawLocation;
	private PointF mDrawTargetLocation;
	private boolean mAnimateLocation = false;
	/**
	 * Per-delta step of the move animation, computed once by setDrawTargetLocation.
	 */
	private float mDrawLocationMoveX = 0;
	private float mDrawLocationMoveY = 0;
	/**
	 * Reused rects so drawing allocates nothing per frame.
	 */
	private Rect mScratchRectSrc = new Rect();
	private Rect mScratchRectDst = new Rect();
	private final Bitmap mBitmap;
	private boolean mSelected;
	/**
	 * Last die rolled; 0 before rolling this round, which hasRolled relies on since rolls run 1 to
	 * 6.
	 */
	private int mActualRoll = 0;
	private Unit mRollTarget = null;

	/**
	 * mDragList holds trail points: entry 0 is the start, entries below mDragIndex are in use and
	 * the last one in use tracks mDrawLocation; later entries are spare and reused. drawTrail
	 * locks the list while reading it.
	 */
	private int mDragIndex;
	private List<PointF> mDragList;
	/**
	 * Result of the last stage validity check for mDrawTerritory.
	 */
	private boolean mValidLocation;
	private int mLandingStatus;

	/**
	 * Travel cost already spent: the cost to the anchor when anchored, otherwise the cost of the
	 * current draw path.
	 */
	private int mTravelDistance;
	/**
	 * Trail index just past the path end, recorded while unanchored so an anchored path can resume
	 * from that point.
	 */
	private int mDragTravelOffset;

	private float mSelectionScale;
	private float mSelectionRotate;

	private Territory mLastTerritory;
	/**
	 * Running time within the warning flash cycle.
	 */
	private int mWarningAnimation;
	private final int mID;

	/**
	 * Starts with no drag, a valid location and good landing status; the trail gets two points
	 * (start and current) and mDragIndex 2, so it is a single segment. mOwner is assigned before
	 * the bitmap lookup, which reads it through getOwner.
	 */
	public Unit(int id, int type, Territory location, Faction owner) {
		mID = id;
		mRandom = new Random();
		mType = type;
		mTerritory = location;
		mLastTerritory = location;
		mDrawTerritory = location;
		mAnchorTerritory = null;
		mValidLandingZone = null;
		mOwner = owner;
		mCargoParent = null;
		mCargo = false;
		mLocation = new PointF();
		mLastLocation = new PointF();
		mDrawLocation = new PointF();
		mDrawTargetLocation = new PointF();
		mSelected = false;
		mCasualty = false;
		mDidCombat = false;
		mValidLocation = true;
		mLandingStatus = LANDING_STATUS_GOOD;

		mBitmap = getBitmapManager().getPiece(getOwner().getID(), getType());

		mDragList = Collections.synchronizedList(new ArrayList<PointF>());
		mDragList.add(new PointF());
		mDragList.add(new PointF());
		mDragIndex = 2;
		mTravelDistance = 0;
		mDragTravelOffset = 0;
	}

	/**
	 * Returns the scale for piece bitmaps drawn in the interface (ui true) or on the board,
	 * doubled in low-memory mode.
	 */
	public static float getBitmapScale(boolean ui) {
		if (ui) {
			if (WarSettings.isLowMemory()) {
				return PIECE_UI_BITMAP_SCALE_LOW;
			} else {
				return PIECE_UI_BITMAP_SCALE;
			}
		} else {
			if (WarSettings.isLowMemory()) {
				return PIECE_BOARD_BITMAP_SCALE_LOW;
			} else {
				return PIECE_BOARD_BITMAP_SCALE;
			}
		}
	}

	/**
	 * BoardLocated consumers get the draw position, so it follows drags and animations rather than
	 * the committed spot.
	 */
	@Override
	public PointF getBoardLocation() {
		return mDrawLocation;
	}

	public int getID() {
		return mID;
	}

	public void setOwner(Faction owner) {
		mOwner = owner;
	}

	/**
	 * Returns the current counter and then increments it, so the first call gives 0.
	 */
	public static int nextID() {
		return NEXT_ID++;
	}

	/**
	 * Start of path finding and movement cost: the anchor when one is set, otherwise the committed
	 * territory.
	 */
	public Territory getHomeTerritory() {
		return (mAnchorTerritory == null ? mTerritory : mAnchorTerritory);
	}

	private Territory mRetreatTarget;

	public Territory getRetreatTarget() {
		return mRetreatTarget;
	}

	/**
	 * Records a replay event only when the anchor changes. For an anchor away from the draw
	 * territory it runs travel-back from the anchor to mTerritory and stores that cost in
	 * mTravelDistance, so getMove charges it; repath then rebuilds the trail from the new home.
	 */
	public void setAnchorTerritory(Territory t) {
		if (t != mAnchorTerritory) {
			getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventAnchor(this, t));
		}

		mAnchorTerritory = t;
		if (mAnchorTerritory != mDrawTerritory && mAnchorTerritory != null) {
			getGame().getBoard().travelBack(this, mAnchorTerritory, mTerritory, 0, Territory.TRAVEL_COST_DISTANCE);
			mTravelDistance = mTerritory.getTravelBackCost();
		}
		repath();
	}

	public Territory getAnchorTerritory() {
		return mAnchorTerritory;
	}

	public Territory getValidLandingZone() {
		return mValidLandingZone;
	}

	public int getRollValue() {
		return mRollValue;
	}

	/**
	 * Takes the attack or defence value for this type; transports have no entry in either lookup
	 * and get 0.
	 */
	public void updateRollValue(boolean attack) {
		mRollValue = (attack ? getAttack(mType) : getDefend(mType));
	}

	/**
	 * Submerging needs no enemy destroyer and at least one friendly submarine; the destroyer test
	 * runs first, so with both present the answer is false.
	 */
	public static boolean canSubmerge(Collection<Unit> friendly, Collection<Unit> enemy) {
		if (containsType(enemy, TYPE_DESTROYER)) {
			return false;
		}
		if (containsType(friendly, TYPE_SUBMARINE)) {
			return true;
		}
		return false;
	}

	public static boolean containsType(Collection<Unit> units, int type) {
		for (Unit u : units) {
			if (u.getType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With ally true this matches units allied with f; with ally false, units not allied with it.
	 */
	public static boolean containsType(Collection<Unit> units, int type, Faction f, boolean ally) {
		for (Unit u : units) {
			if (u.getOwner().isAllied(f) == ally) {
				if (u.getType() == type) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsAny(Collection<Unit> units, Faction f, boolean ally) {
		for (Unit u : units) {
			if (u.getOwner().isAllied(f) == ally) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any unit is drawn within SAME_LOCATION_TOLERANCE of fake's draw location.
	 */
	public static boolean containsAt(Collection<Unit> units, Unit fake) {
		for (Unit u : units) {
			if (u.sameDrawLocation(fake)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Casts on the type code, so every unit with TYPE_SUBMARINE must be a Submarine.
	 */
	public static int countSubmerged(Collection<Unit> units) {
		int v = 0;
		for (Unit u : units) {
			if (u.getType() == TYPE_SUBMARINE) {
				if (((Submarine) u).isSubmerged()) {
					v++;
				}
			}
		}
		return v;
	}

	public static int countType(Collection<Unit> units, int type) {
		int v = 0;
		for (Unit u : units) {
			if (u.getType() == type) {
				v++;
			}
		}
		return v;
	}

	/**
	 * Counts units of the given type whose owner is allied with f.
	 */
	public static int countType(Collection<Unit> units, int type, Faction f) {
		int v = 0;
		for (Unit u : units) {
			if (u.getType() == type) {
				if (u.getOwner().isAllied(f)) {
					v++;
				}
			}
		}
		return v;
	}

	/**
	 * Sum of purchase costs; unknown type codes add 0.
	 */
	public static int countValue(Collection<Unit> units) {
		int v = 0;
		for (Unit u : units) {
			v += getCost(u.getType());
		}
		return v;
	}

	public static int countAir(Collection<Unit> units) {
		int v = 0;
		for (Unit u : units) {
			if (u.isAirType()) {
				v++;
			}
		}
		return v;
	}

	/**
	 * Counts units that can still fire: carriers and transports are never counted, and submarines
	 * only before their surprise shot. Example: infantry, a transport and a submarine that already
	 * fired give 1.
	 */
	public static int countCombatReady(Collection<Unit> units) {
		int v = 0;
		for (Unit u : units) {
			if (u.getType() == TYPE_INFANTRY) {
				v++;
			}
			if (u.getType() == TYPE_TANK) {
				v++;
			}
			if (u.getType() == TYPE_FIGHTER) {
				v++;
			}
			if (u.getType() == TYPE_BOMBER) {
				v++;
			}
			if (u.getType() == TYPE_BATTLESHIP) {
				v++;
			}
			if (u.getType() == TYPE_DESTROYER) {
				v++;
			}
			if (u.getType() == TYPE_SUBMARINE) {
				if (!((Submarine) u).didSurpriseFire()) {
					v++;
				}
			}
		}
		return v;
	}

	/**
	 * type -1 matches every type. A battleship that started full and has been hit once adds one
	 * more, so the count follows hits absorbed, not just units marked casualty.
	 */
	public static int countCasualties(List<Unit> units, int type) {
		int v = 0;
		for (Unit u : units) {
			if (type == -1 || u.getType() == type) {
				if (u.isCasualty()) {
					v++;
				}
				if (u.getType() == TYPE_BATTLESHIP) {
					Battleship b = (Battleship) u;
					if (b.startedFull() && b.hitOnce()) {
						v++;
					}
				}
			}
		}
		return v;
	}

	/**
	 * Hits a list can absorb: one per unit plus one more for each battleship that started full.
	 * Example: two infantry and one full battleship give 4.
	 */
	public static int countTotalHits(List<Unit> units) {
		int v = 0;
		for (Unit u : units) {
			if (u.getType() == TYPE_BATTLESHIP) {
				Battleship b = (Battleship) u;
				if (b.startedFull()) {
					v++;
				}
			}
			v++;
		}
		return v;
	}

	/**
	 * subsOnly limits the answer to submarines. Transports never qualify and a submarine that
	 * already made its surprise shot does not either; carriers do qualify here.
	 */
	public boolean isCombatReady(boolean subsOnly) {
		if (mType == TYPE_TRANSPORT) {
			return false;
		}
		if (subsOnly && mType != TYPE_SUBMARINE) {
			return false;
		}
		if (mType == TYPE_SUBMARINE) {
			Submarine s = (Submarine) this;
			if (s.didSurpriseFire()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans units for a live enemy that attack can hit, skipping casualties, non-air cargo and,
	 * during maneuver, transports and submarines. A later candidate replaces an earlier one, but a
	 * transport is taken only when nothing was found yet. Example: [transport, infantry] and
	 * [infantry, transport] both give the infantry; two transports alone give the first.
	 */
	public static Unit getTarget(Unit attack, List<Unit> units, boolean allowAirAtSub) {

		Unit anyTarget = null;

		// if this unit type can't shoot, don't look for open targets
		if (attack.getType() == TYPE_TRANSPORT) {
			return null;
		}
		// look for targets shots can hit
		for (Unit target : units) {

			if (attack.getOwner().isAllied(target.getOwner())) {
				continue;
			}

			if (getGame().getCurrentStage() == Game.STAGE_MANEUVER) {
				if (target.getType() == TYPE_TRANSPORT || target.getType() == TYPE_SUBMARINE) {
					continue;
				}
			}
			if (target.isCasualty()) {
				continue;
			}
			if (target.isCargo() && !target.isAirType()) {
				continue;
			}

			if (!attack.canHit(target, allowAirAtSub)) {
				continue;
			}

			if (target.getType() == TYPE_TRANSPORT && anyTarget != null) {
				continue;
			}

			anyTarget = target;
		}
		return anyTarget;
	}

	public static boolean hasTarget(Unit attack, List<Unit> units, boolean allowAirAtSub) {
		return (getTarget(attack, units, allowAirAtSub) != null);
	}

	/**
	 * subs selects the submarine pass or the non-submarine pass, and unrolled false skips
	 * attackers that already rolled. Air may aim at submarines only when the attackers include a
	 * destroyer. When the defenders hold a transport, any eligible attacker is enough.
	 */
	public static boolean hasSomeTarget(List<Unit> attackers, List<Unit> defenders, boolean subs, boolean unrolled) {

		boolean airTargetSubs = containsType(attackers, TYPE_DESTROYER);

		for (Unit attack : attackers) {
			if (attack.getType() == TYPE_TRANSPORT) {
				continue;
			}
			if (subs && attack.getType() != TYPE_SUBMARINE) {
				continue;
			}
			if (!subs && attack.getType() == TYPE_SUBMARINE) {
				continue;
			}
			if (!unrolled && attack.hasRolled()) {
				continue;
			}

			if (hasTarget(attack, defenders, airTargetSubs) || containsType(defenders, TYPE_TRANSPORT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when some attacker other than a transport, a submarine or land cargo can hit defense.
	 */
	public static boolean canBeHit(Unit defense, List<Unit> attacks, boolean allowAirAtSub) {
		for (Unit attack : attacks) {
			if (attack.getType() == TYPE_TRANSPORT) {
				continue;
			}
			if (attack.getType() == TYPE_SUBMARINE) {
				continue;
			}
			if (attack.isCargo() && !attack.isAirType()) {
				continue;
			}
			if (!attack.canHit(defense, allowAirAtSub)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Allied pairs never hit and a submarine never hits air. Every other pair hits, except air
	 * against a submarine, which takes the value of allowAirAtSub.
	 */
	public boolean canHit(Unit defense, boolean allowAirAtSub) {
		boolean airTargetSubs = allowAirAtSub;
		if (defense.getOwner().isAllied(getOwner())) {
			airTargetSubs = false;
		} else if (getType() == TYPE_SUBMARINE && defense.isAirType()) {
			airTargetSubs = false;
		} else if (!isAirType() || defense.getType() != TYPE_SUBMARINE) {
			airTargetSubs = true;
		}
		// air against submarine depends on allowAirAtSub
		return airTargetSubs;
	}

	/**
	 * Per-type lookups; unknown codes return 0.
	 */
	public static int getCost(int type) {
		switch (type) {
		case TYPE_INFANTRY:
			return Infantry.COST;
		case TYPE_TANK:
			return Tank.COST;
		case TYPE_FIGHTER:
			return Fighter.COST;
		case TYPE_BOMBER:
			return Bomber.COST;
		case TYPE_SUBMARINE:
			return Submarine.COST;
		case TYPE_DESTROYER:
			return Destroyer.COST;
		case TYPE_TRANSPORT:
			return Transport.COST;
		case TYPE_CARRIER:
			return Carrier.COST;
		case TYPE_BATTLESHIP:
			return Battleship.COST;
		}
		return 0;
	}

	public int getTravelDistance() {
		return mTravelDistance;
	}

	public void setTravelDistance(int i) {
		mTravelDistance = i;
	}

	/**
	 * Movement left: reinforcements cannot move, and an anchored unit loses the travel already
	 * spent reaching the anchor. Example: a move of 3 with mTravelDistance 2 from an anchor leaves
	 * 1.
	 */
	public int getMove() {
		return (mReinforcement ? 0 : getMove(mType) - (mAnchorTerritory == null ? 0 : mTravelDistance));
	}

	public static int getMove(int type) {
		switch (type) {
		case TYPE_INFANTRY:
			return Infantry.MOVE;
		case TYPE_TANK:
			return Tank.MOVE;
		case TYPE_FIGHTER:
			return Fighter.MOVE;
		case TYPE_BOMBER:
			return Bomber.MOVE;
		case TYPE_SUBMARINE:
			return Submarine.MOVE;
		case TYPE_DESTROYER:
			return Destroyer.MOVE;
		case TYPE_TRANSPORT:
			return Transport.MOVE;
		case TYPE_CARRIER:
			return Carrier.MOVE;
		case TYPE_BATTLESHIP:
			return Battleship.MOVE;
		}
		return 0;
	}

	public static int getAttack(int type) {
		switch (type) {
		case TYPE_INFANTRY:
			return Infantry.ATTACK;
		case TYPE_TANK:
			return Tank.ATTACK;
		case TYPE_FIGHTER:
			return Fighter.ATTACK;
		case TYPE_BOMBER:
			return Bomber.ATTACK;
		case TYPE_SUBMARINE:
			return Submarine.ATTACK;
		case TYPE_DESTROYER:
			return Destroyer.ATTACK;
		case TYPE_CARRIER:
			return Carrier.ATTACK;
		case TYPE_BATTLESHIP:
			return Battleship.ATTACK;
		}
		return 0;
	}

	public static int getDefend(int type) {
		switch (type) {
		case TYPE_INFANTRY:
			return Infantry.DEFENSE;
		case TYPE_TANK:
			return Tank.DEFENSE;
		case TYPE_FIGHTER:
			return Fighter.DEFENSE;
		case TYPE_BOMBER:
			return Bomber.DEFENSE;
		case TYPE_SUBMARINE:
			return Submarine.DEFENSE;
		case TYPE_DESTROYER:
			return Destroyer.DEFENSE;
		case TYPE_CARRIER:
			return Carrier.DEFENSE;
		case TYPE_BATTLESHIP:
			return Battleship.DEFENSE;
		}
		return 0;
	}

	public Faction getOwner() {
		return mOwner;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Uniform die value from 1 to 6.
	 */
	public int nextRoll() {
		return mRandom.nextInt(6) + 1;
	}

	public boolean isWaterType() {
		return isWaterType(mType);
	}

	/**
	 * Every code above TYPE_BOMBER counts as a ship, from submarine through battleship.
	 */
	public static boolean isWaterType(int type) {
		if (type <= TYPE_BOMBER) {
			return false;
		}
		return true;
	}

	public boolean isAirType() {
		return isAirType(mType);
	}

	public static boolean isAirType(int type) {
		if (type == TYPE_FIGHTER || type == TYPE_BOMBER) {
			return true;
		}
		return false;
	}

	public boolean isTransportType() {
		return isTransportType(mType);
	}

	/**
	 * Carriers and transports are the two kinds that hold cargo.
	 */
	public static boolean isTransportType(int type) {
		if (type == TYPE_TRANSPORT || type == TYPE_CARRIER) {
			return true;
		}
		return false;
	}

	/**
	 * Whether this piece can land at target; the base class always answers false.
	 */
	public boolean canLand(Territory target, boolean reinforce) {
		return false;
	}

	public void setCargo(boolean cargo) {
		mCargo = cargo;
	}

	public boolean isCargo() {
		return mCargo;
	}

	public void setCargoParent(Unit parent) {
		mCargoParent = parent;
	}

	public Unit getCargoParent() {
		return mCargoParent;
	}

	public void setReinforcement(boolean reinforcement) {
		mReinforcement = reinforcement;
	}

	public boolean isReinforcement() {
		return mReinforcement;
	}

	public boolean isCasualty() {
		return mCasualty;
	}

	public void setCasualty(boolean casualty) {
		mCasualty = casualty;
	}

	public boolean didCombat() {
		return mDidCombat;
	}

	public void setDidCombat(boolean didCombat) {
		mDidCombat = didCombat;
	}

	public Territory getTerritory() {
		return mTerritory;
	}

	public Territory getDrawTerritory() {
		return mDrawTerritory;
	}

	public PointF getLocation() {
		return mLocation;
	}

	public Territory getLastTerritory() {
		return mLastTerritory;
	}

	public void setLastTerritory(Territory last) {
		mLastTerritory = last;
	}

	/**
	 * Commits a position: committed, last and draw location all move. The trail collapses to one
	 * segment, starting at the cargo parent's draw location when carried, otherwise at this point.
	 */
	public void setLocation(float x, float y) {
		mLocation.set(x, y);
		mLastLocation.set(x, y);
		if (mCargoParent != null) {
			mDragList.get(0).set(mCargoParent.getDrawLocation().x, mCargoParent.getDrawLocation().y);
		} else {
			mDragList.get(0).set(x, y);
		}
		mDragIndex = 2;
		setDrawLocation(x, y);
	}

	/**
	 * Keeps the trail start on the moving carrier or transport.
	 */
	public void cargoParentMoved(float x, float y) {
		mDragList.get(0).set(x, y);
	}

	/**
	 * While the piece is drawn away from its territory or is anchored, only the last and draw
	 * positions change, so the committed position stays; otherwise this is a full setLocation.
	 */
	public void setStackLocation(float x, float y) {
		if (mDrawTerritory != mTerritory || mAnchorTerritory != null) {
			mLastLocation.set(x, y);
			setDrawLocation(x, y);
		} else {
			setLocation(x, y);
		}
	}

	/**
	 * Also moves the trail's current end point, so the drawn path follows the piece.
	 */
	public void setDrawLocation(float x, float y) {
		mDrawLocation.set(x, y);
		mDragList.get(mDragIndex - 1).set(x, y);
	}

	/**
	 * Starts a move animation. A target more than 1800 units away in x is reached across the
	 * wrapped board edge instead. Example: from x 100 to x 2500 the target becomes 2500 -
	 * SIZE_WIDTH.
	 */
	public void setDrawTargetLocation(float x, float y) {

		// wrap around the board edge the short way
		if (mDrawLocation.x - x > 1800) {
			x += Board.SIZE_WIDTH;
		} else if (mDrawLocation.x - x < -1800) {
			x -= Board.SIZE_WIDTH;
		}

		float dist = distance(mDrawLocation.x, mDrawLocation.y, x, y);

		// don't animate tiny movements
		if (dist < SAME_LOCATION_TOLERANCE) {
			return;
		}

		mDrawTargetLocation.set(x, y);
		mAnimateLocation = true;

		// Step length is proportional to the distance (a target 500 units away moves 1 unit per
		// delta) and is split into x and y from the adjusted angle.
		float a = angle(mDrawLocation, mDrawTargetLocation) - ((float) (Math.PI / 2));
		float gravitate = dist * UNIT_DRAW_MOVE_SPEED_FACTOR;
		mDrawLocationMoveX = (float) (Math.cos(a) * gravitate);
		mDrawLocationMoveY = (float) (Math.sin(a) * gravitate);
	}

	public boolean isAnimateLocation() {
		return mAnimateLocation;
	}

	public PointF getLastLocation() {
		return mLastLocation;
	}

	public PointF getDrawLocation() {
		return mDrawLocation;
	}

	public PointF getDrawTargetLocation() {
		return (mAnimateLocation ? mDrawTargetLocation : mDrawLocation);
	}

	/**
	 * Rebuilds the trail and validity for the current draw territory.
	 */
	public void repath() {
		setDrawTerritory(mDrawTerritory, true);
	}

	/**
	 * Recomputes validity and the trail when the draw territory changes or forcePath is set. New
	 * purchases only check validity, a transport's cargo draws a straight unload line from the
	 * transport, and every other piece gets a travel-back path from home.
	 */
	public void setDrawTerritory(Territory td, boolean forcePath) {

		if (mDrawTerritory != td || forcePath) {
			mDrawTerritory = td;

			if (mTerritory == null) {
				// new purchase, travel path is always 1 tile
				mValidLocation = isValidLocation(mDrawTerritory, getGame().getCurrentStage());
			} else if (mCargoParent != null && mCargoParent.getType() == Unit.TYPE_TRANSPORT) {
				// unloading units from transport area attack
				mValidLocation = isValidUnload(mCargoParent, mDrawTerritory,
						getGame().getCurrentStage() == Game.STAGE_STRIKE);
				// Unload trail: it starts at the transport and ends with one point at the piece.
				mDragList.get(0).set(mCargoParent.getDrawLocation().x, mCargoParent.getDrawLocation().y);
				mDragIndex = 1;
				addDragPoint(mDrawLocation);
			} else {
				// travelBack fills per-territory costs and getTravelBack links between the draw
				// territory and home, and home's cost is the path length. When anchored,
				// mTravelDistance keeps the anchor cost set by setAnchorTerritory.
				Territory home = getHomeTerritory();
				getGame().getBoard().travelBack(this, mDrawTerritory, home, 0, Territory.TRAVEL_COST_DISTANCE);
				if (mAnchorTerritory == null) {
					mTravelDistance = home.getTravelBackCost();
				}
				mValidLocation = isValidLocation(mDrawTerritory, getGame().getCurrentStage());

				// Resuming one before the recorded end lets the anchor label overwrite the old end
				// point, so the first leg to the anchor stays on the trail.
				mDragIndex = 1;
				if (mAnchorTerritory != null && mAnchorTerritory != mTerritory) {
					// continue the path from the anchor
					mDragIndex = mDragTravelOffset - 1;
					if (mDrawTerritory != mAnchorTerritory) {
						addDragPoint(mAnchorTerritory.getLabelPosition());
					}
				}

				// Invalid or reinforcement moves show only a direct line to the piece.
				if (!mValidLocation || mReinforcement) {
					addDragPoint(mDrawLocation);
					reevaluateLandingStatus();
					return;
				}

				// Walks the link chain from home: ground and sea paths follow each link's control
				// points while air flies straight, and each territory before the chain's end adds
				// its label point. The last such territory becomes the retreat target, or home
				// when there is none.
				mRetreatTarget = null;
				for (Link l = home.getTravelBack(); l != null; l = l.mTerritory.getTravelBack()) {
					if (!isAirType()) {
						for (PointF p : l.mControlPoints) {
							addDragPoint(p);
						}
					}
					if (l.mTerritory.getTravelBack() != null) {
						addDragPoint(l.mTerritory.getLabelPosition());
						mRetreatTarget = l.mTerritory;
					}
				}
				if (null == mRetreatTarget && mDrawTerritory != home) {
					mRetreatTarget = home;
				}

				addDragPoint(mDrawLocation);

				// Remembers where the unanchored path ends so a later anchor can continue from it.
				if (mAnchorTerritory == null) {
					mDragTravelOffset = mDragIndex;
				}

				reevaluateLandingStatus();
			}
		}
	}

	public int getLandingStatus() {
		return mLandingStatus;
	}

	/**
	 * Only air units have a landing status. In stages after strike other than maneuver a warning
	 * counts as a landing still needed, otherwise only an error does; the game counter changes
	 * only on transitions into or out of that status, so each unit is counted at most once.
	 */
	public void reevaluateLandingStatus() {

		if (isAirType()) {
			int prevLandingStatus = mLandingStatus;
			mLandingStatus = evaluateLandingStatus(mDrawTerritory, getGame().getCurrentStage(), mValidLocation);

			boolean on = false;
			boolean now = false;
			int stage = getGame().getCurrentStage();

			if (stage > Game.STAGE_STRIKE && stage != Game.STAGE_MANEUVER) {
				on = (prevLandingStatus == LANDING_STATUS_WARNING);
				now = (mLandingStatus == LANDING_STATUS_WARNING);
			} else {
				on = (prevLandingStatus == LANDING_STATUS_ERROR);
				now = (mLandingStatus == LANDING_STATUS_ERROR);
			}

			if (on && !now) {
				getGame().adjustLandingRequired(this, false);
			}
			if (!on && now) {
				getGame().adjustLandingRequired(this, true);
			}
		}
	}

	/**
	 * Grades whether an air unit dragged to startDrawTerritory can land, setting mValidLandingZone
	 * when it finds a place; units of factions not on turn are always good. Checks in order: still
	 * docked, an unmoved fighter over water, direct landing, range to friendly land or a carrier,
	 * then a carrier that could still come. If all fail, maneuver gives dead and other stages give
	 * error.
	 */
	public int evaluateLandingStatus(Territory startDrawTerritory, int stage, boolean validLocation) {

		if (mOwner != getGame().getCurrentTurn()) {
			// not our turn
			return LANDING_STATUS_GOOD;
		}

		// still docked on a carrier that is in the same territory
		if (isCargo() && mDrawTerritory == mCargoParent.getDrawTerritory() && !mSelected) {
			mValidLandingZone = mDrawTerritory;
			return LANDING_STATUS_GOOD;
		}

		// undocked fighters over water, not moved
		if (mType == TYPE_FIGHTER && !isCargo() && startDrawTerritory == mTerritory && startDrawTerritory.isWater()) {
			if (stage == Game.STAGE_PURCHASE) {
				return LANDING_STATUS_GOOD;
			} else if (stage < Game.STAGE_MANEUVER) {
				return LANDING_STATUS_WARNING;
			}
		}

		// invalid draw territory
		if (startDrawTerritory == null) {
			return LANDING_STATUS_ERROR;
		}

		// check normal landing conditions
		if (canLand(startDrawTerritory, stage == Game.STAGE_REINFORCE)) {
			mValidLandingZone = startDrawTerritory;
			return LANDING_STATUS_GOOD;
		}

		// when still on the start territory, measure travel from a neighbour instead
		Territory sourceTerritory = startDrawTerritory;
		if (sourceTerritory == mTerritory) {
			// links[0] requires the start territory to have at least one link.
			sourceTerritory = startDrawTerritory.getLinks()[0].mTerritory;
		}

		getGame().getBoard().travelBack(this, sourceTerritory, mTerritory, 0, Territory.TRAVEL_COST_DISTANCE);
		// Range left after the path so far; the reinforce stage allows no further flight. Example:
		// getMove() 4 with home 3 steps away leaves 1.
		int move = getMove() - getHomeTerritory().getTravelBackCost();
		if (stage == Game.STAGE_REINFORCE) {
			move = 0;
		}

		boolean validPurchaseCarrier = (getGame().getAvailableUnitCount(TYPE_CARRIER) > 0);

		// special case: a carrier bought this turn can still be placed at our own factory here
		if (stage == Game.STAGE_MANEUVER && validPurchaseCarrier
				&& startDrawTerritory.getLinkedFactory() != null
				&& startDrawTerritory.getLinkedFactory().getStartFaction() == mOwner) {
			mValidLandingZone = startDrawTerritory;
			return LANDING_STATUS_WARNING;
		}

		// look for any territories in range that we could land on
		Territory[] territories = getGame().getBoard().getTerritories();
		List<Territory> possibleCarriers = Game.getScratchTerritories();
		possibleCarriers.clear();

		// friendly land, a carrier, or a future purchased carrier
		Territory bestTarget = null;
		for (Territory t : territories) {
			if (!t.isWater() && !t.getStartFaction().isAllied(mOwner)) {
				continue;
			}
			if (t.getTravelBackCost() > move) {
				continue;
			}
			// friendly land in range
			if (!t.isWater()) {
				possibleCarriers.clear();
				bestTarget = t;
				break;
			}

			// bombers cannot land on carriers
			if (mType == Unit.TYPE_BOMBER) {
				continue;
			}

			if (bestTarget == null) {

				// purchased carrier, if we have one in factory
				if (validPurchaseCarrier && t.getLinkedFactory() != null
						&& t.getLinkedFactory().getStartFaction() == mOwner) {
					bestTarget = t;
				}
				// existing/moved carrier
				if (t.getCarrier(this, false, stage == Game.STAGE_REINFORCE) != null) {
					bestTarget = t;
				}

				// a carrier might still be able to reach this space
				possibleCarriers.add(t);
			}

		}

		// special case: find carrier that could still reach one of the sea spaces
		if (bestTarget == null && possibleCarriers.size() > 0) {
			// During strike, enemies are ignored for the carrier search; the flag is then reset
			// and the unit's own travel costs recomputed from the draw territory.
			if (stage == Game.STAGE_STRIKE) {
				getGame().getBoard().setTravelIgnoreEnemies(true);
			}
			for (Territory scratch : possibleCarriers) {
				if (scratch.containsPossibleCarrier(this)) {
					bestTarget = scratch;
					break;
				}
			}
			getGame().getBoard().setTravelIgnoreEnemies(false);
			getGame().getBoard().travelBack(this, mDrawTerritory, getHomeTerritory(), 0, Territory.TRAVEL_COST_DISTANCE);
		}

		Log.v("war", "validTargets [" + possibleCarriers.size() + "] -> " + bestTarget);

		// A sea target, or any target during strike, is a warning; a land target found outside
		// strike is reported as an error.
		if (bestTarget != null) {
			mValidLandingZone = bestTarget;
			if (bestTarget.isWater() || stage == Game.STAGE_STRIKE) {
				// land on either existing carrier or purchased carrier
				return LANDING_STATUS_WARNING;
			}
			return LANDING_STATUS_ERROR;
		}

		// nowhere to land after the last movement
		if (stage == Game.STAGE_MANEUVER) {
			return LANDING_STATUS_DEAD;
		}

		return LANDING_STATUS_ERROR;
	}

	/**
	 * Writes the next trail point, growing the list only when every slot is in use, so spare slots
	 * left by longer earlier paths are reused.
	 */
	private void addDragPoint(PointF p) {

		if (mDragIndex == mDragList.size()) {
			mDragList.add(new PointF());
		}
		mDragList.get(mDragIndex).set(p.x, p.y);

		mDragIndex++;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	/**
	 * Maps the tap into board coordinates and wraps the draw x back into 0..SIZE_WIDTH, since
	 * wrap-around animation can leave it outside. Example: a 64-pixel bitmap at board scale 0.5
	 * gives a hit radius of 64 * 0.5 * 0.5 = 16 board units.
	 */
	public boolean eventHit(int x, int y) {

		BoardView bv = GameActivity.getBoardView();

		int cx = (int) bv.reverseTransformX(x);
		int cy = (int) bv.reverseTransformY(y);

		float dx = mDrawLocation.x;
		if (dx < 0) {
			dx += Board.SIZE_WIDTH;
		}
		if (dx > Board.SIZE_WIDTH) {
			dx -= Board.SIZE_WIDTH;
		}

		return circleHit(dx, mDrawLocation.y, cx, cy, mBitmap.getWidth() * SELECT_RADIUS_SCALE
				* getBitmapScale(false));
	}

	// unit has been dragged and stopped, may or may not be valid spot
	public boolean onRelease() {
		boolean committed = false;
		// Validity is rechecked for the final draw territory. An invalid drop returns a
		// non-reinforcement to its last territory and position, while reinforcements stay where
		// dropped; true is returned only when the move is applied.
		repath();
		if (!mValidLocation) {
			if (!mReinforcement) {
				setDrawTerritory(mLastTerritory, true);
				setDrawLocation(mLastLocation.x, mLastLocation.y);
			}
			return committed;
		}
		committed = true;

		applyLocation();
		return committed;
	}

	public void onRemove() {

	}

	/**
	 * Makes the drawn position and territory the committed ones and clears the anchor; the cargo
	 * parent stays only while the piece is still loaded.
	 */
	public void commitLocation() {
		if (!mCargo) {
			mCargoParent = null;
		}
		setLocation(mDrawLocation.x, mDrawLocation.y);
		mTerritory = mDrawTerritory;
		mAnchorTerritory = null;
	}

	/**
	 * Moves this unit between territory unit lists; away may be null for a unit not yet on the
	 * board.
	 */
	public void territorySwap(Territory towards, Territory away) {
		if (towards != away) {
			Log.v("war", "swap " + this + " : " + away + " -> " + towards);
			if (away != null) {
				away.removeUnit(this);
			}
			towards.addUnit(this);
		}
	}

	/**
	 * Applies a valid drop: moves the unit into the draw territory's list, picks where it settles,
	 * runs the stage rule, records a replay move if the position changed, and makes this the new
	 * last position and territory.
	 */
	public void applyLocation() {

		Log.v("war", "applyLocation draw: " + mDrawTerritory + " / animate = " + mAnimateLocation);

		// A same-kind stack is looked up before the swap. With no stack the piece keeps its own
		// target, a purchase joins the stack's current spot, a piece dropped back on its last
		// territory moves the stack to its own target, and any other move goes to the stack's
		// target.
		PointF returnToTargetLocation = null;
		Unit existing = mDrawTerritory.getStackOf(this);
		if (existing != null) {
			returnToTargetLocation = existing.getDrawTargetLocation();
		}

		territorySwap(mDrawTerritory, mLastTerritory);
		if (existing == null) {
			returnToTargetLocation = this.getDrawTargetLocation();
		} else if (mTerritory == null) {
			// new purchase joins the existing stack
			returnToTargetLocation = existing.getDrawLocation();
		} else if (mDrawTerritory == mLastTerritory) {
			// return back to starting location
			mDrawTerritory.moveStack(this, this.getDrawTargetLocation());
			returnToTargetLocation = this.getDrawTargetLocation();
		}
		setDrawLocation(returnToTargetLocation.x, returnToTargetLocation.y);

		switch (getGame().getCurrentStage()) {
		case Game.STAGE_PURCHASE:
			applyPurchase(mDrawTerritory, mLastTerritory);
			break;

		case Game.STAGE_STRIKE:
			applyStrike(mDrawTerritory, mLastTerritory);
			break;

		case Game.STAGE_MANEUVER:
			applyStrike(mDrawTerritory, mLastTerritory);
			applyManeuver(mDrawTerritory, mLastTerritory);
			break;

		case Game.STAGE_REINFORCE:
			applyReinforce(mDrawTerritory, mLastTerritory);
			break;
		}

		// Only a move to a new spot is recorded for replay.
		if (!drawnAt(mLastLocation)) {
			createReplayMove();
		}

		// The last location becomes the animation end when one is running, so a later snap-back
		// lands where the piece settles.
		PointF p = (mAnimateLocation ? mDrawTargetLocation : mDrawLocation);
		mLastLocation.set(p.x, p.y);

		mLastTerritory = mDrawTerritory;
	}

	public void createReplayMove() {
		getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventMove(mID, getDrawTargetLocation()));
	}

	/**
	 * The purchase stage moves nothing; cargo snaps back to its committed spot on its carrier.
	 */
	private void applyPurchase(Territory towards, Territory away) {
		if (isCargo()) {
			// snap to docked carrier's exact location
			setDrawLocation(getLocation().x, getLocation().y);
		}
	}

	/**
	 * Strike and maneuver rules for a drop from away to towards, run in order: ships that hold
	 * cargo and were dropped on land unload and go back to sea, hostile territories get combat
	 * marks, moved cargo leaves its parent, fighters dock, and land units board a transport if one
	 * accepts them.
	 */
	protected void applyStrike(Territory towards, Territory away) {

		// A carrier or transport dropped on land unloads its cargo there and goes back to sea.
		if (isTransportType()) {

			if (!towards.isWater()) {
				// unloading on land, drop cargo here
				PointF pOffset = new PointF(mDrawLocation.x, mDrawLocation.y);
				placeBackTransportStrike(towards, away);

				List<Unit> cargo;
				if (getType() == TYPE_CARRIER) {
					cargo = ((Carrier) this).getAttackPlanes(getOwner(), false, true);
				} else {
					cargo = ((Transport) this).getAttackCargo(getOwner(), false, true);
				}

				for (Unit u : cargo) {
					Log.v("war", "auto remove cargo: " + u);
					u.setDrawLocation(pOffset.x, pOffset.y);
					u.setDrawTerritory(towards, true);
					u.onRelease();
				}
				towards.sortUnits();
				away.sortUnits();
				return;
			}

			else if (mType == TYPE_CARRIER) {
				// carrier moved to another sea space, undocked fighters stay behind
				if (towards != away) {
					((Carrier) this).leaveFightersBehind();
				}
			}

		}

		// Mark hostile territories left and entered for combat.
		if (getGame().getCurrentStage() == Game.STAGE_STRIKE) {
			// Leaving a hostile territory keeps its combat mark only while we still have units
			// there or blitzes pass through; a nonzero result means the mark changed, and its sign
			// tells adjustCombatRequired whether to add or remove the territory.
			if (away.isHostile(this)) {
				int c = away.setMarkedForCombat(away.numUnits(getOwner()) > 0 || away.getBlitzCount() > 0);
				if (c != 0) {
					getGame().adjustCombatRequired(away, c > 0);
				}
			}
			if (towards.isHostile(this)) {
				int c = towards.setMarkedForCombat(true);
				if (c != 0) {
					getGame().adjustCombatRequired(towards, c > 0);
				}
			}
		}

		// no longer carried once moved
		if (isCargo()) {
			Log.v("war", "was cargo : " + this);
			removeAsCargo(mCargoParent, this);
		}

		// Moved back to the start territory: leave the cargo parent and take the current location.
		if (towards == mTerritory && mCargoParent != null) {
			Log.v("war", "clear cargo parent : " + this);
			removeAsCargo(mCargoParent, this);
			mCargoParent = null;
			setLocation(mDrawLocation.x, mDrawLocation.y);
		}

		// Fighters try to dock with a friendly carrier.
		if (getType() == TYPE_FIGHTER) {

			// During strike a fighter docks with a carrier near its drop point; in other stages
			// with any usable carrier in the territory.
			Carrier carrier = null;
			if (getGame().getCurrentStage() == Game.STAGE_STRIKE) {
				carrier = getDrawTerritory().getCarrierNear(this);
			} else {
				carrier = getDrawTerritory().getCarrier(this, false, true);
			}

			if (carrier != null) {
				addAsCargo(carrier, this);
			}
		}

		// sort stacks
		towards.sortUnits();
		away.sortUnits();

		// only land units board transports
		if (isAirType() || isWaterType()) {
			return;
		}

		// Land cargo that moved with its parent rejoins it when dropped on the parent's territory,
		// if the cargo started on water or on a territory not linked to that one.
		if (mCargoParent != null && mCargoParent.getDrawTerritory() == towards
				&& (mTerritory.isWater() || mTerritory.getLink(towards) == null)) {
			Log.v("war", "return cargo: " + this);
			addAsCargo(mCargoParent, this);
			towards.sortUnits();
			return;
		}

		// Board the nearest open transport that accepts us.
		List<Transport> transports = towards.getOpenTransports(this);

		// Transports are tried nearest first, and the first that accepts the unit ends the search.
		PROXIMITY_COMPARE.setTarget(mDrawLocation);
		Collections.sort(transports, PROXIMITY_COMPARE);

		for (Transport t : transports) {
			Log.v("war", "place cargo: " + this);
			if (addAsCargo(t, this)) {
				break;
			}
		}

		// sort stacks
		towards.sortUnits();
	}

	/**
	 * Maneuver adds one rule after the strike rules: a moved carrier picks up loose fighters in
	 * its new space.
	 */
	private void applyManeuver(Territory towards, Territory away) {

		if (mType == TYPE_CARRIER) {
			grabLonelyFighters(towards);
		}
	}

	/**
	 * A new piece, or one dropped back on its territory, commits there. Cargo leaves its parent
	 * when moved. On water a carrier leaves its old fighters and collects loose ones, and a
	 * fighter docks with a carrier if it can land, otherwise it is marked not carried.
	 */
	protected void applyReinforce(Territory towards, Territory away) {

		Log.v("war", "applyReinforce: " + this);

		// Mark last location for new purchase
		if (mReinforcement || mTerritory == towards) {
			Log.v("war", "reinforce setLocation: " + mTerritory);
			mTerritory = towards;
			setLocation(mDrawLocation.x, mDrawLocation.y);
		}

		// no longer carried once moved
		if (isCargo()) {
			Log.v("war", "was cargo : " + this);
			removeAsCargo(mCargoParent, this);
			towards.sortUnits();
			if (away != null) {
				away.sortUnits();
			}
		}

		if (towards.isWater()) {

			// move carrier, grab planes in this location
			if (mType == TYPE_CARRIER) {
				if (mTerritory != null && towards != mLastTerritory) {
					((Carrier) this).leaveFightersBehind();
				}
				if (towards != mLastTerritory) {
					grabLonelyFighters(towards);
				}
			}

			// fighters dock with a carrier if they can
			else if (mType == TYPE_FIGHTER) {
				if (!mCargo && canLand(towards, true)) {
					Carrier carrier = towards.getCarrier(this, true, true);
					addAsCargo(carrier, this);
				} else {
					setCargo(false);
				}
			}
		}

		towards.sortUnits();
	}

	/**
	 * Iterates a scratch copy because onRelease can move a fighter between territory lists; each
	 * undocked fighter is released again so its stage apply step runs and may dock it.
	 */
	public void grabLonelyFighters(Territory towards) {

		List<Unit> units = towards.getUnits();
		List<Unit> all = Game.getScratchUnits();
		all.clear();
		all.addAll(units);

		synchronized (units) {
			for (Unit u : all) {
				if (u.getType() == TYPE_FIGHTER) {

					if (u.isCargo()) {
						continue;
					}
					u.onRelease();
				}
			}
		}
	}

	/**
	 * Sends a carrier or transport dropped on land back to sea. The last territory is set to the
	 * land first so applyLocation swaps it out of that list, then the draw location is restored to
	 * the drop point so the piece animates from there.
	 */
	private void placeBackTransportStrike(Territory towards, Territory away) {
		// carriers jump back to last stable location, then animate to a free place in the space
		if (getType() == TYPE_CARRIER) {

			getScratchPoint().set(getDrawLocation());
			setLastTerritory(towards);
			setDrawTerritory(away, true);
			setDrawTargetLocation(mLastLocation.x, mLastLocation.y);
			applyLocation();
			setDrawLocation(getScratchPoint().x, getScratchPoint().y);
		} else if (getType() == TYPE_TRANSPORT) {

			// default to original position
			Territory t = mTerritory;
			// The sea space used is the last territory or the anchor if either borders the land,
			// otherwise the second-to-last territory of the travel chain from mTerritory.
			Territory backDist = mTerritory;
			if (mLastTerritory.getLink(towards) != null) {
				backDist = mLastTerritory;
			} else if (mAnchorTerritory != null && mAnchorTerritory.getLink(towards) != null) {
				backDist = mAnchorTerritory;
			} else {
				// otherwise follow the travel path back to the space before its end
				while (t.getTravelBack() != null) {
					backDist = t;
					t = t.getTravelBack().mTerritory;
				}
			}

			PointF targetLoc = getAutomaticLocation(backDist);
			getScratchPoint().set(getDrawLocation());
			setLastTerritory(towards);
			setDrawTerritory(backDist, true);
			setDrawTargetLocation(targetLoc.x, targetLoc.y);
			applyLocation();
			setDrawLocation(getScratchPoint().x, getScratchPoint().y);
		}
	}

	public boolean isValidLocation() {
		return mValidLocation;
	}

	/**
	 * A transport that has unloaded may move only to land linked to its last territory, or stay.
	 * After that the stage decides: in purchase only the committed territory is valid, and an
	 * unknown stage is invalid.
	 */
	public boolean isValidLocation(Territory dest, int stage) {
		if (dest == null) {
			return false;
		}

		if (dest.isAirOnly() && !isAirType()) {
			return false;
		}

		if (mType == TYPE_TRANSPORT) {
			Transport t = (Transport) this;
			if (t.hasUnloaded() && dest != mLastTerritory) {
				if (dest.isWater()) {
					return false;
				}
				if (dest.getLink(mLastTerritory) == null) {
					return false;
				}
			}
		}

		boolean valid = false;
		switch (stage) {

		case Game.STAGE_PURCHASE:
			valid = dest.equals(mTerritory);
			break;
		case Game.STAGE_STRIKE:
			valid = isValidStrike(dest, true);
			break;

		case Game.STAGE_MANEUVER:
			valid = isValidManeuver(dest);
			break;

		case Game.STAGE_REINFORCE:
			valid = isValidReinforce(dest);
			break;
		}

		return valid;
	}

	/**
	 * Unloading rules: a drop back on the last territory is always allowed. Otherwise the unit
	 * must not have fought, and the target must be the parent's territory or land linked to it
	 * whose hostility matches checkStrike, a rule the unit's own committed territory skips.
	 */
	public boolean isValidUnload(Unit parent, Territory dest, boolean checkStrike) {
		if (dest == mLastTerritory) {
			return true;
		}

		// already made last attack, can no longer unload
		if (didCombat()) {
			return false;
		}

		if (dest == null) {
			return false;
		}

		if (dest == getCargoParent().getDrawTerritory()) {
			return true;
		}

		if (dest.getLink(parent.getDrawTerritory()) == null) {
			return false;
		}

		if (dest.isWater()) {
			return false;
		}

		if (dest != mTerritory) {
			if (dest.isHostile(this) != checkStrike) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Start and anchor always pass and air flies over everything. Ships enter water unless blocked
	 * by enemies able to hit them (a submarine only by an enemy destroyer); a transport on land
	 * may step to linked water, and the ignore-enemies flag removes blocking. Land units enter
	 * allied land or land a tank can blitz, and ships never enter land.
	 */
	public boolean isValidTravel(Territory dest) {
		if (dest == mTerritory) {
			return true;
		}
		if (dest == mAnchorTerritory) {
			return true;
		}

		if (mDrawTerritory == null) {
			return false;
		}
		if (dest.isAirOnly() && !isAirType()) {
			return false;
		}

		if (dest.isWater()) {

			if (isAirType()) {
				// fly over anything
				return true;
			} else if (!isWaterType()) {
				return false;
			}

			// ships are only blocked by enemy units that can hit them
			if (isTransportType() && !mDrawTerritory.isWater() && mDrawTerritory.getLink(dest) != null) {
				return true;
			} else if (getGame().getBoard().travelIgnoreEnemies()) {
				return true;
			}

			List<Unit> enemyUnits = dest.getUnits();
			if (getType() == TYPE_SUBMARINE) {
				if (!containsType(enemyUnits, TYPE_DESTROYER, getOwner(), false)) {
					// no enemy destroyer, submarines pass through
					return true;
				}
			}

			// Locks the territory's list while canBeHit iterates it; air counts as able to hit the
			// ship only when that list holds a destroyer.
			synchronized (enemyUnits) {
				if (!canBeHit(this, enemyUnits, containsType(enemyUnits, TYPE_DESTROYER))) {
					return true;
				}
			}
		} else {

			if (!isWaterType()) {

				if (isAirType()) {
					return true;
				}

				if (dest.getCurrentFaction().isAllied(mOwner)) {
					return true;
				} else if (mType == TYPE_TANK && ((Tank) this).canBlitzThrough(dest)) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * checkStrike true requires a hostile target and false a friendly one. Land units reach water
	 * only by boarding an open transport from land one step from home; a transport entering land
	 * needs range plus one and cargo whose target hostility matches or whose own territory it is;
	 * other ships stay on water.
	 */
	protected boolean isValidStrike(Territory dest, boolean checkStrike) {
		if (dest == mLastTerritory) {
			return true;
		}
		if (dest == mTerritory && mAnchorTerritory == null) {
			return true;
		}
		if (dest == mAnchorTerritory) {
			return true;
		}

		boolean valid = true;
		Territory home = getHomeTerritory();

		if (dest.isWater()) {

			// land units can only board an open transport from adjacent land
			if (!isWaterType() && !isAirType()) {

				if (home.isWater()) {
					return false;
				}

				if (home.getTravelBackCost() > 1) {
					return false;
				}

				List<Transport> transports = dest.getOpenTransports(this);
				if (transports.size() == 0) {
					return false;
				}

				for (Transport t : transports) {
					if (t.canLand(this)) {
						return true;
					}
				}

				return false;
			}
		} else {

			if (isTransportType()) {

				if (home.getTravelBackCost() > (getMove() + 1)) {
					return false;
				}

				// AI has a planned amphibious assault
				if (mOwner.isAI() && ai_getTransportAmphibAssault().size() > 0) {
					return true;
				}

				List<Unit> cargo = getCargo(this);
				valid = false;
				for (Unit u : cargo) {
					if (dest.isHostile(u) == checkStrike) {
						valid = true;
					}
					if (u.getTerritory() == dest) {
						valid = true;
					}
				}
				return valid;
			}

			if (isWaterType()) {
				return false;
			}
		}

		// must have enough movement left from the home territory
		if (home.getTravelBackCost() > getMove()) {
			valid = false;
		}

		// anchored tanks keep their target
		else if (getType() == TYPE_TANK && mAnchorTerritory != null) {
		}

		// during strike, units starting in hostile territory and transports may enter any territory in range
		else if (getGame().getCurrentStage() == Game.STAGE_STRIKE
				&& (mTerritory.startedHostile() || getType() == TYPE_TRANSPORT)) {
		} else if (dest.isHostile(this) != checkStrike) {
			valid = false;
		}

		// The empty branches leave valid true: anchored tanks and, during strike, units starting
		// in hostile territory and transports skip the hostility match.
		return valid;
	}

	/**
	 * Non-air units that fought may only stay, or, as cargo or transports, unload onto land linked
	 * to their last territory. Air units may return to the anchor or land on allied-start land, on
	 * a carrier, or on our factory's sea space while a carrier can still be bought; the remaining
	 * cases use the friendly-target strike rules.
	 */
	protected boolean isValidManeuver(Territory dest) {
		if (dest == mLastTerritory) {
			return true;
		}

		// Land or sea units that fought cannot move, except to unload transported units
		if (!isAirType()) {
			if (didCombat()) {
				if (dest.isWater()) {
					return false;
				}
				// Special case, transported units still can unload
				if (isCargo() || isTransportType()) {
					if (getLastTerritory().getLink(dest) == null) {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		if (isAirType() && dest == mAnchorTerritory) {
			return true;
		}

		if (!didCombat() && dest == mTerritory) {
			return true;
		}

		Territory home = getHomeTerritory();

		// Air units can land on friendly land, carriers, or a purchased carrier's sea space
		if (isAirType()) {

			if (dest.isWater()) {

				// bombers cannot land on carriers
				if (mType == TYPE_BOMBER) {
					return false;
				}

				// purchased carrier can be placed at our own factory
				else if (getGame().getAvailableUnitCount(Unit.TYPE_CARRIER) > 0 && dest.getLinkedFactory() != null
						&& dest.getLinkedFactory().getStartFaction() == mOwner) {
					return (home.getTravelBackCost() <= getMove());
				} else if (dest.getCarrier(this, false, true) == null) {
					return false;
				}
			} else {
				// can fly onto any land space that started friendly
				if (!mOwner.isAllied(dest.getStartFaction())) {
					return false;
				}
			}
		}

		return isValidStrike(dest, false);
	}

	/**
	 * Only new purchases move in this stage, and placed pieces must stay on their last territory.
	 * A purchase may go to land with a usable factory (ships excluded) or to sea linked to one,
	 * where non-ships must be able to land.
	 */
	protected boolean isValidReinforce(Territory dest) {

		if (!mReinforcement) {
			return dest == mLastTerritory;
		}
		if (mReinforcement && dest == mTerritory) {
			return true;
		}

		// sea spaces need a linked factory we can use
		if (dest.isWater()) {
			if (dest.getLinkedFactory() == null) {
				return false;
			} else if (!canFactory(dest.getLinkedFactory())) {
				return false;
			} else if (!canLand(dest, true) && !isWaterType()) {
				return false;
			}
		} else {
			if (!canFactory(dest)) {
				return false;
			} else if (isWaterType()) {
				return false;
			}
		}

		return true;
	}

	private boolean canFactory(Territory target) {
		return target.canFactory(getOwner(), true);
	}

	/**
	 * Skips docked cargo, which is drawn with its carrier; an off-screen piece with a landing
	 * problem is shown as an edge icon instead.
	 */
	public void draw(Canvas canvas, BoardView bv, int groupCount, int drawMode) {
		// cargo is drawn with its carrier unless selected
		if (mCargo && !mSelected) {
			return;
		}

		int x = (int) bv.transformX(mDrawLocation.x);
		int y = (int) bv.transformY(mDrawLocation.y);

		// check any warning indicators off screen
		if (checkWarningOffScreen(canvas, bv, x, y)) {
			return;
		}

		drawOnScreen(canvas, x, y, bv.getScale(), groupCount, drawMode);
	}

	/**
	 * Draws the layers chosen by drawMode bits in order: trail, selection ring, piece, count badge
	 * and warning icons, all centred on screen point x, y.
	 */
	public void drawOnScreen(Canvas canvas, int x, int y, float scale, int groupCount, int drawMode) {

		// selected units show their travel path
		if (mSelected && (drawMode & DRAW_FLAG_PATH) > 0) {
			// do not draw path for 'old' reinforcement units
			if (!mReinforcement || (mTerritory == mDrawTerritory && mTerritory != null)) {
				drawTrail(canvas, getBoardView());
			}
		}

		mScratchRectSrc.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mScratchRectDst.set(x, y, (int) (x + mBitmap.getWidth() * scale * getBitmapScale(false)), (int) (y + mBitmap
				.getHeight() * scale * getBitmapScale(false)));
		// Centres the destination rect on x, y.
		mScratchRectDst.offset(mScratchRectDst.width() / -2, mScratchRectDst.height() / -2);

		// rotating selection highlight
		if (mSelectionScale > 0 && (drawMode & DRAW_FLAG_SELECTION) > 0) {
			Bitmap selection = getBitmapManager().getAsset(BitmapManager.ASSET_PIECE_SELECT);

			// The ring is sized to the piece width times the growing selection scale, centred,
			// spun and moved onto the piece.
			Matrix m = getScratchMatrix();
			float s = mScratchRectDst.width() / (float) selection.getWidth();
			m.setScale(mSelectionScale * s, mSelectionScale * s);
			m.postTranslate(mScratchRectDst.width() / -2 * mSelectionScale, mScratchRectDst.height() / -2 * mSelectionScale);
			m.postRotate(mSelectionRotate);
			m.postTranslate(x, y);
			canvas.drawBitmap(selection, m, PaintShop.BITMAP_RESAMPLED_PAINT);
		}

		// unit image
		if ((drawMode & DRAW_FLAG_ICON) > 0) {
			canvas.drawBitmap(mBitmap, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		}

		if (groupCount > 1 && (drawMode & DRAW_FLAG_COUNT) > 0) {
			Bitmap pieceCount = getBitmapManager().getAsset(BitmapManager.ASSET_PIECE_COUNT);
			mScratchRectSrc.set(0, 0, pieceCount.getWidth(), pieceCount.getHeight());

			// The badge sits inside the piece rect at its bottom-right corner.
			int cx = mScratchRectDst.right;
			int cy = mScratchRectDst.bottom;
			mScratchRectDst.set(cx, cy, (int) (cx + mScratchRectSrc.width() * scale),
					(int) (cy + mScratchRectSrc.height() * scale));
			mScratchRectDst.offset(-mScratchRectDst.width(), -mScratchRectDst.height());
			canvas.drawBitmap(pieceCount, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
			canvas.drawText(Integer.toString(groupCount), mScratchRectDst.left + mScratchRectDst.width() / 2,
					mScratchRectDst.bottom - (mScratchRectDst.height() - PaintShop.TEXT_ABOVE_HEIGHT_SMALL * scale) / 2,
					PaintShop.UI_GENERAL_PAINT);
		}

		if ((drawMode & DRAW_FLAG_WARNINGS) > 0) {
			// bottom left corner, errors flash
			if (mLandingStatus != LANDING_STATUS_GOOD) {
				if (mLandingStatus == LANDING_STATUS_ERROR) {
					// Errors blink at alpha 96 for the first half of each flash period and 196 for
					// the second; the shared paint's alpha is set back to 255 afterwards.
					PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(mWarningAnimation < (WARNING_FLASH_PERIOD / 2) ? 96 : 196);
				} else {
					PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(196);
				}
				Bitmap flag = getBitmapManager().getAsset(
						mLandingStatus == LANDING_STATUS_WARNING ? BitmapManager.ASSET_ICON_WARNING : BitmapManager.ASSET_ICON_ERROR);
				drawWarningIcon(canvas, flag, x, y, scale);
				PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
			}

			// reinforcements new card highlight
			if (mReinforcement) {
				Bitmap newFlag = getBitmapManager().getAsset(BitmapManager.ASSET_ICON_STAR);
				drawWarningIcon(canvas, newFlag, x, y, scale);
			}
		}
	}

	/**
	 * The icon is drawn at half scale, anchored at the piece's bottom-left corner and extending
	 * upward.
	 */
	private void drawWarningIcon(Canvas canvas, Bitmap flag, int x, int y, float scale) {
		mScratchRectSrc.set(0, 0, flag.getWidth(), flag.getHeight());
		int cx = (int) (x - (mBitmap.getWidth() * scale * getBitmapScale(false) / 2));
		int cy = (int) (y + (mBitmap.getHeight() * scale * getBitmapScale(false) / 2));
		mScratchRectDst.set(cx, cy, (int) (cx + mScratchRectSrc.width() * scale * WARNING_ICON_SCALE),
				(int) (cy + mScratchRectSrc.height() * scale * WARNING_ICON_SCALE));
		mScratchRectDst.offset(0, -mScratchRectDst.height());
		canvas.drawBitmap(flag, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
	}

	/**
	 * Draws arrows along each used trail segment and then joint markers on each used point, with
	 * the invalid assets when the location is invalid; the list lock is held for the whole pass.
	 */
	public void drawTrail(Canvas canvas, BoardView bv) {

		synchronized (mDragList) {

			int asset = BitmapManager.ASSET_PATH_ARROW;
			int assetOn = BitmapManager.ASSET_PATH_ARROW_ON;
			if (!mValidLocation) {
				asset = BitmapManager.ASSET_PATH_ARROW_INVALID;
				assetOn = BitmapManager.ASSET_PATH_ARROW_INVALID_ON;
			}

			// draw just the arrow links
			for (int i = 1; i < mDragIndex; i++) {
				drawTrailSegment(canvas, bv, asset, assetOn, bv.transformX(mDragList.get(i - 1).x),
						bv.transformY(mDragList.get(i - 1).y), bv.transformX(mDragList.get(i).x), bv.transformY(mDragList.get(i).y));
			}

			// draw joints above
			Bitmap bitmap = getBitmapManager().getAsset(BitmapManager.ASSET_PATH_JOINT);
			Matrix m = getScratchMatrix();
			for (int i = 0; i < mDragIndex; i++) {
				m.reset();
				m.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
				m.postScale(bv.getScale(), bv.getScale());
				m.postTranslate(bv.transformX(mDragList.get(i).x), bv.transformY(mDragList.get(i).y));
				canvas.drawBitmap(bitmap, m, PaintShop.BITMAP_RESAMPLED_PAINT);
			}

		}
	}

	/**
	 * Tiles arrows from start to end, leaving half an arrow spacing plus 16 scaled pixels at each
	 * end. Example: arrow height 16 at scale 1 over 200 pixels gives spacing 24, margin 28, count
	 * floor(144 / 24) = 6 and 7 arrows; every fourth arrow matching the view's offset is
	 * highlighted, so the highlight moves as the offset cycles.
	 */
	public static void drawTrailSegment(Canvas canvas, BoardView bv, int asset, int assetOn, float sx, float sy, float ex, float ey) {

		Bitmap bitmap = getBitmapManager().getAsset(asset);
		Bitmap bitmapOn = getBitmapManager().getAsset(assetOn);

		Matrix m = getScratchMatrix();

		float scale = bv.getScale();
		float used = (bitmap.getHeight() + TRAIL_ARROW_SPACING) * scale;
		float bonus = used / 2 + 16 * scale;

		float angle = (float) Math.toDegrees(angle(sx, sy, ex, ey) - Math.PI);
		float dist = distance(sx, sy, ex, ey) - 2 * bonus;
		int count = (int) Math.floor(dist / used);

		// highlighted arrow moves along the path
		int offset = bv.getUnitArrowOffset();

		for (int i = 0; i <= count; i++) {
			Bitmap bmp = (i % 4 == offset ? bitmapOn : bitmap);
			m.reset();
			m.setTranslate(bitmap.getWidth() / -2, bitmap.getHeight() / -2);
			m.postScale(scale, scale);
			m.postTranslate(0, i * used + bonus);
			m.postRotate(angle);
			m.postTranslate(sx, sy);
			canvas.drawBitmap(bmp, m, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
	}

	/**
	 * Returns true when it drew an edge icon instead of the piece: only for landing problems (not
	 * strike-stage warnings), and only when the piece lies wholly outside the view; the icon is
	 * clamped pad pixels inside the nearest edge.
	 */
	private boolean checkWarningOffScreen(Canvas canvas, BoardView bv, float x, float y) {
		// skip drawing if no icon is needed
		if (mLandingStatus == LANDING_STATUS_GOOD) {
			return false;
		}

		// warnings are not shown off screen during strike
		if (getGame().getCurrentStage() == Game.STAGE_STRIKE && mLandingStatus == LANDING_STATUS_WARNING) {
			return false;
		}

		// don't draw if we are within screen already
		float scale = InterfaceView.getScale();
		float size = mBitmap.getWidth() * getBitmapScale(false) * bv.getScale() / 2;
		float pad = WARNING_INDICATOR_OFFSCREEN_PAD * scale;

		if (x > -size && x < (bv.getWidth() + size) && y > -size && y < (bv.getHeight() + size)) {
			return false;
		}

		float ox = x;
		float oy = y;
		if (x < pad) {
			ox = pad;
		} else if (x > bv.getWidth() - pad) {
			ox = bv.getWidth() - pad;
		}
		if (y < pad) {
			oy = pad;
		} else if (y > bv.getHeight() - pad) {
			oy = bv.getHeight() - pad;
		}

		Bitmap flag = getBitmapManager().getAsset(
				mLandingStatus == LANDING_STATUS_WARNING ? BitmapManager.ASSET_ICON_WARNING_BIG : BitmapManager.ASSET_ICON_ERROR_BIG);

		Matrix m = getScratchMatrix();
		m.reset();
		m.setTranslate(flag.getWidth() / -2, flag.getHeight() / -2);
		m.postScale(scale, scale);
		m.postTranslate(ox, oy);
		canvas.drawBitmap(flag, m, PaintShop.BITMAP_RESAMPLED_PAINT);

		return true;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Bitmap getDiceBitmapNeutral() {
		return getDiceBitmapNeutral(mRollValue);
	}

	public static Bitmap getDiceBitmapNeutral(int rollValue) {
		return getBitmapManager().getDice(rollValue, BitmapManager.DICE_TYPE_NEUTRAL);
	}

	public Bitmap getDiceBitmapAttack() {
		return getDiceBitmapAttack(mRollValue);
	}

	public static Bitmap getDiceBitmapAttack(int rollValue) {
		return getBitmapManager().getDice(rollValue, BitmapManager.DICE_TYPE_ATTACK);
	}

	public Bitmap getDiceBitmapDefend() {
		return getDiceBitmapDefend(mRollValue);
	}

	public static Bitmap getDiceBitmapDefend(int rollValue) {
		return getBitmapManager().getDice(rollValue, BitmapManager.DICE_TYPE_DEFEND);
	}

	/**
	 * Advances per-frame state by delta: the warning flash, the selection ring's growth, shrink
	 * and spin, and the move animation.
	 */
	public void update(int delta) {

		mWarningAnimation = (mWarningAnimation + delta) % WARNING_FLASH_PERIOD;

		if (mSelected) {
			if (mSelectionScale < 1) {
				mSelectionScale += delta * SELECTION_SCALE_SPEED;
			}
			// An overshoot is clamped to just above 1, so the growth branch stops running.
			if (mSelectionScale > 1) {
				mSelectionScale = 1.001f;
			}

			mSelectionRotate = (mSelectionRotate + delta * SELECTION_ROTATE_SPEED) % 360f;
		} else if (mSelectionScale > 0) {
			mSelectionScale -= delta * SELECTION_SCALE_SPEED;
			mSelectionRotate = (mSelectionRotate + delta * SELECTION_ROTATE_SPEED) % 360f;
		}

		// handle unit move animations
		if (mAnimateLocation) {
			// An overshoot shows as the direction to the target turning by more than 0.1 radians
			// after the step; the piece then snaps to the target and the animation ends.
			float od = angle(mDrawLocation, mDrawTargetLocation);

			mDrawLocation.x += mDrawLocationMoveX * delta;
			mDrawLocation.y += mDrawLocationMoveY * delta;

			// direction flipped means we passed the target
			float nd = angle(mDrawLocation, mDrawTargetLocation);
			if (Math.abs(nd - od) > 0.1f) {
				mDrawLocation.set(mDrawTargetLocation.x, mDrawTargetLocation.y);
				mAnimateLocation = false;
			}

			// Keeps the trail end on the moving piece.
			setDrawLocation(mDrawLocation.x, mDrawLocation.y);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Unit[");
		sb.append(mID);
		sb.append(": type=");
		sb.append(mType);
		sb.append(", faction=");
		sb.append(mOwner.getID());
		sb.append(", location=");
		sb.append(mTerritory == null ? "" : mTerritory.getLabelOneLine());
		sb.append(", new=");
		sb.append(mReinforcement);
		sb.append(", landing=");
		sb.append(mLandingStatus);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Units of the faction on turn sort after all others, which are ordered by faction; then
	 * higher roll value first, higher type code first, existing units before reinforcements, and
	 * lower landing status first.
	 */
	@Override
	public int compareTo(Unit other) {

		// different owners: current turn last, the others by faction
		if (other.mOwner != mOwner) {
			Faction faction = getGame().getCurrentTurn();
			if (mOwner != faction) {
				return (other.mOwner == faction ? -1 : mOwner.compareTo(other.mOwner));
			}
			return 1;
		}

		// sort by roll value
		if (other.getRollValue() < mRollValue) {
			return -1;
		} else if (other.getRollValue() > mRollValue) {
			return 1;
		}

		// sort by type
		if (other.mType != mType) {
			return (other.mType < mType ? -1 : 1);
		}

		// reinforcements after existing units
		if (!mReinforcement && other.mReinforcement) {
			return -1;
		} else if (mReinforcement && !other.mReinforcement) {
			return 1;
		}

		// order by landing status
		if (other.mLandingStatus != mLandingStatus) {
			return (other.mLandingStatus > mLandingStatus ? -1 : 1);
		}

		return 0;
	}

	public boolean sameDrawLocation(Unit touch) {
		return touch.drawnAt(mDrawLocation);
	}

	public boolean drawnAt(PointF p) {
		return distance(p, mDrawLocation) < SAME_LOCATION_TOLERANCE;
	}

	/**
	 * Collects first and removes afterwards, so the list is not changed while it is being
	 * iterated.
	 */
	public static void removeSubmerged(List<Unit> units) {

		List<Unit> remove = new ArrayList<Unit>();
		for (Unit u : units) {
			if (u.getType() == TYPE_SUBMARINE) {
				if (((Submarine) u).isSubmerged()) {
					remove.add(u);
				}
			}
		}

		for (Unit u : remove) {
			units.remove(u);
		}
	}

	/**
	 * Removes casualties from the list and from their last territory, clearing cargo lost with a
	 * transport or carrier; fighters whose carrier died are undocked and applied again so they
	 * stay on the board. Returns the removed units.
	 */
	public static List<Unit> removeCasualties(List<Unit> units) {

		List<Unit> casualties = new ArrayList<Unit>();
		for (Unit u : units) {
			if (u.isCasualty()) {
				casualties.add(u);
			}
		}

		for (Unit c : casualties) {
			Log.v("war", "remove casualty: " + c);

			if (c.getType() == TYPE_TRANSPORT) {
				((Transport) c).clearCasualtyCargo();
			} else if (c.getType() == TYPE_CARRIER) {
				((Carrier) c).clearCasualtyCargo();
			}

			c.getLastTerritory().removeUnit(c);
			units.remove(c);
		}

		// fighters whose carrier was lost are released
		for (Unit u : units) {
			if (u.getType() == TYPE_FIGHTER && u.getCargoParent() != null && u.getCargoParent().isCasualty()) {
				u.setCargo(false);
				u.setCargoParent(null);
				u.applyLocation();
			}
		}

		return casualties;
	}

	public void setRollTarget(Unit target) {
		mRollTarget = target;
	}

	public Unit getRollTarget() {
		return mRollTarget;
	}

	public void setActualRoll(int roll) {
		mActualRoll = roll;
	}

	public int getActualRoll() {
		return mActualRoll;
	}

	/**
	 * Rolls run 1 to 6, so 0 means no roll yet this round.
	 */
	public boolean hasRolled() {
		return mActualRoll > 0;
	}

	/**
	 * Example: a roll value of 3 hits on 1, 2 or 3.
	 */
	public boolean rollHit() {
		return (mActualRoll <= mRollValue);
	}

	public boolean singleStackAttack() {
		return false;
	}

	public void roundReset() {
		mRollTarget = null;
		mActualRoll = 0;
	}

	public static void roundReset(List<Unit> units) {
		for (Unit u : units) {
			u.roundReset();
		}
	}

	/**
	 * The end of a battle also marks the unit as having fought, except cargo; isValidManeuver and
	 * isValidUnload then restrict its moves.
	 */
	public void battleReset() {
		roundReset();
		if (!mCargo) {
			mDidCombat = true;
		}
	}

	public static void battleReset(List<Unit> units) {
		for (Unit u : units) {
			u.battleReset();
		}
	}

	/**
	 * Clears stack, then fills it with units of the same type and owner as match.
	 */
	public static void getUnitStack(Unit match, List<Unit> list, List<Unit> stack) {
		stack.clear();
		for (Unit t : list) {
			if (t.getType() == match.getType() && t.getOwner() == match.getOwner()) {
				stack.add(t);
			}
		}
	}

	/**
	 * Example: a stack of 5 with 2 gone gives "3 (-2)".
	 */
	public String getCountString(int stackSize, int goneCount) {
		return (stackSize - goneCount) + (goneCount > 0 ? " (-" + goneCount + ")" : "");
	}

	/**
	 * Loads any unit into a carrier or transport; other parent types load nothing. Achievements
	 * are told of each load that succeeds.
	 */
	public static boolean addAsCargo(Unit carrier, Unit fighter) {

		boolean added = false;
		if (carrier.getType() == TYPE_CARRIER) {
			added = ((Carrier) carrier).landUnit(fighter);
		} else if (carrier.getType() == TYPE_TRANSPORT) {
			added = ((Transport) carrier).landUnit(fighter);
		}

		if (added) {
			Achievements.onCargoAdded(carrier, fighter);
		}

		return added;
	}

	/**
	 * Returns null for pieces that carry nothing.
	 */
	public static List<Unit> getCargo(Unit carrier) {

		if (carrier.getType() == TYPE_CARRIER) {
			return ((Carrier) carrier).getPlanes();
		} else if (carrier.getType() == TYPE_TRANSPORT) {
			return ((Transport) carrier).getCargo();
		}
		return null;
	}

	public static boolean removeAsCargo(Unit carrier, Unit fighter) {
		if (carrier.getType() == TYPE_CARRIER) {
			return ((Carrier) carrier).removeUnit(fighter);
		} else if (carrier.getType() == TYPE_TRANSPORT) {
			return ((Transport) carrier).removeUnit(fighter);
		}
		return false;
	}

	/**
	 * Air units away from their carrier go back aboard, unless the carrier was lost, in which case
	 * the link is dropped.
	 */
	public static void returnPlanesToCarrier(List<Unit> units) {
		for (Unit u : units) {
			if (!u.isAirType() || u.getCargoParent() == null || u.isCargo()) {
				Log.v("war", "skip plane: " + u);
				continue;
			}

			Log.v("war", "return plane: " + u + " to " + u.getCargoParent());

			// carrier was lost
			if (u.getCargoParent().isCasualty()) {
				u.setCargoParent(null);
				continue;
			}

			addAsCargo(u.getCargoParent(), u);
		}
	}

	public static void markTransportsCasualty(List<Unit> units) {
		for (Unit u : units) {
			if (u.getType() == TYPE_TRANSPORT) {
				u.setCasualty(true);
			}
		}
	}

	/**
	 * A group can retreat if any member can. Air always can; other units need a retreat target and
	 * must not have a cargo parent.
	 */
	public static boolean canRetreat(List<Unit> units) {
		for (Unit u : units) {
			if (u.canRetreat()) {
				return true;
			}
		}
		return false;
	}

	public boolean canRetreat() {
		if (!isAirType()) {
			if (getCargoParent() != null) {
				return false;
			}
			if (mRetreatTarget == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the piece through the normal apply path to point retreat in battleTerritory and
	 * commits that position and territory, then restores the draw position so the piece animates
	 * from where it stood.
	 */
	public void retreatTo(Territory battleTerritory, PointF retreat) {

		// preserve current draw location
		float dlx = mDrawLocation.x;
		float dly = mDrawLocation.y;

		setDrawTargetLocation(retreat.x, retreat.y);
		setDrawTerritory(battleTerritory, true);
		applyLocation();
		setLocation(retreat.x, retreat.y);
		mTerritory = mDrawTerritory;

		// restore draw location
		setDrawLocation(dlx, dly);
	}

	/**
	 * Spot for a forced placement: beside a same-kind stack there, the last or committed position
	 * if forced is one of those territories, otherwise the territory's next free point.
	 */
	public PointF getAutomaticLocation(Territory forced) {
		Unit sameUnit = forced.getStackOf(this);
		Log.v("war", "automatic " + forced + " -> " + sameUnit);
		if (sameUnit != null) {
			// join existing stack
			return sameUnit.getLastLocation();
		} else if (forced == mLastTerritory) {
			return mLastLocation;
		} else if (forced == mTerritory) {
			return mLocation;
		}
		// next free point in the territory
		return forced.getNextPoint();
	}

	/**
	 * Planning state for the AI: whether the unit may still attack, the units assigned to this
	 * transport or carrier for an amphibious assault, and a maneuver target.
	 */
	private boolean mAI_attackAvailable = true;
	private ArrayList<Unit> mAI_transportAmphibAssault = new ArrayList<Unit>();
	private Territory mAI_maneuverTarget = null;

	public boolean ai_isAttackAvailable() {
		return mAI_attackAvailable;
	}

	public void ai_setAttackAvailable(boolean available) {
		mAI_attackAvailable = available;
	}

	public Territory ai_getManeuverTarget() {
		return mAI_maneuverTarget;
	}

	public void ai_setManeuverTarget(Territory target) {
		mAI_maneuverTarget = target;
	}

	/**
	 * True while planned assault cargo is fewer than the empty spots; any non-carrier is cast to
	 * Transport, so only those two kinds may call it.
	 */
	public boolean ai_canTransportAmphibAssault() {
		if (getType() == Unit.TYPE_CARRIER) {
			if (mAI_transportAmphibAssault.size() >= ((Carrier) this).numEmptySpots()) {
				return false;
			}
		} else {
			if (mAI_transportAmphibAssault.size() >= ((Transport) this).numEmptySpots()) {
				return false;
			}
		}
		return true;
	}

	public void ai_addTransportAmphibAssault(Unit u) {
		mAI_transportAmphibAssault.add(u);
	}

	public ArrayList<Unit> ai_getTransportAmphibAssault() {
		return mAI_transportAmphibAssault;
	}

	/**
	 * Writes the record in a fixed order that onRestore reads back: version, id, type, owner,
	 * flags, rolls, roll target and cargo parent IDs (slots 9 and 12), territories, positions cut
	 * to ints, trail state and points, validity and landing status.
	 */
	@Override
	public void onSave(List<Integer> save) {

		// version
		save.add(1);

		save.add(mID);
		save.add(mType);
		save.add(mOwner.getID());
		save.add(SaveWar.getValue(mReinforcement));
		save.add(SaveWar.getValue(mCasualty));
		save.add(SaveWar.getValue(mDidCombat));
		save.add(mRollValue);
		save.add(mActualRoll);
		save.add(SaveWar.getID(mRollTarget));
		save.add(SaveWar.getValue(mSelected));
		save.add(SaveWar.getValue(mCargo));
		save.add(SaveWar.getID(mCargoParent));

		save.add(SaveWar.getID(mTerritory));
		save.add(SaveWar.getID(mLastTerritory));
		save.add(SaveWar.getID(mDrawTerritory));

		save.add(SaveWar.getID(mRetreatTarget));
		save.add(SaveWar.getID(mAnchorTerritory));
		save.add(SaveWar.getID(mValidLandingZone));

		save.add((int) mLocation.x);
		save.add((int) mLocation.y);
		save.add((int) mLastLocation.x);
		save.add((int) mLastLocation.y);
		save.add((int) mDrawLocation.x);
		save.add((int) mDrawLocation.y);
		save.add(mDragIndex);

		save.add(mDragTravelOffset);
		save.add(mTravelDistance);
		save.add(mDragList.size());
		for (PointF p : mDragList) {
			save.add((int) p.x);
			save.add((int) p.y);
		}

		save.add(SaveWar.getValue(mValidLocation));
		save.add(mLandingStatus);
	}

	/**
	 * Network form: a 4-byte id, one byte each for type, owner, cargo flag and territory, then
	 * 4-byte x and y, 15 bytes in all.
	 */
	@Override
	public void onSend(List<Byte> save) {

		Util.addInteger(save, mID);
		save.add((byte) mType);
		save.add((byte) mOwner.getID());
		save.add((byte) SaveWar.getValue(mCargo));
		save.add((byte) SaveWar.getID(mTerritory));
		Util.addInteger(save, (int) mLocation.x);
		Util.addInteger(save, (int) mLocation.y);
	}

	/**
	 * Reads the onSend layout, skipping the six bytes of id, type and owner, adds the unit to its
	 * territory and commits its position; returns the offset after the record.
	 */
	@Override
	public int onReceive(byte[] save, byte versionCode, int offset) {

		// id, type and faction were already used to create this unit
		offset += 4;
		offset++;
		offset++;
		mCargo = SaveWar.fromValue(save[offset++]);
		Board b = getGame().getBoard();
		mTerritory = b.getTerritory((int) save[offset++]);

		// cargo parent connected later
		mLastTerritory = mTerritory;
		mDrawTerritory = mTerritory;
		mTerritory.addUnit(this);

		float x = Util.getInteger(save, offset);
		offset += 4;
		float y = Util.getInteger(save, offset);
		offset += 4;
		setLocation(x, y);

		return offset;
	}

	/**
	 * The second pass links the cargo parent by id once every unit exists; onReceivePassTwo skips
	 * the id and looks the parent up on the board.
	 */
	public void onSendPassTwo(List<Byte> save) {
		Util.addInteger(save, mID);
		Util.addInteger(save, SaveWar.getID(mCargoParent));
	}

	public int onReceivePassTwo(byte[] save, byte versionCode, int offset) {
		// skip own id
		offset += 4;

		int id = Util.getInteger(save, offset);
		offset += 4;
		mCargoParent = getGame().getBoard().getUnit(id);

		return offset;
	}

	/**
	 * Reads the onSave layout in the same order and puts selected units back into the board view's
	 * selection; the roll target and cargo parent slots are skipped here.
	 */
	@Override
	public int onRestore(int[] save, int offset) {
		// skip version, id, type and owner
		offset++;
		offset++;
		offset++;
		offset++;

		mReinforcement = SaveWar.fromValue(save[offset++]);
		mCasualty = SaveWar.fromValue(save[offset++]);
		mDidCombat = SaveWar.fromValue(save[offset++]);
		mRollValue = save[offset++];
		mActualRoll = save[offset++];

		// roll target is restored in pass two
		offset++;

		mSelected = SaveWar.fromValue(save[offset++]);
		if (mSelected) {
			getBoardView().addToSelected(this);
		}

		mCargo = SaveWar.fromValue(save[offset++]);

		// cargo parent is restored in pass two
		offset++;

		Board b = getGame().getBoard();
		mTerritory = b.getTerritory(save[offset++]);
		mLastTerritory = b.getTerritory(save[offset++]);
		mDrawTerritory = b.getTerritory(save[offset++]);
		mRetreatTarget = b.getTerritory(save[offset++]);
		mAnchorTerritory = b.getTerritory(save[offset++]);
		mValidLandingZone = b.getTerritory(save[offset++]);

		mLocation.set(save[offset++], save[offset++]);
		mLastLocation.set(save[offset++], save[offset++]);
		mDrawLocation.set(save[offset++], save[offset++]);
		mDragIndex = save[offset++];
		mDragTravelOffset = save[offset++];
		mTravelDistance = save[offset++];

		// The trail is rebuilt from the saved points, so its size matches the saved list.
		mDragList.clear();

		int count = save[offset++];
		for (int i = 0; i < count; i++) {
			mDragList.add(new PointF(save[offset++], save[offset++]));
		}

		mValidLocation = SaveWar.fromValue(save[offset++]);
		mLandingStatus = save[offset++];

		return offset;
	}

	/**
	 * Reads the cargo parent and roll target from fixed slots 12 and 9 counted from the start of
	 * save, which match onSave's layout when save begins at this unit's record; offset is returned
	 * unchanged.
	 */
	public int onRestorePassTwo(int[] save, int offset) {

		int cargoID = save[12];
		mCargoParent = getGame().getBoard().getUnit(cargoID);

		int rollTarget = save[9];
		mRollTarget = getGame().getBoard().getUnit(rollTarget);

		return offset;
	}

}
