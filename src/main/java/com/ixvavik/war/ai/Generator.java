/*
 * Builds the AI's candidate goals for the faction whose turn it is, one generator stage at a time.
 * prepare must run first for each game stage: it rebuilds the list of usable own units and then
 * either the factory list or the maneuver map, which generateGoals later reads. The purchase stage
 * covers transport loading, strikes and reinforcements, and the maneuver stage covers transport
 * moves and then all other moves. Each territory map pairs a territory with the units that could
 * move there, and each new goal is built from these lists, evaluated, and handed back for the
 * caller to prune and commit.
 */
package com.ixvavik.war.ai;

import android.util.Log;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.board.Board;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Transport;
import com.ixvavik.war.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Generator {
    /**
     * Stage values are consecutive, so the caller advances through them by incrementing; the first
     * three belong to the purchase stage, the next two to the maneuver stage, and DONE ends the
     * sequence.
     */
    public static final int
            LOAD_TRANSPORTS = 0,
            STRIKE = 1,
            REINFORCE = 2,
            MANEUVER_TRANSPORT = 3,
            MANEUVER = 4,
            DONE = 5;

    private Faction mCurrentFaction;
    private List<Unit> mUnitList;
    private List<Territory> mFactoryMap;
    /**
     * Both maps hold a list for every board territory from construction on, and those lists are
     * cleared in place rather than replaced, so map.get never returns null for a board territory.
     */
    private Map<Territory, ArrayList<Unit>> mAttackMap, mManeuverMap;
    /**
     * Set once the attack map is built during a purchase stage; prepare clears it, so the map is
     * built once per purchase stage and later STRIKE passes only prune it.
     */
    private boolean mAttackMapped;

    /**
     * Reads the board's territories here, so the game and its board must already exist when this
     * object is created.
     */
    public Generator() {
        mUnitList = new ArrayList<Unit>();
        mFactoryMap = new ArrayList<Territory>();
        mAttackMap = new HashMap<Territory, ArrayList<Unit>>();
        mManeuverMap = new HashMap<Territory, ArrayList<Unit>>();

        for (Territory t : GameActivity.getGame().getBoard().getTerritories()) {
            mAttackMap.put(t, new ArrayList<Unit>());
            mManeuverMap.put(t, new ArrayList<Unit>());
        }
    }

    /**
     * Must run before generateGoals in each game stage; it fixes the current faction and its unit
     * list, which every later call in that stage uses.
     */
    public void prepare(int gameStage) {
        // set common values
        mCurrentFaction = GameActivity.getGame().getCurrentTurn();

        // create current faction unit list
        generateUnitList();

        // set / reset initial data
        if (gameStage == Game.STAGE_PURCHASE) {
            mAttackMapped = false;
            generateFactoryMap();
        } else if (gameStage == Game.STAGE_MANEUVER) {
            //Reset maneuver map
            for (HashMap.Entry<Territory, ArrayList<Unit>> entry : mManeuverMap.entrySet()) {
                // Lists are emptied rather than removed, keeping an entry for every territory.
                entry.getValue().clear();
            }
            generateTerritoryMap(mManeuverMap, false);
        }
    }

    /**
     * Game stages other than purchase and maneuver add no goals.
     */
    public void generateGoals(List<Goal> goals, int gameStage, int generatorStage) {
        if (gameStage == Game.STAGE_PURCHASE) {
            generateInitialGoals(goals, generatorStage);
        } else if (gameStage == Game.STAGE_MANEUVER) {
            generateFinalGoals(goals, generatorStage);
        }
    }

    private void generateInitialGoals(List<Goal> goals, int generatorStage) {
        if (generatorStage == LOAD_TRANSPORTS) {
            // generate load transport goals
            generateLoadTransportGoals(goals);
        } else if (generatorStage == STRIKE) {
            // generate attack goals
            if (!mAttackMapped) {
                // Reset attack map
                for (HashMap.Entry<Territory, ArrayList<Unit>> entry : mAttackMap.entrySet()) {
                    // Only territories open to attack have their lists cleared; the others keep
                    // stale lists, which pruneAttackMap and generateAttackGoals both skip.
                    if (entry.getKey().ai_isAttackAvailable()) {
                        entry.getValue().clear();
                    }
                }
                generateTerritoryMap(mAttackMap, true);
                mAttackMapped = true;
            }

            // Runs on every STRIKE pass, so units whose ai_isAttackAvailable has turned false
            // since the map was built are dropped before new attack goals are formed.
            pruneAttackMap();
            generateAttackGoals(goals);
        } else if (generatorStage == REINFORCE) {
            // generate reinforce goals
            pruneFactoryMap();
            // Factories whose reinforcement count has reached their income are dropped before
            // goals are built, so no more units are offered there.
            generateReinforceGoals(goals);
        }
    }

    private void generateFinalGoals(List<Goal> goals, int generatorStage) {
        // Both maneuver stages share one builder, which filters units by stage.
        if (generatorStage == MANEUVER_TRANSPORT) {
            // generate maneuver transport goals
            generateManeuverGoals(goals, generatorStage);
        } else if (generatorStage == MANEUVER) {
            // generate maneuver goals
            generateManeuverGoals(goals, generatorStage);
            pruneManeuverSwaps(goals, generatorStage);
        }
    }

    private void pruneManeuverSwaps(List<Goal> goals, int generatorStage) {
        // drop pairs of units of the same type that would just swap places
        List<Goal> removeList = new ArrayList<Goal>();
        // Every goal in this stage comes from generateManeuverGoals, so the casts to GoalManeuver
        // hold.
        for (Iterator<Goal> itr = goals.iterator(); itr.hasNext(); ) {
            GoalManeuver g0 = (GoalManeuver) itr.next();
            // Goals already marked for removal are not matched again, so each pair is added once;
            // transport units are never paired.
            if (removeList.contains(g0) || g0.getUnit().isTransportType()) continue;
            GoalManeuver g1 = findOppositeManeuver(goals, g0);
            if (g1 != null) {
                removeList.add(g0);
                removeList.add(g1);
            }
        }
        // Removal waits until the scan has finished so the iterator over goals is not disturbed
        // while it runs.
        for (Goal g : removeList) {
            goals.remove(g);
            g.reset();
        }
    }

    /**
     * Matches a unit of the same type moving the opposite way: if one unit goes from A to B and
     * another goes from B to A, each goal's target is the other unit's last territory. Returns
     * null when there is no such goal.
     */
    private GoalManeuver findOppositeManeuver(List<Goal> goals, GoalManeuver goalMatch) {
        for (Goal g : goals) {
            GoalManeuver gm = (GoalManeuver) g;
            if (gm.getUnit().getType() == goalMatch.getUnit().getType()
                    && gm.getUnit().getLastTerritory() == goalMatch.getTarget()
                    && goalMatch.getUnit().getLastTerritory() == gm.getTarget()) {
                return gm;
            }
        }
        return null;
    }

    private void pruneAttackMap() {
        for (HashMap.Entry<Territory, ArrayList<Unit>> entry : mAttackMap.entrySet()) {
            if (entry.getKey().ai_isAttackAvailable()) {
                for (Iterator<Unit> itr = entry.getValue().iterator(); itr.hasNext(); ) {
                    Unit u = itr.next();
                    if (!u.ai_isAttackAvailable()) {
                        itr.remove();
                    }
                }
            }
        }
    }

    private void pruneFactoryMap() {
        for (Iterator<Territory> itr = mFactoryMap.iterator(); itr.hasNext(); ) {
            Territory t = itr.next();
            // A water factory territory is checked through its linked factory, whose count and
            // income decide; the water entry itself is the one removed.
            if (t.isWater()) t = t.getLinkedFactory();
            // Example: a factory with income 3 leaves the list once its reinforcement count
            // reaches 3.
            if (t.getReinforceCount() == t.getIncome()) itr.remove();
        }
    }

    private void generateUnitList() {
        mUnitList.clear();
        for (Territory t : GameActivity.getGame().getBoard().getTerritories()) {
            for (Unit unit : t.getUnits()) {
                if (unit.getOwner() == mCurrentFaction) {
                    // Only the current faction's units are collected; air units are always kept,
                    // and other units are dropped once didCombat reports they have fought.
                    if (unit.isAirType() || !unit.didCombat()) {	//don't add non-air units that have been in combat
                        mUnitList.add(unit);
                    }
                }
            }
        }
    }

    /**
     * For each territory, lists the units that could move there: hostile targets when attack is
     * true, non-hostile ones otherwise. A unit may appear under many territories.
     */
    private void generateTerritoryMap(Map<Territory, ArrayList<Unit>> map, boolean attack) {
        // Threat is recalculated for the side whose turn it is before any territory is evaluated.
        GameActivity.getGame().getBoard().calculateThreat(GameActivity.getGame().getCurrentTurn());

        Board board = GameActivity.getGame().getBoard();
        for (Territory t : board.getTerritories()) {
            // when attacking, only territories open to attack are considered
            if (attack && !t.ai_isAttackAvailable()) continue;

            // The territory's AI highlight is off while its list is built and goes back on once
            // the list is complete.
            GameActivity.getBoardView().markAIHighlight(t, false);

            //Add all units that can move to the territory
            for (Unit u : mUnitList) {
                //Check to see that the current unit is still available to be used
                if ((!attack || u.ai_isAttackAvailable()) && t != u.getLastTerritory()) {
                    // Water territories accept only air and naval units; land accepts naval units
                    // only if they are transports.
                    if (t.isWater()
                            && (!Unit.isAirType(u.getType()) && !Unit.isWaterType(u.getType()))) {
                        continue;
                    }

                    if (!t.isWater() && u.isWaterType() && u.getType() != Unit.TYPE_TRANSPORT) {
                        continue;
                    }

                    // Transports that have already unloaded are left out.
                    if (u.getType() == Unit.TYPE_TRANSPORT) {
                        if(((Transport)u).hasUnloaded()) {
                            continue;
                        }
                    }

                    // A destroyer is left out when Unit.containsType, called with its owner and
                    // false, reports a submarine among the units of the territory it is drawn in.
                    if(u.getType() == Unit.TYPE_DESTROYER) {
                        if(Unit.containsType(u.getDrawTerritory().getUnits(), Unit.TYPE_SUBMARINE, u.getOwner(), false)) {
                            continue;
                        }
                    }

                    // Hostile territories qualify only when attacking, and non-hostile ones only
                    // when maneuvering.
                    if (t.isHostile(u) == attack) {
                        //Check to see that the move is actually valid and within the unit's movement range
                        board.travelBack(u, t, u.getDrawTerritory(), 0, Territory.TRAVEL_COST_DISTANCE);
                        // Validity is tested against the strike stage when attacking and the
                        // maneuver stage otherwise.
                        if (u.isValidLocation(t, attack ? Game.STAGE_STRIKE : Game.STAGE_MANEUVER)) {
                            if (u.isAirType()) {
                                // Air units get a budget from their full move: half when they are
                                // cargo of a parent owned by this faction, otherwise 80 percent.
                                // Example: a move of 6 gives 3 as friendly cargo and 4.8
                                // otherwise.
                                float fuel = Unit.getMove(u.getType());
                                if(u.isCargo() && u.getCargoParent().getOwner() == mCurrentFaction) {
                                    fuel *= 0.5f;
                                }
                                else {
                                    fuel *= 0.8f;
                                }

                                // Only attacks test the budget: a target is dropped when the
                                // travel-back cost at the unit's drawn territory, read after
                                // travelBack has run for this target, exceeds it.
                                if(attack && u.getDrawTerritory().getTravelBackCost() > fuel) {
                                    continue;
                                }

                                // Landing is judged as if the unit were not cargo; the flag is
                                // restored straight away so the unit is left as it was.
                                boolean isCargo = u.isCargo();
                                u.setCargo(false);
                                int landingStatus = u.evaluateLandingStatus(t, Game.STAGE_STRIKE, true);
                                u.setCargo(isCargo);

                                // Attacks reject a landing error; maneuvers reject any target
                                // that worsens the unit's current landing status.
                                if((attack && landingStatus == Unit.LANDING_STATUS_ERROR)
                                        || (!attack && landingStatus > u.getLandingStatus())) {
                                    continue;
                                }

                                // Final check to see if we're not wasting time on units that can't target anything
                                if(!t.isWater() && Unit.hasTarget(u, t.getUnits(), false) != attack) {
                                    // For air units aimed at land, attacks need hasTarget to find
                                    // something to hit there, and maneuvers need it to find
                                    // nothing.
                                    continue;
                                }
                            }

                            //Add the unit to the move map
                            map.get(t).add(u);
                        }
                    }
                }
            }

            //Sort vector
            Collections.sort(map.get(t));
            // Sorting and then reversing leaves each list in descending order of the units'
            // natural ordering.
            Collections.reverse(map.get(t));

            GameActivity.getBoardView().markAIHighlight(t, true);
        }
    }

    /**
     * Lists every territory where canFactory accepts the current faction with true as its second
     * argument; pruneFactoryMap later removes the full ones.
     */
    private void generateFactoryMap() {
        mFactoryMap.clear();

        Board board = GameActivity.getGame().getBoard();

        for (Territory t : board.getTerritories()) {
            if (t.canFactory(mCurrentFaction, true)) {
                mFactoryMap.add(t);
            }
        }
    }

    /**
     * Builds one GoalAttack for each territory that is open to attack and has at least one
     * candidate unit, giving it that territory's map list.
     */
    private void generateAttackGoals(List<Goal> goals) {
        Log.v("war", "-- generateAttackGoals --");
        // populate attack list
        for (HashMap.Entry<Territory, ArrayList<Unit>> entry : mAttackMap.entrySet()) {
            //Make sure we have at least one unit available
            if (entry.getKey().ai_isAttackAvailable() && entry.getValue().size() != 0) {
                GoalAttack g = new GoalAttack(mCurrentFaction, entry.getKey(), entry.getValue());
                g.evaluate();
                goals.add(g);
            }
        }
    }

    private void generateReinforceGoals(List<Goal> goals) {
        Log.v("war", "-- generateReinforceGoals --");

        // Credits are read once per pass, and each type is tested against the whole bank, not
        // against what other candidates in this pass would spend.
        int bank = GameActivity.getGame().getAvailableCredits();

        for (Territory t : mFactoryMap) {
            // Every unit type is tried at every factory; a type is offered only if
            // affordable and its land or water kind matches the territory.
            for (int type = 0; type < Unit.TYPE_COUNT; ++type) {
                // Example: with a bank of 10, a land factory gets one goal for each non-water type
                // costing 10 or less.
                if (Unit.getCost(type) <= bank) {
                    if ((!t.isWater() && !Unit.isWaterType(type)) || (t.isWater() && Unit.isWaterType(type))) {
                        GoalReinforce g = new GoalReinforce(mCurrentFaction, t, type, mUnitList);
                        g.evaluate();
                        goals.add(g);
                    }
                }
            }
        }
    }

    private void generateLoadTransportGoals(List<Goal> goals) {
        // link transports with amphib assault units of the same territory group
        for (Unit b : mUnitList) {
            if (b.getType() == Unit.TYPE_TRANSPORT) {
                Transport boat = (Transport) b;
                // Only transports for which ai_canTransportAmphibAssault holds are paired, each
                // with every non-cargo unit of the faction that is still free to attack.
                if (boat.ai_canTransportAmphibAssault()) {
                    for (Unit l : mUnitList) {
                        if (!l.isCargo() && l.ai_isAttackAvailable()) {
                            // A tank is offered only if the transport's assault list holds no tank
                            // yet; other types need only pass canLand.
                            if (boat.canLand(l)
                                    && (l.getType() != Unit.TYPE_TANK || !Unit.containsType(boat.ai_getTransportAmphibAssault(), Unit.TYPE_TANK))) {
                                // The unit's drawn territory must link directly to the transport's
                                // drawn territory.
                                if (l.getDrawTerritory().getLink(boat.getDrawTerritory()) != null) {
                                    GoalLoadTransport g = new GoalLoadTransport(mCurrentFaction, boat, l);
                                    g.evaluate();
                                    goals.add(g);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one GoalManeuver per unit and territory in the maneuver map, so a unit listed under
     * several territories yields several candidates in a single pass.
     */
    private void generateManeuverGoals(List<Goal> goals, int generatorStage) {
        Log.v("war", "-- generateManeuverGoals --");
        for (HashMap.Entry<Territory, ArrayList<Unit>> entry : mManeuverMap.entrySet()) {
            for (Unit u : entry.getValue()) {
                // Units that already hold a maneuver target get no further candidates in later
                // passes.
                if (u.ai_getManeuverTarget() != null) continue; //already has a move
                // The transport stage takes only transports and the general stage takes all other
                // types, so each unit is considered in exactly one of the two.
                if (generatorStage == MANEUVER_TRANSPORT && u.getType() != Unit.TYPE_TRANSPORT) {
                    continue;
                }

                if (generatorStage == MANEUVER && u.getType() == Unit.TYPE_TRANSPORT) {
                    continue;
                }
                GoalManeuver g = new GoalManeuver(mCurrentFaction, entry.getKey(), u, mUnitList);
                g.evaluate();

                goals.add(g);
            }
        }
    }

    /**
     * Zeroes every territory's reinforcement count, so the counts that pruneFactoryMap compares
     * with income start from zero on the next run.
     */
    public void doneGenerating() {
        for (Territory t : GameActivity.getGame().getBoard().getTerritories()) {
            t.setReinforcementCount(0);
        }
    }
}
