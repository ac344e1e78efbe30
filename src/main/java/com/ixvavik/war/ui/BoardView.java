/*
 * Draws the scrolling, zoomable world map with its territory highlights, allegiance icons, units,
 * smoke and particles, and turns touches into pans, zooms, unit drags, taps and selection-wheel
 * actions. Board coordinates become screen coordinates through one scale and a translation that
 * wraps horizontally, and the hit tests here go through transformX/transformY or their reverses.
 * Selection state (selected units, drag targets, retreat targets, new reinforcements) is shared
 * between the touch handlers, the stage-change hooks and drawing, so most of it lives in
 * synchronized lists that are locked while iterated. update(delta) advances timers, highlight
 * fades, effects and the pan dummy, which moves the camera by calling back into centerOn. Saved
 * state is the two translations, the scale and the scale listener's own data.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.BoardLocated;
import com.ixvavik.war.board.City;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.game.Victory;
import com.ixvavik.war.online.Achievements;
import com.ixvavik.war.online.GameOnline;
import com.ixvavik.war.replay.Replay;
import com.ixvavik.war.replay.TurnEventDestroy;
import com.ixvavik.war.replay.TurnEventReinforce;
import com.ixvavik.war.save.BoardImage;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.unit.Carrier;
import com.ixvavik.war.unit.Dummy;
import com.ixvavik.war.unit.Tank;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BoardView extends View implements Saveable {
	/**
	 * While a unit is dragged within EDGE_PAN_THRESHOLD pixels of a view edge, each scroll event
	 * moves the board EDGE_PAN_SPEED pixels so more of the map on that side comes into view.
	 */
	private static final int EDGE_PAN_SPEED = 16;
	private static final int EDGE_PAN_THRESHOLD = 96;
	/**
	 * mUnitArrowOffset cycles through 0 to UNIT_ARROW_OFFSET_MAX - 1 and steps once every
	 * UNIT_ARROW_OFFSET_TIMER ms in update.
	 */
	public static final int UNIT_ARROW_OFFSET_MAX = 4;
	private static final int UNIT_ARROW_OFFSET_TIMER = 250;
	/**
	 * Added to the retreat arrow bitmap's height; labels closer together than that sum get a
	 * proportionally shrunk arrow.
	 */
	private static final int RETREAT_ARROW_PAD = 64;
	private static final int BLITZ_BUTTON_RADIUS = 24;
	/**
	 * Allegiance icons sit this many board units below the territory label, plus
	 * ALLEGIANCE_OFFSET_2ND_Y more, scaled, when the label has a '|' after its first character.
	 */
	private static final int ALLEGIANCE_OFFSET_Y = 42;
	private static final int ALLEGIANCE_OFFSET_2ND_Y = 4;
	
	/**
	 * Base shrink rate of the automatic zoom-out in scale units per millisecond; resetZoom
	 * multiplies it by the current scale over the minimum scale.
	 */
	private static final float RESET_ZOOM_SPEED = 0.0005f;
	
	/**
	 * Alpha change per millisecond in update, so a fade from 0 up to the 254 cap takes about 196
	 * ms.
	 */
	private static final float TERRITORY_HIGHLIGHT_SPEED = 1.3f;
	/**
	 * Faction highlights set by markFactionHighlight last this many ms before update rebuilds the
	 * normal highlights. The value also serves as the pan dummy's end delay for a new game.
	 */
	private static final int RESYNC_FACTION_HIGHLIGHT_TIMER = 2000;
	/**
	 * In degrees per millisecond. After MULTI_WAIT_ROTATION_PAUSE ms the waiting clock hand makes
	 * one turn in about 720 ms and then pauses again. The working icon spins without pause, one
	 * turn every 3600 ms.
	 */
	private static final float MULTI_WAIT_ROTATION_SPEED = 0.5f;
	private static final float MULTI_WORKING_ROTATION_SPEED = 0.1f;
	private static final int MULTI_WAIT_ROTATION_PAUSE = 3600;
	
	/**
	 * Bit flags ORed together in unitsSelected, so each unit class's selection sound plays at most
	 * once per selection however many units of that class were picked.
	 */
	private static final int SOUND_MASK_INFANTRY = 1;
	private static final int SOUND_MASK_TANK = 2;
	private static final int SOUND_MASK_AIR = 4;
	private static final int SOUND_MASK_WATER = 8;

	/**
	 * Each pan sets the dummy's speed to distance / divisor * 0.8, and the delays are the end
	 * delays handed to the dummy.
	 */
	private static final int PAN_SPEED_COMBAT_DIVISOR = 400;
	private static final int PAN_DELAY_COMBAT = 250;
	private static final int PAN_SPEED_CITY_DIVISOR = 800;
	private static final int PAN_DELAY_CITY = 1000;
	private static final int PAN_DELAY_CITY_INIT = 2000;
	private static final int PAN_SPEED_LANDING_DIVISOR = 400;
	private static final int PAN_DELAY_LANDING = 1000;

	/**
	 * Indexes into mColorFilters. Entries 0 to 359 are the hue filters, where the index is the hue
	 * in degrees, so 36 * 3 + 16 is hue 124. Index 360 is white, 361 is black, and faction filters
	 * start at 362. REINFORCE_FULL and TURN share index 36.
	 */
	public static final int COLOR_FILTER_INDEX_COMBAT = 0;
	public static final int COLOR_FILTER_INDEX_REINFORCE = 36 * 3 + 16;
	public static final int COLOR_FILTER_INDEX_REINFORCE_FULL = 36;
	public static final int COLOR_FILTER_INDEX_TURN = 36;
	public static final int COLOR_FILTER_INDEX_RETREAT = 36 * 7 + 18;
	public static final int COLOR_FILTER_INDEX_REINFORCE_WATER = 36 * 5 + 20;
	public static final int COLOR_FILTER_INDEX_BLACK = 36 * 10 + 1;
	public static final int COLOR_FILTER_INDEX_WHITE = 36 * 10;
	public static final int COLOR_FILTER_INDEX_FACTION_OFFSET = 36 * 10 + 2;
	
	private CustomGestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private ScaleListener mScaleListener;
	private SelectionWheel mSelectionWheel;
	private Bitmap mTerritoryColorMap;
	/**
	 * Factor from board units to pixels of the territory color map. getTerritoryAt applies it to
	 * both axes before reading a pixel.
	 */
	private float mTerritoryColorMapScale;
	
	/**
	 * Per-territory highlight state, indexed by Territory.getIndex(). Target is the filter index
	 * wanted, current is the one being drawn, and alpha is its fade level; -1 means none. update
	 * moves current toward target, and drawTerritoryHighlights reads current and alpha.
	 */
	private int[] mTerritoryHighlightTarget;
	private int[] mTerritoryHighlightCurrent;
	private float[] mTerritoryHighlightAlpha;
	
	/**
	 * Holds the 360 hue filters, white, black, and then five slots for faction filters from index
	 * 362. createColorFilters fills one slot per entry of Game.FACTIONS.
	 */
	private LightingColorFilter[] mColorFilters = new LightingColorFilter[367];
	
	private Rect mScratchRectSrc = new Rect();
	private Rect mScratchRectDst = new Rect();
	/**
	 * mTranslate is the committed board offset in screen pixels. mTranslateScratch is the offset
	 * the transforms actually use; handlePan sets it to the committed offset plus the gesture's
	 * total delta, and it is copied back into mTranslate when a pan ends or an instant pan is
	 * applied.
	 */
	private PointF mTranslate;
	private PointF mTranslateScratch;
	/**
	 * Point whose moves animate the camera: onUpdate recenters the view on it at every step, and
	 * onDone runs dummyDone.
	 */
	private Dummy mPanDummy;

	
	private int mUnitArrowOffset = 0;
	private int mUnitArrowOffsetTimer = 0;
	
	private static final int OFFSCREEN_Y_MAX = 200;
	private float mScale;
	private boolean mBoardMeasured;
	private BoardImage mBoardImage;
	
	private static final int DRAG_MODE_NONE = 0;
	private static final int DRAG_MODE_PAN = 1;
	private static final int DRAG_MODE_ZOOM = 2;
	private static final int DRAG_MODE_UNIT = 3;
	private Matrix mScratchMatrix = new Matrix();
	private int mDragMode;
	
	/**
	 * Last screen point looked up by getTerritoryAt.
	 */
	private Point mDragPoint = new Point();
	private PointF mWheelCenter = new PointF();
	private boolean mDrawing = false;

	/**
	 * mSelectedUnits holds the selected units and is kept sorted. mClearedUnits holds the units
	 * deselected by the last clearSelectedUnits, which lets reselection stay silent. mUnitsHit is
	 * the result of the latest hit test.
	 */
	private List<Unit> mSelectedUnits = Collections.synchronizedList(new ArrayList<Unit>());
	private List<Unit> mClearedUnits = new ArrayList<Unit>();
	private List<Unit> mUnitsHit = Collections.synchronizedList(new ArrayList<Unit>());
	
	/**
	 * mNewUnits holds reinforcements placed this stage, until the reinforce stage ends.
	 * mDragTargets are the territories highlighted in white for the selection. mRetreatTargets are
	 * the territories a retreat can go to in the current combat.
	 */
	private List<Unit> mNewUnits = Collections.synchronizedList(new ArrayList<Unit>());
	private List<Territory> mDragTargets = Collections.synchronizedList(new ArrayList<Territory>());
	private List<Territory> mRetreatTargets  = Collections.synchronizedList(new ArrayList<Territory>());
	
	/**
	 * Effects sit in concurrent queues so update can remove finished ones while draw iterates
	 * them.
	 */
	private ConcurrentLinkedQueue<Smoke> mSmoke = new ConcurrentLinkedQueue<Smoke>();
	private ConcurrentLinkedQueue<Particle> mParticles = new ConcurrentLinkedQueue<Particle>();
	
	/**
	 * mDummyResetZoom marks a pan started by cityPan that zooms out when it finishes. mResetScale
	 * stays true while resetScaleUpdate shrinks the scale.
	 */
	private boolean mDummyResetZoom = false;
	private boolean mResetScale = false;
	private float mResetZoomSpeed;
	
	private float mMultiWaitingAngle = 0f;
	private float mMultiWorkingAngle = 0f;
	private int mMultiWaitingPause = MULTI_WAIT_ROTATION_PAUSE;
	/**
	 * Counts down in update; on crossing zero it ends the faction highlight through
	 * resyncTerritoryHighlights.
	 */
	private int mResyncTimer;
	
	/**
	 * Both constructors need GameActivity's game to exist already, because initAfterLoad sizes the
	 * highlight arrays from its territory count.
	 */
	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBoard();
		initAfterLoad();
	}
	
	public BoardView(Context context) {
		super(context);
		initBoard();
		initAfterLoad();
	}
	
	/**
	 * True from postInvalidate until draw finishes a full frame.
	 */
	public boolean isDrawing() {
		return mDrawing;
	}
	
	/**
	 * The setup runs only on the first layout. The scale limits run from the scale at which the
	 * board's height exactly fills the view up to four times that. The listener's current scale is
	 * then applied, and the view centers on the current faction's capital. Later layouts keep the
	 * user's pan and zoom.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.v("war", "board measure: " + right + " x " + bottom);
		if (!mBoardMeasured) {
			mBoardMeasured = true;
			mDragMode = DRAG_MODE_NONE;
			float height = bottom - top;
			
			mScaleListener.setScaleLimits(height / Board.SIZE_HEIGHT, height / Board.SIZE_HEIGHT * 4f);
			doScale(mScaleListener.getScale(), 0, 0);
			PointF startLocation = GameActivity.getGame().getCurrentTurn().getCapital().getLabelPosition();
			centerOn(transformX(startLocation.x), transformY(startLocation.y));
		}
	}
	
	/**
	 * Loads the territory color map used for hit tests and wires up the gesture, scale and
	 * pan-dummy listeners.
	 */
	public void initBoard() {

		// The color map may differ in size from the board. One factor taken from the widths
		// converts both x and y.
		mTerritoryColorMap = BitmapFactory.decodeResource(getResources(), R.drawable.territory_color_map);
		mTerritoryColorMapScale = mTerritoryColorMap.getWidth() / (float) Board.SIZE_WIDTH;

		mGestureDetector = new CustomGestureDetector(new InputListener(this));
		mScaleListener = new ScaleListener(this);
		mScaleDetector = new ScaleGestureDetector(this.getContext(), mScaleListener);
		mScale = 1;

		mTranslate = new PointF();
		mTranslateScratch = new PointF();
		mPanDummy = new Dummy();
		mPanDummy.setDummyListener(new Dummy.DummyListener() {
			@Override
			public void onUpdate(float x, float y) {
				BoardView.this.centerOn(BoardView.this.transformX(x), BoardView.this.transformY(y));	
			}
			
			@Override
			public void onDone(float x, float y) {
				BoardView.this.dummyDone(x, y);
			}
		});
	}
	
	/**
	 * Resets per-game state: the color filters, the highlight arrays sized to the board's
	 * territory count and cleared to -1, and a new BoardImage. For a new game the current
	 * faction's territories are highlighted at once, and the pan dummy gets the highlight time as
	 * its end delay without any zoom-out afterwards.
	 */
	public void initAfterLoad() {
		createColorFilters();
		mTerritoryHighlightTarget = new int[GameActivity.getGame().getBoard().getTerritories().length];
		mTerritoryHighlightCurrent = new int[mTerritoryHighlightTarget.length];
		mTerritoryHighlightAlpha = new float[mTerritoryHighlightTarget.length];
		Arrays.fill(mTerritoryHighlightTarget, -1);
		Arrays.fill(mTerritoryHighlightCurrent, -1);		
		Arrays.fill(mTerritoryHighlightAlpha, 0f);
		if (GameActivity.getGameActivity().isNewGame()) {
			markFactionHighlight(GameActivity.getGame().getCurrentTurn());
			mPanDummy.setEndDelay(RESYNC_FACTION_HIGHLIGHT_TIMER);
			mDummyResetZoom = false;

		}
		mBoardImage = new BoardImage();
	}
	
	/**
	 * Filter i multiplies each color channel by the fully saturated, full-value color of hue i
	 * degrees. The add value of 1 only raises the blue channel by one.
	 */
	private void createColorFilters() {
		float[] hsv = new float[3];
		hsv[1] = 1f;
		hsv[2] = 1f;
		for (int i = 0; i < 36 * 10; i++) {
			mColorFilters[i] = new LightingColorFilter(Color.HSVToColor(hsv), 1);
			hsv[0]++;
		}
		
		// Add an all white filter
		hsv[0] = 0;
		// With saturation 0 and full value the color is white whatever the hue; black then only
		// needs the value dropped to 0.
		hsv[1] = 0;
		hsv[2] = 1f;
		mColorFilters[COLOR_FILTER_INDEX_WHITE] = new LightingColorFilter(Color.HSVToColor(hsv), 1);
		
		// Add an all black filter
		hsv[2] = 0;
		mColorFilters[COLOR_FILTER_INDEX_BLACK] = new LightingColorFilter(Color.HSVToColor(hsv), 1);
		
		for (int i = 0; i < Game.FACTIONS.length; i++) {
			mColorFilters[COLOR_FILTER_INDEX_FACTION_OFFSET + i] = new LightingColorFilter(Game.FACTIONS[i].getFilterColor(), 1);
		}
	}
	
	/**
	 * Hue wraps every 360 degrees, so 370 returns the filter for hue 10.
	 */
	public LightingColorFilter getColorFilterByHue(int hue) {
		return mColorFilters[hue % 360];
	}
	
	public LightingColorFilter getColorFilterByIndex(int index) {
		return mColorFilters[index];
	}

	public BoardImage getBoardImage() {
		return mBoardImage;
	}
	
	/**
	 * Cancels an automatic pan and zoom-out mid-way and leaves the camera where it is.
	 */
	public void suddenStopDummyReset(){
		mResetScale = false;
		mDummyResetZoom = false;
		mPanDummy.stopTracking();
	}
	
	/**
	 * A touch first hides the menu and stops any automatic zoom-out. During a city pan, the touch
	 * only stops that pan, re-marking the faction highlights if the dummy was moving, and is
	 * consumed. Otherwise the scale detector sees the event unless a unit is being dragged, and
	 * once pinch zooming starts every event is swallowed until ACTION_UP. Remaining events go to
	 * the gesture detector, and onUp is called directly for an ACTION_UP it does not handle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// checkForMultiReload returns false, so a locked touch still goes through the normal
		// handling below after the reload check.
		if (GameActivity.getInterfaceView().isTouchLocked() && checkForMultiReload(event)) { 
			handled = true;
		} else {
			if (GameActivity.getInterfaceView().getMenu().getVisibility() == View.VISIBLE) {
				GameActivity.getInterfaceView().getMenu().setVisibility(View.INVISIBLE);
			}
			mResetScale = false;
			if (mDummyResetZoom) {
				mDummyResetZoom = false;
				if (mPanDummy.isTracking()) {
					mPanDummy.stopTracking();
					markFactionHighlight(GameActivity.getGame().getCurrentTurn());
				}
				handled = true;
			} else {
				if (mDragMode != DRAG_MODE_UNIT) {
					mScaleDetector.onTouchEvent(event);
					if (mScaleDetector.isInProgress() || mDragMode == DRAG_MODE_ZOOM) {
						mDragMode = event.getAction() == MotionEvent.ACTION_UP ? DRAG_MODE_NONE : DRAG_MODE_ZOOM;
						return true;
					}
				}
				handled = mGestureDetector.onTouchEvent(event);
				if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
					handled = mGestureDetector.onUp(event);
				}
			}
		}
		return handled;
	}
	
	/**
	 * Acts only on release, in an online game that is waiting on another player and is not
	 * working. If the touch lies within half the clock bitmap's width of the view center, it asks
	 * the activity to reload the online game.
	 */
	private boolean checkForMultiReload(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (GameActivity.getGameActivity().isGameOnline()) {
				GameOnline gameOnline = GameActivity.getGameActivity().getGameOnline();
				if (!gameOnline.isLocalTurn() && !gameOnline.isWorking()) {
					float centerX = GameActivity.getBoardView().getWidth() / 2;
					float centerY = GameActivity.getBoardView().getHeight() / 2;
					float distance = Util.distance(centerX, centerY, event.getX(), event.getY());
					Bitmap clock = GameActivity.getBitmapManager().getUI(BitmapManager.UI_CLOCK_BACKGROUND);
					if (!(distance > clock.getWidth() / 2)) {
						GameActivity.getGameActivity().multiplayerReload();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks the drag mode for the gesture. A locked interface can only pan, and an open wheel pans
	 * when it does not take the press. Otherwise a press on a selected unit of the current faction
	 * starts a unit drag, and anything else starts a pan.
	 */
	public boolean onDown(int eventX, int eventY) {
		if (GameActivity.getInterfaceView().isTouchLocked())
			mDragMode = DRAG_MODE_PAN;
		else if (mSelectionWheel != null) {
			if (!mSelectionWheel.onDown(eventX, eventY)) {
				mDragMode = DRAG_MODE_PAN;
			}
		} else {
			mUnitsHit.clear();
			hitUnitsAt(mSelectedUnits, GameActivity.getGame().getCurrentTurn(), eventX, eventY);
			if (mUnitsHit.size() > 0) {
				mDragMode = DRAG_MODE_UNIT;
			} else {
				mDragMode = DRAG_MODE_PAN;
			}
		}
		
		return true;
	}
	
	/**
	 * Ends a gesture. After a unit drag each selected unit is released onto its draw territory.
	 * Reinforcements with an invalid placement are taken out of their territory, their cargo
	 * parent, mNewUnits and the selection, reported to the interface, and recorded in the replay
	 * as destroyed. After a pan the scratch translation is committed.
	 */
	public boolean onUp(int eventX, int eventY) {
		boolean handled = true;
		if (mSelectionWheel != null) {
			mSelectionWheel.onUp(eventX, eventY);
		}
		if (mDragMode == DRAG_MODE_UNIT) {
			// Checked before the loop because invalid reinforcements may leave the selection
			// inside it.
			boolean revaluateLanding = Unit.containsType(mSelectedUnits, Unit.TYPE_CARRIER);
			synchronized(mSelectedUnits) {
				Iterator<Unit> iter = mSelectedUnits.iterator();
				Unit unit;
				while (iter.hasNext()) {
					unit = iter.next();
					boolean validPlacement = unit.onRelease(); 
					if (unit.isReinforcement()) {
						if (!validPlacement) {
							if (unit.getTerritory() != null) {
						 		unit.getTerritory().removeUnit(unit);
						 	}
							if (unit.getCargoParent() != null) {
								Unit.removeAsCargo(unit.getCargoParent(), unit);
							}
						 	mNewUnits.remove(unit);
						 	unit.onRemove();
						 	Log.v("war", "reinforceCancelled");
						 	GameActivity.getInterfaceView().reinforceCancelled(unit);
						 	GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventDestroy(unit.getID()));
						 	iter.remove();
						} else {
							Log.v("war", "selectUnitStack");
						}
					}
				}
				// Drag targets are rebuilt from the units still selected.
				setDragTargets(mSelectedUnits, GameActivity.getGame().getCurrentTurn());
			}
			if (revaluateLanding)
				GameActivity.getGame().reevaluateAllLandingStatus();
			if (WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_TOUCH);
			}		
			mDragMode = DRAG_MODE_NONE;
		} else if (mDragMode == DRAG_MODE_PAN) {
			mDragMode = DRAG_MODE_NONE;
			mTranslate.set(mTranslateScratch.x, mTranslateScratch.y);
		} else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * startX/startY is where the gesture began, so a pan adds the total offset since the press to
	 * the committed translation rather than summing per-event deltas.
	 */
	public boolean onScroll(int startX, int startY, int currentX, int currentY) {
		boolean handled = true;
		
		if (mDragMode == DRAG_MODE_UNIT) {
			// Each axis gets +1 near the left or top edge and -1 near the right or bottom edge. On
			// a 1080-pixel-wide view, for example, x below 96 pans by +16 per scroll event and x
			// above 984 by -16.
			int edgePanX = 0;
			int edgePanY = 0;
			if (currentX < EDGE_PAN_THRESHOLD || currentX > getWidth() - EDGE_PAN_THRESHOLD) {
				if (currentX < EDGE_PAN_THRESHOLD) {
					edgePanX = 1;
				} else {
					edgePanX = -1;
				}
			}
			if (currentY < EDGE_PAN_THRESHOLD || currentY > getHeight() - EDGE_PAN_THRESHOLD) {
				if (currentY < EDGE_PAN_THRESHOLD) {
					edgePanY = 1;
				} else {
					edgePanY = -1;
				}
			}
			
			handlePan(edgePanX * EDGE_PAN_SPEED, edgePanY * EDGE_PAN_SPEED);
			// Edge pans are committed at once so successive scroll events add up, since onUp
			// commits nothing after a unit drag.
			mTranslate.set(mTranslateScratch.x, mTranslateScratch.y);
			Territory newTarget = getTerritoryAt(currentX, currentY);
			synchronized(mSelectedUnits) {
				for (Unit unit : mSelectedUnits) {
					// Every selected unit follows the finger, converted back to board coordinates,
					// and is drawn in the territory under it.
					unit.setDrawLocation((int)reverseTransformX(currentX), (int)reverseTransformY(currentY));
					unit.setDrawTerritory(newTarget, false);
				}
			}
			setTargetTerritory(newTarget);
		}
		else if (mDragMode == DRAG_MODE_PAN) {
			handlePan((currentX - startX), (currentY - startY));
		} else {
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * In an AI turn's combat stage, the only tap that does anything is one on the current combat
	 * target, which starts that combat. Every tap in that situation is still reported as handled.
	 */
	public boolean onTap(int eventX, int eventY, boolean fireOnUp) {
		// Outside an AI turn's combat, a locked interface leaves the tap unhandled. Otherwise
		// fireOnUp first ends any pending gesture through onUp.
		boolean handled;
		if (GameActivity.getGame().getCurrentTurn().isAI() && GameActivity.getGame().getCurrentStage() == Game.STAGE_COMBAT) {
			Territory tapTerritory = getTerritoryAt(eventX, eventY);
			if (tapTerritory == null) {
				handled = true;
			} else if (tapTerritory == GameActivity.getInterfaceView().getAttackWindow().getCombatTarget()) {
				GameActivity.getInterfaceView().startCombat(tapTerritory);
				if (WarSettings.getSoundMode() != 4) {
					SoundManager.playSound(SoundManager.FX_TOUCH);
				}
				handled = true;
			} else {
				handled = true;
			}
		} else if (GameActivity.getInterfaceView().isTouchLocked()) {
			handled = false;
		} else {
			if (fireOnUp) { 
				onUp(eventX, eventY);
			}
			
			if (mSelectionWheel != null) {
				mSelectionWheel.onTap(eventX, eventY);
				handled = true;
			} else {
				Territory tapTerritory = getTerritoryAt(eventX, eventY);
				
				// In the strike stage, a tap on a territory's blitz button is consumed here and does
				// not select units.
				if (GameActivity.getGame().getCurrentStage() == Game.STAGE_STRIKE){ 
					if (hitAndClearedBlitz(tapTerritory, eventX, eventY))
						return true;
				} else if (GameActivity.getGame().getCurrentStage() == Game.STAGE_COMBAT) {
					// In the combat stage taps never select units: they pick a retreat target or
					// start a marked combat, and they are ignored while the combat-complete
					// animation runs.
					if (tapTerritory == null)
						return true; 
					if (GameActivity.getInterfaceView().getCombatComplete().isAnimating())
						return true;
					if (mRetreatTargets.contains(tapTerritory)) {
						handleRetreat(tapTerritory);
						return true;
					} else if (tapTerritory.isMarkedForCombat()) {
						GameActivity.getInterfaceView().startCombat(tapTerritory);
						synchronized(mRetreatTargets) {
							mRetreatTargets.clear();
						}
						resyncTerritoryHighlights();
						return true;
					} else {
						return true;
					}
				}
				
				// Hit test over all territories for the current faction's units. A tap that hits
				// nothing spawns an explosion at the tapped board point.
				hitAnyUnitsAt(eventX, eventY, GameActivity.getGame().getCurrentTurn());
				synchronized(mUnitsHit) {
					unitsSelected(mUnitsHit, GameActivity.getGame().getCurrentTurn());
				}
				if (mUnitsHit.size() == 0) {
					Particle.createExplosion(mParticles, reverseTransformX(eventX), reverseTransformY(eventY), 96, 0.05f, Color.YELLOW, 0xFF0000);
					if (WarSettings.getSoundMode() != 4) {
						SoundManager.playSound(SoundManager.FX_EXPLODE_SMALL);
					}
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Returns true when the tap used the territory's blitz button, which counts as hit within
	 * BLITZ_BUTTON_RADIUS board units of the label. If friendly units are there, it clears blitz
	 * only for selected tanks anchored on the territory but drawn elsewhere; if there are none, it
	 * clears every anchored tank. A tap on the button that clears nothing returns false and falls
	 * through to unit selection.
	 */
	private boolean hitAndClearedBlitz(Territory tapTerritory, float eventX, float eventY) {
		if (tapTerritory == null || tapTerritory.getBlitzCount() == 0)
			return false;
		boolean clearedTerritory = false;
		if (Util.distance(tapTerritory.getLabelPosition().x, tapTerritory.getLabelPosition().y,
				reverseTransformX(eventX), reverseTransformY(eventY)) > BLITZ_BUTTON_RADIUS) {
			return clearedTerritory;
		}
		if (tapTerritory.numFriendly(null, -1) != 0) {
			synchronized(mSelectedUnits) {
				for (Unit unit : mSelectedUnits) { 
					if (unit.getType() == Unit.TYPE_TANK 
							&& unit.getAnchorTerritory() == tapTerritory 
							&& unit.getDrawTerritory() != tapTerritory) {
						clearBlitz(tapTerritory, true);
						return true;
					}
				}
			}
		} else {
			clearBlitz(tapTerritory, false);
			clearedTerritory = true;
		}
		return clearedTerritory;
	}
	
	/**
	 * A double tap on several units opens a selection wheel over them. A double tap on a single
	 * carrier or transport opens a wheel over the units it carries, and only when there are
	 * any.
	 */
	public boolean onDoubleTap(int eventX, int eventY) {
		// A locked interface or the combat stage leaves double taps unhandled.
		boolean handled = false;
		if (GameActivity.getInterfaceView().isTouchLocked())
			;
		else if (GameActivity.getGame().getCurrentStage() == Game.STAGE_COMBAT)
			;
		else if (mSelectionWheel != null) {
			mSelectionWheel.onDoubleTap(eventX, eventY);
			handled = true;
		} else {
			Faction faction = GameActivity.getGame().getCurrentTurn();
			// Units of every owner are hit because the faction is null, but unitsSelected selects
			// only the current faction's units among them.
			hitAnyUnitsAt(eventX, eventY, null);
			if (mUnitsHit.size() != 0) {
				synchronized(mUnitsHit) {
					unitsSelected(mUnitsHit, faction);
				}
				if (mUnitsHit.size() > 1) {
					mWheelCenter.set(reverseTransformX(eventX), reverseTransformY(eventY));
					// The wheel is centered on the tapped board point and lists all units hit.
					mSelectionWheel = new SelectionWheel(faction, mWheelCenter, mUnitsHit, null, -1);
					handled = true;
				} else {
					Unit unitHit = mUnitsHit.get(0);
					List<Unit> wheelList = null;
					if (unitHit.getType() == Unit.TYPE_CARRIER) {
						Carrier carrier = (Carrier)unitHit;
						wheelList = carrier.getAttackPlanes(faction, false, true);
					} else if (unitHit.getType() == Unit.TYPE_TRANSPORT) {
						Transport transport = (Transport)unitHit;
						wheelList = transport.getAttackCargo(faction, false, true);
					}
					if (wheelList != null && wheelList.size() > 0) {
						// A carrier or transport with nothing to list gets no wheel, but the tap
						// still counts as handled.
						mSelectionWheel = new SelectionWheel(faction, unitHit.getDrawLocation(), wheelList, null, -1);
					}
					handled = true;
				}
			}
		}
		return handled;
	}
	
	/**
	 * A new reinforcement becomes the only selected unit. On a human turn the drag mode goes
	 * straight to unit, so the same finger drags it to a territory. The reinforce event is added
	 * to the replay.
	 */
	public void onNewUnit(Unit unit) {
		clearSelectedUnits();
		unitSelected(unit);
		unit.setReinforcement(true);
		mNewUnits.add(unit);
		if (!GameActivity.getGame().getCurrentTurn().isAI())
			mDragMode = DRAG_MODE_UNIT;
		GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventReinforce(unit));
	}
	
	public List<Unit> getNewUnits() { return mNewUnits; }
	
	/**
	 * Clears mUnitsHit and collects hits from every territory's unit list; a null faction accepts
	 * any owner.
	 */
	private void hitAnyUnitsAt(int eventX, int eventY, Faction faction) {
		mUnitsHit.clear();
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for (Territory territory : territories) {
			hitUnitsAt(territory.getUnits(), faction, eventX, eventY);
		}		
	}
	
	/**
	 * A unit counts when it belongs to faction (any owner if faction is null) and is either
	 * uncargoed, selected, or, with a faction given, carried by a parent owned by neither that
	 * faction nor the unit's owner. Only then is eventHit tested. Hits are appended to mUnitsHit,
	 * which the caller clears.
	 */
	private void hitUnitsAt(List<Unit> list, Faction faction, int eventX, int eventY) {		
		synchronized(list) {
			for (Unit unit : list) {
				if ((faction == null || unit.getOwner() == faction) 
						&& (unit.isCargo() == false 
						|| unit.isSelected() 
						|| (faction != null 
							&& unit.getCargoParent().getOwner() != faction && unit.getCargoParent().getOwner() != unit.getOwner()))
							&& unit.eventHit(eventX, eventY)) {
					mUnitsHit.add(unit);
				}
			}
		}
	}
	/**
	 * Selects every unselected, uncargoed unit in any territory that shares the target's draw
	 * location, type and owner.
	 */
	private void selectUnitStack(Unit targetUnit) {
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for (Territory territory : territories) {
			List<Unit> list = territory.getUnits();
			synchronized(list) {
				for (Unit unit : list) {
					if (unit.isCargo() == false && unit.sameDrawLocation(targetUnit)
							&& unit.getType() == targetUnit.getType()
							&& unit.getOwner().equals(targetUnit.getOwner())
							&& unit.isSelected() == false) {
						unitSelected(unit);
					}
				}
			}
		}
	}
	
	/**
	 * Skipped when the territory is already the top bar's target, so dragging within one territory
	 * does not resend the list; null just empties it.
	 */
	public void setTargetTerritory(Territory targetTerritory) {
		if (targetTerritory != GameActivity.getInterfaceView().getTopBar().getCurrentTarget()) {
			mDragTargets.clear();
			if (targetTerritory != null) {
				mDragTargets.add(targetTerritory);
			}
			GameActivity.getInterfaceView().targetTerritoriesChanged(mDragTargets);
		}
	}
	/**
	 * Replaces the selection with the faction's units from unitList. A class's sound plays only if
	 * at least one of its units was not in the selection that clearSelectedUnits just released, so
	 * tapping the same stack again stays silent. Drag targets are built while mDragTargets is
	 * locked.
	 */
	private void unitsSelected(List<Unit> unitList, Faction faction) {
		int soundMask = 0;
		synchronized(mDragTargets) {
			clearSelectedUnits();
			for (Unit unit : unitList) {
				if (unit.getOwner() == faction) {		
					unitSelected(unit);
					if (mClearedUnits.contains(unit) == false) {
						// Air and water are tested before the infantry and tank types, so each
						// unit sets one bit at most.
						if (unit.isAirType()) {
							soundMask |= SOUND_MASK_AIR;
						} else if (unit.isWaterType()) {
							soundMask |= SOUND_MASK_WATER;
						} else if (unit.getType() == Unit.TYPE_INFANTRY) {
							soundMask |= SOUND_MASK_INFANTRY;
						} else if (unit.getType() == Unit.TYPE_TANK) {
							soundMask |= SOUND_MASK_TANK;
						}					
					}
				}
			}
			setDragTargets(unitList, faction);
		}
		if (WarSettings.getSoundMode() != 4) {
			if (Util.masked(soundMask, SOUND_MASK_INFANTRY)) {
				SoundManager.playSound(SoundManager.FX_SELECT_INFANTRY);
			}
			if (Util.masked(soundMask, SOUND_MASK_TANK)) {
				SoundManager.playSound(SoundManager.FX_SELECT_TANK);
			}
			if (Util.masked(soundMask, SOUND_MASK_AIR)) {
				SoundManager.playSound(SoundManager.FX_SELECT_AIR);
			}
			if (Util.masked(soundMask, SOUND_MASK_WATER)) {
				SoundManager.playSound(SoundManager.FX_SELECT_WATER);
			}
		}
	}
	/**
	 * Highlights each distinct draw territory of the faction's units in unitList and notifies the
	 * interface; units of other owners are ignored.
	 */
	private void setDragTargets(List<Unit> unitList, Faction faction) {
		mDragTargets.clear();
		for (Unit unit : unitList) {
			if (unit.getOwner() == faction) {
				if (mDragTargets.contains(unit.getDrawTerritory()) == false) {
					Log.v("war", "add " + unit + " => " + unit.getDrawTerritory());
					mDragTargets.add(unit.getDrawTerritory());
				}
			}
		}
		
		GameActivity.getInterfaceView().targetTerritoriesChanged(mDragTargets);
	}
	
	private void unitSelected(Unit unit) {
		Log.v("war", "unitSelected: " + unit);
		addToSelected(unit);
		unit.setSelected(true);
	}
	
	/**
	 * Releases each selected unit and puts it back into its cargo parent when both are drawn in
	 * the same territory. The released units are kept in mClearedUnits for the sound check in
	 * unitsSelected.
	 */
	private void clearSelectedUnits() {
		Log.v("war", "clearSelectedUnits");
		mDragTargets.clear();
		GameActivity.getInterfaceView().targetTerritoriesChanged(mDragTargets);
		mClearedUnits.clear();
		synchronized(mSelectedUnits) {
			for (Unit unit : mSelectedUnits) {
				unit.onRelease();
				unit.setSelected(false);
				mClearedUnits.add(unit);
				if (unit.isCargo() == false && unit.getCargoParent() != null && unit.getCargoParent().getDrawTerritory() == unit.getDrawTerritory())
					Unit.addAsCargo(unit.getCargoParent(), unit);
			}
			mSelectedUnits.clear();
		}
	}
	
	/**
	 * Clears blitz toward blitzTarget for tanks anchored on it, only selected ones when
	 * selectedOnly is set. Each tank's draw territory is checked with its last territory set to
	 * its current territory for the check only, then restored. A tank whose location turns invalid
	 * is sent back to its own territory's automatic location. Drag targets are rebuilt afterwards.
	 */
	private void clearBlitz(Territory blitzTarget, boolean selectedOnly) {
		Log.v("war", "clearBlitz: " + blitzTarget);
		mUnitsHit.clear();
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for (Territory territory : territories) {
			List<Unit> list = territory.getUnits();
			synchronized(list) {
				for (Unit unit : list) {
					if (unit.getType() == Unit.TYPE_TANK 
							&& unit.getAnchorTerritory() == blitzTarget
							&& (!selectedOnly || unit.isSelected()))
						mUnitsHit.add(unit);
				}
			}
		}
		Tank tank;
		Territory lastBack;
		for (Unit unit : mUnitsHit) {
			lastBack = unit.getLastTerritory();
			unit.setLastTerritory(unit.getTerritory());
			tank = (Tank)unit;
			tank.clearBlitz(blitzTarget);
			boolean stillValid = unit.isValidLocation(unit.getDrawTerritory(), GameActivity.getGame().getCurrentStage());
			unit.setLastTerritory(lastBack);
			if (!stillValid) {
				PointF targetLocation = unit.getAutomaticLocation(unit.getTerritory());
				// The draw location is saved before onRelease and restored after it, so whatever
				// onRelease does to the draw location is undone while the new draw territory and
				// target location stay.
				Game.getScratchPoint().set(unit.getDrawLocation());
				unit.setDrawTerritory(unit.getTerritory(), true);
				unit.setDrawTargetLocation(targetLocation.x, targetLocation.y);
				unit.onRelease();
				unit.setDrawLocation(Game.getScratchPoint().x, Game.getScratchPoint().y);
				setTargetTerritory(unit.getTerritory());
			} else {
				unit.onRelease();
			}
		}
		setDragTargets(mSelectedUnits, GameActivity.getGame().getCurrentTurn());
	}
	
	/**
	 * Maps a screen point to a territory through the territory color map. The board point is
	 * scaled to map pixels and wrapped into the map's size on both axes. A pixel whose red is
	 * below 255 or whose blue is above 0 gives null, while pixel (255, 7, 0), for example, gives
	 * territory 7.
	 */
	private Territory getTerritoryAt(float screenX, float screenY) {
		mDragPoint.set((int)screenX, (int)screenY);
		float transX = reverseTransformX(screenX);
		float transY = reverseTransformY(screenY);
		transX *= mTerritoryColorMapScale;
		transY *= mTerritoryColorMapScale;
		int width = mTerritoryColorMap.getWidth();
		int height = mTerritoryColorMap.getHeight();
		while (transX < 0)
			transX += width;
		while (transX > width)
			transX -= width;
		while (transY < 0)
			transY += height;
		while (transY > height)
			transY -= height;
		
		// Territories are encoded as pure red pixels whose green channel holds the territory index
		int pixel = mTerritoryColorMap.getPixel((int)transX, (int)transY);
		int red = Color.red(pixel);
		int green = Color.green(pixel);
		int blue = Color.blue(pixel);
		if (blue > 0 || red < 255) {
			return null;
		} else {
			return GameActivity.getGame().getBoard().getTerritory(green);
		}
	}
	
	/**
	 * Sets mTranslateScratch from the committed translation plus dX and dY without committing it.
	 * The vertical offset is clamped so the board's top never moves below the view's top and its
	 * bottom never moves above the view's bottom. Horizontally the offset jumps by one scaled
	 * board width past either side, since the board repeats sideways.
	 */
	private void handlePan(float dX, float dY) {
		
		// Top
		if (mTranslate.y + dY > 0) {
			dY = -mTranslate.y;
		}
		
		// Bottom
		if ((mTranslate.y + dY)  * -1 > mScale * Board.SIZE_HEIGHT - getHeight()) {
			dY = -(int)(mScale * Board.SIZE_HEIGHT + mTranslate.y - getHeight());
		}

		// Left
		if ((mTranslate.x + dX)  * -1 > mScale * Board.SIZE_WIDTH - getWidth()) {
			dX += mScale * Board.SIZE_WIDTH;
		}
		
		// Right
		if (mTranslate.x + dX > getWidth()) {
			dX -= mScale * Board.SIZE_WIDTH;
		}

		mTranslateScratch.set(mTranslate.x + dX, mTranslate.y + dY);
	}

	/**
	 * Rescales around a screen pivot. With translation 0, pivot x 100 and scale going from 1 to 2,
	 * prev is 100 and next is 200, so the translation moves by (100 - 200) / 2 = -50. The vertical
	 * translation is then clamped and copied to the scratch translation, and handlePan(0, 0)
	 * applies the horizontal wrap.
	 */
	public void doScale(float currentScale, int pivotX, int pivotY) {
		
		float prevX = (-mTranslate.x + pivotX) * mScale;
		float prevY = (-mTranslate.y + pivotY) * mScale;

		mScale = currentScale;
		
		float nextX = (-mTranslate.x + pivotX) * mScale;
		float nextY = (-mTranslate.y + pivotY) * mScale;

		mTranslate.offset((int)((prevX - nextX) / mScale), (int)((prevY - nextY) / mScale));
		if (mTranslate.y > 0) {
			mTranslate.y = 0;
		} else if (mTranslate.y < getHeight() - (mScale * Board.SIZE_HEIGHT)) {
			mTranslate.y = getHeight() - (mScale * Board.SIZE_HEIGHT);
		}
		mTranslateScratch.set(mTranslate.x, mTranslate.y);
		handlePan(0, 0);
	}
	
	public Dummy getPanDummy() {
		return mPanDummy; 
	}
	
	/**
	 * Starts the pan dummy at the board point now at the view's center and aims it at the target,
	 * given in board coordinates.
	 */
	public void setPanDummy(PointF target) {
		setPanDummy(target.x, target.y);
	}

	
	public void setPanDummy(float targetX, float targetY) {
		float boardCenterX = getWidth() / 2;
		float boardCenterY = getHeight() / 2;
		mPanDummy.setLocation(reverseTransformX(boardCenterX), reverseTransformY(boardCenterY));
		mPanDummy.setTarget(targetX, targetY);
	}
	
	/**
	 * Pans to the faction's capital with the target drawn and a longer end delay, then zooms out
	 * in dummyDone because mDummyResetZoom is set. Speed grows with distance: 1000 board units
	 * gives 1000 / 800 * 0.8 = 1.0.
	 */
	public void cityPan(Faction faction) {
		setPanDummy(faction.getCapital().getLabelPosition());
		mPanDummy.setDrawTarget(true);
		mPanDummy.setEndDelay(PAN_DELAY_CITY);
		mDummyResetZoom = true;
		float distance = Util.distance(mPanDummy.getLocation(), mPanDummy.getTarget());
		mPanDummy.setSpeed((distance / (float)PAN_SPEED_CITY_DIVISOR) * 0.8f);
	}
	
	/**
	 * Combat pans use a shorter delay and a smaller divisor, so 1000 units gives 2.0; they neither
	 * draw the target nor zoom out.
	 */
	public void combatPan(BoardLocated target) {
		setPanDummy(target.getBoardLocation());
		mPanDummy.setEndDelay(PAN_DELAY_COMBAT);
		float distance = Util.distance(mPanDummy.getLocation(), mPanDummy.getTarget());
		mPanDummy.setSpeed((distance / (float)PAN_SPEED_COMBAT_DIVISOR) * 0.8f);
	}
	
	/**
	 * Landing pans draw the target but keep the current zoom.
	 */
	public void landingPan(BoardLocated target) {
		setPanDummy(target.getBoardLocation());
		mPanDummy.setDrawTarget(true);
		mPanDummy.setEndDelay(PAN_DELAY_LANDING);
		float distance = Util.distance(mPanDummy.getLocation(), mPanDummy.getTarget());
		mPanDummy.setSpeed((distance / (float)PAN_SPEED_LANDING_DIVISOR) * 0.8f);
	}
	
	/**
	 * Only a city pan re-highlights the faction and zooms out at its end; the flag is cleared
	 * either way.
	 */
	private void dummyDone(float X, float Y) {
		if (mDummyResetZoom) {
			markFactionHighlight(GameActivity.getGame().getCurrentTurn());
			resetZoom();
		}
		mDummyResetZoom = false;
	}
	
	/**
	 * Takes a point already in screen coordinates, pans so it sits at the view center, and commits
	 * the pan at once.
	 */
	private void centerOn(float screenX, float screenY) {
		float boardCenterX = getWidth() / 2;
		float boardCenterY = getHeight() / 2;
		handlePan(boardCenterX - screenX, boardCenterY - screenY);	
		mTranslate.set(mTranslateScratch.x, mTranslateScratch.y);
	}
	
	/**
	 * mDrawing is raised before the post, so isDrawing reports a pending frame until draw clears
	 * it.
	 */
	@Override
	public void postInvalidate() {
		mDrawing = true;		
		super.postInvalidate();
	}
	
	/**
	 * Layers from bottom to top: map tiles, victory cities, the replay or the live game, the
	 * selection wheel, the AI's overlay on AI turns, and the online waiting indicator. Nothing is
	 * drawn while the activity is loading.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (GameActivity.getGameActivity().isLoading())
			return;
	    int animTime = (int) AnimationUtils.currentAnimationTimeMillis();
		// Tiles are laid in one row of MAP_TILE_COUNTX, each scaled by mScale. floor and ceil
		// round each destination outward so neighbouring tiles leave no gaps.
		mScratchRectSrc.set(0, 0, BitmapManager.MAP_TILE_WIDTH, BitmapManager.MAP_TILE_HEIGHT);
		int tiles = BitmapManager.MAP_TILE_COUNTX;
		
		for (int i = 0; i < tiles; i++) {
			float transX = transformX((i % tiles) * BitmapManager.MAP_TILE_WIDTH);
			float transY = transformY((i / tiles) * BitmapManager.MAP_TILE_HEIGHT);
			mScratchRectDst.set((int)Math.floor(transX), (int)Math.floor(transY), (int)Math.ceil(transX + mScale * BitmapManager.MAP_TILE_WIDTH), (int)Math.ceil(transY + mScale * BitmapManager.MAP_TILE_HEIGHT));
			canvas.drawBitmap(GameActivity.getBitmapManager().getMapTile(i), mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		}

		Game game = GameActivity.getGame();
		if (game == null) {
			mDrawing = false;
			return;
		}
		
		drawCities(canvas, game.getBoard().getCities());
		
		Replay replay = GameActivity.getGame().getReplay();
		if (replay.isActive()) {
			replay.draw(canvas);
		} else {
			drawGame(canvas, game);
		}
		
		if (mSelectionWheel != null) {
			mSelectionWheel.draw(canvas);
		}
		if (GameActivity.getGame().getCurrentTurn().isAI()) {
			GameActivity.getAI().draw(canvas);
		}
		if (GameActivity.getGameActivity().isGameOnline()) {
			drawMultiplayerWaiting(canvas);
		}
		
		mDrawing = false;
	}
	
	/**
	 * Hidden during replays and once game over has been sent. The clock background sits at the
	 * view center. Over it spins the working icon while online work is in progress, and otherwise
	 * the clock hand waiting for the other player.
	 */
	private void drawMultiplayerWaiting(Canvas canvas) {
		if (GameActivity.getGame().getReplay().isActive()) {
			return;
		}
		GameOnline gameOnline = GameActivity.getGameActivity().getGameOnline();
		boolean multiplayerWorking = gameOnline.isWorking();
		if ((multiplayerWorking || !gameOnline.isLocalTurn()) && !gameOnline.isGameOverSent()) {
			float centerX = GameActivity.getBoardView().getWidth() / 2;
			float centerY = GameActivity.getBoardView().getHeight() / 2;
			Bitmap bm = GameActivity.getBitmapManager().getUI(BitmapManager.UI_CLOCK_BACKGROUND); 
			Matrix scratchMatrix = BitmapManager.getScratchMatrix(); 
			scratchMatrix.setTranslate(bm.getWidth() / -2, bm.getHeight() / -2);
			scratchMatrix.postTranslate(centerX, centerY);
			canvas.drawBitmap(bm, scratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);
			if (multiplayerWorking) {
				bm = GameActivity.getBitmapManager().getUI(BitmapManager.UI_AI_THINKING);
				scratchMatrix.setTranslate(bm.getWidth() / -2, bm.getHeight() / -2);
				scratchMatrix.postRotate(mMultiWorkingAngle);
				scratchMatrix.postTranslate(centerX, centerY - InterfaceView.getScale() * 0);
				canvas.drawBitmap(bm, scratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);
			} else {
				bm = GameActivity.getBitmapManager().getUI(BitmapManager.UI_CLOCK_PLAY);
				scratchMatrix.setTranslate(bm.getWidth() / -2, bm.getHeight() / -2);
				scratchMatrix.postRotate(mMultiWaitingAngle);
				scratchMatrix.postTranslate(centerX, centerY + InterfaceView.getScale() * 0);
				canvas.drawBitmap(bm, scratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);
			}
		}
	}
	
	/**
	 * Units are drawn in two passes: unselected units per territory beneath the smoke and
	 * particles, then the selected ones on top. A dragged stack therefore stays above everything
	 * except the territories' drawAbove layer and the pan dummy.
	 */
	private void drawGame(Canvas canvas, Game game) {
		drawTerritoryHighlights(canvas);
		Territory[] territories = game.getBoard().getTerritories();
		drawTerritories(canvas, territories);
		
		for (Territory territory : territories) {
			List<Unit> list = territory.getUnits();
			synchronized(list) {
				drawUnits(canvas, list, true);
			}
		}
		drawSmoke(canvas);
		drawParticles(canvas);
		synchronized(mSelectedUnits) {
			drawUnits(canvas, mSelectedUnits, false);
		}
		for (Territory territory : territories) {
			territory.drawAbove(canvas, this);
		}
		mPanDummy.draw(canvas);
	}
	
	/**
	 * Draws each territory whose current highlight is set, using its filter and faded alpha. While
	 * a combat target exists, every territory showing the retreat filter also gets an arrow from
	 * that target.
	 */
	private void drawTerritoryHighlights(Canvas canvas) {
		Territory combatTarget = GameActivity.getInterfaceView().getAttackWindow().getCombatTarget(); 
		for (int i = 0; i < mTerritoryHighlightTarget.length; i++) {
			if (mTerritoryHighlightCurrent[i] != -1) {
				drawTerritoryHighlight(GameActivity.getGame().getBoard().getTerritories()[i], canvas, mColorFilters[mTerritoryHighlightCurrent[i]], (int)mTerritoryHighlightAlpha[i]);			
			}
		}
		if (combatTarget != null)
			for (int i = 0; i < mTerritoryHighlightTarget.length; i++) {
				if (mTerritoryHighlightCurrent[i] == COLOR_FILTER_INDEX_RETREAT) {
					drawRetreatArrow(canvas, combatTarget, GameActivity.getGame().getBoard().getTerritories()[i]);
				}
			}
	}
	
	/**
	 * Only land territories show an allegiance icon, and the current faction's icons are drawn
	 * opaque.
	 */
	private void drawTerritories(Canvas canvas, Territory[] territories) {
		mScratchMatrix.reset();
		for (Territory territory : territories) {
			if (!territory.isWater()) {
				drawAllegiance(canvas, territory, territory.getCurrentFaction().getID(), territory.getCurrentFaction() == GameActivity.getGame().getCurrentTurn());
			}
		}
	}
	
	/**
	 * The icon is picked by adding factionID to the first allegiance asset, so faction IDs follow
	 * the asset order. It is centered on the label, moved down and scaled by mScale. The shared
	 * paint's alpha is reset to 255 because other draws reuse it.
	 */
	public void drawAllegiance(Canvas canvas, Territory territory, int factionID, boolean alphaOn) {
		Bitmap bm = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_RUSSIA + factionID);
		float labelX = transformX(territory.getLabelPosition().x); 
		float labelY = transformY(territory.getLabelPosition().y + ALLEGIANCE_OFFSET_Y); 
		int index = territory.getLabel().indexOf('|');
		// index > 0 excludes both a '|' at position 0 and the -1 returned when there is no '|'.
		if (index > 0) {
			labelY += ALLEGIANCE_OFFSET_2ND_Y * mScale; 
		}
		mScratchMatrix.setTranslate(bm.getWidth() / -2, bm.getHeight() / -2);
		mScratchMatrix.postScale(mScale, mScale);
		mScratchMatrix.postTranslate(labelX, labelY);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(alphaOn ? 255 : 192); 
		canvas.drawBitmap(bm, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);	
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
	}
	
	/**
	 * Points an arrow from the combat target's label toward the retreat target's label. When the
	 * labels are more than 1800 board units apart horizontally, the retreat point is shifted by
	 * one board width so the arrow takes the wrapped direction. Closer labels shrink the arrow:
	 * with a 64-high bitmap the pad is 128, and labels 64 apart draw it at half of mScale.
	 */
	private void drawRetreatArrow(Canvas canvas, Territory combatTarget, Territory retreatTarget) {
		Bitmap bm = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_RETREAT_ARROW);
		float combatTargetX = combatTarget.getLabelPosition().x;
		float combatTargetY = combatTarget.getLabelPosition().y;
		float retreatTargetX = retreatTarget.getLabelPosition().x; 
		float retreatTargetY = retreatTarget.getLabelPosition().y;
		if (combatTargetX - retreatTargetX > 1800f) {
			retreatTargetX += Board.SIZE_WIDTH;
		} else if (combatTargetX - retreatTargetX < -1800f) {
			retreatTargetX -= Board.SIZE_WIDTH;
		}
		int totalPad = bm.getHeight() + RETREAT_ARROW_PAD;
		float angle = (float)Math.toDegrees(Util.angle(combatTargetX, combatTargetY, retreatTargetX, retreatTargetY));
		float distance = Util.distance(combatTargetX, combatTargetY, retreatTargetX, retreatTargetY);
		if (distance > totalPad)
			distance = totalPad;
		float scale = mScale * (distance / totalPad);
		mScratchMatrix.reset();
		mScratchMatrix.setTranslate(bm.getWidth() / -2, -totalPad);
		mScratchMatrix.postRotate(angle);
		mScratchMatrix.postScale(scale, scale);
		mScratchMatrix.postTranslate(transformX(combatTargetX), transformY(combatTargetY));
		canvas.drawBitmap(bm, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);	
	}
	
	/**
	 * The selection bitmap is stretched to twice its size times mScale from its stored location.
	 * The filter and alpha are set on the shared paint and reset afterwards.
	 */
	private void drawTerritoryHighlight(Territory territory, Canvas canvas, LightingColorFilter colorFilter, int alpha) {
		Bitmap bm = GameActivity.getBitmapManager().getSelection(territory.getIndex());
		Point point = GameActivity.getBitmapManager().getSelectionLocation(territory.getIndex());
		mScratchRectSrc.set(0, 0, bm.getWidth(), bm.getHeight());
		int transX = (int)transformX(point.x);
		int transY = (int)transformY(point.y);
		mScratchRectDst.set(transX, transY, transX + (int)(bm.getWidth() * mScale * 2), transY + (int)(bm.getHeight() * mScale * 2));
		PaintShop.BITMAP_RESAMPLED_PAINT.setColorFilter(colorFilter);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(alpha);
		canvas.drawBitmap(bm, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		PaintShop.BITMAP_RESAMPLED_PAINT.setColorFilter(null);
	}

	private void drawSmoke(Canvas canvas) {
		Iterator<Smoke> iter = mSmoke.iterator();
		while (iter.hasNext()) {
			iter.next().draw(canvas);
		}
	}

	private void drawParticles(Canvas canvas) {
		Iterator<Particle> iter = mParticles.iterator();
		while (iter.hasNext()) {
			iter.next().draw(canvas);
		}
	}
	
	/**
	 * Each stack is drawn once, after its last unit has been seen, so units of one type, owner and
	 * draw location must sit next to each other in the list. duplicates counts the stack size, and
	 * the last argument is DRAW_FLAG_PATH for units inside a stack and DRAW_FLAG_ALL for the unit
	 * that closes it, each without the path flag while a selection wheel is open.
	 * The text size is set even for an empty list, because the stack counts drawn by the units use
	 * this paint.
	 */
	private void drawUnits(Canvas canvas, List<Unit> list, boolean skipSelected) {
		// Trace for [A1, A2, B], where A1 and A2 form one stack. A1 matches itself and is first,
		// so nothing is drawn. A2 draws A1 with count 1 and the path flag. B draws A2 with count 2
		// and all flags, and after the loop B is drawn with count 1.
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_SMALL * mScale);
		if (list.size() == 0)
			return;
		int duplicates = 0;
		Unit unitLast = list.get(0);
		// A stack is drawn with its count once the next unit no longer belongs to it
		for (Unit unit : list) {
			// In the first pass selected units are skipped because the second pass draws them on
			// top.
			if (unit.isSelected() && skipSelected)
				continue;
			if (unit.getType() == unitLast.getType() && unit.getOwner() == unitLast.getOwner() && unit.sameDrawLocation(unitLast)) {
				if (unit != list.get(0) && (unitLast.isSelected() == false || skipSelected == false)) {
					unitLast.draw(canvas, this, duplicates, Unit.DRAW_FLAG_PATH - (mSelectionWheel == null ? 0 : Unit.DRAW_FLAG_PATH));
				}
			} else {
				if (unitLast.isSelected() == false || skipSelected == false) {
					unitLast.draw(canvas, this, duplicates, Unit.DRAW_FLAG_ALL - (mSelectionWheel == null ? 0 : Unit.DRAW_FLAG_PATH));
				}
				duplicates = 0;
			}
			duplicates++;
			unitLast = unit;
		}
		if (unitLast.isSelected() && skipSelected)
			return;
		unitLast.draw(canvas, this, duplicates, Unit.DRAW_FLAG_ALL - (mSelectionWheel == null ? 0 : Unit.DRAW_FLAG_PATH));
	}
	
	/**
	 * Only cities that count for the current victory mode get the icon, centered on the label at a
	 * quarter of mScale.
	 */
	private void drawCities(Canvas canvas, City[] cities) {
		Victory victory = GameActivity.getGame().getVictory();
		Bitmap bm = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_CITY_VICTORY);
		
		for (City city : cities) {
			if (victory.getMode().isVictoryCity(city) == false)
				continue;
			float labelX = transformX(city.getLabelPosition().x); 
			float labelY = transformY(city.getLabelPosition().y); 
			mScratchMatrix.reset();
			mScratchMatrix.setTranslate(bm.getWidth() / -2, bm.getWidth() / -2);
			mScratchMatrix.postScale(mScale / 4, mScale / 4);
			mScratchMatrix.postTranslate(labelX, labelY);
			canvas.drawBitmap(bm, mScratchMatrix, PaintShop.BITMAP_RESAMPLED_PAINT);	
		}
	}
	
	public float getScale() { return mScale; }
	public int getUnitArrowOffset() { return mUnitArrowOffset; }
	public ConcurrentLinkedQueue<Particle> getParticles() { return mParticles; } 
	public ConcurrentLinkedQueue<Smoke> getSmoke() { return mSmoke; } 
	
	/**
	 * Maps a board x to a screen x with wrapping. A point more than cyclePad past the view's right
	 * edge moves back one scaled board width, and one more than cyclePad left of the view moves
	 * forward. With a 1000-wide view and a scaled board 3000 wide, cyclePad is 1000, so x = 2500
	 * is drawn at -500.
	 */
	public float transformX(float x) {
		x = x * mScale + mTranslateScratch.x;
		float cyclePad = (mScale * Board.SIZE_WIDTH - getWidth()) / 2;
		
		if (x > getWidth() + cyclePad) {
			x -= mScale * Board.SIZE_WIDTH;
		}
		if (x < -1 * cyclePad) {
			x += mScale * Board.SIZE_WIDTH;
		}
		return x;
	}
	
	public float transformY(float y) {
		return y * mScale + mTranslateScratch.y;
	}
	
	/**
	 * Inverse of transformX for hit tests. A negative result gets one board width added, so screen
	 * points left of the board's start map into the repeated copy.
	 */
	public float reverseTransformX(float x) {
		x = (x - mTranslateScratch.x) / mScale;
		if (x < 0) {
			x += Board.SIZE_WIDTH;
		}
		return x;
	}

	/**
	 * With forceWrap, one board width is added unconditionally instead of only to negative
	 * results.
	 */
	public float reverseTransformX(float x, boolean forceWrap) {
		x = (x - mTranslateScratch.x) / mScale;
		if (forceWrap) {
			x += Board.SIZE_WIDTH;
		}
		return x;
	}

	/**
	 * The vertical axis never wraps.
	 */
	public float reverseTransformY(float y) {
		y = (y - mTranslateScratch.y) / mScale;
		return y;
	}
	
	/**
	 * Builds a screen path through the first count board points. count must be at least 1 and no
	 * larger than the list.
	 */
	public void transformPath(List<PointF> points, int count, Path path) {
		path.reset();
		float px = transformX(points.get(0).x);
		float py = transformY(points.get(0).y);
		path.moveTo(px, py);
		float x,y ,dx;
		for (int i = 1; i < count; i++) {
			x = transformX(points.get(i).x);
			y = transformY(points.get(i).y); 
			dx = px - x;
			path.lineTo(x, y);
			// A segment crossing the wrapped board edge is also drawn from the other side
			if (Math.abs(dx) > (Board.SIZE_WIDTH * mScale / 2)) {
				// On a board 3000 wide at scale 1, a step from px 2900 to x 100 gives dx 2800,
				// which exceeds 1500. A second segment then starts at 2900 - 3000 = -100 and runs
				// to 100.
				path.moveTo((dx < 0 ? 1 : -1) * (Board.SIZE_WIDTH * mScale) + px, py);
				path.lineTo(x, y);
			}
			px = x;
			py = y;
		}
	}
	
	/**
	 * Clamps a board point's y into [border, SIZE_HEIGHT - border]; x is left alone because the
	 * board wraps sideways.
	 */
	public void borderLimit(PointF point, int border) {
		if (point.y < border) {
			point.y = border;
		}
		if (point.y + border > Board.SIZE_HEIGHT) {
			point.y = Board.SIZE_HEIGHT - border;
		}
	}	

	
	/**
	 * Leaving the reinforce stage also clears the reinforcement flag, so the new units become
	 * ordinary units.
	 */
	public void beforeStageChanged(int oldStage) {
		// Each stage handled here drops the selection before the stage changes.
		if (oldStage == Game.STAGE_STRIKE) {
			clearSelectedUnits();
		} else if (oldStage == Game.STAGE_MANEUVER) {
			clearSelectedUnits();
		} else if (oldStage == Game.STAGE_REINFORCE){
			clearSelectedUnits();
			synchronized(mNewUnits) {
				for (Unit unit : mNewUnits) {
					unit.setReinforcement(false);
				}
				mNewUnits.clear();
			}
		}
	}
	
	/**
	 * Entering the maneuver stage unmarks every combat and feeds each change into the game's count
	 * of required combats. The purchase stage starts with a pan to the current faction's capital,
	 * while every other stage refreshes the highlights.
	 */
	public void afterStageChanged(int stage) {
		if (stage == Game.STAGE_MANEUVER) {
			Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
			for (Territory territory : territories) {
				int combatAdjust = territory.setMarkedForCombat(false);
				if (combatAdjust != 0) {
					// adjustCombatRequired receives true for a positive change and false for a
					// negative one.
					GameActivity.getGame().adjustCombatRequired(territory, combatAdjust > 0 ? true : false);
				}
			}
		}
		if (stage == Game.STAGE_INCOME) {
			// Entering the income stage closes any open selection wheel.
			if (mSelectionWheel != null) {
				mSelectionWheel.wheelCancel();
			}
		}
		
		if (stage == Game.STAGE_PURCHASE) {
			cityPan(GameActivity.getGame().getCurrentTurn());
		} else {
			resyncTerritoryHighlights();
		}
	}
	
	/**
	 * Starts a zoom-out to the minimum scale, carried out by resetScaleUpdate. The rate scales
	 * with the current zoom: from scale 2 with minimum 0.5 it is 0.0005 * 4 = 0.002 per ms,
	 * reaching the minimum after 750 ms.
	 */
	private void resetZoom() {
		mResetScale = true;
		mResetZoomSpeed = RESET_ZOOM_SPEED * (mScaleListener.getScale() / mScaleListener.getMinimumScale());
	}
	
	/**
	 * Called with the elapsed milliseconds to step timers, fades, effects, the pan dummy and the
	 * wheel.
	 */
	public void update(int delta) {
		mUnitArrowOffsetTimer -= delta;
		if (mUnitArrowOffsetTimer < 0) {
			mUnitArrowOffset = (mUnitArrowOffset + 1) % UNIT_ARROW_OFFSET_MAX;
			mUnitArrowOffsetTimer = UNIT_ARROW_OFFSET_TIMER;
		}
		if (mResetScale) {
			resetScaleUpdate(delta);
		}
		// The resync fires only on the step where the timer crosses zero; a timer at 0 stays idle.
		if (mResyncTimer > 0) {
			mResyncTimer -= delta;
			if (mResyncTimer <= 0) {
				resyncTerritoryHighlights();
			}
		}
		
		mPanDummy.update(delta);
		// Only reinforcements without a territory yet are updated here.
		synchronized(mNewUnits){
			for (Unit unit : mNewUnits){
				if (unit.getTerritory() == null)
					unit.update(delta);
			}
		}
		
		// A cleared target fades the current highlight out and then drops it to -1. A set target
		// switches the current filter at once and fades in, capped at 254.1, which draws as 254.
		for (int i = 0; i < mTerritoryHighlightTarget.length; i++) {
			if (mTerritoryHighlightTarget[i] == -1 && mTerritoryHighlightCurrent[i] == -1) {
				continue;
			} else if (mTerritoryHighlightTarget[i] == -1) {
				mTerritoryHighlightAlpha[i] -= delta * TERRITORY_HIGHLIGHT_SPEED;
				if (mTerritoryHighlightAlpha[i] <= 0f) {
					mTerritoryHighlightAlpha[i] = 0f;
					mTerritoryHighlightCurrent[i] = -1;
				} 
			} else {
				mTerritoryHighlightCurrent[i] = mTerritoryHighlightTarget[i];
				mTerritoryHighlightAlpha[i] += delta * TERRITORY_HIGHLIGHT_SPEED;
				if (mTerritoryHighlightAlpha[i] >= 254f) {
					mTerritoryHighlightAlpha[i] = 254.1f;
				}
			}
		}
		
			
		for (Iterator<Smoke> iter = mSmoke.iterator(); iter.hasNext();) {
			Smoke smoke = iter.next();
			if (smoke.update(delta) == false) {
				iter.remove();
			}
		}
		for (Iterator<Particle> iter = mParticles.iterator(); iter.hasNext();) {
			Particle particle = iter.next();
			if (particle.update(delta) == false) {
				iter.remove();
			}
		}
		
		if (mSelectionWheel != null) {
			mSelectionWheel.update(delta);
		}
		
		// The working angle always advances. The waiting angle moves only once the pause has run
		// out, and each full turn restarts the pause.
		mMultiWaitingPause -= delta;
		mMultiWorkingAngle = (mMultiWorkingAngle + (delta * MULTI_WORKING_ROTATION_SPEED)) % 360;
		if (mMultiWaitingPause < 0) {
			mMultiWaitingAngle += delta * MULTI_WAIT_ROTATION_SPEED;
			if (mMultiWaitingAngle > 360) {
				mMultiWaitingAngle = 0;
				mMultiWaitingPause = MULTI_WAIT_ROTATION_PAUSE;
			}
		}
		
	}
	
	/**
	 * Shrinks the scale linearly around the pan target's screen position. The scratch x is first
	 * reset to the committed x, so transformX of the target ignores any uncommitted horizontal
	 * offset. On reaching the minimum, the scale is clamped there and the reset stops.
	 */
	private void resetScaleUpdate(int delta) {
		float nextScale = mScaleListener.getScale() - (mResetZoomSpeed * delta);
		
		mTranslateScratch.x = mTranslate.x;
		if (nextScale <= mScaleListener.getMinimumScale()) {
			nextScale = mScaleListener.getMinimumScale();
			mResetScale = false; 
		}
		mScaleListener.setScale(nextScale, (int)transformX(mPanDummy.getTarget().x), (int)transformY(mPanDummy.getTarget().y));
	}
	
	/**
	 * Removes the casualties and passes the casualty list and the removed units to
	 * createSmokeStacks. Each removed unit then releases its landing requirement if it is an air
	 * unit, is recorded in the replay as destroyed, and is reported to achievements.
	 */
	public static void clearCasualties(Territory combatTarget, List<Unit> casualties) {
		final List<Unit> remove = Unit.removeCasualties(casualties);
		GameActivity.getBoardView().createSmokeStacks(casualties, remove);
		for(Unit unit : remove) {
			if (unit.isAirType()) {
				GameActivity.getGame().adjustLandingRequired(unit, false);
			}
			GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventDestroy(unit.getID()));
			Achievements.onClearCasualty(unit);
		}
	}
	
	/**
	 * Removes one casualty from the territory, records it and reports it. An uncargoed casualty
	 * gets an explosion and smoke only when Unit.containsAt finds no match for it among the
	 * territory's units.
	 */
	public static void clearCasualty(Territory combatTarget, Unit casualty) {
		combatTarget.removeUnit(casualty);
		GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventDestroy(casualty.getID()));
		Achievements.onClearCasualty(casualty);
		if (casualty.isCargo() == false) {
			List<Unit> list = combatTarget.getUnits();
			synchronized(list) {
				if (Unit.containsAt(list, casualty) == false)
					GameActivity.getBoardView().createSmokeSingle(GameActivity.getBoardView().getParticles(), GameActivity.getBoardView().getSmoke(), casualty);
			}
		}
	}
	
	/**
	 * Keeps the removed units for which Unit.containsAt finds no match in remaining, then makes
	 * one effect per draw location among them.
	 */
	private void createSmokeStacks(List<Unit> remaining, List<Unit> removed) {
		List<Unit> obliterated = new ArrayList<Unit>();
		for (Unit unit : removed) {
			if (Unit.containsAt(remaining, unit) == false) {
				obliterated.add(unit);
			}
		}
		createSmokeStacks(obliterated);
	}
	/**
	 * An explosion at the casualty's draw location, plus ripples on water or smoke on land.
	 */
	public void createSmokeSingle(ConcurrentLinkedQueue<Particle> particles, ConcurrentLinkedQueue<Smoke> smoke, Unit casualty) {
		Particle.createExplosion(particles, casualty.getDrawLocation().x, casualty.getDrawLocation().y, 96, 0.05f, Color.YELLOW, 0xFF0000);
		if (casualty.getDrawTerritory().isWater()) {
			smoke.add(new Ripples(casualty.getDrawLocation()));
		} else {
			smoke.add(new Smoke(casualty.getDrawLocation()));
		}
	}
	
	/**
	 * Makes one effect per run of units sharing a draw location, so units at the same spot must be
	 * adjacent. Locations [L1, L1, L2, L1], for example, produce three effects.
	 */
	public void createSmokeStacks(List<Unit> casualties) {
		if (casualties.size() == 0)
			return;
		Unit unitLast = casualties.get(0);
		for (Unit unit : casualties) {
			if (!unit.sameDrawLocation(unitLast)) {
				createSmokeSingle(mParticles, mSmoke, unitLast);
			}
			unitLast = unit;
		}
		createSmokeSingle(mParticles, mSmoke, unitLast);
	}
	/**
	 * Applies the wheel's choice: the chosen units become the selection and move to the wheel's
	 * board location, drawn in the territory under it. getTerritoryAt expects screen coordinates,
	 * so the location is transformed first. With nothing chosen, the wheel still closes but no
	 * target is set.
	 */
	public void wheelOkay(List<Unit> selected) {
		unitsSelected(selected, GameActivity.getGame().getCurrentTurn());
		PointF location = mSelectionWheel.getLocation();
		mSelectionWheel = null;
		Territory newTarget = getTerritoryAt(transformX(location.x), transformY(location.y));
		synchronized(mSelectedUnits) {
			if (mSelectedUnits.size() == 0)
				return;
			for (Unit unit : mSelectedUnits) {
				unit.setDrawLocation(location.x, location.y);
				unit.setDrawTerritory(newTarget, false);
				unit.onRelease();
			}
		}
		setTargetTerritory(newTarget);
	}
	
	public void wheelCancel() {
		mSelectionWheel = null;
	}
	
	/**
	 * Sorting after every add keeps the selection in Unit's natural order, which matters because
	 * drawUnits only merges neighbouring units into a stack.
	 */
	public void addToSelected(Unit unit) {
		synchronized(mSelectedUnits) {
			mSelectedUnits.add(unit);
			Collections.sort(mSelectedUnits);
		}
	}
	
	/**
	 * Moves the current faction's attacking units that can retreat into target, except air units,
	 * which are left as they are. Consecutive units of one type share a snap point, recomputed
	 * whenever the type changes. Units that cannot retreat stay, and the combat counts as finished
	 * only if none of them is hostile to the combat target. At least one attacking unit is
	 * required.
	 */
	public void handleRetreat(Territory target) {
		Territory combatTarget = GameActivity.getInterfaceView().getAttackWindow().getCombatTarget();
		List<Unit> units = combatTarget.getAttackingUnits(GameActivity.getGame().getCurrentTurn(), new ArrayList<Unit>()); 
		List<Unit> remaining = new ArrayList<Unit>();
		
		PointF snapPoint = units.get(0).getAutomaticLocation(target);
		int lastUnitType = units.get(0).getType();
		for (Unit unit : units) {
			if (unit.canRetreat()) {
				if (!unit.isAirType()) {
					if (unit.getType() != lastUnitType) { 
						snapPoint = unit.getAutomaticLocation(target);
					}
					unit.retreatTo(target, snapPoint);
					unit.battleReset();
					lastUnitType = unit.getType();
				}
			} else {
				remaining.add(unit);
			}
		}
		boolean combatComplete = true;
		for (Unit unit : remaining) {
			if (combatTarget.isHostile(unit)) {
				combatComplete = false;
				break;
			}
		}
		GameActivity.getInterfaceView().getAttackWindow().launchRetreatOver(combatComplete, remaining);
		synchronized(mRetreatTargets) {
			mRetreatTargets.clear();
		}
		resyncTerritoryHighlights();
	}
	
	/**
	 * Collects the distinct retreat targets of units that can retreat, air units excluded, and
	 * refreshes the highlights. The returned list is the live field.
	 */
	public List<Territory> markRetreatTargets(List<Unit> units) {
		Territory retreatTarget;
		synchronized(mRetreatTargets) {
			mRetreatTargets.clear();
			for (Unit unit : units) {
				if (unit.canRetreat() && !unit.isAirType()) {
					retreatTarget = unit.getRetreatTarget();
					if (mRetreatTargets.contains(retreatTarget) == false) {
						mRetreatTargets.add(retreatTarget);
					}
				}
			}
		}
		resyncTerritoryHighlights();
		return mRetreatTargets;
	}
	
	public List<Territory> getRetreatTargets() {
		return mRetreatTargets;
	}
	
	/**
	 * Adds highlights without clearing others. A territory holding the faction's units, or land it
	 * owns, gets the faction's filter, or the water filter on water. The timer reverts to the
	 * normal highlights after RESYNC_FACTION_HIGHLIGHT_TIMER ms.
	 */
	public void markFactionHighlight(Faction faction) {
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for (Territory territory : territories) {
			if (territory.hasUnitOf(faction) || !territory.isWater() && territory.getCurrentFaction() == faction) {
				if (territory.isWater()) {
					mTerritoryHighlightTarget[territory.getIndex()] = COLOR_FILTER_INDEX_REINFORCE_WATER;
				} else {
					mTerritoryHighlightTarget[territory.getIndex()] = COLOR_FILTER_INDEX_FACTION_OFFSET + faction.getID();
				}
			}
		}		
		mResyncTimer = RESYNC_FACTION_HIGHLIGHT_TIMER;
	}
	
	/**
	 * Marks a territory white, or clears it when cancel is set; the next resyncTerritoryHighlights
	 * overwrites it.
	 */
	public void markAIHighlight(Territory target, boolean cancel) {
		mTerritoryHighlightTarget[target.getIndex()] = cancel ? -1 : COLOR_FILTER_INDEX_WHITE;
	}
	
	/**
	 * Rebuilds every highlight target from scratch. Later writes override earlier ones, so the
	 * priority from lowest to highest is: drag targets (white), then the combat target, then
	 * retreat targets, then the factory highlights of the reinforce stage.
	 */
	public void resyncTerritoryHighlights() {
		for (int i = 0; i < mTerritoryHighlightTarget.length; i++) {
			mTerritoryHighlightTarget[i] = -1;
		}
		if (mDragTargets.size() > 0) {
			synchronized(mDragTargets) {
				for (Territory territory : mDragTargets) {
					Log.v("war", "dragTarget = " + territory); 
					mTerritoryHighlightTarget[territory.getIndex()] = COLOR_FILTER_INDEX_WHITE;
				}
			}
		}
		Territory combatTarget = GameActivity.getInterfaceView().getAttackWindow().getCombatTarget();
		if (combatTarget != null) {
			mTerritoryHighlightTarget[combatTarget.getIndex()] = COLOR_FILTER_INDEX_COMBAT;
		}
		synchronized(mRetreatTargets) {
			for (Territory territory : mRetreatTargets) {
				mTerritoryHighlightTarget[territory.getIndex()] = COLOR_FILTER_INDEX_RETREAT;					
			}
		}
		// In the reinforce stage, each territory passing canFactory(..., false) is highlighted. It
		// gets the reinforce or water filter when canFactory(..., true) also holds, and index 36
		// otherwise.
		if (GameActivity.getGame().getCurrentStage() == Game.STAGE_REINFORCE) {
			boolean highlight;
			Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
			for (Territory territory : territories) {
				if (territory.canFactory(GameActivity.getGame().getCurrentTurn(), false)) {
					highlight = territory.canFactory(GameActivity.getGame().getCurrentTurn(), true);
					int value = 0;
					if (highlight) {
						value = territory.isWater() ? COLOR_FILTER_INDEX_REINFORCE_WATER : COLOR_FILTER_INDEX_REINFORCE;
					} else {
						value = COLOR_FILTER_INDEX_REINFORCE_FULL;					
					}
					mTerritoryHighlightTarget[territory.getIndex()] = value;
				}
			}
		}
	}	
	
	/**
	 * Saves five ints and then the scale listener's data. The scale is stored times 1000, so
	 * 1.2345 restores as 1.234, and the translations lose their fractions.
	 */
	@Override
	public void onSave(List<Integer> outData) {
		outData.add((int)mTranslate.x);
		outData.add((int)mTranslate.y);
		outData.add((int)mTranslateScratch.x);
		outData.add((int)mTranslateScratch.y);
		outData.add((int)(mScale * 1000));
		mScaleListener.onSave(outData);
	}
	/**
	 * Reads in the same order as onSave and returns the index after the last value read, for the
	 * next Saveable.
	 */
	@Override
	public int onRestore(int[] inData, int index) {
		mTranslate.set(inData[index++], inData[index++]);
		mTranslateScratch.set(inData[index++], inData[index++]);
		mScale = inData[index++] / 1000f;
		index = mScaleListener.onRestore(inData, index);
		return index;
	}
}
