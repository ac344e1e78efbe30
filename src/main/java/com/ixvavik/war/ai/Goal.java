/*
 * Abstract base for one AI candidate action tied to a faction. evaluate fills value, cost,
 * probability and priority from the subclass's evaluators, and compareTo uses these to sort the
 * best candidate first. Subclasses supply update, commit and reset.
 */
package com.ixvavik.war.ai;

import com.ixvavik.war.game.Faction;

public abstract class Goal implements Comparable<Goal> {
	public static final int TYPE_ATTACK = 0; 
	
	final protected Faction mTurn;
	protected float mCost;
	protected float mProbability;
	protected float mValue;
	protected float mPriority;

	public Goal(Faction turn) {
		mTurn = turn;
	}
	
	abstract public boolean update(Actor actor, int dt, int stage);
	abstract public void commit();
	abstract public void reset();

	public int getSortPriority() { return TYPE_ATTACK; }
	
	public float getCost() { return mCost; }
	public float getValue() { return mValue; }
	public float getProbability() { return mProbability; }
	public float getPriority() { return mPriority; }
	
	/**
	 * Fields are filled in this order, so each evaluator can read those set before it.
	 */
	public void evaluate() {
		mValue = evaluateValue();
		mCost = evaluateCost();
		mProbability = evaluateProbability();
		// Capping at 1 lets a probability that evaluates above 1 count as certain in compareTo.
		if(mProbability > 1.0f) {
			mProbability = 1.0f;
		}
		mPriority = evaluatePriority();
	}
	
	abstract protected float evaluateCost();
	abstract protected float evaluateValue();
	abstract protected float evaluateProbability();
	abstract protected float evaluatePriority();
	
	@Override
	public int compareTo(Goal g) {
		//Higher sort priority goes first
		if(getSortPriority() > g.getSortPriority()) {
			return -1;
		}
		if(getSortPriority() < g.getSortPriority()) {
			return 1;
		}
		
		//Certain goals go first
		if(mProbability == 1.0f && g.mProbability != 1.0f) {
			return -1;
		}
		if(g.mProbability == 1.0f && mProbability != 1.0f) {
			return 1;
		}
		
		//Probability * Priority determine the weight of a move
		float fac_a = mProbability*mPriority;
		float fac_b = g.mProbability*g.mPriority;
		
		// Example: 0.95 × 0.5 = 0.475 against 0.9 × 0.6 = 0.54, so the second goal sorts first.
		if(fac_a == fac_b) {
			return 0;
		}
		
		return ((fac_a > fac_b) ? -1 : 1);
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[v=" + mValue + 
				", c=" + mCost + ", pb="+mProbability + ", pr=" + mPriority + "]";
	}
}
