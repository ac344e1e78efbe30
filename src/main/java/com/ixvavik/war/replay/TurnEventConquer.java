/*
 * Replays a territory changing hands by running the shared combat-complete animation. update
 * starts the animation once, passing the target, the old and new owners, the faction whose turn it
 * is and the attack status. It then keeps the event running while the animation is still playing,
 * and reset re-arms it. Factions are stored by ID, and -1 restores as no faction.
 */
package com.ixvavik.war.replay;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.save.SaveWar;
import com.ixvavik.war.ui.CombatComplete;

import java.util.List;

public class TurnEventConquer extends TurnEvent {

    private Faction mOldFaction;
    private Faction mNewFaction;
    private Territory mTarget;
    private int mAttackStatus;
    /**
     * Set once the animation has started, so later updates only poll it.
     */
    private boolean mRan;

    public TurnEventConquer(Territory target, Faction oldFaction, Faction newFaction, int attackStatus) {
        mTarget = target;
        mOldFaction = oldFaction;
        mNewFaction = newFaction;
        mAttackStatus = attackStatus;
        mRan = false;
    }

    @Override
    public int getType() {
        return TYPE_CONQUER;
    }

    @Override
    public boolean update(TurnState turn, int delta) {
        CombatComplete combat = GameActivity.getInterfaceView().getCombatComplete();
        if (!mRan) {
            // The acting faction is looked up from the turn number, so that number must be a valid
            // index into Game.FACTIONS.
            combat.animate(mTarget, mOldFaction, mNewFaction, Game.FACTIONS[turn.getTurn()], mAttackStatus);
            mRan = true;
        }
        return combat.isAnimating();
    }

    @Override
    public void reset(TurnState turn) {
        mRan = false;
    }

    public void onSave(List<Integer> data) {
        data.add(mTarget.getID());
        data.add(SaveWar.getID(mOldFaction));
        data.add(SaveWar.getID(mNewFaction));
        data.add(mAttackStatus);
    }

    public int onRestore(int[] data, int offset) {
        int index = offset;
        Board board = GameActivity.getGame().getBoard();
        mTarget = board.getTerritory(data[index++]);
        int factionID = data[index++];
        mOldFaction = (factionID == -1 ? null : Game.FACTIONS[factionID]);
        factionID = data[index++];
        mNewFaction = (factionID == -1 ? null : Game.FACTIONS[factionID]);
        mAttackStatus = data[index++];
        return index;
    }

    public void onSend(List<Byte> data) {
        // Each field is sent as one byte and read back signed, so only values 0 to 127 round-trip
        // unchanged.
        data.add((byte) mTarget.getID());
        data.add((byte) SaveWar.getID(mOldFaction));
        data.add((byte) SaveWar.getID(mNewFaction));
        data.add((byte) mAttackStatus);
    }

    public int onReceive(byte[] data, byte version, int offset) {
        int index = offset;
        Board board = GameActivity.getGame().getBoard();
        mTarget = board.getTerritory(data[index++]);
        int factionID = data[index++];
        mOldFaction = factionFor(factionID);
        factionID = data[index++];
        mNewFaction = factionFor(factionID);
        mAttackStatus = data[index++];
        return index;
    }

    /**
     * Any ID outside the FACTIONS array, including -1, maps to no faction rather than throwing.
     */
    private static Faction factionFor(int factionID) {
        return (factionID >= 0 && factionID < Game.FACTIONS.length) ? Game.FACTIONS[factionID] : null;
    }

}
