package com.evdeto.data;

import com.evdeto.model.Branch;

import java.util.List;

/**
 * State of the branch map flow: the branches shown and the one selected (null for the overview).
 */
public class MapFlowData extends FlowData {

	private List<Branch> branches;
	private Branch branch;

	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}
}
