/*
 * Factory unit (type 12) that tracks bombing damage against a cap of twice its territory's income.
 * Damage from the battle in progress builds up separately, and battleReset merges it into
 * committed damage and logs a replay event. onRepair spends one credit to remove one point of
 * damage. Placing, restoring or receiving a factory links it to its territory, and any damage
 * switches it to a bombed bitmap.
 */
package com.ixvavik.war.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.SoundManager;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.replay.TurnEventFactoryDamage;
import com.ixvavik.war.ui.BitmapManager;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.PaintShop;

import java.util.List;

public class Factory extends Unit {

	static {
		putUnitProperties(Board.Type.STANDARD_1942,	12,		new Unit.Properties(15,  0, 0, 0));
	}
	
	/**
	 * Committed damage, held in a byte, so restore keeps only the low 8 bits of each saved int.
	 */
	private byte mBombedCount;
	/**
	 * Damage from the battle in progress, moved into mBombedCount by battleReset.
	 */
	private byte mBombedCasualtyCount;
	/**
	 * Repairs the AI has planned but not carried out; getBombedCount subtracts them so planning
	 * sees the repaired value while real damage stays unchanged.
	 */
	private byte mAI_markRepairedCount;
	private Bitmap mBombedBitmap;
	
	public Factory(int id, Territory t, Faction owner) {
		super(id, 12, t, owner);
		
		mBombedCount = 0;
		mBombedCasualtyCount = 0;
		mAI_markRepairedCount = 0;
		mBombedBitmap = GameActivity.getBitmapManager().getPiece(getOwner().getID(), BitmapManager.ASSET_FACTORY_BOMBED);
	}

	@Override
	protected boolean isValidReinforce(Territory t) {
		// Factories may only be placed on land that isn't air-only.
		if (t.isWater() || t.isAirOnly()) {
			return false;
		}
		
		// A factory that isn't a reinforcement may only remain in its last territory.
		if (!isReinforcement()) {
			return t == getLastTerritory();
		} else {
			if (isReinforcement() && t == getTerritory()) {
				return true;
			} else {
				// A new factory needs a territory its owner has held since the start, that earns
				// income and has no factory either flagged on it or among its units.
				if (t.getCurrentFaction() == getOwner() && t.getStartFaction() == getOwner() && t.getIncome() != 0 && !t.isFactory(getOwner()) && Unit.getFirstOfType(t.getUnits(), 12) == null) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	@Override
	public void commitLocation() {
		super.commitLocation();
		// Runs after the base commit, so the factory is linked to the territory it just moved
		// into.
		getTerritory().setFactory(this);
	}
	
	@Override
	public Bitmap getBitmap() {
		if (mBombedCount > 0 || mBombedCasualtyCount > 0) {
			return mBombedBitmap;
		} else {
			return mBitmap;
		}
	}
	
	public int getBombedCountMax() {
		// e.g. income 10 allows 20 points of damage.
		return getTerritory().getIncome() * 2;
	}
	
	public int getBombedCount() {
		// e.g. 5 damage with 2 planned AI repairs reports 3.
		return mBombedCount - mAI_markRepairedCount;
	}
	
	public int getBombedCasualtyCount() {
		return mBombedCasualtyCount;
	}
	
	public void setBombedCasualtyCount(byte b) {
		mBombedCasualtyCount = b;
	}
	
	public boolean isMaximumBombed() {
		// Includes damage from the battle in progress, so a factory hit up to the cap counts as
		// maximal before battleReset runs.
		return mBombedCount + mBombedCasualtyCount == getBombedCountMax();
	}
	
	public void onRepair() {
		// With no credits, nothing is repaired, but the sound below still plays.
		if (GameActivity.getGame().getAvailableCredits() > 0) {
			// The event is logged before the decrement so it records the old and new values, both
			// net of AI marks.
			GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventFactoryDamage(getID(), getBombedCount(), getBombedCount() - 1));
			mBombedCount--;
			GameActivity.getGame().getCurrentTurn().setCredits(GameActivity.getGame().getCurrentTurn().getCredits() - 1);
		}
		
		// Sound plays in every sound mode except 4; the start sound means damage has reached zero.
		if (WarSettings.getSoundMode() != 4) {
			SoundManager.playSound(mBombedCount == 0 ? SoundManager.FX_FACTORY_START : SoundManager.FX_FACTORY_REPAIR);
		}
	}
	
	@Override
	public void battleReset() {
		super.battleReset();
		
		// Stop sound plays only when this battle takes damage from below the cap to at or above
		// it, e.g. cap 20 with 18 committed and 3 new.
		if (mBombedCount < getBombedCountMax() && mBombedCount + mBombedCasualtyCount >= getBombedCountMax()) {
			if (WarSettings.getSoundMode() != 4) {
				SoundManager.playSound(SoundManager.FX_FACTORY_STOP);
			}
		}
		
		if (mBombedCasualtyCount > 0) {
			GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(new TurnEventFactoryDamage(getID(), getBombedCount(), getBombedCount() + getBombedCasualtyCount()));
		}
		
		// Clearing the battle damage after merging it keeps a second reset from counting it twice.
		mBombedCount += mBombedCasualtyCount;
		mBombedCasualtyCount = 0;
	}
	
	@Override
	protected String getCountStringBoard(int count) {
		// The board label shows committed damage only from 2 upward and ignores count.
		return mBombedCount < 2 ? "" : Integer.toString(mBombedCount);
	}
	
	@Override
	public String getCountStringAttack(int count, int count2) {
		// e.g. count 4, count2 2 and cap 20 give "6 / 20 (+2)".
		return (count + count2) + " / " + getBombedCountMax() + (count2 > 0 ? " (+" + count2 + ")" : "");
	}
	
	public boolean hitRepairBounds(int x, int y) {
		Bitmap abitmap = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_REPAIR);
		BoardView bview = GameActivity.getBoardView();
		// Touch coordinates are mapped back into board space, where the icon position is computed.
		x = (int) bview.reverseTransformX(x);
		y = (int) bview.reverseTransformY(y);
		return Util.circleHit(getUnitX(), getDrawLocation().y - getRepairIconOffsetY(1.0f), x, y, abitmap.getWidth() * getBitmapScale(false));
	}
	
	private int getRepairIconOffsetY(float scale) {
		Bitmap abitmap = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_REPAIR);
		// Half of the unit's and icon's heights combined puts the icon's center just above the
		// unit's top edge, e.g. heights 40 and 20 give 30 before scaling.
		return (int) (((getBitmap().getHeight() + abitmap.getHeight()) / 2) * scale * getBitmapScale(false));
	}
	
	@Override
	protected boolean drawTransparentUnselected() {
		return true;
	}

	@Override
	public void drawOnScreen(Canvas canvas, int x, int y, float scale, int count, int mode) {
		super.drawOnScreen(canvas, x, y, scale, count, mode);
		
		// The repair icon is drawn only when bit 32 is set in mode.
		if (Util.masked(mode, 32)) {
			Bitmap abitmap = GameActivity.getBitmapManager().getAsset(BitmapManager.ASSET_ICON_REPAIR);
			mScratchRectSrc.set(0, 0, abitmap.getWidth(), abitmap.getHeight());
			// The destination centers the scaled icon horizontally on x and vertically on y minus
			// the repair offset.
			mScratchRectDst.set((int) ((float)x - ((float)abitmap.getWidth() * scale * getBitmapScale(false)) / 2.0f), (int) ((float)(y - getRepairIconOffsetY(scale)) - (abitmap.getHeight() / 2) * scale * getBitmapScale(false)), (int) ((float)x + ((float)abitmap.getWidth() * scale * getBitmapScale(false)) / 2.0f), (int) ((float)(y - getRepairIconOffsetY(scale)) + (abitmap.getHeight() / 2) * scale * getBitmapScale(false)));
			canvas.drawBitmap(abitmap, mScratchRectSrc, mScratchRectDst, PaintShop.BITMAP_RESAMPLED_PAINT);
		}
	}
	
	public void ai_markForRepair() {
		mAI_markRepairedCount++;
	}
	
	public void ai_clearMarkForRepair() {
		mAI_markRepairedCount = 0;
	}
	
	@Override
	public void onSave(List<Integer> data) {
		super.onSave(data);
		// The two counters are written after the base fields, in the order onRestore reads them.
		data.add((int) mBombedCount);
		data.add((int) mBombedCasualtyCount);
	}
	
	@Override
	public int onRestore(byte version, int[] data, int index) {
		index = super.onRestore(version, data, index);
		mBombedCount = (byte) data[index++];
		mBombedCasualtyCount = (byte) data[index++];
		// A restored factory links itself to its territory, as commitLocation does.
		getTerritory().setFactory(this);
		return index;
	}
	
	@Override
	public void onSend(byte version, List<Byte> data) {
		super.onSend(version, data);
		// The counters are sent as raw bytes, in the order onReceive reads them.
		data.add(mBombedCount);
		data.add(mBombedCasualtyCount);
	}
	
	@Override
	public int onReceive(byte version, byte[] data, int index) {
		index = super.onReceive(version, data, index);
		mBombedCount = data[index++];
		mBombedCasualtyCount = data[index++];
		getTerritory().setFactory(this);
		return index;
	}
}
