package com.evdeto.model;

/**
 * A purchase at a point of sale waiting for the user. status is a PurchaseEventStatus value.
 */
public class PurchaseEvent {

	private String id;
	private Double amount;
	private Double discountAmount;
	private Integer status;

	public String getId() {
		return id;
	}

	public Double getAmount() {
		return amount;
	}

	public Double getDiscountAmount() {
		return discountAmount;
	}

	public Integer getStatus() {
		return status;
	}
}
