/*
 * Subtype of HistoryStampOpenChargeItem that adds no fields, so only its runtime type tells a cash
 * payment entry apart.
 */
package com.evdeto.model.history;

public class HistoryStampCashPaymentItem extends HistoryStampOpenChargeItem {

	private static final long serialVersionUID = 1L;

}
