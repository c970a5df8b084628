package com.evdeto.model;

/**
 * Enum of purchase approval results with int codes 0 to 3.
 */
public enum PurchaseEventApprovalErrorCode {
	NOT_ENOUGH_MONEY(0),
	CANCELLED_BY_POS(1),
	NOT_FINISHED(2),
	SUCCESSFUL(3);

	private final int errorCode;
	private PurchaseEventApprovalErrorCode(int value) {
		this.errorCode = value;
	}

	public int getValue() {
		return errorCode;
	}

	/**
	 * Returns the numeric code, not the constant name: SUCCESSFUL prints as "3".
	 */
	@Override
	public String toString() {
		return Integer.toString(errorCode);
	}
}
