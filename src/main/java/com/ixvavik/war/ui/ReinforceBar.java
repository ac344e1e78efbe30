/*
 * Shows a strip of unit-type blocks that drives two game stages. In the purchase stage, a vertical
 * drag on a block changes how many units of that type are bought. In the reinforce stage, a drag
 * out of a block creates a new unit and passes the gesture to the board view for placement. draw
 * lays the blocks out and records each block's rectangle in mPlacementBounds, which the reinforce
 * touch code hit-tests, so hits follow the last drawn layout. update is driven by an outside tick
 * and slides the bar down out of view when it is hidden or while a dragged unit hovers over it.
 */
package com.ixvavik.war.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixvavik.war.R;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Battleship;
import com.ixvavik.war.unit.Bomber;
import com.ixvavik.war.unit.Carrier;
import com.ixvavik.war.unit.Destroyer;
import com.ixvavik.war.unit.Fighter;
import com.ixvavik.war.unit.Infantry;
import com.ixvavik.war.unit.Submarine;
import com.ixvavik.war.unit.Tank;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.Locale;

public class ReinforceBar extends ImageView {
	
	public ReinforceBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReinforceBar(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Size is fixed on the first pass after the interface scale is known; the placement
		// rectangles are also created here, so draw and touch handling need a measure pass first.
		if(!mMeasured && InterfaceView.isScaled()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// The layout width is treated as one block, so the bar is that width times the number
			// of unit types.
			mScaledWidth = (int)(getMeasuredWidth() * Unit.TYPE_COUNT * InterfaceView.getScale());
			mScaledHeight = (int)(getMeasuredHeight() * InterfaceView.getScale());
			
			mMeasured = true;
			mVisible = true;
			
			for(int i = 0; i < mPlacementBounds.length; i++) {
				mPlacementBounds[i] = new Rect();
			}
		}
		setMeasuredDimension(mScaledWidth, mScaledHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning false while hidden or locked leaves the event unconsumed; any stage other than
		// purchase or reinforce still consumes it.
		if(!mVisible || GameActivity.getInterfaceView().isTouchLocked()) return false;
		Game game = GameActivity.getGame();
		if(game.getCurrentStage()==Game.STAGE_PURCHASE)
		{
			return handlePurchase(e, game);
		}
		else if(game.getCurrentStage()==Game.STAGE_REINFORCE)
		{
			return handleReinforce(e, game);
		}
		return true;
	}
	
	private boolean handlePurchase(MotionEvent e, Game game) {
		int purchaseDifference;
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			mDragDown.set((int)e.getX(), (int)e.getY());
			// The block under the finger is its column share of the width: a 900 pixel bar with
			// TYPE_COUNT 9 and a touch at x 250 picks type 2.
			mDragType = (int)Math.floor((float)mDragDown.x / getWidth() * Unit.TYPE_COUNT);
			mDragCount = game.getAvailableUnitCount(mDragType);
			// mLastCount counts the units this drag has added so far, so each move applies only
			// the change since the previous move.
			mLastCount = 0;
		}
		else if(e.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Every 64 scaled pixels dragged upward is one unit, and dragging down removes units:
			// with scale 1 and the finger 150 pixels up, two units are wanted, and if one was
			// already added the difference is 1.
			purchaseDifference = (int)((mDragDown.y-e.getY())/(64*InterfaceView.getScale())) - mLastCount;
			if(purchaseDifference > 0 && !game.canAfford(mDragType, purchaseDifference)) {
				// An unaffordable increase is replaced by the number of units the available
				// credits cover, credits divided by cost.
				purchaseDifference = (int)Math.floor(game.getAvailableCredits() / Unit.getCost(mDragType));
			}
			int count = mDragCount + mLastCount + purchaseDifference;
			// The count never drops below zero, though mLastCount still records the full drag.
			if(count <= 0) {
				count = 0;
			}
			mLastCount += purchaseDifference;
			// A banner with the new count and the faction's piece appears only when the count
			// actually changes.
			if(count != game.getAvailableUnitCount(mDragType)) {
				Bitmap banner = GameActivity.getBitmapManager().getPiece(game.getCurrentTurn().getID(), mDragType);
				GameActivity.getInterfaceView().getAnnouncement().doAnnouncement(count+"", banner, 1000);
			}
			game.setAvailableUnitCount(mDragType, count, true);
			GameActivity.getInterfaceView().getPlayerTable().postInvalidate();
			GameActivity.getInterfaceView().getUnitTable().postInvalidate();
			postInvalidate();
		}
		return true;
	}
	
	private boolean handleReinforce(MotionEvent e, Game game) {
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			// A press outside every block returns false, so under Android's touch rules the rest
			// of that gesture does not reach this view.
			mDragType = getPlacementBounds((int)e.getX(), (int)e.getY());
			if(mDragType == -1) {
				return false;
			}
			mDragCount = game.getAvailableUnitCount(mDragType);
		}
		else if(e.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(mDragCount==0 || mDragType == -1) return false;
			// The unit is created on the first move rather than on press, so a tap places nothing;
			// reinforcementAdded moves it from available to placed right away.
			if(mDragUnit == null) {
				mDragUnit = newUnit(game.getCurrentTurn(), mDragType, Unit.nextID());
				mDragUnit.updateRollValue(true);
				GameActivity.getBoardView().onNewUnit(mDragUnit);
				reinforcementAdded(mDragUnit);
				mDragOut = false;
			}
			// Positions are shifted by the view's left and top so the board receives them in
			// parent coordinates.
			GameActivity.getBoardView().onScroll(0, 0, (int)(e.getX() + getLeft()), (int)(e.getY() + getTop()));
			
			mDragIntercept = getPlacementBounds((int)e.getX(), (int)e.getY()) != -1;
			// mDragOut latches once the finger leaves the bar; after that, mDragIntercept is true
			// only while the finger is back over a block, which makes update slide the bar partly
			// away.
			if(!mDragIntercept && !mDragOut) {
				mDragOut = true;
			}
			mDragIntercept = mDragIntercept && mDragOut;
		}
		else if(e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) 
		{
			if(mDragType == -1) {
				return false;
			}
			GameActivity.getBoardView().onUp((int)(e.getX() + getLeft()), (int)(e.getY() + getTop()));
			// Clearing the unit lets the next drag create a fresh one.
			mDragUnit = null;
		}
		return true;
	}
	
	private int getPlacementBounds(int x, int y) {
		// Returns the first block whose rectangle holds the point; rectangles cleared to zero size
		// hold nothing.
		for(int i = 0; i < mPlacementBounds.length; i++) {
			if(mPlacementBounds[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}
	
	
	public static Unit newUnit(Faction owner, int type, int id) {
    	Unit u;
    	// Maps a type constant to its unit class, built with a null second argument; an unknown
    	// type gives null.
    	switch(type) {
    	case Unit.TYPE_INFANTRY:
    		u = new Infantry(id, null, owner);
    		break;
    	case Unit.TYPE_TANK:
    		u = new Tank(id, null, owner);
    		break;
    	case Unit.TYPE_FIGHTER:
    		u = new Fighter(id, null, owner);
    		break;
    	case Unit.TYPE_BOMBER:
    		u = new Bomber(id, null, owner);
    		break;
    	case Unit.TYPE_SUBMARINE:
    		u = new Submarine(id, null, owner);
    		break;
    	case Unit.TYPE_TRANSPORT:
    		u = new Transport(id, null, owner);
    		break;
    	case Unit.TYPE_DESTROYER:
    		u = new Destroyer(id, null, owner);
    		break;
    	case Unit.TYPE_CARRIER:
    		u = new Carrier(id, null, owner);
    		break;
    	case Unit.TYPE_BATTLESHIP:
    		u = new Battleship(id, null, owner);
    		break;
    	default:
    		u = null;
    	}
    	return u;
    }
	
	public void update(int delta) {
		// A hidden bar slides to the full offset, a bar under a dragged unit slides to the partial
		// offset, and otherwise the bar slides back to zero.
		if(!mVisible) {
			slideHide(delta, 1, PLACEMENT_SLIDE_AMOUNT_FULL);
		} else {
			if(mDragUnit != null && mDragIntercept) {
				
				slideHide(delta, 1, PLACEMENT_SLIDE_AMOUNT);
				
			} else {
				
				slideHide(delta, -1, 0);
			}
		}
	}
	
	/**
	 * Moves mSlideAmount toward max by PLACEMENT_SLIDE_SPEED per unit of delta and clamps at max;
	 * a delta of 16 adds 28 after truncation to int. Redraws are posted only while it is moving.
	 */
	private void slideHide(int delta, int sign, int max) {
		if(sign == 1 && mSlideAmount < max) {
			mSlideAmount += delta * PLACEMENT_SLIDE_SPEED;
			if(mSlideAmount > max) mSlideAmount = max;
			postInvalidate();
		} else if(sign == -1 && mSlideAmount > max) {
			mSlideAmount -= delta * PLACEMENT_SLIDE_SPEED;
			if(mSlideAmount < max) mSlideAmount = max;
			postInvalidate();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn while a replay is active.
		if(GameActivity.getGame().getReplay().isActive()) return;
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		
		canvas.translate(0, mSlideAmount*InterfaceView.getScale());
		
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * InterfaceView.getScale());
		PaintShop.UI_GENERAL_PAINT_SHADOW.setTextSize(PaintShop.TEXT_SIZE_MEDIUM * InterfaceView.getScale());
		int index = 0;
		// From the reinforce stage on, only types with available or placed units are drawn, and
		// the first block starts at half the unused width: blocks 100 wide, 9 types and 4 shown
		// start at x 250.
		if(GameActivity.getGame().getCurrentStage() >= Game.STAGE_REINFORCE) {
			//center the blocks that will be displayed this turn
			float barSlideWidth = GameActivity.getBitmapManager().getUI(BitmapManager.UI_REINFORCE_BAR_MOVE).getWidth();
			float barIntendedWidth = 0;
			for(int i = 0; i < Unit.TYPE_COUNT; i++) {
				if(GameActivity.getGame().getAvailableUnitCount(i) + GameActivity.getGame().getPlacedUnitCount(i) > 0) {
					barIntendedWidth += barSlideWidth;
				}
			}
			index = (int)((barSlideWidth * Unit.TYPE_COUNT - barIntendedWidth) / 2.0f);
		}
		for(int i = 0; i < Unit.TYPE_COUNT; i++) {
			index = drawUnitBlock(canvas, i, index);
		}
		
		canvas.restore();
	}
	
	private int drawUnitBlock(Canvas canvas, int unitType, int index)
	{
		int count = GameActivity.getGame().getAvailableUnitCount(unitType);
		// In the purchase stage an empty type is still drawn but loses its hit rectangle; later
		// stages skip types with nothing left or placed and return the start position unchanged.
		if(GameActivity.getGame().getCurrentStage() == Game.STAGE_PURCHASE) {
			if(count==0){
				mPlacementBounds[unitType].set(0, 0, 0, 0);
			}
		} else if(GameActivity.getGame().getCurrentStage() >= Game.STAGE_REINFORCE) {
			if(count==0 && GameActivity.getGame().getPlacedUnitCount(unitType)==0) {
				return index;
			}
		}
		
		
		Bitmap background = GameActivity.getBitmapManager().getUI(
				GameActivity.getGame().getCurrentStage() >= Game.STAGE_REINFORCE ? BitmapManager.UI_REINFORCE_BAR_MOVE
				: BitmapManager.UI_REINFORCE_BAR_SLIDE);
		float scale = InterfaceView.getScale();
		int x = index;
		int y = 0;
		
		mScratchRectSrc.set(0, 0, background.getWidth(), background.getHeight());
		mScratchRectDst.set(x, y, x + background.getWidth(), y + background.getHeight());
		
		if(count > 0)
			mPlacementBounds[unitType].set(mScratchRectDst);
		
		// The block's right edge is returned as the start of the next block.
		index = mScratchRectDst.right;
		
		canvas.drawBitmap(background, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		
		Bitmap piece = GameActivity.getBitmapManager().getPiece(GameActivity.getGame().getCurrentTurn().getID(), unitType);
		// The shared paint is set to half alpha for types the player cannot afford even once, then
		// reset to opaque after the piece is drawn so later draws are not dimmed.
		if(GameActivity.getGame().getCurrentStage() == Game.STAGE_PURCHASE && !GameActivity.getGame().canAfford(unitType, 1)) {
			PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(127);
		}
		// Centers the piece in the block using both the unit bitmap scale and the interface scale.
		x += (int)((background.getWidth() - (piece.getWidth()*Unit.getBitmapScale(true))*scale)/2.0f);
		y += (int)((background.getHeight() - (piece.getHeight()*Unit.getBitmapScale(true))*scale)/2.0f + ICON_OFFSET_Y * scale);
		
		mScratchRectSrc.set(0, 0, piece.getWidth(), piece.getHeight());
		mScratchRectDst.set(x, y, x + (int)(piece.getWidth()*Unit.getBitmapScale(true)*scale), y + (int)(piece.getHeight()*Unit.getBitmapScale(true)*scale));
		canvas.drawBitmap(piece, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
		
		
		Bitmap countBack = GameActivity.getBitmapManager().getUI(
				count==0?BitmapManager.UI_REINFORCE_COUNT_OFF:BitmapManager.UI_REINFORCE_COUNT_ON);
		// The count badge sits 144 scaled pixels left of the block's right edge and 4 scaled
		// pixels down.
		x = index - (int)(144 * scale);
		y = (int)(4 * scale);
		
		mScratchRectSrc.set(0, 0, countBack.getWidth(), countBack.getHeight());
		mScratchRectDst.set(x, y, x + countBack.getWidth(), y + countBack.getHeight());
		
		canvas.drawBitmap(countBack, mScratchRectSrc, mScratchRectDst, null);
		
		x = mScratchRectDst.centerX() + (int)(COUNT_OFFSET_X * scale);
		y = mScratchRectDst.centerY() + (int)((PaintShop.TEXT_ABOVE_HEIGHT_MEDIUM+COUNT_OFFSET_Y)*scale);
		// The text reads current count over a maximum. In the purchase stage, the maximum is what
		// the credits plus the amount already spent would buy, so credits 12, spent 6 and cost 3
		// give 6. In the reinforce stage, it is available plus placed.
		int purchase = (int)Math.floor((GameActivity.getGame().getAvailableCredits() + GameActivity.getGame().getAmountSpent()) / Unit.getCost(unitType));
		if(GameActivity.getGame().getCurrentStage() == Game.STAGE_REINFORCE) {
			purchase = GameActivity.getGame().getAvailableUnitCount(unitType) + GameActivity.getGame().getPlacedUnitCount(unitType);
		}
		String text = count+"/"+purchase;
		canvas.drawText(text, x + 2*scale, y + 2*scale, PaintShop.UI_GENERAL_PAINT_SHADOW);
		canvas.drawText(text, x, y, PaintShop.UI_GENERAL_PAINT);
		
		return index;
	}
	
	public void afterTurnChanged(int turn) {}
	public void afterStageChanged(int stage) 
	{
		// Purchase and reinforce show the bar and any other stage hides it, which update turns
		// into a full slide away.
		if(stage == Game.STAGE_PURCHASE) {
			mVisible = true;
		} else if(stage == Game.STAGE_REINFORCE) {
			Log.v("war", "show reinforce bar");
			mVisible = true;
			// With no units to place, a toast shows the no-reinforcement message upper-cased in
			// the default locale, with an icon offset from the first army icon by the current
			// faction id.
			if(GameActivity.getGame().getAvailableUnitTotal()==0){ 
				GameActivity.getInterfaceView().getToast().doAnnouncement(
						getResources().getString(R.string.ui_toast_no_reinforce).toUpperCase(Locale.getDefault()),
						GameActivity.getBitmapManager().getUI(BitmapManager.UI_ICON_ARMY_RUSSIA + GameActivity.getGame().getCurrentTurn().getID()),
						2000);
			}
		} else {
			mVisible = false;
		}
	}
	
	/**
	 * Moves one unit of the type from the available count to the placed count;
	 * reinforcementCancelled does the reverse, and both refresh this bar and the unit table.
	 */
	public void reinforcementAdded(Unit u) {
		Game game = GameActivity.getGame();
		int count = game.getAvailableUnitCount(u.getType());
		game.setAvailableUnitCount(u.getType(), count-1, false);
		game.setPlacedUnitCount(u.getType(), game.getPlacedUnitCount(u.getType())+1);
		GameActivity.getInterfaceView().getUnitTable().postInvalidate();
		postInvalidate();
	}
	
	public void reinforcementCancelled(Unit u) {
		Game game = GameActivity.getGame();
		int count = game.getAvailableUnitCount(u.getType());
		game.setAvailableUnitCount(u.getType(), count+1, false);
		game.setPlacedUnitCount(u.getType(), game.getPlacedUnitCount(u.getType())-1);
		GameActivity.getInterfaceView().getUnitTable().postInvalidate();
		postInvalidate();
	}
	
	private boolean mMeasured = false;
	private boolean mVisible;
	private int mScaledWidth, mScaledHeight;
	/**
	 * Downward offset in unscaled pixels, applied as a translation in draw.
	 */
	private int mSlideAmount;
	
	/**
	 * mDragType stays as set by the last press; -1 marks a press that missed every block.
	 */
	private int mDragCount, mDragType, mLastCount;
	
	private Unit mDragUnit;
	private boolean mDragOut;
	private Rect[] mPlacementBounds = new Rect[Unit.TYPE_COUNT];
	private Rect mScratchRectSrc = new Rect(), mScratchRectDst = new Rect();
	
	private Point mDragDown = new Point();
	private boolean mDragIntercept = false;
	
	/**
	 * Slide offsets in unscaled pixels for partial and full hiding, plus text and icon offsets
	 * inside a block.
	 */
	private static final int PLACEMENT_SLIDE_AMOUNT = 204, PLACEMENT_SLIDE_AMOUNT_FULL = 290, COUNT_OFFSET_X = 8, COUNT_OFFSET_Y = -14, ICON_OFFSET_Y = 0;
	private static final float PLACEMENT_SLIDE_SPEED = 1.8f; 
	

}
