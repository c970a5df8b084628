/*
 * Sorts business group mappers by ascending index; null indexes go after all non-null ones, and
 * two nulls compare equal.
 */
package com.evdeto.data;

import com.evdeto.model.BusinessGroupMapper;

import java.util.Comparator;

public class BusinessGroupMapperComperator implements Comparator<BusinessGroupMapper> {
	@Override
	public int compare(BusinessGroupMapper lhs, BusinessGroupMapper rhs) {
		if (lhs.getIndex() == null) {
			return (rhs.getIndex() == null) ? 0 : 1;
		} else if (rhs.getIndex()  == null) {
			return -1;
		}
		return Double.compare(lhs.getIndex(),
				rhs.getIndex());
	}

}
