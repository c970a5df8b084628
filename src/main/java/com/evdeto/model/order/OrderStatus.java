/*
 * Lists the order lifecycle states, each paired with the integer code used to store or exchange
 * it.
 */
package com.evdeto.model.order;

public enum OrderStatus {
	CREATED(0),
	PROCESSING_PAYMENT(1),
	PAID_BY_USER(2),
	SENT_TO_POS(3),
	SEEN_BY_POS(4),
	ORDER_READY(5),
	STARTED_DELIVERY(6),
	DELIVERED(7),
	CANCELED_BY_USER(8),
	CANCELED_BY_POS(9),
	DELIVERY_ERROR(10),
	BEGIN_PAYMENT(11),
	DEFAULT(999999);
	
	private final int status;

	OrderStatus(int value) {
		status = value;
	}

	public int getValue() {
		return status;
	}

	@Override
	public String toString() { return Integer.toString(status);}
	
	public static OrderStatus fromInt(int val) {
		// The lookup scans every constant, and a code with no match, such as 12, gives DEFAULT.
		OrderStatus st = DEFAULT;
		for (OrderStatus status : OrderStatus.values()) {
			if (status.getValue() == val) {
				st = status;
				break;
			}
		}
		return st;
	}

}
