/*
 * Sorts branches nearest first by distance; null distances go after all non-null ones, and two
 * nulls compare equal.
 */
package com.evdeto.data;

import com.evdeto.model.Branch;

import java.util.Comparator;

public class BranchComparator implements Comparator<Branch> {
	@Override
	public int compare(Branch lhs, Branch rhs) {
		if (lhs.getDistanceToBranch() == null) {
			return (rhs.getDistanceToBranch() == null) ? 0 : 1;
		} else if (rhs.getDistanceToBranch() == null) {
			return -1;
		}
		return Double.compare(lhs.getDistanceToBranch(),
				rhs.getDistanceToBranch());
	}

}
