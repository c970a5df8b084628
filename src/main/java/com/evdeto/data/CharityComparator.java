/*
 * Sorts charities nearest first by distance to the user; null distances go last, and two nulls
 * compare equal.
 */
package com.evdeto.data;

import com.evdeto.model.Charity;

import java.util.Comparator;

public class CharityComparator implements Comparator<Charity> {

	@Override
	public int compare(Charity lhs, Charity rhs) {
		if (lhs.getDistanceToUser() == null) {
			return (rhs.getDistanceToUser() == null) ? 0 : 1;
		} else if (rhs.getDistanceToUser() == null) {
			return -1;
		}
		return Double.compare(lhs.getDistanceToUser(),
				rhs.getDistanceToUser());
	}
	
}
