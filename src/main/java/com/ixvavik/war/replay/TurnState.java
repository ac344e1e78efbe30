/*
 * Records the board as it stood when a turn began and replays that turn's events on top of it.
 * make snapshots the turn ID, the faction that owns each territory and a light copy of every unit
 * in the territories, and events are appended as the turn is played. update steps through the
 * events one at a time while draw paints the recorded owners and the copied units. The same state
 * is written as ints for saving and as bytes for sending, and is read back in the same order.
 */
package com.ixvavik.war.replay;

import android.graphics.Canvas;
import android.util.SparseArray;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.save.Saveable;
import com.ixvavik.war.save.Sendable;
import com.ixvavik.war.ui.BoardView;
import com.ixvavik.war.ui.PaintShop;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TurnState implements Saveable, Sendable {
	
	/* fields */
	private int mCurrentTurn;
	/**
	 * Events are played in list order, and mEventIndex points at the event currently being
	 * stepped.
	 */
	private List<TurnEvent> mEvents;
		private int mEventIndex = 0;
	private int[] mTerritoryOwners;
	private List<DummyUnit> mUnits;
	/**
	 * Indexes the same DummyUnit objects held in mUnits by their ID; every path that fills mUnits
	 * also fills this index.
	 */
	private SparseArray<DummyUnit> mUnitIndex;

	/* getters */
	public int getTurn() { return mCurrentTurn; }
	public void addTurnEvent(TurnEvent event) { mEvents.add(event); }
	public DummyUnit getUnit(int unitID) { return mUnitIndex.get(unitID); }
	public void addUnit(DummyUnit unit) { synchronized(mUnits) { mUnits.add(unit); } mUnitIndex.put(unit.mID, unit); }
	public List<TurnEvent> getEvents() { return mEvents; }
	public int getEventIndex() { return mEventIndex; }
	
	/* make / draw */
	public void make() {
		// Must run before any events are added, because it replaces the event list and rebuilds
		// the owner and unit snapshots from the live game.
		mCurrentTurn = GameActivity.getGame().getCurrentTurn().getID();
		mEvents = new ArrayList<TurnEvent>();
		populateTerritories();
		createDummyUnits();
	}
	private void createDummyUnits() {
		mUnits = new ArrayList<DummyUnit>();
		mUnitIndex = new SparseArray<DummyUnit>();
		for(Territory t : GameActivity.getGame().getBoard().getTerritories()) {
			List<Unit> units = t.getUnits();
			for(Unit unit : units) {
				DummyUnit dum = new DummyUnit(unit.getID(), unit.getOwner().getID(), unit.getType(), false);
				dum.setLocation(unit.getBoardLocation());
				mUnits.add(dum);
				mUnitIndex.put(dum.mID, dum);
			}
		}
		// drawUnits only merges neighbouring matching units, so the way stacks group depends on
		// this sort order.
		resortUnits();
	}
	public void resortUnits() {
		synchronized(mUnits) { Collections.sort(mUnits); }
	}
	private void populateTerritories() {
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		mTerritoryOwners = new int[territories.length];
		for(int i = 0; i < territories.length; i++) {
			// Owners are kept as faction IDs in board order, so index i matches territory i in
			// draw.
			mTerritoryOwners[i] = territories[i].getCurrentFaction().getID();
		}
	}
	
	/* draw */
	public void draw(Canvas canvas) {
		BoardView bv = GameActivity.getBoardView();
		Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
		for(int i = 0; i < mTerritoryOwners.length; i++) {
			if(territories[i].isWater() == false) {
				bv.drawAllegiance(canvas, territories[i], mTerritoryOwners[i], (mTerritoryOwners[i] == mCurrentTurn));
			}
		}
		// The game loop adds and re-sorts pieces while the replay plays.
		synchronized(mUnits) {
			drawUnits(canvas, true);
			drawUnits(canvas, false);
		}
	}
	/**
	 * Draws one stack for each run of consecutive drawn units that match the transport flag and
	 * share type, owner and draw location, and passes the run length as the count. For A, A, B
	 * where the two A units match: the first A starts the run, the second raises the count to 2,
	 * and B differs, so the second A is drawn with 2 and B is drawn with 1 after the loop.
	 */
	private void drawUnits(Canvas canvas, boolean transport) {
		PaintShop.UI_GENERAL_PAINT.setTextSize(PaintShop.TEXT_SIZE_SMALL*GameActivity.getBoardView().getScale());
		DummyUnit readyNew = null;
		int count = 0;
		for(DummyUnit unit : mUnits) {
			if(!unit.isDrawn()) {
				continue;
			}
			if(unit.isTransportType() == transport) {
				if(readyNew == null) {
					readyNew = unit;
				}
				if(unit.mType != readyNew.mType || unit.mOwner != readyNew.mOwner || !unit.sameDrawLocation(readyNew)) {
					readyNew.draw(canvas, count);
					count = 0;
				}
				count++;
				readyNew = unit;
			}
		}
		if(readyNew != null) {
			readyNew.draw(canvas, count);
		}
	}
	/**
	 * The current event advances only once its update returns false. The method returns true while
	 * events remain. On the call after the last event finishes, it rewinds to the start and
	 * returns false, which also happens at once when the event list is empty.
	 */
	public boolean update(int delta) {
		if(mEventIndex == mEvents.size()) {
			mEventIndex = 0;
			return false;
		} else {
			TurnEvent currentEvent = mEvents.get(mEventIndex);
			boolean ticking = currentEvent.update(this, delta);
			if(!ticking) {
				mEventIndex++;
			}
			return true;
		}
	}
	/**
	 * Rewinds playback and lets each event and each copied unit restore itself against this state.
	 */
	public void reset() {
		mEventIndex = 0;
		for(TurnEvent event : mEvents) {
			event.reset(this);
		}
		for(DummyUnit unit : mUnits) {
			unit.reset(this);
		}
	}

	/* IO */
	@Override
	public void onSave(List<Integer> data) {
		// The layout is the turn ID, the event count, each event's type tag followed by its data,
		// the owner count and owners, then the unit count and each unit's data; onRestore reads
		// exactly this order.
		data.add(mCurrentTurn);
		data.add(mEvents.size());
			for(TurnEvent event : mEvents) {
				data.add(event.getType());
				event.onSave(data);
			}
		data.add(mTerritoryOwners.length);
			for(int i = 0; i < mTerritoryOwners.length; i++) {
				data.add(mTerritoryOwners[i]);
			}
		data.add(mUnits.size());
			for(DummyUnit unit : mUnits) {
				unit.onSave(data);
			}
	}
	@Override
	public int onRestore(int[] data, int offset) {
		// Replaces every list and the index rather than merging, and returns the offset just past
		// the last unit.
		mEvents = new ArrayList<TurnEvent>();
		mUnits = new ArrayList<DummyUnit>();
		mUnitIndex = new SparseArray<DummyUnit>();
		
		/* retrieve turn state */
		int ptr = offset;
		mCurrentTurn = data[ptr++];
		
		/* retrieve turn events */
		int events = data[ptr++];
		for(int i = 0; i < events; i++) {
			RestoredEvent re = new RestoredEvent(data, ptr);
			mEvents.add(re.event);
			ptr = re.getOffset();
		}
		
		/* retrieve territory owners */
		mTerritoryOwners = new int[data[ptr++]];
		for(int i = 0; i < mTerritoryOwners.length; i++) {
			mTerritoryOwners[i] = data[ptr++];
		}
		
		/* retrieve units */
		int units = data[ptr++];
		for(int i = 0; i < units; i++) {
			DummyUnit unit = new DummyUnit(-1,-1,-1,false);
			ptr = unit.onRestore(data, ptr);
			mUnits.add(unit);
			mUnitIndex.put(unit.mID, unit);
		}
		
		return ptr;
	}
	@Override
	public void onSend(List<Byte> data) {
		// The turn ID, owner count and owners take one byte each, so only values from -128 to 127
		// come back unchanged; the two counts take four bytes through Util.
		data.add((byte) mCurrentTurn);
		Util.addInteger(data, mEvents.size());
			for(TurnEvent event : mEvents) {
				data.add((byte) event.getType());
				event.onSend(data);
			}
		data.add((byte) mTerritoryOwners.length);
			for(int i = 0; i < mTerritoryOwners.length; i++) {
				data.add((byte) mTerritoryOwners[i]);
			}
		Util.addInteger(data, mUnits.size());
			for(DummyUnit unit : mUnits) {
				unit.onSend(data);
			}
	}
	@Override
	public int onReceive(byte[] data, byte version, int offset) {
		mEvents = new ArrayList<TurnEvent>();
		mUnits = new ArrayList<DummyUnit>();
		mUnitIndex = new SparseArray<DummyUnit>();
		
		/* retrieve turn state */
		int ptr = offset;
		mCurrentTurn = data[ptr++];
		
		int events = Util.getInteger(data, ptr);
		ptr += 4;
		for(int i = 0; i < events; i++) {
			RestoredEvent re = new RestoredEvent(data, version, ptr);
			mEvents.add(re.event);
			ptr = re.getOffset();
		}
		
		/* retrieve territory owners */
		mTerritoryOwners = new int[data[ptr++]];
		for(int i = 0; i < mTerritoryOwners.length; i++) {
			mTerritoryOwners[i] = data[ptr++];
		}
		
		/* retrieve units */
		int units = Util.getInteger(data, ptr);
		ptr += 4;
		for(int i = 0; i < units; i++) {
			DummyUnit unit = new DummyUnit(-1,-1,-1,false);
			ptr = unit.onReceive(data, version, ptr);
			mUnits.add(unit);
			mUnitIndex.put(unit.mID, unit);
		}
		
		return ptr;
	}
	/**
	 * Reads one event: a type tag selects a blank event, that event reads its own fields, and
	 * getOffset then gives the position just after it.
	 */
	public static class RestoredEvent {
		private int mOffset;
		public final TurnEvent event;
		
		public RestoredEvent(int[] data, int offset) {
			mOffset = offset;
			int type = data[mOffset++];
			this.event = createEvent(type, data);
		}
		private TurnEvent createEvent(int type, int[] data) {
			TurnEvent te = createBlankEvent(type);
			mOffset = te.onRestore(data, mOffset);
			return te;
		}
		public RestoredEvent(byte[] data, byte version, int offset) {
			mOffset = offset;
			int type = data[mOffset++];
			this.event = createEvent(type, data, version);
		}
		private TurnEvent createEvent(int type, byte[] data, byte version) {
			TurnEvent te = createBlankEvent(type);
			mOffset = te.onReceive(data, version, mOffset);
			return te;
		}
		
		/**
		 * The constructor arguments are placeholders, and the real fields come from onRestore or
		 * onReceive straight afterwards.
		 */
		private TurnEvent createBlankEvent(int type) {
			TurnEvent te = null;
			switch(type) {
			case TurnEvent.TYPE_ANCHOR:
				te = new TurnEventAnchor(null,null);
				break;
			case TurnEvent.TYPE_CONQUER:
				te = new TurnEventConquer(null, null, null, -1);
				break;
			case TurnEvent.TYPE_DESTROY:
				te = new TurnEventDestroy(-1);
				break;
			case TurnEvent.TYPE_MOVE:
				te = new TurnEventMove(-1, null);
				break;
			case TurnEvent.TYPE_MULTIPLE:
				te = new TurnEventMultiple();
				break;
			case TurnEvent.TYPE_REINFORCE:
				te = new TurnEventReinforce(null);
				break;
			}
			return te;
		}
		
		public int getOffset() { return mOffset; }
	}
}
