/*
 * Describes an upsell offer: a discount deal id, the items it would add to the order and the extra
 * price it costs. The class is Serializable.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.MenuItemOrderData;

import java.io.Serializable;
import java.util.List;

public class Upsale implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String discountDealId;
	private List<MenuItemOrderData> itemsToAdd;
	private Double additionalPrice;
	public String getDiscountDealId() {
		return discountDealId;
	}
	public void setDiscountDealId(String discountDealId) {
		this.discountDealId = discountDealId;
	}
	public List<MenuItemOrderData> getItemsToAdd() {
		return itemsToAdd;
	}
	public void setItemsToAdd(List<MenuItemOrderData> itemsToAdd) {
		this.itemsToAdd = itemsToAdd;
	}
	public Double getAdditionalPrice() {
		return additionalPrice;
	}
	public void setAdditionalPrice(Double additionalPrice) {
		this.additionalPrice = additionalPrice;
	}
	
	
}
