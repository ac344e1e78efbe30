/*
 * A battleship that can take one hit before it is sunk. mHitOnce records a hit in the current
 * round, and roundReset turns that hit into mStartedFull being false, so later rounds treat the
 * ship as already damaged. battleReset returns both flags to the undamaged state. Both flags are
 * saved after the base Unit data and restored in the same order.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.save.SaveWar;

import java.util.List;

public class Battleship extends Unit
{
    public static final int MOVE = 2;
    public static final int ATTACK = 4;
    public static final int DEFENSE = 4;
    public static final int COST = 16;

    // fields
    private boolean mStartedFull = true;	private boolean mHitOnce = false;

    // ctor
    public Battleship(int id, Territory territory, Faction owner)
    {
        super(id, TYPE_BATTLESHIP, territory, owner);
    }

    // query
    public void setHitOnce(boolean hitOnce)
    {
        mHitOnce = hitOnce;
    }

    public boolean hitOnce()
    {
        return mHitOnce;
    }

    public boolean startedFull()
    {
        return mStartedFull;
    }

    public void setStartedFull(boolean startedFull)
    {
        mStartedFull = startedFull;
    }

    @Override
    public void roundReset()
    {
        super.roundReset();
        // Only a hit recorded this round moves the ship into the damaged state, and mHitOnce
        // itself stays set until battleReset clears it.
        if (mHitOnce)
        {
            mStartedFull = false;
        }
    }

    @Override
    public void battleReset()
    {
        super.battleReset();
        setHitOnce(false);
        mStartedFull = true;
    }

    @Override
    public boolean singleStackAttack()
    {
        return true;
    }

    @Override
    public String getCountString(int stackSize, int goneCount)
    {
        // Damage is shown in halves: a full ship with one loss reads ½ (-½), and a damaged ship
        // with none lost reads ½. Any other case falls through to the generic form, for example
        // stackSize 3 and goneCount 1 gives x2(-1).
        if (startedFull())
        {
            if (goneCount == 0)
            {
                return "1";
            }
            if (goneCount == 1)
            {
                return "½ (-½)";
            }
            if (goneCount == 2)
            {
                return "0 (-1)";
            }
        }
        else
        {
            if (goneCount == 0)
            {
                return "½";
            }
            if (goneCount == 1)
            {
                return "0 (-½)";
            }
        }
        return new StringBuilder("x").append(stackSize - goneCount)
                .append(goneCount > 0 ? "(-" + goneCount + ")" : "")
                .toString();
    }

    @Override
    public void onSave(List<Integer> data)
    {
        super.onSave(data);
        // The order must match onRestore: the hit flag, then the started-full flag, both after the
        // base data.
        data.add(SaveWar.getValue(mHitOnce));
        data.add(SaveWar.getValue(mStartedFull));
    }

    @Override
    public int onRestore(int[] data, int o)
    {
        // The offset is advanced past the base fields first and then past two more entries, so the
        // caller can keep reading from the returned value.
        o = super.onRestore(data, o);
        mHitOnce = SaveWar.fromValue(data[o++]);
        mStartedFull = SaveWar.fromValue(data[o++]);
        return o;
    }
}
