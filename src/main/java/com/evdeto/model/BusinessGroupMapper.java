package com.evdeto.model;

/**
 * Places a business (and optionally one of its branches) at an index within a business group.
 */
public class BusinessGroupMapper {

	private String id;
	private String businessId;
	private String branchId;
	private Integer index;

	public String getId() {
		return id;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getBranchId() {
		return branchId;
	}

	public Integer getIndex() {
		return index;
	}
}
