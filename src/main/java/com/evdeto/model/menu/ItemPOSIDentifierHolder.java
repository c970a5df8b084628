/*
 * Pairs a branch id with the identifier an item has in that branch's POS; a plain holder without
 * Gson annotations or Serializable.
 */
package com.evdeto.model.menu;

public class ItemPOSIDentifierHolder {

	private String branchId;
	private String itemPosIdentifier;

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getItemPosIdentifier() {
		return itemPosIdentifier;
	}

	public void setItemPosIdentifier(String itemPosIdentifier) {
		this.itemPosIdentifier = itemPosIdentifier;
	}
	
}
