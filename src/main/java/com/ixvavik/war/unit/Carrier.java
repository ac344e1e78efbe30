/*
 * An aircraft carrier that holds up to two planes as cargo. mUnits is the loaded list, and
 * mUnitPositions maps each plane to one of the slot offsets in UNIT_LOCATION; landUnit, removeUnit
 * and the detach paths keep the two in step. Moves, drawing, casualty marking, replay events and
 * per-frame updates are passed from the carrier on to its cargo. Save and send write the list and
 * the slots as unit IDs, and the second restore or receive pass resolves those IDs through the
 * Board, so the planes must already exist by then.
 */
package com.ixvavik.war.unit;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.game.Util;
import com.ixvavik.war.replay.TurnEventMove;
import com.ixvavik.war.replay.TurnEventMultiple;
import com.ixvavik.war.save.SaveWar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Carrier extends Unit
{
    public static final int MOVE = 2;
    public static final int ATTACK = 1;
    public static final int DEFENSE = 2;
    public static final int COST = 12;
    /**
     * CAPACITY sizes both mUnits and mUnitPositions, and slot i is drawn at UNIT_LOCATION[i], so
     * UNIT_LOCATION needs at least CAPACITY entries.
     */
    private static final int CAPACITY = 2;
    private static final PointF[] UNIT_LOCATION = new PointF[]{new PointF(20, 17), new PointF(-30, -30)};

    // fields
    private final List<Unit> mUnits = Collections.synchronizedList(new ArrayList<Unit>(CAPACITY));
    /**
     * Slot i holds the plane drawn at offset i, or null. mUnits is a synchronized list, but
     * iterating it still needs synchronized (mUnits), as several methods here do.
     */
    private final Unit[] mUnitPositions = new Unit[CAPACITY];

    // ctor
    public Carrier(int id, Territory territory, Faction owner)
    {
        super(id, TYPE_CARRIER, territory, owner);
        Arrays.fill(mUnitPositions, null);
    }

    // query
    @Override
    public void updateRollValue(boolean attacking)
    {
        super.updateRollValue(attacking);
        synchronized (mUnits)
        {
            // Planes aboard get their roll values refreshed together with the carrier.
            GameActivity.getGame().updateUnitRollValues(mUnits);
        }
    }

    public int numEmptySpots()
    {
        // For example, one plane aboard leaves 2 - 1 = 1 empty spot.
        return CAPACITY - mUnits.size();
    }

    public int numFullSpots()
    {
        return mUnits.size();
    }

    @Override
    public boolean singleStackAttack()
    {
        // The carrier counts as a single-stack attacker only while it carries at least one plane.
        return numFullSpots() > 0;
    }

    public List<Unit> getPlanes()
    {
        return mUnits;
    }

    @Override
    public void setCasualty(boolean died)
    {
        super.setCasualty(died);
        // Casualty status passes to every plane aboard, so marking the carrier also marks its
        // cargo.
        for (Unit unit : mUnits)
        {
            unit.setCasualty(died);
        }
    }

    public void clearCasualtyCargo()
    {
        for (Unit unit : mUnits)
        {
            // Each plane is removed from its last territory, not its current one.
            unit.getLastTerritory().removeUnit(unit);
        }
    }

    // actions
    public boolean landUnit(Unit unit)
    {
        boolean landed = false;
        // A full carrier returns false and leaves the plane untouched.
        if (mUnits.size() != CAPACITY)
        {
            Log.v("war", "landUnit (" + mUnits.size() + "): " + unit);
            landed = true;
            unit.setCargo(true);
            unit.setCargoParent(this);
            mUnits.add(unit);
            // The plane takes the first free slot. With slot 0 empty, it is drawn at offset (20,
            // 17).
            for (int i = 0; i < mUnitPositions.length; ++i)
            {
                if (mUnitPositions[i] == null)
                {
                    mUnitPositions[i] = unit;
                    break;
                }
            }
            updateCargoLocation();
        }
        return landed;
    }

    public boolean removeUnit(Unit planeUnit)
    {
        // A plane that is not aboard returns false and changes nothing. Otherwise the matching
        // slot is found by identity and cleared.
        boolean removed = mUnits.remove(planeUnit);
        if (removed)
        {
            planeUnit.setCargo(false);
            planeUnit.setCargoParent(null);
            for (int i = 0; i < mUnitPositions.length; ++i)
            {
                if (mUnitPositions[i] == planeUnit)
                {
                    mUnitPositions[i] = null;
                }
            }
        }
        return removed;
    }

    public List<Unit> getAttackPlanes(Faction faction, boolean detach, boolean getRetreating)
    {
        List<Unit> planes = new ArrayList<Unit>();
        synchronized (mUnits)
        {
            for (Unit unit : mUnits)
            {
                // Only planes of the given faction are taken, and selected planes are skipped
                // unless getRetreating is true.
                if (unit.getOwner() == faction && (getRetreating || !unit.isSelected()))
                {
                    planes.add(unit);
                }
            }
            if (detach)
            {
                // Planes are gathered first and removed afterwards, so mUnits is not changed while
                // it is being iterated. The cargo parent is set again after removeUnit cleared it,
                // so a detached plane still points back to this carrier.
                for (Unit unit : planes)
                {
                    removeUnit(unit);
                    unit.setCargoParent(this);
                }
            }
        }
        return planes;
    }

    public List<Unit> getDefensePlanes(boolean detach)
    {
        List<Unit> planes = new ArrayList<Unit>(mUnits.size());
        synchronized (mUnits)
        {
            planes.addAll(mUnits);
            // Detaching empties the carrier in one step: cargo flags are cleared, and the list and
            // slots are emptied. Unlike removeUnit, this leaves each plane's cargo parent
            // unchanged.
            if (detach)
            {
                for (Unit unit : mUnits)
                {
                    unit.setCargo(false);
                }
                mUnits.clear();
                Arrays.fill(mUnitPositions, null);
            }
        }
        return planes;
    }

    // update
    @Override
    public void setDrawLocation(float x, float y)
    {
        super.setDrawLocation(x, y);
        // Moving the carrier's drawn position also moves its planes to their slot offsets.
        updateCargoLocation();
    }

    @Override
    public void territorySwap(Territory newTerritory, Territory lastTerritory)
    {
        super.territorySwap(newTerritory, lastTerritory);

        for (Unit cargo : mUnits)
        {
            // Only unselected planes owned by another faction follow the carrier into the new
            // territory here. Planes of the carrier's owner are handled in leaveFightersBehind.
            if (!cargo.isSelected() && cargo.getOwner() != getOwner())
            {
                cargo.territorySwap(newTerritory, cargo.getLastTerritory());
                cargo.setLastTerritory(newTerritory);
            }
        }
    }

    @Override
    public void createReplayMove()
    {
        // The carrier's move and each plane's move go into one replay event, so they play back
        // together.
        TurnEventMultiple multiEvent = new TurnEventMultiple();
        multiEvent.addEvent(new TurnEventMove(getID(), getDrawTargetLocation()));
        for (Unit unit : mUnits)
        {
            multiEvent.addEvent(new TurnEventMove(unit.getID(), unit.getDrawTargetLocation()));
        }
        GameActivity.getGame().getReplay().getCurrentTurnState().addTurnEvent(multiEvent);
    }

    @Override
    public void setDrawTerritory(Territory territory, boolean forcePath)
    {
        super.setDrawTerritory(territory, forcePath);

        // The reinforce stage leaves cargo drawn where it is.
        if (GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE)
        {
            synchronized (mUnits)
            {
                for (Unit unit : mUnits)
                {
                    unit.setDrawTerritory(territory, forcePath);
                }
            }
        }
    }

    private void updateCargoLocation()
    {
        for (int i = 0; i < mUnitPositions.length; ++i)
        {
            if (mUnitPositions[i] != null)
            {
                // A plane already in the carrier's drawn territory is placed with setLocation, and
                // any other plane with setDrawLocation.
                if (mUnitPositions[i].getTerritory() == getDrawTerritory())
                {
                    // For example, a carrier drawn at (100, 200) puts slot 1 at (70, 170).
                    mUnitPositions[i].setLocation(getDrawLocation().x + UNIT_LOCATION[i].x, getDrawLocation().y + UNIT_LOCATION[i].y);
                }
                else
                {
                    mUnitPositions[i].setDrawLocation(getDrawLocation().x + UNIT_LOCATION[i].x, getDrawLocation().y + UNIT_LOCATION[i].y);
                }
            }
        }
    }

    @Override
    public void drawOnScreen(Canvas canvas, int x, int y, float scale, int groupCount, int flags)
    {
        super.drawOnScreen(canvas, x, y, scale, groupCount, flags);

        // Cargo is drawn only when DRAW_FLAG_ICON is set, and never while a plane is selected.
        if ((flags & DRAW_FLAG_ICON) != 0)
        {
            for (int i = 0; i < mUnitPositions.length; ++i)
            {
                if (mUnitPositions[i] != null && !mUnitPositions[i].isSelected())
                {
                    // Slot offsets scale with the view, so at scale 0.5 slot 0 sits 10 to the
                    // right and 8.5 down before the int truncation.
                    int unitPosX = (int)(x + UNIT_LOCATION[i].x * scale);
                    int unitPosY = (int)(y + UNIT_LOCATION[i].y * scale);
                    // Each plane is drawn as a single icon with the icon and warnings flags,
                    // whatever flags the carrier itself received.
                    mUnitPositions[i].drawOnScreen(canvas, unitPosX, unitPosY, scale, 1, DRAW_FLAG_ICON | DRAW_FLAG_WARNINGS);
                }
            }
        }
    }

    @Override
    public void onRemove()
    {
        super.onRemove();

        synchronized (mUnits)
        {
            for (Unit unit : mUnits)
            {
                // Reinforcements aboard are cancelled through the interface view. Other planes are
                // unloaded and returned to their last location and territory.
                if (unit.isReinforcement())
                {
                    GameActivity.getInterfaceView().reinforceCancelled(unit);
                }
                else
                {
                    Unit.removeAsCargo(this, unit);

                    // put the unit back to where it was before we started moving
                    unit.setDrawLocation(unit.getLastLocation().x, unit.getLastLocation().y);
                    unit.setDrawTerritory(unit.getLastTerritory(), true);
                }
            }
        }
    }

    @Override
    public int compareTo(Unit unit)
    {
        int sort = super.compareTo(unit);

        if (sort == 0)
        {
            Carrier carrier = (Carrier)unit;
            // Ties are broken by free space, with more empty spots first: an empty carrier (2)
            // sorts before one holding a plane (1).
            if (numEmptySpots() == carrier.numEmptySpots())
            {
                sort = 0;
            }
            else
            {
                sort = numEmptySpots() > carrier.numEmptySpots() ? -1 : 1;
            }
        }

        return sort;
    }

    @Override
    public void update(int delta)
    {
        super.update(delta);
        // Cargo is updated with the same delta every frame, which keeps plane animations in step
        // with the carrier.
        for (Unit unit : mUnits)
        {
            unit.update(delta);
        }
    }

    public void leaveFightersBehind()
    {
        // The shared scratch list from Game is cleared before use. Releases happen after the
        // synchronized block, so onRelease runs without holding the mUnits lock.
        List<Unit> toUnload = Game.getScratchUnits();
        toUnload.clear();

        synchronized (mUnits)
        {
            for (Unit unit : mUnits)
            {
                // Only planes of the carrier's owner are considered here.
                if (unit.getOwner() == getOwner())
                {
                    // Outside the reinforce stage a plane in a valid spot is moved along with the
                    // carrier's territory; otherwise it is queued to be released.
                    if (GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE && unit.isValidLocation())
                    {
                        unit.territorySwap(getDrawTerritory(), unit.getLastTerritory());
                        unit.setLastTerritory(getDrawTerritory());
                    }
                    else if (GameActivity.getGame().getCurrentStage() != Game.STAGE_REINFORCE || getLastTerritory() != getDrawTerritory())
                    {
                        // In the reinforce stage, a plane is queued only if the carrier's last
                        // territory differs from its drawn territory.
                        Log.v("war", "leave fighter behind: " + unit);
                        toUnload.add(unit);
                    }
                }
            }
        }
        for (Unit cargo : toUnload)
        {
            Log.v("war", "apply fighter behind: " + cargo);
            // When onRelease returns false, the plane is put back through applyLocation and its
            // landing status is checked again.
            if (!cargo.onRelease())
            {
                Log.v("war", "fighter reverted");
                cargo.applyLocation();
                cargo.reevaluateLandingStatus();
            }
        }
    }

    // save / receive
    @Override
    public void onSave(List<Integer> save)
    {
        super.onSave(save);
        // The layout is the plane count, each plane ID, the slot count, then one ID per slot,
        // including empty slots. onRestorePassTwo reads the data back in this order.
        save.add(mUnits.size());
        for (int i = 0; i < mUnits.size(); ++i)
        {
            save.add(SaveWar.getID(mUnits.get(i)));
        }
        save.add(mUnitPositions.length);
        for (int i = 0; i < mUnitPositions.length; ++i)
        {
            save.add(SaveWar.getID(mUnitPositions[i]));
        }
    }

    @Override
    public int onRestorePassTwo(int[] save, int o)
    {
        o = super.onRestorePassTwo(save, o);

        Board board = GameActivity.getGame().getBoard();
        int count = save[o++];
        for (int i = 0; i < count; ++i)
        {
            int id = save[o++];
            // IDs that no longer resolve to a unit are dropped; count still advances the read
            // offset for each.
            Unit plane = board.getUnit(id);
            if (plane != null)
            {
                mUnits.add(plane);
            }
        }
        count = save[o++];
        for (int i = 0; i < count; ++i)
        {
            int id = save[o++];
            // Slot entries beyond CAPACITY are still read, so the offset stays aligned with the
            // data.
            if (i < mUnitPositions.length)
            {
                mUnitPositions[i] = board.getUnit(id);
            }
        }

        return o;
    }

    @Override
    public void onSendPassTwo(List<Byte> send)
    {
        super.onSendPassTwo(send);
        // Counts are written as single bytes and IDs as four-byte integers through
        // Util.addInteger, which is why onReceivePassTwo advances by 4 for each ID.
        send.add((byte)mUnits.size());
        for (int i = 0; i < mUnits.size(); ++i)
        {
            Util.addInteger(send, SaveWar.getID(mUnits.get(i)));
        }
        send.add((byte)mUnitPositions.length);
        for (int i = 0; i < mUnitPositions.length; ++i)
        {
            Util.addInteger(send, SaveWar.getID(mUnitPositions[i]));
        }
    }

    @Override
    public int onReceivePassTwo(byte[] receive, byte version, int o)
    {
        o = super.onReceivePassTwo(receive, version, o);

        Board board = GameActivity.getGame().getBoard();
        // The count is read as a single signed byte. Each following four-byte ID is resolved
        // through the board and added to mUnits.
        int count = receive[o++];
        for (int i = 0; i < count; ++i)
        {
            int id = Util.getInteger(receive, o);
            o += 4;
            Log.v("war", "onReceive Carrier unit(" + i + ") [id: " + id + "] =>" + board.getUnit(id));
            mUnits.add(board.getUnit(id));
        }
        count = receive[o++];
        for (int i = 0; i < count; ++i)
        {
            int id = Util.getInteger(receive, o);
            o += 4;
            // As in restore, slot IDs past CAPACITY are consumed but ignored.
            if (i < mUnitPositions.length)
            {
                mUnitPositions[i] = board.getUnit(id);
            }
        }

        return o;
    }
}
