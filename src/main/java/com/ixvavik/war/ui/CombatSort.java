/*
 * Orders units for combat display: type 12 (the Factory type) before all others, then ascending
 * roll value; on equal rolls, different types follow their lookup sort order and units of the same
 * type follow landing status, then id.
 */
package com.ixvavik.war.ui;

import com.ixvavik.war.unit.Unit;

import java.util.Comparator;

public class CombatSort implements Comparator<Unit> {

	// Factories sort first, then by roll value, sort order, landing status and id.
	@Override
	public int compare(Unit lhs, Unit rhs) {
		if (lhs.getType() == 12 && rhs.getType() != 12) {
			return -1;
		} else if (lhs.getType() != 12 && rhs.getType() == 12) {
			return 1;
		} else if (rhs.getRollValue() < lhs.getRollValue()) {
			return 1;
		} else if (rhs.getRollValue() > lhs.getRollValue()) {
			return -1;
		} else {
			if (rhs.getType() == lhs.getType()) {
				if (rhs.getLandingStatus() == lhs.getLandingStatus()) {
					return Integer.compare(lhs.getID(), rhs.getID());
				} else {
					// Higher landing status sorts first, e.g. lhs status 2 against rhs 1 returns
					// -1.
					return rhs.getLandingStatus() < lhs.getLandingStatus() ? -1 : 1;
				}
			} else {
				// The type whose lookup value is lower sorts earlier.
				return Unit.SORT_ORDER_LOOKUP.get(rhs.getType()) >= Unit.SORT_ORDER_LOOKUP.get(lhs.getType()) ? -1 : 1;
			}
		}
	}

}
