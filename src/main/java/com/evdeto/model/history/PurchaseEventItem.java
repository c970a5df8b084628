package com.evdeto.model.history;

/**
 * One line of a purchase invoice: item name, quantity and price.
 */
public class PurchaseEventItem {

	private String name;
	private Integer amount;
	private Double price;

	public String getName() {
		return name;
	}

	public Integer getAmount() {
		return amount;
	}

	public Double getPrice() {
		return price;
	}
}
