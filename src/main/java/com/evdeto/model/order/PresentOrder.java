/*
 * Wraps an order with its id and a serving option string for display or transfer. All fields are
 * exposed to Gson, and unlike its sibling models the class is not Serializable.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

public class PresentOrder {
	
	@Expose
	private String orderId;
	
	@Expose
	private String servingOptionStr;
	
	@Expose
	private Order order;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getServingOptionStr() {
		return servingOptionStr;
	}

	public void setServingOptionStr(String servingOptionStr) {
		this.servingOptionStr = servingOptionStr;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}
	 
}
