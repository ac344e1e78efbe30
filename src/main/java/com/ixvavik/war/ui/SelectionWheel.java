package com.ixvavik.war.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.unit.Carrier;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.List;

public class SelectionWheel {

	private final Faction mFaction;
	
	private final PointF mLocation;
	
	private final int mWheelRadius; 
	
	private final int mUnitRadius;
	
	private final float mIconScale; 

	private final int mTypeCount;
	
	private final int mSliceCount; //may be greater than type count.
	
	private final int mParentSlice;
	
	
	//----------------
	//private variables
	
	private int mAnimateAction = ANIMATE_OPEN;
	
	private List<Unit> mUnitList;
	
	//accumulates final selection changes 
	private List<Unit> mUnitSelection;
	
	private List<Unit> mScratchList;
	
	private PointF[] mIconLocations;
	
	private boolean[] mSelections;
	
	private int mSelectionColor;
	
	private int mSelectionColorOn;
	
	private RectF mBounds = new RectF();
	
	private Rect mSrcRect = new Rect();
	
	private Rect mDstRect = new Rect();
	
	private PointF mOkayLocation = new PointF();
	
	private int mHighlight = HIGHLIGHT_NONE;
	
	private boolean mTargetState;

	private boolean mDoubleTap;
	
	private float mAnimateAngle = 0;
	
	private SelectionWheel mSubWheel;
	
	private SelectionWheel mParentWheel;
	
	
	private static final float OPEN_SPEED = 0.8f;
	
	private static final float CLOSE_SPEED = 0.8f;
	
	private static final int OKAY_RADIUS = 32;
	
	private static final int HIGHLIGHT_NONE = -1;
	
	private static final int HIGHLIGHT_OKAY = -2;
	
	private static final int ANIMATE_OPEN = 0;
	
	private static final int ANIMATE_CANCEL = 1;
	
	private static final int ANIMATE_OKAY = 2;
	
	
	public SelectionWheel(Faction faction, PointF location, List<Unit> unitList, List<Unit> selectedUnitList, int parentSlice) {
		
		mFaction = faction;
		mLocation = location;
		mUnitList = unitList;
		mParentSlice = parentSlice;
		
		Log.v("war", "selectionWheel "+unitList.size());
		
		mUnitSelection = new ArrayList<Unit>();
		mScratchList = new ArrayList<Unit>();
		
		mTypeCount = getTypeCount();
		// With several runs of type and owner there is one slice per run; with a single run every
		// unit gets its own slice.
		mSliceCount = mTypeCount > 1 ? mTypeCount : unitList.size();
		
		// Both radii grow by 6 per slice. For example, 4 slices give a wheel radius of 110 and a
		// unit radius of 74.
		mWheelRadius = 86 + (6 * mSliceCount);
		
		mUnitRadius = 50 + (6 * mSliceCount);
		
		final float baseIconScale = 0.7f;
		final float iconShrinkStep = 0.02f;
		final float maxIconShrink = 0.4f;
		
		// Icons shrink by 0.02 per slice, and the shrink is capped at 0.4. For example, 4 slices
		// give a scale of 0.62, and 20 or more slices give 0.3.
		mIconScale = baseIconScale - Math.min(maxIconShrink, iconShrinkStep * mSliceCount);
		
		mIconLocations = new PointF[mSliceCount];
		mSelections = new boolean[mSliceCount];
		
		if (selectedUnitList != null) {
			
			// A slice shows as selected when the unit that stands for it is, and the units already
			// selected stay in this wheel's selection until touched.
			for (int i = 0; i < mSelections.length; i++) {
				
				mSelections[i] = selectedUnitList.contains(getUnitAt(i));
			}
			
			for (Unit unit : mUnitList) {
				
				if (selectedUnitList.contains(unit)) {
					
					mUnitSelection.add(unit);
				}
			}
		}
		
		// Keeps the faction's RGB and replaces its alpha: 0x44 for selected, 0x88 for selected and
		// highlighted.
		mSelectionColor = (mFaction.getColor() & 0xFFFFFF) | 0x44000000;
		mSelectionColorOn = (mFaction.getColor() & 0xFFFFFF) | 0x88000000;
		
		populateLocations();
		
		// Lets the board view keep the wheel's full radius around the location in view.
		GameActivity.getBoardView().borderLimit(location, mWheelRadius);
	}
	
	
	
	public PointF getLocation() {
		
		return mLocation;
	}
	
	
	
	private void setParentWheel(SelectionWheel parentWheel) {
		
		mParentWheel = parentWheel;
	}
	
	
	
	private void populateLocations() {
		
		// Icons sit at the centre of each slice, hence the half-step offset. For example, 4 slices
		// place icons at 45, 135, 225 and 315 degrees.
		float theta = (float) ((Math.PI * 2) / mIconLocations.length);
		
		
		for (int index = 0; index < mIconLocations.length; index++) {
			
			mIconLocations[index] = new PointF((int) (Math.cos((index + 0.5f) * theta) * mUnitRadius), (int) (Math.sin((index + 0.5f) * theta) * mUnitRadius));
		}
	}
	
	
	
	public void update(int delta) {
		
		// The angle is in degrees and moves 0.8 per time unit of delta. For example, a delta total
		// of 450 fully opens the wheel.
		if (mAnimateAction == ANIMATE_OPEN) {
			
			if (mAnimateAngle < 360) {
				
				mAnimateAngle += delta * OPEN_SPEED;
		
				if (mAnimateAngle > 360) {
					
					mAnimateAngle = 360;
				}
			}
			
		} else if (mAnimateAction == ANIMATE_CANCEL || mAnimateAction == ANIMATE_OKAY) {
			
			if (mAnimateAngle > 0) {
				
				mAnimateAngle -= delta * CLOSE_SPEED;
		
				// The close callback fires only on the step that reaches 0. After that the angle
				// stays at 0 and the guard above stops it firing again.
				if (mAnimateAngle < 0) {
					
					mAnimateAngle = 0;
					
					//finish
					wheelClosed();
				}			
			}
		}
		
		if (mSubWheel != null) {
			
			mSubWheel.update(delta);
		}
	}
	
	
	
	public void draw(Canvas canvas) {
		
		final BoardView boardView = GameActivity.getBoardView();
		
		PaintShop.SCRATCH_PAINT.reset();
		PaintShop.SCRATCH_PAINT.setAntiAlias(true);
		PaintShop.SCRATCH_PAINT.setColor(0xAAFFFFFF);
	
		// The light backing disc is 3% wider than the slices. It sweeps with the animation angle,
		// so it grows during opening.
		mBounds.set(-mWheelRadius * 1.03f * boardView.getScale(), -mWheelRadius * 1.03f * boardView.getScale(), mWheelRadius * 1.03f * boardView.getScale(), mWheelRadius * 1.03f * boardView.getScale());
		mBounds.offset((int) boardView.transformX(mLocation.x), (int) boardView.transformY(mLocation.y));
		
		canvas.drawArc(mBounds, 0, mAnimateAngle, true, PaintShop.SCRATCH_PAINT);
		
		//selection pie
		mBounds.set(-mWheelRadius * boardView.getScale(), -mWheelRadius * boardView.getScale(), mWheelRadius * boardView.getScale(), mWheelRadius * boardView.getScale());
		mBounds.offset((int) boardView.transformX(mLocation.x), (int) boardView.transformY(mLocation.y));
		
		final int shrinkLine = 1;
		
		for (int slice = 0; slice < mIconLocations.length; slice++) {
			
			// Each slice starts 1 degree in and ends 1 degree early, leaving a gap between
			// neighbouring slices.
			int sliceStart = (int) (slice * 360 / (float) mIconLocations.length + shrinkLine);
			int sliceDistance = 360 / mIconLocations.length - shrinkLine;
			
			//for open animation
			if (sliceStart > mAnimateAngle) {
				

			} else {
				
				// The slice the sweep is currently inside is drawn only up to the animation angle.
				if (mAnimateAngle > sliceStart && mAnimateAngle < sliceStart + sliceDistance) {
					
					sliceDistance = (int) (mAnimateAngle - sliceStart);
				}
				
				// A highlighted slice is drawn fully opaque, and the others slightly translucent.
				PaintShop.SCRATCH_PAINT.setColor(mHighlight == slice ? 0xFF000000 : 0xDD000000);
				
				canvas.drawArc(mBounds, sliceStart, sliceDistance, true, PaintShop.SCRATCH_PAINT);
				
				if (mSelections[slice]) {
					
					PaintShop.SCRATCH_PAINT.setColor(mHighlight == slice ? mSelectionColorOn : mSelectionColor);
					canvas.drawArc(mBounds, sliceStart, sliceDistance, true, PaintShop.SCRATCH_PAINT);
				}
			}
		}
		
		synchronized (mUnitList) {
			
			drawUnits(canvas, boardView);	
		}
		
		drawOkay(canvas, boardView);
		
		if (mSubWheel != null) {
			
			mSubWheel.draw(canvas);
		}
	}
	
	
	
	/**
	 * The walk must match getUnitAt, unitOperations and drawSliceBack, or the icons will not line
	 * up with what a touch selects. The list must be non-empty and grouped, so that each type and
	 * owner forms one consecutive run.
	 */
	public void drawUnits(Canvas canvas, BoardView boardView) {
		
		Unit parentUnit = mUnitList.get(0);
		int slice = 0;
		int count = 0;
		int unitDistance = 360 / mIconLocations.length - 1;
		
		for (Unit unit : mUnitList) {
			
			int sliceStart = (int) ((slice - 0.5f) * 360 / (float) mIconLocations.length + 1);
			
			// Units whose slice the opening sweep has not yet reached are skipped.
			if (mAnimateAngle < sliceStart + unitDistance) {

				continue;
			}
					
			// A run is drawn only when the next run begins, using the previous unit and the number
			// of copies counted so far.
			if (unit.getType() != parentUnit.getType() 
					|| unit.getOwner() != parentUnit.getOwner()) {
				
				//draw units - batches for all same type units
				drawUnitAt(canvas, boardView, parentUnit, mIconLocations[slice], slice, count);
				count = 0;
				slice++;
			}
			else if (mTypeCount == 1) {
				
				//the unit is same as parent - only draw if using multiple slots for type
				drawUnitAt(canvas, boardView, unit, mIconLocations[slice], slice, count);
				count = 0;
				slice++;
			}
			count++;
			parentUnit = unit;
		}
		
		// The last run has no following unit to trigger drawing it. It is therefore drawn here,
		// and only once the wheel is fully open.
		if (mTypeCount > 1 && mAnimateAngle >= 360) {
			
			drawUnitAt(canvas, boardView, parentUnit, mIconLocations[slice], slice, count);
		}
	}
	
	
	
	private void drawOkay(Canvas canvas, BoardView boardView) {
		
		final BitmapManager bitmapManager = GameActivity.getBitmapManager();
		
		Bitmap bitmap = bitmapManager.getAsset(mHighlight == HIGHLIGHT_OKAY ? BitmapManager.ASSET_WHEEL_OKAY_ON : BitmapManager.ASSET_WHEEL_OKAY);
		
		// The okay button fades in with the opening sweep. For example, 180 degrees gives alpha
		// 127.
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha((int) (mAnimateAngle / 360f * 255f));
		drawBitmapAt(canvas, boardView, bitmap, mOkayLocation, 1f);
		PaintShop.BITMAP_RESAMPLED_PAINT.setAlpha(255);
	}
	
	
	
	private void drawUnitAt(Canvas canvas, BoardView boardView, Unit unit, PointF location, int slice, int copies) {
		
		if (mHighlight == slice) {
			
			if (unit.getCargoParent() == null) {
				
				drawSliceBack(canvas, boardView, unit, slice);
			
			} else {
				
				Unit.drawTrailSegment(canvas, boardView, BitmapManager.ASSET_PATH_ARROW, BitmapManager.ASSET_PATH_ARROW_ON, (int) boardView.transformX(mLocation.x + location.x), (int) boardView.transformY(mLocation.y + location.y), (int) boardView.transformX(unit.getLocation().x),  (int) boardView.transformY(unit.getLocation().y));
				unit.drawOnScreen(canvas, (int) boardView.transformX(unit.getLocation().x), (int) boardView.transformY(unit.getLocation().y), boardView.getScale(), copies, Unit.DRAW_FLAG_ICON);	
			}
		}

		unit.drawOnScreen(canvas, (int) boardView.transformX(mLocation.x + location.x), (int) boardView.transformY(mLocation.y + location.y), boardView.getScale() * mIconScale, copies, Unit.DRAW_FLAG_ICON | Unit.DRAW_FLAG_COUNT | Unit.DRAW_FLAG_WARNINGS);
	}
	
	
	
	//we need to do a little work to find all containers on this slice and draw this units attack paths
	private void drawSliceBack(Canvas canvas, BoardView boardView, Unit unitStack, int slice) {
		
		//we don't actually need to pick out specific containers, just figure out the slice relative
		//depth and use that to limit drawing back units
		
		//match the behavior of this iterating process to the main drawUnits() code above to collect all matching units
		
		mScratchList.clear();
		
		// This walk mirrors getUnitAt, so that the units collected belong to the same slice the
		// user touched.
		int currentSlice = 0;
		Unit parentUnit = mUnitList.get(0);
		Unit containerUnit;
		
		for (Unit thisUnit : mUnitList) {
			
			//if thisUnit = the stack unit - 
			if (currentSlice == slice) {
				
				//in the case of using copies skip up to the first copy - 
				containerUnit = mTypeCount == 1 ? thisUnit : parentUnit;
				
				if (!mScratchList.contains(containerUnit)) {
					
					mScratchList.add(containerUnit);
				}
			}
			
			if (thisUnit.getType() == parentUnit.getType() 
					&& thisUnit.getOwner() == parentUnit.getOwner()) {

				if (mTypeCount == 1) {
					
					currentSlice++;
				}
				
			} else {
				
				currentSlice++;
			}
			parentUnit = thisUnit;
		}
		
		//final pass catches handles the end conditions as the main draw units loop also does
		if (mTypeCount > 1 && currentSlice == slice) {
			
			containerUnit = parentUnit;
			
			if (!mScratchList.contains(containerUnit)) {
				
				mScratchList.add(containerUnit);
			}
		}
		
		//now draw all the collected containers and their attack paths
		drawUnitsBack(canvas, boardView, mScratchList);
	}
	
	
	
	/**
	 * Consecutive units sharing a draw location are drawn once, with a copy count. The list must
	 * not be empty.
	 */
	private void drawUnitsBack(Canvas canvas, BoardView boardView, List<Unit> unitsList) {
		
		//draw units - batches for all units at the same draw location

		Unit parentUnit = unitsList.get(0);
		int copies = 0;
		
		for (Unit unit : unitsList) {

			if (unit == parentUnit || unit.sameDrawLocation(parentUnit)) {
				
				//still in same block
				
			} else {
				
				drawUnitBack(canvas, boardView, parentUnit, copies);
				copies = 0;
			}
			
			parentUnit = unit;
			copies++;
		}
		
		//draw the parent
		drawUnitBack(canvas, boardView, parentUnit, copies);
	}
	
	
	private void drawUnitBack(Canvas canvas, BoardView boardView, Unit unit, int copies) {
		
		int drawStyle = Unit.DRAW_FLAG_PATH | Unit.DRAW_FLAG_ICON | Unit.DRAW_FLAG_COUNT | Unit.DRAW_FLAG_WARNINGS;
		
		unit.drawOnScreen(canvas, (int) boardView.transformX(unit.getLocation().x), (int) boardView.transformY(unit.getLocation().y), boardView.getScale(), copies, drawStyle);
	}
	
	
	private void drawBitmapAt(Canvas canvas, BoardView boardView, Bitmap b, PointF location, float scale) {	
		
		mSrcRect.set(0, 0, b.getWidth(), b.getHeight());
		
		mDstRect.set(0, 0, (int) (mSrcRect.width() * boardView.getScale() * scale), (int) (mSrcRect.height() * boardView.getScale() * scale));
		
		mDstRect.offset(mDstRect.width() / -2, mDstRect.height() / -2);
		
		mDstRect.offset((int) boardView.transformX(mLocation.x + location.x), (int) boardView.transformY(mLocation.y + location.y));
		
		canvas.drawBitmap(b, mSrcRect, mDstRect, PaintShop.BITMAP_RESAMPLED_PAINT);	
	}
	
	
	//for instantiating the right number of wheel pie slices
	private int getTypeCount() {
		
		// Counts runs of consecutive units with the same type and owner. Separate, non-adjacent
		// runs of the same kind each count. An empty list fails at get(0).
		int typeCount = 1;
		
		synchronized (mUnitList) {
			
			Unit parent = mUnitList.get(0);
			
			for (Unit anUnit : mUnitList) {
				
				if (anUnit.getType() == parent.getType() 
						&& anUnit.getOwner() == parent.getOwner()) {
					
					//same type and owner as the previous unit
				}
				else {
					
					typeCount++;
				}
				
				parent = anUnit;
			}
		}
		
		return typeCount;
	}
	
	
	
	public boolean onUp(int x, int y) {
		
		boolean handled = false;
		
		// Touches are ignored until the wheel is fully open.
		if (mAnimateAngle < 360) {
			
			
		} else {
			
			if (mSubWheel != null) {
				
				handled = mSubWheel.onUp(x, y);		
				
			} else {
				
				// A pending double tap is finished on release, before the slice under the finger
				// is handled.
				if (mDoubleTap) {
					
					onDoubleTap(x, y);
					mDoubleTap = false;
				}
				
				int slice = getSlice(x, y);
				
				// The selection toggles only if the finger is released over the slice it went down
				// on.
				if (mHighlight == slice) {
					
					toggleSelection(slice);
					
				} else if (mHighlight == HIGHLIGHT_OKAY) {
					
					wheelOkay();
				}
				
				mHighlight = HIGHLIGHT_NONE;
				
				handled = true;
			}
		}
		
		return handled;
	}
	
	
	
	public boolean onDown(int x, int y) {
		
		boolean handled = true;
		
		// Returning false while animating lets the touch pass through to whatever is underneath.
		if (mAnimateAngle < 360) {
			
			handled = false;
			
		} else if (mDoubleTap) {
			
			//keep the mighty ignore!
			
		} else {
			
			if (mSubWheel != null) {
				
				handled = mSubWheel.onDown(x, y);
				
			} else {
				
				BoardView boardView = GameActivity.getBoardView();
				
				float wheelRadius = mWheelRadius;
				
				float touchRadius = Util.distance(reverseTransformX(boardView, x), boardView.reverseTransformY(y), mLocation.x, mLocation.y);
				
				if (touchRadius < OKAY_RADIUS) {
					
					mHighlight = HIGHLIGHT_OKAY;
				
				} else if (touchRadius < wheelRadius) {
					
					int highlight = getSlice(x, y);
					
					Unit targetUnit = getUnitAt(highlight);
					
					//for now only enable friendly dudes.
					if (targetUnit.getOwner() == mFaction) {
						
						mHighlight = highlight;
						// The state to apply is the opposite of the slice's current state.
						// toggleSelection later sets this value rather than flipping.
						mTargetState = mSelections[mHighlight] ? false : true;
					}
					
				} else {
					
					handled = false;
				}
			}
		}
		
		return handled;
	}
	
	
	
	public boolean onTap(int x, int y) {
		
		boolean handled = false;
		
		if (mAnimateAngle < 360) {
			
			//mighty ignore
			
		} else {
			
			if (mSubWheel != null) {
				
				handled = mSubWheel.onTap(x, y);
				
			} else {
				
				BoardView boardView = GameActivity.getBoardView();
				
				float touchRadius = Util.distance(reverseTransformX(boardView, x), boardView.reverseTransformY(y), mLocation.x, mLocation.y);
				
				if (touchRadius < OKAY_RADIUS) {
					
					if (mHighlight == HIGHLIGHT_OKAY) {
						
						wheelOkay();
						mHighlight = HIGHLIGHT_NONE;
					}
					
					handled = true;
					
				} else if (touchRadius > mWheelRadius) {
	
					// Tapping outside the wheel starts the cancel animation, but still reports the
					// tap as not handled.
					wheelCancel();
					
				} else {
					
					int slice = getSlice(x, y);
					
					if (mHighlight == slice) {
						
						toggleSelection(slice);
					}
					
					handled = true;
				}	
			}	
		}
		
		return handled;
	}
	
	
	
	public boolean onDoubleTap(int x, int y) {
		
		boolean handled = true;
		
		if (mSubWheel != null) {
			
			handled = mSubWheel.onDoubleTap(x, y);
			
		} else if (!mDoubleTap) {
			
			//first tap - just mark.
			mDoubleTap = true;
			
		} else {
			
			BoardView boardView = GameActivity.getBoardView();
			float touchRadius = Util.distance(reverseTransformX(boardView, x), boardView.reverseTransformY(y), mLocation.x, mLocation.y);
			

			if (touchRadius < OKAY_RADIUS) { 
					wheelOkay();
					
			} else if (touchRadius > mWheelRadius) {
				
				//we should just ignore all of this...
				
			} else {
				
				int slice = getSlice(x, y);
				
				Unit targetUnit;
				
				synchronized (mUnitList) {
					
					targetUnit = getUnitAt(slice);
				}

				//pop sub wheel
				if (targetUnit == null) {
					
					handled = false;
				
				} else {
					
					//we can only allow operations on the correct faction's units
					if (targetUnit.getOwner() == mFaction) {
						
						// Flips the pending state so that this toggle reverses the state set by
						// the previous touch.
						mTargetState = mTargetState ? false : true;
						
						toggleSelection(slice);
					}
					
					List<Unit> subUnits;
					
					boolean doWheel = true;
					
					if (mTypeCount == 1) {
						
						// there is only one - allow wheel on default fleet - align this with the draw unit stack check above
						subUnits = getSingleSubUnits(targetUnit);
						doWheel = subUnits == null ? false : subUnits.size() > 0;
						
					} else {
						
						//we might double tap on Carrier/Fighter - drop in the Fighters
						subUnits = new ArrayList<Unit>();
						
						synchronized (mUnitList) {
							
							Unit.getUnitStack(targetUnit, mUnitList, subUnits);
						}
						
						// A stack holding a single unit, such as a lone carrier or transport,
						// opens on that unit's planes or cargo instead.
						if (subUnits.size() == 1) {
							
							subUnits = getSingleSubUnits(subUnits.get(0));
							
							doWheel = subUnits == null ? false : subUnits.size() > 0;
						}
					}
					
					Log.v("war", "onDoubleTap sub = "+(subUnits == null ? "" : subUnits.toString()));
					
					if (doWheel == false) {
						
						handled = false;
						
					} else {
						
						//what belongs in this subwheel? a list of Units - they can be pre-selected also.
						
						PointF wheelLocation = new PointF(mLocation.x, mLocation.y);
						wheelLocation.offset(mIconLocations[slice].x, mIconLocations[slice].y);
						
						mSubWheel = new SelectionWheel(mFaction, wheelLocation, subUnits, mUnitSelection, slice);
						
						mSubWheel.setParentWheel(this);
					}			
				}
			}
		}
		
		return handled;
	}
	
	
	
	private static List<Unit> getSingleSubUnits(Unit targetUnit) {
		
		List<Unit> subUnits = null;
		
		if (targetUnit.getType() == Unit.TYPE_CARRIER) {
			
			// The cast relies on carrier-type units being Carrier instances. Likewise, the
			// transport branch relies on those units being Transport instances.
			Carrier carrier = (Carrier) targetUnit;
			subUnits = carrier.getAttackPlanes(targetUnit.getOwner(), false, false);	
			
		} else if (targetUnit.getType() == Unit.TYPE_TRANSPORT) {
			
			Transport transport = (Transport) targetUnit;
			subUnits = transport.getAttackCargo(targetUnit.getOwner(), false, false);	
		}
		
		return subUnits;
	}

	
	
	/**
	 * Sets the slice to mTargetState, so a drag or repeated touch applies one consistent state
	 * instead of alternating.
	 */
	private void toggleSelection(int slice) {
		
		mSelections[slice] = mTargetState;
		
		synchronized (mUnitList) {
			
			unitOperations(slice, mSelections[slice]);
		}
		
		if (WarSettings.getSoundMode() != 4) {
			
			SoundManager.playSound(SoundManager.FX_TOUCH);
		}
	}
	
	
	
	private Unit getUnitAt(int slice) {
		
		int currentSlice = 0;
		Unit parentUnit = mUnitList.get(0);
		Unit containerUnit;
		
		// Returns as soon as the slice matches. The slice must be compared before the counter
		// moves on, which is why this check comes first.
		for (Unit thisUnit : mUnitList) {
			
			//the order of these checks is important.
			if (currentSlice == slice) {
				
				//in the case of using copies skip up to the first copy - 
				containerUnit = mTypeCount == 1 ? thisUnit : parentUnit;
				
				return containerUnit;
			}
			
			if (thisUnit.getType() == parentUnit.getType() 
					&& thisUnit.getOwner() == parentUnit.getOwner()) {
				
				if (mTypeCount == 1) {
					
					currentSlice++;
				}
				
			} else {
				
				currentSlice++;
			}
			
			parentUnit = thisUnit;
		}
		
		//final check catches handles the end conditions as the main draw units loop also does
		if (mTypeCount > 1 && currentSlice == slice) {
			
			containerUnit = parentUnit;
			return containerUnit;
		}
		
		return null;
	}

	

	
	/**
	 * Adds or removes every unit that maps to the slice. The walk mirrors getUnitAt.
	 */
	private void unitOperations(int slice, boolean targetState) {
		
		int currentSlice = 0;
		Unit parentUnit = mUnitList.get(0);
		Unit containerUnit;
		
		for (Unit thisUnit : mUnitList) {
			
			//if thisUnit = the stack unit - 
			if (currentSlice == slice) {
				
				//in the case of using copies skip up to the first copy - 
				containerUnit = mTypeCount == 1 ? thisUnit : parentUnit;
				
				sliceUnit(containerUnit, targetState);
			}
			
			if (thisUnit.getType() == parentUnit.getType() 
					&& thisUnit.getOwner() == parentUnit.getOwner()) {
				
				if (mTypeCount == 1) {
					
					currentSlice++;
				}
				
			} else  {
				
				currentSlice++;
			}
			
			parentUnit = thisUnit;
		}
		
		//final check catches handles the end conditions as the main draw units loop also does
		if (mTypeCount > 1 && currentSlice == slice) {
			
			containerUnit = parentUnit;
			sliceUnit(containerUnit, targetState);
		}	
	}
	
	
	
	private void sliceUnit(Unit unit, boolean targetState) {
		
		//only touch this faction's units
		if (unit.getOwner() == mFaction) {
			
			Log.v("war", "slice unit ("+targetState+"): "+unit);

			if (targetState) {
				
				// Keeps the selection free of duplicates.
				if (!mUnitSelection.contains(unit)) {
					
					mUnitSelection.add(unit);
				}
			
			} else {	
				
				mUnitSelection.remove(unit);
			}
		}
	}
	
	
	
	private int getSlice(int x, int y) {
		
		final BoardView boardView = GameActivity.getBoardView();
		
		// Converts the touch to board coordinates, wrapping x around the board, before taking the
		// angle from the centre.
		float theta = Util.angle(reverseTransformX(boardView, x), boardView.reverseTransformY(y), mLocation.x, mLocation.y);
	
		//shift 2d plane angle for 0 basis - pi/2 instead of -pi, etc.
		theta += Math.PI / 2d;	
		
		final double CLOCKINC = Math.PI * 2;
		
		theta %= CLOCKINC;
		
		//convert to ratio.
		theta /= (float) CLOCKINC;

		// Maps the ratio 0..1 onto slice indices. The final modulo folds a rounding result equal
		// to the slice count back to slice 0.
		return (int) (Math.round(theta * mIconLocations.length - 0.5) % mIconLocations.length);
	}
	
	
	public void wheelCancel() {
		
		// An open sub wheel is cancelled as well, so both wheels close together.
		if (mSubWheel != null) {

			mSubWheel.wheelCancel();
		}

		mAnimateAction = ANIMATE_CANCEL;
		
		if (WarSettings.getSoundMode() != 4) {
			
			SoundManager.playSound(SoundManager.FX_TOUCH);
		}
	}

	
	private void wheelOkay() {
		
		mAnimateAction = ANIMATE_OKAY;
		
		if (WarSettings.getSoundMode() != 4) {
			
			SoundManager.playSound(SoundManager.FX_TOUCH);
		}
	}
	
	
	private void wheelClosed() {
		
		BoardView boardView = GameActivity.getBoardView();
		
		if (mAnimateAction == ANIMATE_OKAY) {
			
			synchronized (mUnitList) {
				
				if (mParentWheel != null) {
					
					int replaceSlice = -1;
					
					//only mark the parent slice if the whole stack is selected and it is not cargo
					if (mUnitSelection.size() == mUnitList.size() && !mUnitList.get(0).isCargo()) {
						
						replaceSlice = mParentSlice;
					}
					
					mParentWheel.subWheelOkay(mUnitList, mUnitSelection, replaceSlice);
					
				} else { 
					
					boardView.wheelOkay(mUnitSelection);
				}
			}
	
		} else {
			
			//assuming cancel
			if (mParentWheel != null) {
				
				mParentWheel.subWheelCancel();

			} else { 
				
				boardView.wheelCancel();
			}
		}
	}
	
	
	
	private void subWheelCancel() {
		
		
		mSubWheel = null;
	}
	
	
	
	private void subWheelOkay(List<Unit> preSubUnitSelection, List<Unit> postSubUnitSelection, int replaceSlice) {
		
		mSubWheel = null;
		
		if (replaceSlice != -1) {
			
			mSelections[replaceSlice] = true;
		}
		
		//remove what the miniwheel exposed for you to touch and add back the approved
		//- the parent now taking responsibility of its units - no need to ask the outer wheel
		mUnitSelection.removeAll(preSubUnitSelection);
		mUnitSelection.addAll(postSubUnitSelection);
	}
	
	
	
	//wraps the touch x coordinate around the board so it lies on the wheel's side
	private float reverseTransformX(BoardView boardView, float x) {
		
		float actualX = boardView.reverseTransformX(x);
		
		// The board wraps every 3600 units in x, so a touch more than half a width away is shifted
		// to the wheel's side. For example, a wheel at 3500 and a touch mapping to 100 gives 3700.
		if (mLocation.x - actualX > 1800f) {
			
			actualX += Board.SIZE_WIDTH;
		
		} else if (mLocation.x - actualX < -1800f) {
			
			actualX -= Board.SIZE_WIDTH;
		}
		
		return actualX;
	}

}
