/*
 * Serializable reference to a chosen component option by its id, plus that option's price. Both
 * fields carry Gson's @Expose, so a Gson instance set to serialize only exposed fields includes
 * them.
 */
package com.evdeto.model.menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ComponentOptionReference implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose private String orderItemComponentOptionId;
	/**
	 * Boxed Double, so it stays null when no price was given.
	 */
	@Expose private Double price;

	public String getOrderItemComponentOptionId() {
		return orderItemComponentOptionId;
	}

	public void setOrderItemComponentOptionId(String orderItemComponentOptionId) {
		this.orderItemComponentOptionId = orderItemComponentOptionId;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
}
