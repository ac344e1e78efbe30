package com.ixvavik.war.unit;

import android.graphics.PointF;

import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;

import java.util.List;

public class Destroyer extends Unit
{
    public static final int MOVE = 2;
    public static final int ATTACK = 2;
    public static final int DEFENSE = 2;
    public static final int COST = 8;

    // ctor
    public Destroyer(int id, Territory territory, Faction owner)
    {
        super(id, TYPE_DESTROYER, territory, owner);
    }

    @Override
    public void applyStrike(Territory newTerritory, Territory oldTerritory)
    {
        // Scratch list from Game is reused; cleared before filling with the old territory's
        // units.
        List<Unit> oldUnits = Game.getScratchUnits();
        oldUnits.clear();
        oldUnits.addAll(oldTerritory.getUnits());

        // Without an own destroyer left in the old territory, unsupported air units are pulled back
        // before the strike.
        if (!Unit.containsType(oldUnits, TYPE_DESTROYER, getOwner(), true))
        {
            for (Unit unit : oldUnits)
            {
                if (unit.isAirType() &&
                        !unit.isCargo() &&
                        unit.getOwner() == getOwner() &&
                        !Unit.hasTarget(unit, oldUnits, false))
                {
                    // air unit without a target is placed back in its own territory
                    Territory targetTerritory = unit.getTerritory();
                    PointF targetLocation = unit.getAutomaticLocation(targetTerritory);
                    
                    // preserve animation when switching territories
                    Game.getScratchPoint().set(unit.getDrawLocation());
                    unit.setLastTerritory(oldTerritory);
                    unit.setDrawTerritory(targetTerritory, true);
                    unit.setDrawTargetLocation(targetLocation.x, targetLocation.y);
                    unit.applyLocation();
                    unit.setDrawLocation(Game.getScratchPoint().x, Game.getScratchPoint().y);
                }
            }
            super.applyStrike(newTerritory, oldTerritory);
        }
        else
        {
            super.applyStrike(newTerritory, oldTerritory);
        }
    }
}
