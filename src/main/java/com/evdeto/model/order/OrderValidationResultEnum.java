/*
 * Maps order validation outcomes to integer codes, with a lookup from a code back to its constant
 * and a range test that marks delivery problems.
 */
package com.evdeto.model.order;

public enum OrderValidationResultEnum {
	OK(0),
	VALIDATION_WARNING(1),
	VALIDATION_ERROR(2),
	PASSED_ITEM_OPTION_MAXIMUM_LIMIT(3),
	PASSED_PURCHASE_EVENT_AMOUNT_LIMIT(4),
	UNAVAILABLE_SERVING_OPTION_FOR_ITEM(5),
	UNAVAILABLE_ITEM_FOR_BRANCH(6),
	UNAVAILABLE_SIZE_FOR_ITEM(7),
	USER_BLACK_LISTED(8),
	ITEM_NOT_COMPLETE(9),
	UNDER_ITEM_OPTION_MINIMUM_LIMIT(10),
	TOO_MANY_ORDERS_FOR_USER(11),
	UNAVAILABLE_OPTION_IN_BRANCH(12),
	DELIVERY_ADDRESS_MISSING(20),
	DELIVERY_ADDRESS_GEOCODING_FAILED(21),
	DELIVERY_NO_OPTIONS_FOR_BRANCH(22),
	DELIVERY_NOT_POSSIBLE(23),
	
	UNKNOWN_ERROR_CODE(999);
	
	private final int result;

	OrderValidationResultEnum(int value) {
		result = value;
	}

	public int getValue() {
		return result;
	}

	public static OrderValidationResultEnum fromInt(int val) {
		// A code with no matching constant, such as 15, resolves to UNKNOWN_ERROR_CODE.
		OrderValidationResultEnum status = UNKNOWN_ERROR_CODE;
		for (OrderValidationResultEnum o : OrderValidationResultEnum.values()) {
			if (o.getValue() == val) {
				status = o;
				break;
			}
		}
		return status;
	}

	// Delivery-related codes occupy the 20..29 range.
	public boolean isDeliveryRelated() {
		// For example, DELIVERY_NOT_POSSIBLE (23) returns true, while UNKNOWN_ERROR_CODE (999) and
		// OK (0) return false.
		return result >= 20 && result < 30;
	}

	@Override
	public String toString() { return Integer.toString(result);}
}
