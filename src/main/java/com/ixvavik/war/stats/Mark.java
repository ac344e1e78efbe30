/*
 * Takes one snapshot of a faction's statistics as a Mark holding a type code and a float value.
 * Codes 0 to 4 cover credits, available income, held land territories, total unit cost and unit
 * count; a code of 100 plus a unit type counts units of that type, and TYPE_LIST gives every code
 * Tracker samples. createMark appends the snapshot to the given list.
 */
package com.ixvavik.war.stats;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.unit.Unit;

import java.util.List;

public class Mark {

    public static final int TYPE_CREDITS = 0;
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_TERRITORY_COUNT = 2;
    public static final int TYPE_UNIT_VALUE = 3;
    public static final int TYPE_UNIT_COUNT = 4;
    
    public static final int TYPE_UNIT_COUNT_PER_OFFSET = 100;
    
    // per-unit-type counts are stored as TYPE_UNIT_COUNT_PER_OFFSET + unit type
    public static final int[] TYPE_LIST = {
    	TYPE_CREDITS,
		TYPE_INCOME,
		TYPE_TERRITORY_COUNT,
		TYPE_UNIT_VALUE,
		TYPE_UNIT_COUNT,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_INFANTRY,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_TANK,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_FIGHTER,
        TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_BOMBER,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_SUBMARINE,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_TRANSPORT,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_DESTROYER,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_CARRIER,
		TYPE_UNIT_COUNT_PER_OFFSET + Unit.TYPE_BATTLESHIP
    };
    
    public final int type;
    public final float value;
    
    public Mark(int type, float value) {
        this.type = type;
        this.value = value;
    }
    
    /**
     * Codes 0 to 4 go through the switch; codes of 100 or more go to getUnitCount with the code
     * itself, so 100 + Unit.TYPE_TANK counts the faction's tanks. Any other code appends nothing.
     */
    public static void createMark(List<Mark> reuse, int type, Faction faction) {
        switch(type) {
        case TYPE_CREDITS:
            reuse.add(createCredits(reuse, faction));
            break;
        case TYPE_INCOME:
            reuse.add(createIncome(reuse, faction));
            break;
        case TYPE_TERRITORY_COUNT:
            reuse.add(createTerritoryCount(reuse, faction));
            break;
        case TYPE_UNIT_VALUE:
            reuse.add(createUnitValue(reuse, faction));
            break;
        case TYPE_UNIT_COUNT:
            reuse.add(createUnitCount(reuse, faction));
            break;
        }
        
        if(type >= TYPE_UNIT_COUNT_PER_OFFSET) {
            reuse.add(new Mark(type, getUnitCount(faction, type)));
        }
        
    }
    
    private static Mark createTerritoryCount(List<Mark> reuse, Faction faction) {
        return new Mark(TYPE_TERRITORY_COUNT, getTerritoryCount(faction));
    }
    
    private static Mark createUnitCount(List<Mark> reuse, Faction faction) {
        return new Mark(TYPE_UNIT_COUNT, getUnitCount(faction, Mark.TYPE_UNIT_COUNT));
    }
    
    private static Mark createUnitValue(List<Mark> reuse, Faction faction) {
        return new Mark(TYPE_UNIT_VALUE, getUnitCount(faction, TYPE_UNIT_VALUE));
    }
    
    private static Mark createCredits(List<Mark> reuse, Faction faction) {
        return new Mark(TYPE_CREDITS, faction.getCredits());
    }
    
    private static Mark createIncome(List<Mark> reuse, Faction faction) {
        return new Mark(TYPE_INCOME, faction.getAvailableIncome());
    }
    
    /**
     * Water territories are skipped, so only land held by the faction counts; factions are
     * compared by reference.
     */
    private static int getTerritoryCount(Faction faction) {
        Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
        int territoryCount = 0;
        for(Territory territory : territories) {
            if(territory.isWater())
                continue;
            
            if(territory.getCurrentFaction() == faction)
                territoryCount +=1;
        }
        return territoryCount;
    }
    
    /**
     * One method serves three codes: TYPE_UNIT_COUNT adds 1 per owned unit, TYPE_UNIT_VALUE adds
     * each unit's cost (units costing 3 and 5 give 8), and a per-type code adds 1 only when the
     * type equals the code minus 100. Other codes return 0.
     */
    private static int getUnitCount(Faction faction, int type) {
        Territory[] territories = GameActivity.getGame().getBoard().getTerritories();
        int unitCount = 0;

        for(Territory territory : territories) {
            List<Unit> territoryUnits = territory.getUnits();
            // Each territory's unit list is locked while it is walked.
            synchronized(territoryUnits) {

                for(Unit unit : territoryUnits) {
                    if(unit.getOwner() != faction)
                        continue;
                    if(type == TYPE_UNIT_COUNT)
                        unitCount += 1;
                    if(type == TYPE_UNIT_VALUE)
                    	unitCount += Unit.getCost(unit.getType());
                    if(type >= TYPE_UNIT_COUNT_PER_OFFSET && unit.getType() == type - TYPE_UNIT_COUNT_PER_OFFSET)
                        unitCount += 1;
                }

            }
        }
        return unitCount;
    }
    
}
