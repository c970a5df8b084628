/*
 * Request for the delivery options of a business, branch and serving option at a delivery address,
 * with the order amount. All fields are @Expose, so Gson configured to serialize only exposed
 * fields writes each of them.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.DeliveryAddress;
import com.google.gson.annotations.Expose;

public class DeliveryOptionsRequest {

	@Expose private String businessId;
	@Expose private DeliveryAddress deliveryAddress;
	@Expose private String servingOptionId;
	@Expose private String branchId;
	/**
	 * Boxed Double, so it may be sent as null when not set.
	 */
	@Expose private Double orderAmount;

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public DeliveryAddress getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public String getServingOptionId() {
		return servingOptionId;
	}

	public void setServingOptionId(String servingOptionId) {
		this.servingOptionId = servingOptionId;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	
	public Double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(Double orderAmount) {
		this.orderAmount = orderAmount;
	}
}
