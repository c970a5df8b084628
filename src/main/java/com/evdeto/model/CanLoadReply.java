package com.evdeto.model;

/**
 * Whether a charge card can be loaded now; message says why not.
 */
public class CanLoadReply {

	private Boolean isApproved;
	private String message;

	/**
	 * A missing answer counts as not approved.
	 */
	public boolean getIsApproved() {
		return isApproved != null && isApproved;
	}

	public String getMessage() {
		return message;
	}
}
