package com.ixvavik.war.ai;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Picks goals greedily: repeatedly commits the top scoring candidate, regenerating candidates
 * after each commit so later ones see the changed state.
 */
public class Decider {
    private static final float GOAL_PRUNE_PROB_MIN = 0.9f;

    private List<Goal> mGoalsScratch;
    private List<Goal> mGoals;
    private int mGeneratorStage;

    public Decider() {
        mGoalsScratch = new ArrayList<Goal>();
        mGoals = new ArrayList<Goal>();
    }

    public List<Goal> getGoals() {
        return mGoals;
    }

    public void clearGoals() {
        mGoals.clear();
    }

    /**
     * Generator stages run LOAD_TRANSPORTS through MANEUVER; a stage ends when it yields no
     * surviving candidates, and the loop stops once the counter reaches DONE. Committed goals must
     * change generator state, or the same best goal would be regenerated forever.
     */
    public void populateGoals(Generator generator, int gameStage) {
        mGeneratorStage = Generator.LOAD_TRANSPORTS;
        generator.prepare(gameStage);
        generateGoals(generator, gameStage);

        // main loop
        while (mGeneratorStage < Generator.DONE) {
            // do we have to move onto the next generator stage?
            if (mGoalsScratch.size() == 0) {
                ++mGeneratorStage;
            } else {
                // commit the best goal
                Goal g = mGoalsScratch.get(0);
                g.commit();
                mGoals.add(g);
                Log.v("war", "c: " + g.toString());
            }

            generateGoals(generator, gameStage);
        }
        // Final order follows Goal.compareTo, so execution order can differ from commit order.
        Collections.sort(mGoals);
        generator.doneGenerating();
    }

    private void generateGoals(Generator generator, int gameStage) {
        // generate goals and prune ones that don't meet probability threshold
        mGoalsScratch.clear();
        generator.generateGoals(mGoalsScratch, gameStage, mGeneratorStage);
        pruneGoals();
        Collections.sort(mGoalsScratch);
    }

    public void pruneGoals() {
        // probability and priority test
        Iterator<Goal> itr = mGoalsScratch.iterator();
        while (itr.hasNext()) {
            Goal g = itr.next();
            // Drops candidates under 0.9 probability or with priority at or below 0.02.
            if (g.getProbability() < GOAL_PRUNE_PROB_MIN || g.getPriority() <= 0.02f) {
                itr.remove();
            }
        }
    }

    public void reset() {
        for (Goal g : mGoals) {
            g.reset();
        }
    }
}
