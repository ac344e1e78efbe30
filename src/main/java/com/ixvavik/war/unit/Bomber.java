/*
 * A long-range bomber that may land only on a non-water territory whose starting faction is allied
 * with its owner. Ties in the base ordering are broken by travel distance.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

public class Bomber extends Unit
{
    public static final int MOVE = 6;
    public static final int ATTACK = 4;
    public static final int DEFENSE = 1;
    public static final int COST = 12;

    // ctor
    public Bomber(int id, Territory territory, Faction owner)
    {
        super(id, TYPE_BOMBER, territory, owner);
    }

    @Override
    public boolean canLand(Territory territory, boolean reinforce)
    {
        // The reinforce argument is not used, so the same rule holds in every stage.
        return !territory.isWater() && territory.getStartFaction().isAllied(getOwner());
    }

    @Override
    public int compareTo(Unit unit)
    {
        int sort = super.compareTo(unit);

        if (sort == 0)
        {
            Bomber bomber = (Bomber)unit;
            // Farther bombers sort first: a distance of 5 against 3 returns -1.
            if (getTravelDistance() == bomber.getTravelDistance())
            {
                sort = 0;
            }
            else
            {
                sort = getTravelDistance() > bomber.getTravelDistance() ? -1 : 1;
            }
        }

        return sort;
    }
}
