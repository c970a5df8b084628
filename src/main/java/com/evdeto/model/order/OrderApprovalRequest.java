/*
 * Request body asking the server to approve an order. It has setters only, because the app fills
 * it in and sends it.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OrderApprovalRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String orderId;
	@Expose
	private String userId;
	/**
	 * A boxed Integer, so left unset it stays null rather than 0.
	 */
	@Expose
	private Integer couponsBatchIndex;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCouponsBatchIndex(Integer couponsBatchIndex) {
		this.couponsBatchIndex = couponsBatchIndex;
	}
}
