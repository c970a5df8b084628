/*
 * Pairs a point-of-sale item id with a Double amount; the coupon condition and value classes keep
 * lists of these for purchased and offered items.
 */
package com.evdeto.model.coupons;

import java.io.Serializable;

public class PosItemAmountPair implements Serializable {

	private static final long serialVersionUID = 1L;
	private String posItemId;
	private Double amount;

	public String getPosItemId() {
		return posItemId;
	}

	public void setPosItemId(String posItemId) {
		this.posItemId = posItemId;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

}
