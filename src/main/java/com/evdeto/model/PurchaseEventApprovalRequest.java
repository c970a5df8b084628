package com.evdeto.model;

/**
 * The user's answer to a purchase event; couponsBatchIndex names the chosen coupon batch, or null.
 */
public class PurchaseEventApprovalRequest {

	private String purchaseEventId;
	private String userId;
	private Integer couponsBatchIndex;

	public void setPurchaseEventId(String purchaseEventId) {
		this.purchaseEventId = purchaseEventId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCouponsBatchIndex(Integer couponsBatchIndex) {
		this.couponsBatchIndex = couponsBatchIndex;
	}
}
