package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One option of an order item component, priced like SizeOption (per POS inner menu, else price).
 */
public class OrderItemComponentOption extends PosMenuSpecificPriceContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String title;
	@Expose
	private Double price;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public Double getPrice() {
		return price;
	}

	@Override
	public void setPrice(Double price) {
		this.price = price;
	}
}
