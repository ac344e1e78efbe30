/*
 * A fighter that may land on allied land, or on water only where the territory provides a carrier
 * for it. Ties in the base ordering are broken by travel distance.
 */
package com.ixvavik.war.unit;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;

public class Fighter extends Unit
{
    public static final int MOVE = 4;
    public static final int ATTACK = 3;
    public static final int DEFENSE = 4;
    public static final int COST = 10;

    // ctor
    public Fighter(int id, Territory territory, Faction owner)
    {
        super(id, TYPE_FIGHTER, territory, owner);
    }

    @Override
    public boolean canLand(Territory territory, boolean checkRestricted)
    {
        boolean canLand = true;
        if (territory.isWater())
        {
            // On water, landing depends only on getCarrier returning a carrier for this fighter,
            // with checkRestricted passed straight through.
            canLand = territory.getCarrier(this, checkRestricted, true) != null;
        }
        else
        {
            // On land, the territory's starting faction must be allied with the fighter's owner,
            // whoever holds the territory now.
            canLand = territory.getStartFaction().isAllied(getOwner());
        }
        return canLand;
    }

    @Override
    public int compareTo(Unit unit)
    {
        int sort = super.compareTo(unit);

        if (sort == 0)
        {
            Fighter fighter = (Fighter)unit;
            if (getTravelDistance() == fighter.getTravelDistance())
            {
                sort = 0;
            }
            else
            {
                // Unlike Bomber, a shorter travel distance sorts first: a distance of 2 against 4
                // returns -1.
                sort = getTravelDistance() > fighter.getTravelDistance() ? 1 : -1;
            }
        }

        return sort;
    }
}
