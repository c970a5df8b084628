package com.evdeto.model;

/**
 * Enum of purchase event states with int codes 0 to 4.
 */
public enum PurchaseEventStatus {
	PENDING(0),
	APPROVED(1),
	REJECTED(2),
	CANCELLED_BY_POS(3),
	PENDING_APPROVAL(4);

	private final int status;
	private PurchaseEventStatus(int value) {
		this.status = value;
	}

	public int getValue() {
		return status;
	}

	/**
	 * Returns the numeric code: PENDING_APPROVAL becomes "4" in string concatenation.
	 */
	@Override
	public String toString() {
		return Integer.toString(status);
	}
}
