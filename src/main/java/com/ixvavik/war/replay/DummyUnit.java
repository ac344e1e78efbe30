/*
 * Represents a unit in a replay as plain state (ID, owner, type, reinforcement flag) plus three
 * points: the logical location, a draw location that can move away from it during playback, and an
 * optional anchor that bends the trail between them. draw renders the piece with a merge count,
 * trail and star badge. compareTo gives a stacking order. The save and send pairs each write and
 * read the same fields in matching order.
 */
package com.ixvavik.war.replay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.BoardLocated;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.PaintShop;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class DummyUnit implements Comparable<DummyUnit>, BoardLocated, Saveable, Sendable {

	public int mID;
	public int mOwner;
	public int mType; // unit type
	public boolean mReinforcement;
	private boolean mDraw;
	private boolean mDrawTrail;
	/**
	 * mLocation is where the unit stands; mDrawLocation is what getBoardLocation, drawing and
	 * comparisons use, and reset copies mLocation back into it.
	 */
	private final PointF mLocation;
	private final PointF mDrawLocation;
	private PointF mAnchorLocation;
	
	public DummyUnit(final int id, final int faction, final int type, final boolean isReinforcement) {
		mID = id;
		mOwner = faction;
		mType = type;
		mReinforcement = isReinforcement;
		mDraw = true;
		mDrawTrail = false;
		mLocation = new PointF();
		mDrawLocation = new PointF();
		mAnchorLocation = null;
	}
	
	public void setLocation(PointF loc){
		mLocation.set(loc);
		// Setting both points collapses any trail, since the trail is drawn only when they are
		// more than 2 apart.
		mDrawLocation.set(loc);
	}

	public void setAnchorLocation(PointF loc){
		// Stores the given object, not a copy, so later changes to it move the anchor.
		mAnchorLocation = loc;
	}

	@Override
	public PointF getBoardLocation() {
		return mDrawLocation;
	}

	public void setDraw(boolean draw) {
		mDraw = draw;
	}
	
	public boolean isDrawn() {
		return mDraw;
	}
	
	public void setDrawTrail(boolean drawTrail) {
		mDrawTrail = drawTrail;
	}
	
	public boolean isTransportType() {
		return (mType == Unit.TYPE_TRANSPORT || mType == Unit.TYPE_CARRIER);
	}

	public boolean sameDrawLocation(DummyUnit other) {
		return other.drawnAt(mDrawLocation);
	}
	
	public boolean drawnAt(PointF pt) {
		return (Util.distance(pt, mDrawLocation) < Unit.SAME_LOCATION_TOLERANCE);		
	}
	
	public void draw(Canvas canvas, int numMerge) {
		if (mDraw) {
			BoardView bv = GameActivity.getBoardView();
			Bitmap bmp = GameActivity.getBitmapManager().getPiece(mOwner, mType);
			Matrix mat = BitmapManager.getScratchMatrix();
			final float view_scale = Unit.getBitmapScale(false) * bv.getScale();
			
			float drawX = bv.transformX(mDrawLocation.x);
			float drawY = bv.transformY(mDrawLocation.y);
			mat.reset();
			// Centres the bitmap on the origin, scales it by the unit bitmap scale times the view
			// zoom, then moves it to the screen position of the draw location.
			mat.setTranslate(bmp.getWidth() / -2, bmp.getHeight() / -2);
			mat.postScale(view_scale, view_scale);
			mat.postTranslate(drawX, drawY);
			canvas.drawBitmap(bmp, mat, PaintShop.BITMAP_RESAMPLED_PAINT);
			// Moves from the piece centre to its bottom-right corner; the count badge is placed
			// relative to that corner, and the star after a shift to the bottom-left one.
			drawX += bmp.getWidth() / 2 * view_scale;
			drawY += bmp.getHeight() / 2 * view_scale;
			
			if (numMerge > 1) {
				drawCount(canvas, drawX, drawY, numMerge);
			}
			if (mDrawTrail && Util.distance(mLocation, mDrawLocation) > 2) {
				drawTrail(canvas, bv);
			}
			drawX -= bmp.getWidth() * view_scale;

			if (mReinforcement) {
				drawStarIcon(canvas, drawX, drawY);
			}
		}
	}
	
	private void drawTrail(Canvas canvas, BoardView bv) {
		// Without an anchor one segment runs from the location to the draw location; with one, two
		// segments pass through the anchor. Joints mark the start and the anchor, not the draw
		// end.
		if (mAnchorLocation == null) {
			drawSegment(canvas, bv, mLocation, mDrawLocation);
			drawJointBitmap(canvas, bv, mLocation);
		} else {
			drawSegment(canvas, bv, mLocation, mAnchorLocation);
			drawSegment(canvas, bv, mAnchorLocation, mDrawLocation);
			drawJointBitmap(canvas, bv, mLocation);
			drawJointBitmap(canvas, bv, mAnchorLocation);
		}			
	}
	
	private static void drawSegment(Canvas canvas, BoardView bv, PointF pt, PointF nextPt) {
		Unit.drawTrailSegment(
				canvas,
				bv,
				BitmapManager.ASSET_PATH_ARROW,
				BitmapManager.ASSET_PATH_ARROW_ON,
				bv.transformX(pt.x),
				bv.transformY(pt.y),
				bv.transformX(nextPt.x),
				bv.transformY(nextPt.y));		
	}

	
	private static void drawJointBitmap(Canvas canvas, BoardView bv, PointF pt) {
		Bitmap joint = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_PATH_JOINT);
		Matrix mat = BitmapManager.getScratchMatrix();
		mat.reset();
		mat.setTranslate(joint.getWidth() / -2, joint.getHeight() / -2);
		mat.postScale(bv.getScale(), bv.getScale());
		mat.postTranslate(bv.transformX(pt.x), bv.transformY(pt.y));
		canvas.drawBitmap(joint, mat, PaintShop.BITMAP_RESAMPLED_PAINT);
	}
	
	private static void drawCount(Canvas canvas, float centerX, float centerY, int count) {
		Bitmap bmpc = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_PIECE_COUNT);
		Matrix matc = BitmapManager.getScratchMatrix();
		final float scale = GameActivity.getBoardView().getScale();
		float width = bmpc.getWidth() * scale;
		float height = bmpc.getHeight() * scale;
		matc.reset();
		matc.setTranslate(bmpc.getWidth() / -2, bmpc.getHeight() / -2);
		matc.postScale(scale, scale);
		// The badge is centred half its scaled size up and left of the given corner, and the count
		// text is drawn at that same point with its baseline half the small text height lower.
		matc.postTranslate(centerX - width / 2, centerY - height / 2);
		canvas.drawBitmap(bmpc, matc, PaintShop.BITMAP_RESAMPLED_PAINT);		
		canvas.drawText(Integer.toString(count), centerX - width / 2,
				centerY - (height - PaintShop.TEXT_ABOVE_HEIGHT_SMALL * scale) / 2, PaintShop.UI_GENERAL_PAINT);
	}
	
	private void drawStarIcon(Canvas canvas, float drawX, float drawY) {
		Bitmap bmp = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_STAR);
		Matrix mat = BitmapManager.getScratchMatrix();
		// The star is drawn at half the view scale with its bottom-left corner on the given point.
		final float view_scale = 0.5f * GameActivity.getBoardView().getScale();
		float width = bmp.getWidth() * view_scale;
		float height = bmp.getHeight() * view_scale;
		mat.reset();
		mat.setTranslate(bmp.getWidth() / -2, bmp.getHeight() / -2);
		mat.postScale(view_scale, view_scale);
		mat.postTranslate(width / 2 + drawX, drawY - height / 2);
		canvas.drawBitmap(bmp, mat, PaintShop.BITMAP_RESAMPLED_PAINT);
	}

	@Override
	public int compareTo(DummyUnit other) {
		// Different owners: a unit of the current turn's owner sorts after the other; otherwise
		// the higher owner ID sorts first, so owner 3 comes before owner 2.
		int result = -1;
		if (other.mOwner != mOwner) {
			int currTurn = GameActivity.getGame().getCurrentTurn().getID();
			if (mOwner == currTurn) {
				result = 1;
			} else if (other.mOwner == currTurn) {
				result = -1;
			} else if (other.mOwner >= mOwner) {
				result = 1;
			} else {
				result = -1;
			}
		} else {
			// Same owner and type: units at the same draw spot tie unless one is a reinforcement,
			// which sorts last; otherwise a larger x sorts first, then a larger y.
			if (other.mType == mType) {
				if (sameDrawLocation(other)) { // order by reinforcement
					if (mReinforcement == other.mReinforcement) {
						return 0;
					} else if (mReinforcement) {
						return 1;
					} else if (other.mReinforcement) {
						return -1;
					}
				}
				if (other.mDrawLocation.x == mDrawLocation.x) {
					if (other.mDrawLocation.y < mDrawLocation.y) {
						result = -1;
					} else {
						result = 1;
					}
				} else if (other.mDrawLocation.x < mDrawLocation.x) {
					result = -1;
				} else {
					result = 1;
				}
			} else if(other.mType >= mType) {
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}
	
	public void reset(TurnState lastState) {
		mDrawLocation.set(mLocation);
	}
	
	@Override
	public String toString() {
		return "DummyUnit[id: " + mID + ", faction: " + mOwner + ", type: " + mType + "]";
	}

	@Override
	public void onSave(List<Integer> data) {
		data.add(mID);
		data.add(mOwner);
		data.add(mType);
		data.add(SaveWar.getValue(mReinforcement));
		data.add((int)mLocation.x);
		data.add((int)mLocation.y);
		if (mAnchorLocation == null) {
			data.add(SaveWar.getValue(false));
		} else {
			data.add(SaveWar.getValue(true));
			data.add((int)mAnchorLocation.x);
			data.add((int)mAnchorLocation.y);
		}
	}

	@Override
	public int onRestore(final int[] data, final int offset) {
		int position = offset;
		mID = data[position++];
		mOwner = data[position++];
		mType = data[position++];
		mReinforcement = SaveWar.fromValue(data[position++]);
		mLocation.set(data[position++], data[position++]);
		mDrawLocation.set(mLocation);
		boolean hasAnchor = SaveWar.fromValue(data[position++]);
		// When the flag is false, an anchor already set is kept rather than cleared.
		if (hasAnchor) {
			mAnchorLocation = new PointF(data[position++], data[position++]);
		}
		return position;
	}
	
	@Override
	public void onSend(List<Byte> data) {
		Util.addInteger(data, mID);
		data.add((byte)mOwner);
		data.add((byte)mType);
		data.add((byte)SaveWar.getValue(mReinforcement));
		Util.addInteger(data, (int)mLocation.x);
		Util.addInteger(data, (int)mLocation.y);
	}
	
	@Override
	public int onReceive(final byte[] data, byte versionCode, final int offset) {
		int position = offset;
		mID = Util.getInteger(data, position);
		position += 4;
		mOwner = data[position++];
		mType = data[position++];
		mReinforcement = SaveWar.fromValue(data[position++]);
		mLocation.set(Util.getInteger(data, position), Util.getInteger(data, position + 4));
		position += 4 * 2;
		mDrawLocation.set(mLocation);
		return position;
	}
}
