package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.List;

/**
 * Both the offered items and the condition may be null, since nothing here sets them. The
 * preferredItemId comment below describes its intended single-item use.
 */
public class CouponValue implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<PosItemAmountPair> offeredItems;
	// PreferredItemId is relevant only in coupons that offers (as value)
	// a single item. It will indicate the client which type of item
	// should the cashier suggest to the user when he makes his purchase!
	private String preferredItemId;
	private CouponCondition condition;

	public List<PosItemAmountPair> getOfferedItems() {
		return offeredItems;
	}

	public void setOfferedItems(List<PosItemAmountPair> offeredItems) {
		this.offeredItems = offeredItems;
	}

	public String getPreferredItemId() {
		return preferredItemId;
	}

	public void setPreferredItemId(String preferredItemId) {
		this.preferredItemId = preferredItemId;
	}

	public CouponCondition getCondition() {
		return condition;
	}

	public void setCondition(CouponCondition condition) {
		this.condition = condition;
	}
}
