package com.ixvavik.war.ai;

import android.graphics.PointF;

import com.ixvavik.war.app.GameActivity;
import com.ixvavik.war.game.Faction;
import com.ixvavik.war.game.Game;
import com.ixvavik.war.unit.Unit;

import java.util.List;

/**
 * Runs committed goals one at a time, waiting on combat animation and unit movement before
 * advancing the stage.
 */
public class Actor {
	private final AI mAi;
	private Faction mPlayer;
	private UnitMover mMover;
	
	public Actor(AI ai) {
		mAi = ai;
		mMover = new UnitMover();
	}
	
	public void go() {
		mPlayer = GameActivity.getGame().getCurrentTurn();
	}
	
	/**
	 * Reaching the income stage ends the AI turn and resets its goals.
	 */
	public void stageComplete() {
		GameActivity.getGame().setNextStage();
		if(GameActivity.getGame().getCurrentStage() == Game.STAGE_INCOME) {
			mAi.done();
		}
	}

	/**
	 * Goals are checked in list order and only the first one still busy runs each tick; the stage
	 * advances only when none are busy and no announcement is shown.
	 */
	public void update(int dt, int stage, List<Goal> goals) {
		// wait for the combat result animation to finish
		if(GameActivity.getInterfaceView().getCombatComplete().isAnimating()) return;
		
		// attempt to update unit movement - returns true if moving
		if(mMover.update(dt)) return;
		
		// process goals and check to see if they have each been satisfied
		boolean active = false;
		for(Goal g : goals) {
			if(g.update(this, dt, stage)) {
				active = true;
				break;
			}
		}
		if(!active && !GameActivity.getInterfaceView().getAnnouncement().isVisible()) {
			// AI is done doing this stage - notify game
			stageComplete();
		}
	}

    public void moveUnit(Unit unit, PointF p1, PointF p2) {
        mMover.move(unit, p1, p2);
    }
}
