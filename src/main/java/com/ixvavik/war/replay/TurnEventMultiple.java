/*
 * Groups several events that play at the same time within a turn. update advances every child that
 * has not finished and marks each one that returns false in the parallel mComplete list, so a
 * finished child is not updated again. The group keeps running while any child is still running.
 * Saved and sent forms hold a count, then each child's type tag and fields, which
 * TurnState.RestoredEvent reads back into the matching subclass.
 */
package com.ixvavik.war.replay;

import com.ixvavik.war.game.Util;

import java.util.ArrayList;
import java.util.List;

public class TurnEventMultiple extends TurnEvent {

    private List<TurnEvent> mEvents = new ArrayList<TurnEvent>();
    /**
     * Same length and order as mEvents, because addEvent and both readers add to the two lists
     * together.
     */
    private List<Boolean> mComplete = new ArrayList<Boolean>();

    @Override
    public int getType() {
        return TYPE_MULTIPLE;
    }

    public void addEvent(TurnEvent event) {
        mEvents.add(event);
        mComplete.add(false);
    }

    @Override
    public boolean update(TurnState turn, int delta) {
        boolean stillRunning = false;
        for (int i = 0; i < mEvents.size(); i++) {
            if (!mComplete.get(i)) {
                boolean eventRunning = mEvents.get(i).update(turn, delta);
                if (!eventRunning) {
                    mComplete.set(i, true);
                } else {
                    stillRunning = true;
                }
            }
        }
        // An empty group returns false on its first update.
        return stillRunning;
    }

    @Override
    public void reset(TurnState turn) {
        for (int i = 0; i < mEvents.size(); i++) {
            mEvents.get(i).reset(turn);
            // Resets every child, finished or not, so the whole group replays.
            mComplete.set(i, false);            
        }
    }

    public void onSave(List<Integer> data) {
        // The count and type tags are plain ints here, but four bytes and one byte respectively in
        // onSend.
        data.add(mEvents.size());
        for (TurnEvent event : mEvents) {
            data.add(event.getType());
            event.onSave(data);
        }
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        int size = data[index++];
        for (int i = 0; i < size; i++) {
            TurnState.RestoredEvent resEvent = new TurnState.RestoredEvent(data, index);
            mEvents.add(resEvent.event);
            mComplete.add(false);
            index = resEvent.getOffset();
        }
        return index;
    }

    public void onSend(List<Byte> data) {
        Util.addInteger(data, mEvents.size());
        for (TurnEvent event : mEvents) {
            data.add((byte) event.getType());
            event.onSend(data);
        }
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        int size = Util.getInteger(data, index);
        index += 4;
        // every event takes at least one byte for its type
        size = Math.min(size, data.length - index);
        for (int i = 0; i < size; i++) {
            TurnState.RestoredEvent resEvent = new TurnState.RestoredEvent(data, version, index);
            mEvents.add(resEvent.event);
            mComplete.add(false);
            index = resEvent.getOffset();
        }
        return index;
    }

}
