/*
 * History entry for a load onto a card. It adds the amount loaded and a load id to the price paid
 * it inherits.
 */
package com.evdeto.model.history;

import com.evdeto.model.Price;

public class HistoryLoadOpenChargeItem extends HistoryLoadChargeItem {

	/**
	 * Kept apart from the inherited pricePaid, so the amount loaded and the price paid are two
	 * independent values.
	 */
	private Price amountLoaded;
	/**
	 * Identifies this load; no format or null check is applied.
	 */
	private String openChargeCardInstanceLoadId;

	public Price getAmountLoaded() {
		return amountLoaded;
	}

	public void setAmountLoaded(Price amountLoaded) {
		this.amountLoaded = amountLoaded;
	}

	public String getOpenChargeCardInstanceLoadId() {
		return openChargeCardInstanceLoadId;
	}

	public void setOpenChargeCardInstanceLoadId(String openChargeCardInstanceLoadId) {
		this.openChargeCardInstanceLoadId = openChargeCardInstanceLoadId;
	}

}
