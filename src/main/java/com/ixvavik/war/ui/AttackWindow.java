/*
 * Runs one battle between an attacking and a defending unit list on a full-panel view, moving
 * through submerge, submarine surprise roll, roll, casualty and retreat steps until getNextStep
 * returns a negative result. mStep holds STEP_MASK flags, and TOP or BOTTOM names the side that
 * acts. launchNext calls beforeStepChange, getNextStep and afterStepChange in that order, and the
 * lock on Next holds while dice roll or while hits still wait for targets. Touch events and the AI
 * in update drive the same casualty, submerge, retreat and next paths. onSave and onRestore write
 * and read the battle state as ints in one fixed order.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvavik.war.R;
import com.ixvavik.war.ai.GoalAttack;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.unit.Battleship;
import com.ixvavik.war.unit.Submarine;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttackWindow extends FrameLayout implements Saveable {
	
	/**
	 * Negative values mark a finished battle: launchNext ends the battle as soon as getNextStep
	 * returns one, and the value is passed to combatComplete.
	 */
	public static final int STEP_VALUE_WIN = -1;
	public static final int STEP_VALUE_LOSE = -2;
	public static final int STEP_VALUE_DRAW = -3;
	
	/**
	 * mStep is an OR of these flags. For example ROLL|TOP (17) is the attacker rolling, and
	 * CASUALTIES|BOTTOM (34) is the defender choosing casualties for the attacker's hits, because
	 * getNextStep hands casualties to the side that did not roll.
	 */
	public static final int STEP_MASK_TOP = 1 << 0;
	public static final int STEP_MASK_BOTTOM = 1 << 1;
	public static final int STEP_MASK_SUBS = 1 << 2;
	public static final int STEP_MASK_SUBMERGE = 1 << 3;
	public static final int STEP_MASK_ROLL = 1 << 4;
	public static final int STEP_MASK_CASUALTIES = 1 << 5;
	public static final int STEP_MASK_RETREAT = 1 << 6;

	/**
	 * Bar colors, indexed by getStepColorIndex: submerge, roll, casualties and retreat, in that
	 * order.
	 */
	public static final int STEP_COLORS[] = 
	{
		0xff003b94,   //0
		0xff6d1212,   //1
		0xff436d2a,   //2
		0xff56309a,   //3
	}; 
	
	/**
	 * The shader tiles the bitmap across and clamps it vertically; initBounds scales it to the
	 * view height.
	 */
	private Bitmap mBackgroundBitmap;
	private BitmapShader mBackgroundShader;
	private RectF mBackgroundBounds;
	
	/**
	 * Built on the first draw from the view size; touch handling tests mNextBounds and
	 * mMainButtonBounds.
	 */
	private Rect mBarBounds;
	private Rect mNextBounds;
	private Rect mMainButtonBounds;
	
	/**
	 * Blend gained per unit of update delta; starting from 0, a fade finishes after 2500 units.
	 */
	private static final float COLOR_BLEND_SPEED = 0.0004f;
	
	/**
	 * Reused by drawBitmapAt and hitUnit for every bitmap and hit box, so neither allocates a Rect
	 * per call.
	 */
	private Rect mScratchBoundsSrc;
	private Rect mScratchBoundsDst;
	/**
	 * Lists belonging to the current battle. onDraw locks each one while drawing it, and
	 * launchRetreatOver rewrites mAttackingUnits in place.
	 */
	private List<Unit> mAttackingUnits;
	private List<Unit> mDefendingUnits;
	private Faction mCombatAttacker;
	private Faction mCombatDefender;
	
	/**
	 * Holds STEP_MASK flags or a negative STEP_VALUE; startCombat replaces this start value.
	 */
	private int mStep = STEP_MASK_RETREAT;
	/**
	 * Target color index. update fades mCurrentColor toward STEP_COLORS at this index, with
	 * mColorBlend as the progress.
	 */
	private int mStepColorIndex = STEP_COLORS.length - 1;
	private float mColorBlend;
	private int mCurrentColor;
	
	private boolean mBoundsMeasured = false;
	/**
	 * Non-null only while a battle is open; touch, draw and update all do nothing without it.
	 */
	private Territory mCombatTarget;
	
	/**
	 * Filled by Unit.getUnitStack or with a single unit, and shared by casualty and submerge, so
	 * its contents last for one call only.
	 */
	private List<Unit> mScratchUnits = new ArrayList<Unit>();
	/**
	 * False while startCombat or onRestore sets up, which keeps ai_update from acting on
	 * half-built state.
	 */
	private boolean mReady = false;
	
	/**
	 * While set, touches on Next are ignored and the AI does not advance; afterStepChange,
	 * casualty and diceRollComplete change it.
	 */
	private boolean mStepLocked = false;
	/**
	 * Recomputed each time a retreat step begins.
	 */
	private boolean mCanRetreat = false;
	
	/**
	 * Set once a side's submerge step is done, so getNextStep offers it only once per round;
	 * cleared when the retreat step ends the round.
	 */
	private boolean mTopSubmerged = false;
	private boolean mBottomSubmerged = false;
	
	/**
	 * Signed die values from doRoll: positive for a hit, negative for a miss. Their length sets
	 * how many dice are drawn.
	 */
	private int[] mTopRolls = new int[0], mBottomRolls = new int[0];
	/**
	 * Hit and miss counts per side, or -1 when that side has not rolled this round; -1 shows as
	 * "-" and hides that side's dice.
	 */
	private int mTopHit = -1, mTopMiss = -1;
	private int mBottomHit = -1, mBottomMiss = -1;
	
	/**
	 * Dice animators reused by index across rolls; doRollAnimator only ever appends one at the end
	 * of a list.
	 */
	private List<AnimatorDice> mDiceAnimatorsTop = new ArrayList<AnimatorDice>();
	private List<AnimatorDice> mDiceAnimatorsBottom = new ArrayList<AnimatorDice>();
	
	
	/**
	 * Layout distances in unscaled units, multiplied by InterfaceView.getScale before use.
	 */
	private static final int UNIT_BAR_OFFSET = 64;
	private static final int UNIT_BAR_ICON_OFFSET = 96;
	private static final int UNIT_BAR_DICE_OFFSET = 160;
	
	/**
	 * The AI runs when the other side is more than this many times stronger; for example 16
	 * against 10 exceeds 15 and triggers it.
	 */
	private static final float AI_SHOULD_RUN_STRENGTH_FACTOR = 1.5f;
	/**
	 * Delays, in update delta units, between AI actions of each kind.
	 */
	private static final int AI_TIMER_CASUALTY = 300;
	private static final int AI_TIMER_SUBMERGE = 400;
	private static final int AI_TIMER_NEXT = 800;
	
	/**
	 * Counts down by delta in ai_update. afterStepChange sets it to AI_TIMER_NEXT so the AI waits
	 * before acting on a new step.
	 */
	private int AI_timer = 0;
	
	
	public AttackWindow(Context context) {
		super(context);
	}

	public AttackWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must run before the first draw, since initBounds reads the background bitmap's height.
	 */
	public void init() {
		mScratchBoundsSrc = new Rect();
		mScratchBoundsDst = new Rect();
		
		mBackgroundBitmap = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_BACKGROUND);
		mBackgroundShader = new BitmapShader(mBackgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
	}
	
	/**
	 * Derives the layout from the view size on the first draw. The bar spans 608 to 740 in a
	 * 1376-unit-high space, so a 688-pixel view gives scale 0.5 and a bar from y 304 to 370. Next
	 * takes the bar's right fifth, and the main button is centered and as wide as the retreat
	 * bitmap.
	 */
	private void initBounds(Canvas canvas) {
		mBackgroundBounds = new RectF();
		mBackgroundBounds.set(0, 0, getWidth(), getHeight());
		
		float scale = mBackgroundBounds.height() / mBackgroundBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The matrix already holds the bitmap's scale, so the variable can be reused for the
		// 1376-unit layout.
		scale = mBackgroundBounds.height() / 1376;
		mBackgroundShader.setLocalMatrix(matrix);
		
		mBarBounds = new Rect();
		mBarBounds.set(0, (int) (608*scale), (int) mBackgroundBounds.width(), (int) (740*scale));
		
		mNextBounds = new Rect();
		mNextBounds.set((int) (mBarBounds.right * .8), mBarBounds.top, mBarBounds.right, mBarBounds.bottom);
		
		int bmpWidth = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_RETREAT).getWidth()/2;
		mMainButtonBounds = new Rect();
		mMainButtonBounds.set(mBarBounds.centerX() - bmpWidth, mBarBounds.top, 
				mBarBounds.centerX() + bmpWidth, mBarBounds.bottom);
		
		mBoundsMeasured = true;
	}
	
	/**
	 * Acts only while a battle is open. When the acting side is AI-controlled, every touch is
	 * consumed without effect. Only ACTION_UP does anything; other actions return true so the
	 * gesture stays with this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCombatTarget != null) {
			if (useAI(Util.masked(mStep, AttackWindow.STEP_MASK_TOP))) {
				return true;
			}
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				
				// A locked Next ignores the touch and lets it fall through to the main button and
				// unit checks.
				if (mNextBounds.contains((int) event.getX(), (int) event.getY()) && !mStepLocked) {
					launchNext();
					if (WarSettings.getSoundMode() != 4) {
						SoundManager.playSound(SoundManager.FX_TOUCH);
					}
					return true;
				}
				
				if (mMainButtonBounds.contains((int) event.getX(), (int) event.getY())) {
					launchMainButton();
					if (WarSettings.getSoundMode() != 4) {
						SoundManager.playSound(SoundManager.FX_TOUCH);
					}
					return true;
				}
				
				// The attacking row sits at a positive offset from the top, and the defending row
				// at a negative offset measured from the bottom. The defending row is checked only
				// when no attacking unit was hit.
				Unit hit = hitUnitAt(mAttackingUnits, UNIT_BAR_OFFSET, (int) event.getX(), (int) event.getY());
				onTouchUnit(hit, true);
				if (hit == null) {
					hit = hitUnitAt(mDefendingUnits, -UNIT_BAR_OFFSET, (int) event.getX(), (int) event.getY());
					onTouchUnit(hit, false);
					return true;
				}
				return false;
				
			default:
				return true;
			}
		}
		return false;
	}
	


	/**
	 * In a submerge step, touching a sub changes how many subs are submerged. In a casualty step
	 * the touch assigns a hit with cycling on, so touching an all-casualty stack frees it again.
	 */
	private void onTouchUnit(Unit unitHit, boolean top) {
		Log.v("war", "Unit hit: " + unitHit);
		if (unitHit != null) {
			if (unitHit.getType() == Unit.TYPE_SUBMARINE && Util.masked(mStep, STEP_MASK_SUBMERGE)) {
				submerge(unitHit, top);
				postInvalidate();
			}
			if (Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES)) {
				casualty(unitHit, top, true);
			}
		}
	}
	
	
	/**
	 * Assigns one opposing hit to the touched unit's stack and returns true on success. The
	 * touched side must be the side acting, so unitStack is that side's units and unitRoll the
	 * other side's rollers. Within the stack, the last unit that is not yet a casualty takes the
	 * hit, so repeated touches on one icon fill the stack from its end.
	 */
	private boolean casualty(Unit unitHit, boolean top, boolean cycle) {
		Log.v("war", "casualty: " + unitHit);
		
		if ( (!top || Util.masked(mStep, AttackWindow.STEP_MASK_TOP)) &&
				(top || Util.masked(mStep, AttackWindow.STEP_MASK_BOTTOM))) {
			
			if (WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_TOUCH);
			}

			List<Unit> unitStack = top ? mAttackingUnits : mDefendingUnits;
			List<Unit> unitRoll = !top ? mAttackingUnits : mDefendingUnits;
			
			// Single-stack units take the hit alone; other units spread hits over their whole
			// stack.
			if (unitHit.singleStackAttack()) {
				mScratchUnits.clear();
				mScratchUnits.add(unitHit);
			} else {
				Unit.getUnitStack(unitHit, unitStack, mScratchUnits);
			}
			
			for (Unit stackUnit : mScratchUnits) {
				if (!stackUnit.isCasualty()) {
					unitHit = stackUnit;
				}
			}
			
			// Every unit in the stack is already a casualty. With cycling on, the stack's hits are
			// taken back and Next locks again, since those hits now need new targets.
			if (unitHit.isCasualty()) {
				if (cycle) {
					if (resetCasualtyStack(mScratchUnits, unitRoll)) {
						setStepLocked(true);
						return false;
					}
				}
				return false;
			}
			
			// Linking the roller to the unit keeps that hit from being used twice. Next stays
			// locked while another free hit can still land on a living unit.
			Unit rollTarget = getRoller(unitHit, unitStack, unitRoll);
			Log.v("war", "hitFrom: " + rollTarget);
			if (rollTarget != null) {
				rollTarget.setRollTarget(unitHit);
				setUnitAsCasualty(unitHit);
				setStepLocked(stillCanHit(unitRoll, unitStack));
				return true;
			}
			
			// No free hit can reach this unit, so with cycling on the stack's earlier hits are
			// released for use elsewhere.
			if (cycle) {
				if (resetCasualtyStack(mScratchUnits, unitRoll)) {
					setStepLocked(true);
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Finds an opposing roller whose hit is still free and can hit unitHit. Later air units or
	 * submarines replace an earlier match, so those hits are used before the rest.
	 */
	private Unit getRoller(Unit unitHit, List<Unit> unitStack, List<Unit> unitRoll) {
		// Example: with rollers in the order air unit, land unit, submarine, all free and able to
		// hit, the air unit is taken first. The land unit does not replace it, and the submarine
		// does, so the submarine is returned.
		Unit rollTarget = null;
		// Whether the rollers include a destroyer is passed to canHit and getTarget, which decide
		// what each roller may hit.
		boolean unitsHaveDestroyer = Unit.containsType(unitRoll, Unit.TYPE_DESTROYER);
		
		for (int i = 0; i < unitRoll.size(); i++) {
			Unit roller = unitRoll.get(i);
			if (roller.hasRolled() && roller.rollHit() && roller.getRollTarget() == null && 
					roller.canHit(unitHit, unitsHaveDestroyer)) {
				// For a transport target, a roller is only used if its own preferred target in the
				// stack is also a transport.
				if (unitHit.getType() == Unit.TYPE_TRANSPORT) {
					Unit target = Unit.getTarget(roller, unitStack, unitsHaveDestroyer);
					if (target.getType() != Unit.TYPE_TRANSPORT) {
						continue;
					}
				}
				
				if (rollTarget == null) {
					rollTarget = roller;
				} else {
					if (roller.isAirType() || roller.getType() == Unit.TYPE_SUBMARINE) {
						rollTarget = roller;
					}
				}
			}
		}
		return rollTarget;
	}

	/**
	 * Takes back every hit on the stack and returns whether anything changed. A battleship that
	 * began undamaged and took its first hit loses that damage, and any casualty is restored. Each
	 * undo frees one roller through clearTarget, so a battleship hit twice passes both checks and
	 * frees two rollers.
	 */
	private boolean resetCasualtyStack(List<Unit> unitStack, List<Unit> unitRoll) {
		boolean changes = false;
		for (Unit stackUnit : unitStack) {

			if (stackUnit.getType() == Unit.TYPE_BATTLESHIP) {
				Battleship ship = (Battleship) stackUnit;
				if (ship.startedFull() && ship.hitOnce()) {
					ship.setHitOnce(false);
					clearTarget(stackUnit, unitRoll);
					changes = true;
				}
			}
			
			if (stackUnit.isCasualty()) {
				stackUnit.setCasualty(false);
				clearTarget(stackUnit, unitRoll);
				changes = true;
			}
		}
		return changes;
	}

	/**
	 * Frees only the first roller locked on the unit, since each hit links exactly one roller.
	 */
	private void clearTarget(Unit targetUnit, List<Unit> unitRoll) {
		//Clear target lock
		for (Unit rollerUnit : unitRoll) {
			if (rollerUnit.getRollTarget() == targetUnit) {
				rollerUnit.setRollTarget(null);
				break;
			}
		}
	}

	/**
	 * A battleship absorbs its first hit as damage and becomes a casualty only on the second;
	 * every other unit falls on the first hit.
	 */
	private void setUnitAsCasualty(Unit unit) {
		if (unit.getType() == Unit.TYPE_BATTLESHIP) {
			Battleship ship = (Battleship) unit;
			if (!ship.hitOnce()) {
				ship.setHitOnce(true);
			} else {
				ship.setCasualty(true);
			}
		} else {
			unit.setCasualty(true);
		}
	}

	/**
	 * True while any roller with an unassigned hit can still hit a living target. Example: three
	 * hits with two assigned, and a third roller able to hit a surviving unit, keeps Next locked.
	 */
	private boolean stillCanHit(List<Unit> rollingUnits, List<Unit> targetUnits) {
		boolean containsDestroyer = Unit.containsType(rollingUnits, Unit.TYPE_DESTROYER);
		
		for (int i = 0; i < rollingUnits.size(); i++) {
			Unit roller = rollingUnits.get(i);
			if (roller.hasRolled() && roller.rollHit() && roller.getRollTarget() == null) {
				for (Unit target : targetUnits) {
					if (!target.isCasualty() && roller.canHit(target, containsDestroyer)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Changes how many living subs in the touched stack are submerged. With 3 living subs and 1
	 * submerged, totalSubNotSubmerged becomes 2 and the first two subs in stack order go under.
	 * With all 3 submerged it becomes 0 and all of them surface. Casualty subs are skipped and not
	 * counted.
	 */
	private void submerge(Unit unitHit, boolean top) {
		if ( (!top || Util.masked(mStep, AttackWindow.STEP_MASK_TOP)) &&
				(top || Util.masked(mStep, AttackWindow.STEP_MASK_BOTTOM))) {
			
			if (WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_TOUCH);
			}
			
			List<Unit> unitStack = top ? mAttackingUnits : mDefendingUnits;
			// getUnitStack is called here without the single-stack check that casualty makes.
			Unit.getUnitStack(unitHit, unitStack, mScratchUnits);
			
			int totalSubs = Unit.countType(mScratchUnits, Unit.TYPE_SUBMARINE);
			int totalSubCasualties = Unit.countCasualties(mScratchUnits, Unit.TYPE_SUBMARINE);
			int submergedSubs = Unit.countSubmerged(mScratchUnits);
			
			// Each touch submerges one more sub; once all are down, they all resurface
			int totalSubNotSubmerged = 1 + submergedSubs;
			if (totalSubs - totalSubCasualties == submergedSubs) {
				totalSubNotSubmerged = 0;
			}
			
			int index = 0;
			for (Unit unit : mScratchUnits) {
				if (!unit.isCasualty() && unit.getType() == Unit.TYPE_SUBMARINE) {
					Submarine sub = (Submarine) unit;
					sub.setSubmerged(index < totalSubNotSubmerged);
					index++;
				}
			}
		}
	}
	
	/**
	 * Acts only in a retreat step when retreat is allowed. If the board marks places the attackers
	 * can retreat to, the window hides so the player picks one there. With none, handleRetreat is
	 * given the combat territory itself.
	 */
	private void launchMainButton() {
		Log.v("war", "launchMainButton : " + mStep);
		if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT) && mCanRetreat) {
			List<Territory> targets = GameActivity.getBoardView().markRetreatTargets(mAttackingUnits);
			if (targets.size() > 0) {
				GameActivity.postVisibility(this, View.INVISIBLE);
			} else {
				GameActivity.getBoardView().handleRetreat(mCombatTarget);
			}
		}
	}
	
	/**
	 * The order is needed: beforeStepChange reads the step being left, getNextStep reads this
	 * round's hit counts, and afterStepChange compares the old and new steps to decide what to
	 * clear. Resetting mColorBlend starts the bar fade toward the new color.
	 */
	private void launchNext() {
		Log.v("war", "launchNext : " + mStep);
		beforeStepChange();
		int oldStep = mStep;
		mStep = getNextStep();
		if (mStep < 0) {
			launchBattleOver();
		} else {
			mStepColorIndex = getStepColorIndex();
			Log.v("war", "mStep -> " + mStep);
			afterStepChange(oldStep);
			mColorBlend = 0;
			postInvalidate();
		}
	}

	/**
	 * On a win, defending transports are marked casualties before casualties are cleared so they
	 * leave with the losers.
	 */
	private void launchBattleOver() {
		// Clearing mCombatTarget first stops touch, draw and update from acting on the finished
		// battle.
		Territory capturedTerritory = mCombatTarget;
		mCombatTarget = null;
		
		if (mStep == STEP_VALUE_WIN) {
			for (Unit unit : mDefendingUnits) {
				if (unit.getType() == Unit.TYPE_TRANSPORT) {
					unit.setCasualty(true);
				}
			}
		}
		clearCasualties();
		
		// The unit lists are handed over only after casualties are cleared.
		GameActivity.getInterfaceView().combatComplete(capturedTerritory, mStep, mAttackingUnits, mDefendingUnits);
		GameActivity.postVisibility(this, View.INVISIBLE);
		
		GameActivity.getInterfaceView().getPlayerTable().postInvalidate();
	}
	
	/**
	 * Called when a board retreat resolves. If the battle is over, it ends with STEP_VALUE_LOSE.
	 * Otherwise the attacking list is refilled in place with the units that stayed, and the battle
	 * moves on to its next step.
	 */
	public void launchRetreatOver(boolean battleOver, List<Unit> unitsRemaining) {
		if (battleOver) {
			mStep = STEP_VALUE_LOSE;
			Territory capturedTerritory = mCombatTarget;
			mCombatTarget = null;
			GameActivity.getInterfaceView().combatComplete(capturedTerritory, mStep, mAttackingUnits, mDefendingUnits);
			GameActivity.postVisibility(this, View.INVISIBLE);
		} else {
			mAttackingUnits.clear();
			mAttackingUnits.addAll(unitsRemaining);
			launchNext();
		}
	}
	
	/**
	 * Finishes the step being left. After a submerge step, the acting side's submerged units are
	 * removed and its submerge is marked done. After a retreat step a new round starts: both sides
	 * are reset for the round, both submerge flags are cleared and the hit counts return to -1.
	 */
	private void beforeStepChange() {
		if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE)) {
			if (Util.masked(mStep, AttackWindow.STEP_MASK_TOP)) {
				mTopSubmerged = true;
				Unit.removeSubmerged(mAttackingUnits);
			} else {
				mBottomSubmerged = true;
				Unit.removeSubmerged(mDefendingUnits);
			}
		}
		
		if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			Unit.roundReset(mAttackingUnits);
			Unit.roundReset(mDefendingUnits);
			mTopSubmerged = false;
			mBottomSubmerged = false;		
			resetRolls();
		}
	}
	
	/**
	 * Any battleship already damaged has startedFull cleared, so resetCasualtyStack can no longer
	 * undo that damage.
	 */
	private void markBattleshipsStartedFull(List<Unit> units) {
		for (Unit unit : units) {
			if (unit.getType() == Unit.TYPE_BATTLESHIP) {
				Battleship ship = (Battleship) unit;
				if (ship.hitOnce()) {
					ship.setStartedFull(false);
				}
			}
		}
	}

	/**
	 * Clears casualties on both sides, then notifies Achievements.
	 */
	private void clearCasualties() {
		BoardView.clearCasualties(mCombatTarget, mAttackingUnits);			
		BoardView.clearCasualties(mCombatTarget, mDefendingUnits);
		Achievements.afterClearCasualties();
	}
	
	/**
	 * Sets up the new step. Casualties chosen by the attacker are cleared at once. Casualties
	 * chosen by the defender stay while the defender's next step is its own roll or submerge, and
	 * are cleared otherwise. Leaving the submarine steps clears casualties and makes battleship
	 * damage permanent. The lock is set last, according to the kind of step.
	 */
	private void afterStepChange(int oldStep) {
		AI_timer = AI_TIMER_NEXT;
		
		boolean top = Util.masked(mStep, AttackWindow.STEP_MASK_TOP);
		
		if (Util.masked(oldStep, AttackWindow.STEP_MASK_CASUALTIES) &&
			Util.masked(oldStep, AttackWindow.STEP_MASK_TOP)) {
			clearCasualties();
		}
		if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			clearCasualties();
			mCanRetreat = Unit.canRetreat(mAttackingUnits);
		}
		if (Util.masked(oldStep, AttackWindow.STEP_MASK_CASUALTIES) &&
				Util.masked(oldStep, AttackWindow.STEP_MASK_BOTTOM)) {
			boolean last = Util.masked(mStep, AttackWindow.STEP_MASK_BOTTOM) &&
					Util.masked(mStep, AttackWindow.STEP_MASK_ROLL);
			boolean last2 = Util.masked(mStep, AttackWindow.STEP_MASK_BOTTOM) &&
					Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE);
			
			if (!last && !last2) {
				clearCasualties();
			}
		}
		if (Util.masked(oldStep, AttackWindow.STEP_MASK_SUBS) &&
				!Util.masked(mStep, AttackWindow.STEP_MASK_SUBS)) {
			clearCasualties();
			markBattleshipsStartedFull(mAttackingUnits);
			markBattleshipsStartedFull(mDefendingUnits);
		}
		
		// A roll step first checks whether the battle has already ended. If not, Next stays locked
		// until the dice finish and diceRollComplete unlocks it.
		if (Util.masked(mStep, AttackWindow.STEP_MASK_ROLL)) {
			if (!automaticOver()) {
				setStepLocked(true);
				doRoll();
			}
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES)) {
			// The acting side takes the other side's hits, so numHit comes from the opposite
			// counter. With 2 hits Next stays locked until both are placed; with 0 it is free.
			int numHit = top ? mBottomHit : mTopHit;
			setStepLocked(numHit > 0);
			Log.v("war", "after step casualties, numHit = " + numHit);
		} else {
			setStepLocked(false);
		}
	}
	
	/**
	 * Plays the next sound only when a casualty step goes from locked to unlocked, which happens
	 * when its last hit has just been placed.
	 */
	private void setStepLocked(boolean locked) {
		if (mStepLocked && !locked && Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES)) {
			if (WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_NEXT);
			}
		}
		this.mStepLocked = locked;
	}
	
	/**
	 * Rolls once for each combat-ready unit that has a target and stores each result signed: a hit
	 * on a 3 is stored as 3, a miss on a 5 as -5. In a submarine step, each sub that rolls is
	 * marked as having fired its surprise shot. Counts and rolls go to the acting side's fields,
	 * then the dice are laid out.
	 */
	private void doRoll() {
		final boolean submarinesRolling = Util.masked(mStep, AttackWindow.STEP_MASK_SUBS);
		final boolean top = Util.masked(mStep, AttackWindow.STEP_MASK_TOP);
		final List<Unit> units = top ? mAttackingUnits : mDefendingUnits;
		final List<Unit> targetUnits = top ? mDefendingUnits : mAttackingUnits;
		final boolean hasDestroyer = Unit.containsType(units, Unit.TYPE_DESTROYER);
		
		int totalHits = 0;
		int totalMisses = 0;
		List<Integer> rolls = new ArrayList<Integer>();
		
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			
			if (!unit.isCombatReady(submarinesRolling)) {
				continue;
			}
			
			if (Unit.hasTarget(unit, targetUnits, hasDestroyer)) {
				unit.setActualRoll(unit.nextRoll());
				
				if (unit.rollHit()) {
					totalHits += 1;
				} else {
					totalMisses += 1;
				}
				
				int actualRoll = unit.getActualRoll();
				rolls.add(actualRoll * (unit.rollHit() ? 1 : -1));
				
				if (submarinesRolling && unit.getType() == Unit.TYPE_SUBMARINE) {
					((Submarine)unit).setSurpriseFired(true);
				}
			}
		}
		
		if (top) {
			mTopRolls = toIntArray(rolls);
			mTopHit = totalHits;
			mTopMiss = totalMisses;
		} else {
			mBottomRolls = toIntArray(rolls);
			mBottomHit = totalHits;
			mBottomMiss = totalMisses;
		}
		
		doRollLayout(top, true);
	}

	/**
	 * Lays out one die per roll in a grid. columns grows until the grid holds every die, and a row
	 * is added once columns exceeds 12 per row. For 13 dice, columns reaches 13, so the grid
	 * becomes 2 rows and then grows to 7 columns. The last die gets this view through
	 * setFireLastTarget. With no dice the roll completes at once, so Next unlocks.
	 */
	private void doRollLayout(final boolean top, boolean animated) {
		int[] rollResults = top ? mTopRolls : mBottomRolls;
		
		int maxColumns = 12;
		int columns = 1;
		int rows = 1;
		
		while (rollResults.length > columns * rows) {
			columns += 1;
			if (columns * rows > maxColumns * rows * rows) {
				columns = 1;
				rows += 1;
			}
		}
		
		Log.v("war", "layout [c: " + columns + ", r: " + rows + "]");
		for (int i = 0; i < rollResults.length; i++) {
			AnimatorDice animator = doRollAnimator(top, rollResults[i], i, columns, rows, animated);
			if (i == rollResults.length - 1) {
				animator.setFireLastTarget(this);
			}
		}
		
		if (rollResults.length == 0) {
			diceRollComplete();
		} else if (WarSettings.getSoundMode() != 4) {
			SoundManager.playSound(SoundManager.FX_DICE);
		}
	}

	/**
	 * Copies the values in list order; an empty list gives an empty array.
	 */
	public static int[] toIntArray(List<Integer> integers) {
	    int[] ret = new int[integers.size()];
	    for (int i=0; i < ret.length; i++) {
	        ret[i] = integers.get(i).intValue();
	    }
	    return ret;
	}

	/**
	 * Only a roll step waits on its dice; dice laid out again for a restored casualty step leave its
	 * lock as saved.
	 */
	public void diceRollComplete() {
		Log.v("war", "roll complete");
		if (Util.masked(mStep, AttackWindow.STEP_MASK_ROLL)) {
			setStepLocked(false);
		}
	}

	/**
	 * Configures the animator at index for one die. Hits use the side's colored die, and misses
	 * use the neutral die at the roll's magnitude. Size shrinks with the number of rows, and the
	 * target offsets center the grid: for 3 columns of width w, the x values are -w, 0 and w. The
	 * attacker's dice get a negative y offset of 224 scaled units, the defender's a positive one.
	 */
	private AnimatorDice doRollAnimator(boolean top, int result, int index, int columns, int rows, boolean animated) {
		List<AnimatorDice> animators = top ? mDiceAnimatorsTop : mDiceAnimatorsBottom;
		
		Bitmap bitmap;
		
		if (result > 0) {
			bitmap = top ? Unit.getDiceBitmapAttack(result) : 
				Unit.getDiceBitmapDefend(result);
		} else {
			bitmap = Unit.getDiceBitmapNeutral(result * -1);
		}
		
		// Animators are only appended at the next free index, so the list stays indexed like the
		// rolls.
		if (index == animators.size()) {
			animators.add(new AnimatorDice());
		}

		float scale = InterfaceView.getScale() / rows;
	
		float width = (bitmap.getWidth() + 32) * scale;
		float height = (bitmap.getHeight() + 32) * scale;
		
		int targetX = (int) (-columns * width / 2.0f + index % columns * width + width / 2.0f);
		int targetY = (int) ((top ? -1 : 1) * (InterfaceView.getScale() * 224) - rows * height / 2.0f + 
				index / columns * height + height / 2.0f);
		
		float multiple = animated ? 4.0f : 1.01f;
		
		animators.get(index).set(bitmap, result < 0, targetX, targetY, scale, multiple*scale, index);
		return animators.get(index);
	}
	
	/**
	 * -1 hides each side's dice and shows "-" on the bar; the roll arrays themselves are kept.
	 */
	private void resetRolls() {
		mTopHit = -1;
		mTopMiss = -1;
		mBottomHit = -1;
		mBottomMiss = -1;
	}
	
	/**
	 * Draws only during a battle. The active side's logo is drawn at alpha 64 and the other at 16.
	 * The defend logo's negative offsets anchor it to the bottom right through drawBitmapAt. Dice
	 * are drawn only for a side that has rolled this round.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mCombatTarget != null) {
			if (!mBoundsMeasured) {
				initBounds(canvas);
			}
			
			final float scale = InterfaceView.getScale();
			
			PaintShop.SCRATCH_PAINT.reset();
			PaintShop.SCRATCH_PAINT.setAntiAlias(true);
			PaintShop.SCRATCH_PAINT.setShader(mBackgroundShader);
			canvas.drawRoundRect(mBackgroundBounds, (int)(16*scale), (int)(16*scale), 
					PaintShop.SCRATCH_PAINT);
			PaintShop.SCRATCH_PAINT.setShader(null);
			
			
			boolean top = Util.masked(mStep, AttackWindow.STEP_MASK_TOP);
			PaintShop.SCRATCH_PAINT.setAlpha(top ? 64 : 16);
			PaintShop.SCRATCH_PAINT.setFilterBitmap(true);
			drawBitmapAt(canvas, 
					GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_ATTACK_LOGO), 
					(int) (32 * scale), 
					(int) (32 * scale), 
					1.0f, PaintShop.SCRATCH_PAINT);
			
			PaintShop.SCRATCH_PAINT.setAlpha(top ? 16 : 64);
			PaintShop.SCRATCH_PAINT.setFilterBitmap(true);
			drawBitmapAt(canvas, 
					GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_DEFEND_LOGO), 
					(int) (-32 * scale), 
					(int) (-32 * scale), 
					1.0f, PaintShop.SCRATCH_PAINT);
			
			drawBar(canvas, top);
			
			synchronized (mAttackingUnits) {
				drawUnitsAt(canvas, true, mAttackingUnits, (int) (UNIT_BAR_OFFSET * scale));
			}
			synchronized (mDefendingUnits) {
				drawUnitsAt(canvas, false, mDefendingUnits, (int) (-UNIT_BAR_OFFSET * scale));
			}
			
			if (mTopHit != -1) {
				drawDiceAnimators(canvas, mDiceAnimatorsTop, mTopRolls.length);
			}
			if (mBottomHit != -1) {
				drawDiceAnimators(canvas, mDiceAnimatorsBottom, mBottomRolls.length);
			}
		}
	}

	/**
	 * Skips the side entirely if there are fewer animators than rolls, so no index goes past the
	 * end of the list.
	 */
	private void drawDiceAnimators(Canvas canvas, List<AnimatorDice> animators, int nPassesExpected) {
		if (animators.size() < nPassesExpected) {
			return;
		}
		
		for (int i = 0; i < nPassesExpected; i ++) {
			animators.get(i).draw(canvas);
		}
	}

	/**
	 * Draws the step bar: the side indicator, the step image, hit counts 384 scaled units and miss
	 * counts 580 units either side of center (attacker on the left), and Next at the right edge.
	 * BITMAP_RESAMPLED_PAINT is shared, so each lowered alpha is restored to 255 right after its
	 * draw.
	 */
	private void drawBar(Canvas canvas, boolean top) {
		final float scale = InterfaceView.getScale();
		
		PaintShop.SCRATCH_PAINT.reset();
		PaintShop.SCRATCH_PAINT.setColor(mCurrentColor);
		
		canvas.drawRect(mBarBounds, PaintShop.SCRATCH_PAINT);
		
		Bitmap bmp = GameActivity.getBitmapManager().getUI(top ? BitmapManager.UI_AW_TOP_INDICATOR :  
			BitmapManager.UI_AW_BOTTOM_INDICATOR);
		drawBitmapAt(canvas, bmp, (int) (32 * scale),
				mBarBounds.top, 1, PaintShop.BITMAP_RESAMPLED_PAINT);
		
		bmp = getStepImage();
		if (!mCanRetreat && Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(127);
		}
		if (bmp != null) {
			drawBitmapAt(canvas, bmp, 
					mBarBounds.centerX() - bmp.getWidth()/2, 
					mBarBounds.centerY() - bmp.getHeight()/2, 
					1, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
		if (!mCanRetreat && Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		}
		
		bmp = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_COUNT_BOXES);
		drawBitmapAt(canvas, bmp, 
				mBarBounds.centerX() - bmp.getWidth()/2, 
				mBarBounds.centerY() - bmp.getHeight()/2, 
				1, PaintShop.BITMAP_RESAMPLED_PAINT);
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
		PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
		
		int textHeight = (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale);
		drawTextAt(canvas, mTopHit == -1 ? "-" : (mTopHit + ""), 
				mBarBounds.centerX() - (int)(384*scale), 
				mBarBounds.centerY(), PaintShop.UI_GENERAL_PAINT, textHeight);
		drawTextAt(canvas, mBottomHit == -1 ? "-" : (mBottomHit + ""), 
				mBarBounds.centerX() + (int)(384*scale), 
				mBarBounds.centerY(), PaintShop.UI_GENERAL_PAINT, textHeight);
		
		textHeight = (int) (PaintShop.TEXT_ABOVE_HEIGHT_MEDIUM * scale);
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_ABOVE_HEIGHT_MEDIUM * scale);
		drawTextAt(canvas, mTopMiss == -1 ? "-" : (mTopMiss + ""), 
				mBarBounds.centerX() - (int)(580*scale), 
				mBarBounds.centerY(), PaintShop.UI_GENERAL_PAINT, textHeight);
		drawTextAt(canvas, mBottomMiss == -1 ? "-" : (mBottomMiss + ""), 
				mBarBounds.centerX() + (int)(580*scale), 
				mBarBounds.centerY(), PaintShop.UI_GENERAL_PAINT, textHeight);
		
		if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBS)) {
			bmp = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_SUB_ICON);
			// The sub icon sits 120 scaled units above the bar's center for the attacker and below
			// it for the defender.
			int top_bot = (int)(((top ? -120 : 120) * scale - bmp.getHeight()/2));
			drawBitmapAt(canvas, bmp,
					(int) (64*scale), mBarBounds.centerY() + top_bot, 
					scale, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
		
		bmp = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_NEXT);
		if (mStepLocked) {
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(128);
		}
		drawBitmapAt(canvas, bmp, (int) (-32 * scale), mBarBounds.centerY() - bmp.getHeight()/2, 
				1, PaintShop.BITMAP_RESAMPLED_PAINT);
		
		if (mStepLocked) {
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		}
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
		PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.RIGHT);
		
		textHeight = (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale);
		
		// A negative x makes drawTextAt measure from the right edge, and right alignment ends the
		// label just left of the Next bitmap.
		drawTextAt(canvas, getResources().getString(R.string.ui_next), 
				(int) ((64*scale + bmp.getWidth()) * -1), mBarBounds.centerY(),
				PaintShop.UI_GENERAL_PAINT, textHeight);
	}
	
	/**
	 * Submerge steps also carry a side flag and SUBS, and casualty steps a side flag, so the
	 * specific checks come before TOP and BOTTOM. A roll step falls through to the side's attack
	 * or defend image.
	 */
	private Bitmap getStepImage() {
		if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE)) {
			return GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_SUBMERGE);
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES)) {
			return GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_CASUALTIES);
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			return GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_RETREAT);
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_TOP)) {
			return GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_ATTACK);
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_BOTTOM)) {
			return GameActivity.getBitmapManager().getUI(BitmapManager.UI_AW_DEFEND);
		}
		return null;
	}

	/**
	 * Repeats drawUnitsAt's layout so touches match the icons. Units are grouped while type and
	 * owner repeat and neither unit is single-stack, and the row shrinks to fit. Example: a
	 * 1000-pixel view at scale 1 allows 872 pixels, so a row measuring 1090 is scaled by 0.8. The
	 * unit returned is the last one of the touched group.
	 */
	private Unit hitUnitAt(List<Unit> units, int top, int eventX, int eventY) {
		final int stackLength = units.size();
		if (stackLength == 0) { return null; }
		
		float scale = InterfaceView.getScale();
		float unitBitmapScale = scale;
		
		int maxSpanWidth = (int) (getWidth() - UNIT_BAR_OFFSET * 2 * unitBitmapScale);
		int fullWidth = measureUnits(units, scale);
		if (fullWidth > maxSpanWidth) {
			unitBitmapScale *= (float) maxSpanWidth / fullWidth;
			fullWidth = maxSpanWidth;
		}
		// fullWidth now holds the row's left x, centered in the view.
		fullWidth = (getWidth() - fullWidth) / 2;
		
		Unit lastUnit = units.get(0);
		for (Unit unit : units) {
			if (unit == lastUnit || 
					(unit.getType() == lastUnit.getType() && 
					 unit.getOwner() == lastUnit.getOwner() && 
					 !unit.singleStackAttack() &&
					 !lastUnit.singleStackAttack())) {
				lastUnit = unit;
				continue;
			}
			
			if (hitUnit(lastUnit, fullWidth, top, eventX, eventY, scale, unitBitmapScale, mScratchBoundsSrc)) {
				return lastUnit;
			}
			
			fullWidth += getUnitIconWidth(lastUnit, unitBitmapScale);
			
			lastUnit = unit;
		}
		
		if (hitUnit(lastUnit, fullWidth, top, eventX, eventY, scale, unitBitmapScale, mScratchBoundsSrc)) {
			return lastUnit;
		}
		return null;
	}

	/** Checks whether the touch point lies within the unit's icon bounds. */
	private boolean hitUnit(Unit unit, int start, int top, int eventX, int eventY, float scale, float unitBitmapScale, Rect scratchBounds) {
		
		// The box is as large as the padded icon, and a negative top places it up from the bottom
		// edge. With top -64, a 1000-pixel view and a 200-pixel box, its y is 1000 - 32 - 200 =
		// 768; a positive top of 64 gives y 32.
		scratchBounds.set(0, 0, getUnitIconWidth(unit, unitBitmapScale), getUnitIconHeight(unit, unitBitmapScale));
		scratchBounds.offsetTo(start, 
				(top < 0 ? getHeight() + top/2 - scratchBounds.height() : top/2));
		
		final int start2 = start + (int) ((scale - unitBitmapScale) * scratchBounds.width() / 2f);
		
		if (scratchBounds.contains(eventX,eventY)) {
			Log.v("war", "hit unit [" + start2 + ", " + (getUnitIconWidth(unit, unitBitmapScale) + start2) + 
					"] = " + (scratchBounds.contains(eventX, eventY) ? unit : null));
			return true;
		}
		
		return false;
	}

	/**
	 * Draws one icon per group, using the same grouping and fitting as hitUnitAt. casualties
	 * counts the marks shown on a group: submerged subs, battleships damaged this round,
	 * casualties, and, during a retreat step, each attacking unit able to retreat, counted twice
	 * for an undamaged battleship. A group is drawn when the next unit starts a new one, and the
	 * last group is drawn after the loop.
	 */
	private void drawUnitsAt(Canvas canvas, boolean attacking, List<Unit> units, int top) {
		final int stackLength = units.size();
		if (stackLength == 0) { return; }
		
		float scale = InterfaceView.getScale();
		float unitBitmapScale = scale;
		
		int maxSpanWidth = (int) (mBackgroundBounds.width() - UNIT_BAR_OFFSET * 2 * unitBitmapScale);
		int fullWidth = measureUnits(units, scale);
		if (fullWidth > maxSpanWidth) {
			unitBitmapScale *= (float) maxSpanWidth / fullWidth;
			fullWidth = maxSpanWidth;
		}
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_LARGE * scale);
		PaintShop.UI_GENERAL_PAINT.setTextAlign(Paint.Align.CENTER);
		
		int start = ((int) mBackgroundBounds.width() - fullWidth) / 2;
		
		Unit lastUnit = units.get(0);
		int stackSize = 0;
		int casualties = 0;
		for (Unit unit : units) {
			if (unit == lastUnit || 
				(unit.getType() == lastUnit.getType() && 
				 unit.getOwner() == lastUnit.getOwner() && 
				 !unit.singleStackAttack() &&
				 !lastUnit.singleStackAttack())) {
				
			} else {
				int unitWidth = getUnitIconWidth(lastUnit, unitBitmapScale); 
				drawUnitAt(canvas, attacking, stackSize, casualties, lastUnit, start, top, unitWidth, scale, unitBitmapScale);
				start += unitWidth;
				stackSize = 0;
				casualties = 0;
			}
			
			lastUnit = unit;
			stackSize += 1;
			if (lastUnit.getType() == Unit.TYPE_SUBMARINE) {
				if (((Submarine)lastUnit).isSubmerged()) {
					casualties += 1;
				}
			}
			
			Battleship battleShip = null;
			if (lastUnit.getType() == Unit.TYPE_BATTLESHIP) {
				battleShip = (Battleship) lastUnit;
				if (battleShip.startedFull() && battleShip.hitOnce()) {
					casualties += 1;
				}
			}
			if (lastUnit.isCasualty()) {
				casualties += 1;
			}
			if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT) && lastUnit.canRetreat() && units == mAttackingUnits) {
				casualties += 1;
				if (battleShip != null && !battleShip.hitOnce()) {
					casualties += 1;
				}
			}
		}

		int unitWidth = getUnitIconWidth(lastUnit, unitBitmapScale);
		drawUnitAt(canvas, attacking, stackSize, casualties, lastUnit, start, top, unitWidth, scale, unitBitmapScale);
	}

	/**
	 * Centers the art in its slot and places it down from the top edge, or up from the bottom for
	 * a negative top. A damaged battleship gets a damage overlay. Any marked unit gets the
	 * casualty overlay, swapped for the retreat or submerge overlay in those steps. The count text
	 * follows, then a half-size die for a unit with a roll value.
	 */
	private void drawUnitAt(Canvas canvas, boolean attacking, int stackSize, int casualties, Unit unit, int start, int top, int unitWidth, float scale, 
			float unitBitmapScale) {
		
		float unitArtScale = Unit.getBitmapScale(true);
		Bitmap bitmap = unit.getBitmap();
		start += (unitWidth - bitmap.getWidth() * unitArtScale * scale) / 2f;
		
		final int top2 = top + (int) (top < 0 ? 
				(-UNIT_BAR_ICON_OFFSET * scale + bitmap.getHeight() * unitArtScale * unitBitmapScale / 2f) : 
				UNIT_BAR_ICON_OFFSET * scale - bitmap.getHeight() * unitArtScale * unitBitmapScale / 2f);
		
		unit.drawOnScreen(canvas, (int) (start + bitmap.getWidth() * unitArtScale * scale / 2f), 
				(int) ((top2 < 0 ? mBackgroundBounds.height() - bitmap.getHeight() * unitArtScale * unitBitmapScale : 0) + 
						top2 + bitmap.getHeight() * unitArtScale * unitBitmapScale / 2f),
				unitBitmapScale * unitArtScale / Unit.getBitmapScale(false), 
				1, Unit.DRAW_FLAG_ICON);
		
		if (unit.getType() == Unit.TYPE_BATTLESHIP) {
			Battleship bs = (Battleship) unit;
			if (bs.hitOnce()) {
				Bitmap bs_damage = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_BATTLESHIP_DAMAGE);
				drawBitmapAt(canvas, bs_damage, 
						start + (int) ((scale - unitBitmapScale) * bs_damage.getWidth() / 2f),
						top2,
						unitBitmapScale, PaintShop.BITMAP_RESAMPLED_PAINT);
			}
		}
		
		if (casualties > 0) {
			int overlay_resID = BitmapManager.UI_AW_CASUALTY_OVERLAY;
			if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
				overlay_resID = BitmapManager.UI_AW_RETREAT_OVERLAY;
			}
			if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE)) {
				overlay_resID = BitmapManager.UI_AW_SUB_OVERLAY;
			}
			
			Bitmap bitmapSub = GameActivity.getBitmapManager().getUI(overlay_resID);

			int top3 = (top < 0 ? 0 : (int) (bitmap.getHeight() * unitArtScale * unitBitmapScale - bitmapSub.getHeight()));
			drawBitmapAt(canvas, bitmapSub, 
					start + (int) (bitmap.getWidth() * unitArtScale * unitBitmapScale - bitmapSub.getWidth()),
					top2 + top3,
					1, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_ABOVE_HEIGHT_LARGE * 
				((scale + unitBitmapScale) / 2f));
		drawTextAt(canvas, unit.getCountString(stackSize, casualties), 
				(int) (start + bitmap.getWidth() * unitArtScale * scale / 2f),
				top, PaintShop.UI_GENERAL_PAINT, (int) (PaintShop.TEXT_ABOVE_HEIGHT_LARGE * scale));
		
		if (unit.getRollValue() != 0) {
			Bitmap bitmapDice = unit.getDiceBitmapNeutral();
			float ds = scale/2;
			drawBitmapAt(canvas, bitmapDice, 
					(int) (start + (bitmap.getWidth() * unitArtScale * scale - bitmapDice.getWidth() * ds) / 2f), 
					(int) (top < 0 ? top - UNIT_BAR_DICE_OFFSET*scale - bitmapDice.getHeight() * ds / 2f : 
						top + UNIT_BAR_DICE_OFFSET*scale + bitmapDice.getHeight() * ds / 2f), 
					ds, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
	}
	
	/**
	 * Sums the width of each group under the same grouping rule as drawing. units must not be
	 * empty; both callers check this.
	 */
	private int measureUnits(List<Unit> units, float bitmapScale) {
		int fullWidth = 0;
		
		Unit lastUnit = units.get(0);
		for (Unit unit : units) {
			if (unit == lastUnit || 
				(unit.getType() == lastUnit.getType() && 
				 unit.getOwner() == lastUnit.getOwner() && 
				 !unit.singleStackAttack() &&
				 !lastUnit.singleStackAttack())) {
			} else {
				fullWidth += getUnitIconWidth(lastUnit, bitmapScale);
			}
			lastUnit = unit;
		}
		
		fullWidth += getUnitIconWidth(lastUnit, bitmapScale);
		
		return fullWidth;
	}
	
	/**
	 * Adds 96 units of padding to the art width before scaling: art 100 wide at art scale 1 with
	 * bitmapScale 0.5 gives (100 + 96) * 0.5 = 98.
	 */
	private static int getUnitIconWidth(Unit unit, float bitmapScale) {
		return (int) ((unit.getBitmap().getWidth() * Unit.getBitmapScale(true) + UNIT_BAR_ICON_OFFSET) * bitmapScale);
	}
	
	private static int getUnitIconHeight(Unit unit, float bitmapScale) {
		return (int) ((unit.getBitmap().getHeight() * Unit.getBitmapScale(true) + UNIT_BAR_ICON_OFFSET) * bitmapScale);
	}
	
	/**
	 * Negative coordinates count from the right or bottom edge: x -200 in a 1280-wide panel
	 * becomes 1080. y moves down by half the text size to offset the baseline.
	 */
	private void drawTextAt(Canvas canvas, String s, int x, int y, Paint paint, int textSize) {
		if (x < 0) { x = (int) (x + mBackgroundBounds.width()); }
		if (y < 0) { y = (int) (y + mBackgroundBounds.height()); }
		canvas.drawText(s, x, y + textSize/2, paint);
	}
	
	/**
	 * Negative coordinates place the bitmap's far edge from the right or bottom: x -32 for a
	 * 100-wide result in a 1280-wide panel gives 1148, so the bitmap ends 32 from the edge.
	 */
	private void drawBitmapAt(Canvas canvas, Bitmap bmp, int x, int y, float scale, Paint paint) {
		mScratchBoundsSrc.set(0, 0, bmp.getWidth(), bmp.getHeight());
		mScratchBoundsDst.set(0, 0, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale));

		if (x < 0) { x = (int) (x + (mBackgroundBounds.width() - mScratchBoundsDst.width())); }
		if (y < 0) { y = (int) (y + (mBackgroundBounds.height() - mScratchBoundsDst.height())); }
		
		mScratchBoundsDst.offsetTo(x, y);
		canvas.drawBitmap(bmp, mScratchBoundsSrc, mScratchBoundsDst, paint);
	}
	
	public Territory getCombatTarget() { return mCombatTarget; }
	
	/**
	 * Opens a battle if none is running. Returns true when the battle ends at once through
	 * automaticOver, and false when one is already running or when the window opens. The starting
	 * mStep has no roll flag, so getNextStep chooses the opening step from the ladder.
	 */
	public boolean startCombat(Territory target, List<Unit> attackingUnits, List<Unit> defendingUnits) {
		if (mCombatTarget != null) {
			return false;
		}
		
		Log.v("war", "startCombat " + target + " " + attackingUnits.size() + " vs " + defendingUnits.size());
		
		mReady = false;
		mStep = STEP_MASK_RETREAT | STEP_MASK_TOP; // 65
		mStepColorIndex = STEP_COLORS.length - 1;
		mCombatTarget = target;
		mCombatAttacker = GameActivity.getGame().getCurrentTurn();
		mAttackingUnits = attackingUnits;
		mDefendingUnits = defendingUnits;
		
		// With no defenders, automaticOver ends the battle as a win before the defender faction is
		// read.
		if (mDefendingUnits.size() == 0) {
			automaticOver();
			return true;
		}
		
		// On water the defender is the owner of the first defending unit; on land it is the
		// territory's faction.
		mCombatDefender = mCombatTarget.isWater() ? mDefendingUnits.get(0).getOwner() : 
			mCombatTarget.getCurrentFaction();
		if (automaticOver()) {
			return true;
		}
		
		mTopSubmerged = false;
		mBottomSubmerged = false;
		mStep = getNextStep();
		mStepColorIndex = getStepColorIndex();
		// The color is set directly with the blend complete, so the bar opens without a fade.
		mCurrentColor = STEP_COLORS[mStepColorIndex];
		mColorBlend = 1.0f;
		
		resetRolls();
		afterStepChange(mStep);

		GameActivity.postVisibility(this, View.VISIBLE);
		postInvalidate();
		
		if (WarSettings.getSoundMode() != 4) {
			SoundManager.playSound(SoundManager.FX_ATTACK_START);
		}
		
		mReady = true;
		return false;
	}

	/**
	 * Returns true and ends the battle as a win when no defenders remain, or when no defending
	 * unit, sub or otherwise, has a target among the attackers. The battle continues only if a
	 * defender can hit something.
	 */
	private boolean automaticOver() {
		Unit.hasSomeTarget(mAttackingUnits, mDefendingUnits, true, true);
		boolean bottomHasSub  = Unit.hasSomeTarget(mDefendingUnits, mAttackingUnits, true, true);
		Unit.hasSomeTarget(mAttackingUnits, mDefendingUnits, false, true);
		boolean bottomHasHit  = Unit.hasSomeTarget(mDefendingUnits, mAttackingUnits, false, true);
		boolean over = true;
		
		if (mDefendingUnits.size() == 0) {
			mStep = STEP_VALUE_WIN;
			Achievements.onAutomaticWin(mCombatTarget, mDefendingUnits);
			launchBattleOver();
		} else if (bottomHasSub || bottomHasHit){
			over = false;
		} else {
			mStep = STEP_VALUE_WIN;
			Achievements.onAutomaticWin(mCombatTarget, mDefendingUnits);
			launchBattleOver();
		}
		return over;
	}
	
	/**
	 * Submerge is checked first, since submerge steps also carry SUBS. -1 is returned when none of
	 * the listed flags is set.
	 */
	public int getStepColorIndex() {
		if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE)) {
			return 0;
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_ROLL)) {
			return 1;
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES)) {
			return 2;
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT)) {
			return 3;
		}
		return -1;
	}
	
	/**
	 * Chooses the next step by a fixed priority. A roll with hits always leads to the other side
	 * choosing casualties, keeping SUBS: step 17 with 2 hits gives 34, and step 21 gives 38.
	 * Otherwise each side is offered one submerge per round, then submarine surprise rolls for a
	 * side that might submerge, then normal rolls for the attacker and then the defender, and last
	 * the round's outcome.
	 */
	private int getNextStep() {
		boolean top = Util.masked(mStep, AttackWindow.STEP_MASK_TOP);
		int numHit = top ? mTopHit : mBottomHit;
		
		boolean topMightSubmerge = Unit.canSubmerge(mAttackingUnits, mDefendingUnits);
		boolean bottomMightSubmerge = Unit.canSubmerge(mDefendingUnits, mAttackingUnits);
		
		boolean subSurprise = Unit.hasSomeTarget(mAttackingUnits, mDefendingUnits, true, false);
		boolean bottomSubSurprise = Unit.hasSomeTarget(mDefendingUnits, mAttackingUnits, true, false);
		
		if (Util.masked(mStep, AttackWindow.STEP_MASK_ROLL) && numHit > 0) {
			int step = AttackWindow.STEP_MASK_CASUALTIES;
			if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBS)) {
				step |= AttackWindow.STEP_MASK_SUBS;
			}
			return step | (Util.masked(mStep, AttackWindow.STEP_MASK_TOP) ? AttackWindow.STEP_MASK_BOTTOM : AttackWindow.STEP_MASK_TOP);
		} else if (topMightSubmerge && !mTopSubmerged) {
			return AttackWindow.STEP_MASK_TOP | AttackWindow.STEP_MASK_SUBS | AttackWindow.STEP_MASK_SUBMERGE; //13
		} else if (bottomMightSubmerge && !mBottomSubmerged) {
			return AttackWindow.STEP_MASK_BOTTOM | AttackWindow.STEP_MASK_SUBS | AttackWindow.STEP_MASK_SUBMERGE; //14
		} else if (subSurprise && topMightSubmerge) { 
			return AttackWindow.STEP_MASK_ROLL | AttackWindow.STEP_MASK_SUBS | AttackWindow.STEP_MASK_TOP; //21
		} else if (bottomSubSurprise && bottomMightSubmerge) {
			return AttackWindow.STEP_MASK_ROLL | AttackWindow.STEP_MASK_SUBS | AttackWindow.STEP_MASK_BOTTOM; //22
		} else if (Unit.hasSomeTarget(mAttackingUnits, mDefendingUnits, false, false) || 
				   (subSurprise && !topMightSubmerge)) {
			return AttackWindow.STEP_MASK_ROLL | AttackWindow.STEP_MASK_TOP; //17
		} else if (Unit.hasSomeTarget(mDefendingUnits, mAttackingUnits, false, false) || 
				   (bottomSubSurprise && !bottomMightSubmerge)) {
			return AttackWindow.STEP_MASK_ROLL | AttackWindow.STEP_MASK_BOTTOM; //18
		} else {
			
			// With no rolls left, the totals decide. The attacker fights on only while
			// countTotalHits exceeds its casualties. It then wins if the defender's totals equal
			// its casualties, gets a retreat step if either side rolled this round, and otherwise
			// the result is a draw.
			int totalAttackHits = Unit.countTotalHits(mAttackingUnits);
			int totalAttackCasualties = Unit.countCasualties(mAttackingUnits, -1);
			
			int totalDefenderHits = Unit.countTotalHits(mDefendingUnits);
			int totalDefenderCasualties = Unit.countCasualties(mDefendingUnits, -1);
			
			if (totalAttackHits > totalAttackCasualties) {
				if (totalDefenderHits == totalDefenderCasualties) {
					Log.v("war", "end battle - WIN");
					return STEP_VALUE_WIN;
				} else if (mTopHit != -1 || mBottomHit != -1){
					return AttackWindow.STEP_MASK_RETREAT | AttackWindow.STEP_MASK_TOP;
				} else {
					Log.v("war", "end battle - DRAW");
					return STEP_VALUE_DRAW;
				}
			} else {
				Log.v("war", "end battle - LOSE");
				return STEP_VALUE_LOSE;
			}
		}
	}

	//////// SAVE AND LOAD ///////////
	
	@Override
	public void onSave(List<Integer> save) {
		// Writes the step and the target ID first, and stops there when there is no battle.
		// Otherwise every field follows in the order onRestore reads it, with each roll array and
		// unit list preceded by its length, so a change here needs the same change there.
		save.add(mStep);
		save.add(SaveWar.getID(mCombatTarget));
		if (mCombatTarget == null) {
			return;
		}
		save.add(SaveWar.getID(mCombatAttacker));
		save.add(SaveWar.getID(mCombatDefender));
		save.add(SaveWar.getValue(mStepLocked));
		save.add(SaveWar.getValue(mCanRetreat));
		save.add(SaveWar.getValue(mTopSubmerged));
		save.add(SaveWar.getValue(mBottomSubmerged));
		save.add(mTopRolls.length);
		for (int i = 0; i < mTopRolls.length; i ++) {
			save.add(mTopRolls[i]);
		}
		save.add(mBottomRolls.length);
		for (int i = 0; i < mBottomRolls.length; i ++) {
			save.add(mBottomRolls[i]);
		}
		save.add(mTopHit);
		save.add(mTopMiss);
		save.add(mBottomHit);
		save.add(mBottomMiss);
		save.add(mAttackingUnits.size());
		for (int i = 0; i < mAttackingUnits.size(); i ++) {
			save.add(mAttackingUnits.get(i).getID());
		}
		save.add(mDefendingUnits.size());
		for (int i = 0; i < mDefendingUnits.size(); i ++) {
			save.add(mDefendingUnits.get(i).getID());
		}
	}

	/**
	 * Reads fields in exactly onSave's order and returns the offset after them. Units are looked
	 * up on the board by ID into new synchronized lists. The dice are laid out again without
	 * animation, and the restored lock is kept unless the step is a roll.
	 */
	@Override
	public int onRestore(int[] save, int offset) {
		mStep = save[offset++];
		
		Board b = GameActivity.getGame().getBoard();
		mCombatTarget = b.getTerritory(save[offset++]);
		// No battle was saved, so no further values follow.
		if (mCombatTarget == null) {
			return offset;
		}
		mCombatAttacker = Game.FACTIONS[save[offset++]];
		mCombatDefender = Game.FACTIONS[save[offset++]];
		mStepLocked = SaveWar.fromValue(save[offset++]);
		mCanRetreat = SaveWar.fromValue(save[offset++]);
		mTopSubmerged = SaveWar.fromValue(save[offset++]);
		mBottomSubmerged = SaveWar.fromValue(save[offset++]);
		mTopRolls = new int[save[offset++]];
		for (int i = 0; i < mTopRolls.length; i ++) {
			mTopRolls[i] = save[offset++];
		}
		mBottomRolls = new int[save[offset++]];
		for (int i = 0; i < mBottomRolls.length; i ++) {
			mBottomRolls[i] = save[offset++];
		}
		mTopHit = save[offset++];
		mTopMiss = save[offset++];
		mBottomHit = save[offset++];
		mBottomMiss = save[offset++];
		mAttackingUnits = Collections.synchronizedList(new ArrayList<Unit>());
		mDefendingUnits = Collections.synchronizedList(new ArrayList<Unit>());
		
		int len = save[offset++];
		for (int i = 0; i < len; i ++) {
			mAttackingUnits.add(GameActivity.getGame().getBoard().getUnit(save[offset++]));
		}
		
		len = save[offset++];
		for (int i = 0; i < len; i ++) {
			mDefendingUnits.add(GameActivity.getGame().getBoard().getUnit(save[offset++]));
		}
		
		doRollLayout(true, false);
		doRollLayout(false, false);
		
		mStepColorIndex = getStepColorIndex();
		mCurrentColor = STEP_COLORS[mStepColorIndex];
		
		mReady = true;
		return offset;
	}

	/////// AI LOGIC ///////

	public void update(int delta) {
		// Works only while a battle is open and the window is visible. It fades the bar color,
		// moves the dice of any side that has rolled, then lets the AI act for the side the step
		// names.
		if (mCombatTarget != null && getVisibility() == View.VISIBLE) {
			if (mCurrentColor != STEP_COLORS[mStepColorIndex]) {
				// mColorBlend grows with delta on each call. Once it passes 1 the color snaps to
				// the target, which ends the fade.
				mColorBlend += COLOR_BLEND_SPEED * delta;
				mCurrentColor = PaintShop.colorBlend(mCurrentColor, 
						STEP_COLORS[mStepColorIndex], mColorBlend);
				if (mColorBlend > 1.0f) {
					mCurrentColor = STEP_COLORS[mStepColorIndex];
				}
				postInvalidate();
			}
			
			if (mTopHit != -1) {
				updateDiceAnimators(delta, mDiceAnimatorsTop);
			}
			if (mBottomHit != -1) {
				updateDiceAnimators(delta, mDiceAnimatorsBottom);
			}
			
			boolean top = Util.masked(mStep, AttackWindow.STEP_MASK_TOP);
			ai_update(delta, top);
		}
	}
	
	/**
	 * Dice move toward the bar's center, so they wait until initBounds has built mBarBounds.
	 */
	private void updateDiceAnimators(int delta, List<AnimatorDice> animators) {
		if (mBarBounds == null) {
			return;
		}
		for (AnimatorDice animator : animators) {
			animator.update(delta, mBarBounds.centerX(), mBarBounds.centerY());
		}
		postInvalidate();
	}

	/**
	 * In an online game the bottom side is always handled here; otherwise each side follows its
	 * faction's AI flag.
	 */
	private boolean useAI(boolean top) {
		if (GameActivity.getGameActivity().isGameOnline()) {
			if (!top) {
				return true;
			}
		}
		return top ? mCombatAttacker.isAI() : mCombatDefender.isAI();
	}
	
	/**
	 * Acts only when the defender is known, setup is done and the acting side is AI-controlled.
	 * Casualty picks come every 300 units while hits remain, and submerges every 400 while
	 * submerging still looks wise. A retreat happens at once when it looks wise. Otherwise Next is
	 * pressed once the timer runs out and the step is unlocked.
	 */
	private void ai_update(int delta, boolean top) {
		if (mCombatDefender == null || !mReady || !useAI(top)) {
			return;
		}
		AI_timer -= delta;
		
		if (Util.masked(mStep, AttackWindow.STEP_MASK_CASUALTIES) && mStepLocked) {
			if (AI_timer < 0) {
				AI_timer = AI_TIMER_CASUALTY;
				ai_pickCasualty(top);
			}
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_SUBMERGE) && 
			ai_shouldSubmerge(top)) {
			if (AI_timer < 0) {
				AI_timer = AI_TIMER_SUBMERGE;
				ai_pickSubmerge(top);
				postInvalidate();
			}
			
		} else if (Util.masked(mStep, AttackWindow.STEP_MASK_RETREAT) && 
				ai_shouldRetreat(top)) {
			// launchMainButton may end the battle as a loss; a retreat target is only picked if it
			// did not. Units that cannot retreat fight on, so the hidden window is shown again.
			launchMainButton();
			if (mStep != STEP_VALUE_LOSE) {
				Territory target = ai_pickRetreatTarget();
				if (target != null) {
					GameActivity.getBoardView().handleRetreat(target);
					if (mCombatTarget != null) GameActivity.postVisibility(this, View.VISIBLE);
				}
			}
		} else {
			if (AI_timer < 0 && !mStepLocked) {
				launchNext();
			}
		}
	}

	/**
	 * Picks the retreat target with the highest city value for the side whose turn it is; on a tie
	 * the later target wins.
	 */
	private Territory ai_pickRetreatTarget() {
		List<Territory> retreatTargets = GameActivity.getBoardView().getRetreatTargets();
		Territory bestTarget;
		if (retreatTargets.size() == 0) {
			bestTarget = null;
		} else if (retreatTargets.size() == 1) {
			bestTarget = retreatTargets.get(0);
		} else {
			Territory mostProfitable = null;
			// Starts below every rating, so a target is picked even if all rate zero or below.
			float mostProfitableRating = -Float.MAX_VALUE;
			for (Territory territory : retreatTargets) {
				float rating = GoalAttack.getTerritoryCityValue(GameActivity.getGame().getCurrentTurn(), territory, true);
				if (rating < mostProfitableRating) {
					continue;
				}
				mostProfitableRating = rating;
				mostProfitable = territory;
			}
			bestTarget = mostProfitable;
		}
		return bestTarget;
	}

	/**
	 * Prefers putting a hit on an undamaged battleship. Else the attacker shields its last ground
	 * unit while air can be taken, and the defender keeps bombers while infantry remains.
	 */
	private void ai_pickCasualty(boolean top) {
		// Each call places at most one hit, so AI_TIMER_CASUALTY spaces the picks out. casualty
		// runs with cycling off, so these picks never take back earlier hits.
		boolean foundBattleShip = false;
		List<Unit> unitStack = top ? mAttackingUnits : mDefendingUnits;
		
		for (Unit unit : unitStack) {
			if (unit.getType() == Unit.TYPE_BATTLESHIP) {
				Battleship bs = (Battleship) unit;
				if (!bs.hitOnce()) {
					if (casualty(unit, top, false)) {
						foundBattleShip = true;
						break;
					}
				}
			}
		}
		
		// These checks run after the battleship pass and so see any hit it just placed.
		boolean protectAirUnits = ai_isLastGroundUnit(unitStack);
		boolean possibleAir = ai_hasPossibleAirCasualty(unitStack);
		boolean possibleInfantry = ai_hasPossibleInfantryCasualty(unitStack);
		
		if (!foundBattleShip) {
			for (Unit unit : unitStack) {
				if (unit.isCasualty()) {
					continue;
				}
				// An attacking land unit is skipped when it is the last one and an air unit could
				// take the hit instead; a defending bomber is skipped while infantry can.
				if (top && !unit.isAirType() && !unit.isWaterType()) {
					if (protectAirUnits && possibleAir) {
						continue;
					}
				} else if (!top && unit.getType() == Unit.TYPE_BOMBER) {
					if (possibleInfantry) {
						continue;
					}
				}
				
				if (casualty(unit, top, false)) {
					break;
				}
			}
		}
	}

	/**
	 * Compares the attackers' attack values with the defenders' defense values, whichever side
	 * acts. Example: attack 10 and defense 16 gives 16 > 15, so the attacker retreats.
	 */
	private boolean ai_shouldRetreat(boolean top) {
		boolean shouldRetreat = false;
		
		if (mCanRetreat) {
			int myStrength = ai_getStrength(mAttackingUnits, false);
			int theirStrength = ai_getStrength(mDefendingUnits, true);
			
			if (top && theirStrength > myStrength * AI_SHOULD_RUN_STRENGTH_FACTOR) {
				shouldRetreat = true;
			} else if (!top && myStrength > theirStrength * AI_SHOULD_RUN_STRENGTH_FACTOR) {
				shouldRetreat = true;
			}
		}
		
		return shouldRetreat;
	}

	/**
	 * Considered only while the submerged count differs from the sub count. The same strength test
	 * as retreat decides, so the AI submerges one more sub per timer tick until the counts match.
	 */
	private boolean ai_shouldSubmerge(boolean top) {
		boolean shouldSubmerge = false;
		
		List<Unit> unitStack = top ? mAttackingUnits : mDefendingUnits;
		if (Unit.countSubmerged(unitStack) != Unit.countType(unitStack, Unit.TYPE_SUBMARINE)) {
			
			int myStrength = ai_getStrength(mAttackingUnits, false);
			int theirStrength = ai_getStrength(mDefendingUnits, true);
			
			if (top && theirStrength > myStrength * AI_SHOULD_RUN_STRENGTH_FACTOR) {
				shouldSubmerge = true;
			} else if (!top && myStrength > theirStrength * AI_SHOULD_RUN_STRENGTH_FACTOR) {
				shouldSubmerge = true;
			}
		}
		
		return shouldSubmerge;
	}

	/**
	 * Sums GoalAttack's attack or defense value over every unit in the list, casualties included.
	 */
	private static int ai_getStrength(List<Unit> units, boolean defense) {
		int sum = 0;
		for (Unit unit : units) {
			sum += defense ? GoalAttack.unitDefendValue(unit) : GoalAttack.unitAttackValue(unit);
		}
		return sum;
	}

	
	/**
	 * True only when exactly one living, non-cargo land unit remains. Zero gives false, and the
	 * loop stops with false at the second such unit.
	 */
	private static boolean ai_isLastGroundUnit(List<Unit> unitStack) {
		int count = 0;
		
		for (Unit unit : unitStack) {
			if (!unit.isCasualty() && 
					!unit.isCargo() && 
					!unit.isAirType() &&
					!unit.isWaterType()) {
				count += 1;
				if (count > 1) {
					return false;
				}
			}
		}
		return count == 1;
	}
	
	/**
	 * Only living units that are not cargo count.
	 */
	private static boolean ai_hasPossibleAirCasualty(List<Unit> unitStack) {
		for (Unit unit : unitStack) {
			if (!unit.isCasualty() && !unit.isCargo()) {
				if (unit.isAirType()) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean ai_hasPossibleInfantryCasualty(List<Unit> unitStack) {
		for (Unit unit : unitStack) {
			if (!unit.isCasualty() && !unit.isCargo()) {
				if (unit.getType() == Unit.TYPE_INFANTRY) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Passes the first surfaced sub to submerge, which uses it only to find the stack and then
	 * submerges one more sub in stack order.
	 */
	private void ai_pickSubmerge(boolean top) {
		List<Unit> unitStack = top ? mAttackingUnits : mDefendingUnits;
		for(Unit unit : unitStack) {
			if (unit.getType() != Unit.TYPE_SUBMARINE) {
				continue;
			}
			
			Submarine sub = (Submarine) unit;
			if (!sub.isSubmerged()) {
				submerge(sub, top);
				break;
			}
		}
	}
}
