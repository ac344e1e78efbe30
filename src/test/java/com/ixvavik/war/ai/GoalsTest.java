package com.ixvavik.war.ai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.ixvavik.war.Play;
import com.ixvavik.war.app.AppActivity;
import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.app.WarSettings;
import com.ixvavik.war.board.Territory;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Unit;

/**
 * The computer's choices: how goals are ranked, and the plan Germany makes on the opening board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GoalsTest
{
	/** A certain goal goes before a likelier-weighted uncertain one, whichever comes first. */
	@Test
	public void certainGoalsSortFirst()
	{
		// Priority 1 against 100, both orders tried, so the result cannot come from the input
		// order.
		Goal certain = goal(1.0f, 1.0f);
		Goal uncertain = goal(0.95f, 100.0f);
		for (List<Goal> goals : Arrays.asList(Arrays.asList(certain, uncertain), Arrays.asList(uncertain, certain)))
		{
			List<Goal> sorted = new ArrayList<Goal>(goals);
			Collections.sort(sorted);
			assertSame(certain, sorted.get(0));
		}
	}

	/**
	 * Germany's plan for its opening turn, after Russia's passes: it buys within its credits at its
	 * own factories, attacks only what is hostile with its own units, and moves its units only to
	 * safe ground.
	 */
	@Test
	public void openingPlanKeepsTheRules()
	{
		AppActivity app = Play.startApp();
		// Every faction is human, so no computer moves; the test drives Decider itself.
		for (int i = 0; i < 5; i++) WarSettings.setPlayerType(i, 0);
		Play.startGame(app);
		Game game = GameActivity.getGame();
		while (game.getCurrentStage() != Game.STAGE_INCOME) game.setNextStage();
		assertTrue(Play.waitFor(() -> game.getCurrentTurn() == Game.FACTIONS[1], 10000));
		Faction germany = game.getCurrentTurn();
		Generator generator = new Generator();
		Decider decider = new Decider();

		decider.populateGoals(generator, Game.STAGE_PURCHASE);
		assertTrue(game.getAvailableUnitTotal() > 0);
		assertTrue(game.getAvailableCredits() >= 0);
		int targets = 0;
		for (Territory t : game.getBoard().getTerritories())
		{
			// A territory given reinforcements must be a factory Germany can use.
			if (!t.ai_getReinforceList().isEmpty()) assertTrue(t.toString(), t.canFactory(germany, true));
			// A territory with its attack no longer available counts as a target. Water needs an
			// enemy unit; land needs a non-allied owner.
			if (!t.ai_isAttackAvailable())
			{
				targets++;
				assertTrue(t.toString(), t.isWater() ? t.numEnemy(germany, -1) > 0 : !t.getCurrentFaction().isAllied(germany));
			}
			// Every unit with its attack used belongs to Germany.
			for (Unit u : t.getUnits()) if (!u.ai_isAttackAvailable()) assertSame(germany, u.getOwner());
		}
		assertTrue(targets > 0);

		while (game.getCurrentStage() != Game.STAGE_MANEUVER) game.setNextStage();
		decider.populateGoals(generator, Game.STAGE_MANEUVER);
		// rating the transports' moves leaves the board's paths blocked by enemies again
		assertFalse(game.getBoard().travelIgnoreEnemies());
		List<Unit> moving = new ArrayList<Unit>();
		for (Territory t : game.getBoard().getTerritories())
			for (Unit u : t.getUnits())
				if (u.ai_getManeuverTarget() != null)
				{
					assertSame(germany, u.getOwner());
					assertFalse(u.toString(), u.ai_getManeuverTarget().isHostile(u));
					moving.add(u);
				}
		assertFalse(moving.isEmpty());
	}

	private static Goal goal(final float probability, final float priority)
	{
		// Cost and value are equal, so only probability and priority differ between goals;
		// evaluate() takes them from these overrides.
		Goal goal = new Goal(null)
		{
			@Override public boolean update(Actor actor, int dt, int stage) { return false; }
			@Override public void commit() {}
			@Override public void reset() {}
			@Override protected float evaluateCost() { return 1; }
			@Override protected float evaluateValue() { return 1; }
			@Override protected float evaluateProbability() { return probability; }
			@Override protected float evaluatePriority() { return priority; }
		};
		goal.evaluate();
		return goal;
	}
}
