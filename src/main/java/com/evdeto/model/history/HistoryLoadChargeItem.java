/*
 * Abstract history entry for a load; it adds the price paid to what HistoryChargeItem holds, and
 * subclasses add the load details.
 */
package com.evdeto.model.history;

import com.evdeto.model.Price;

public abstract class HistoryLoadChargeItem extends HistoryChargeItem  {

	/**
	 * Price is a shared model type; the reference is stored as given.
	 */
	private Price pricePaid;

	public Price getPricePaid() {
		return pricePaid;
	}

	public void setPricePaid(Price pricePaid) {
		this.pricePaid = pricePaid;
	}
}
