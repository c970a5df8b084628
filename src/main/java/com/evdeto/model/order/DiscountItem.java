/*
 * One discount applied to an order: the order menu item ids it covers, its POS item id, amount,
 * quantity, rule id and description. Every field is @Expose, so Gson configured to serialize only
 * exposed fields includes all of them.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class DiscountItem implements Serializable{

	private static final long serialVersionUID = 1L;
		 
	/**
	 * Ids of the order menu items this discount relates to; the getter returns the stored list
	 * itself, so edits through it change this item.
	 */
	@Expose private List<String> relevantOrderMenuItemIds;
	@Expose private String discountPosItemId;
	/**
	 * Boxed Double, null until set; nothing here multiplies it by quantity.
	 */
	@Expose private Double discountAmount;
	/**
	 * A Double rather than an integer count, so fractional quantities can be held.
	 */
	@Expose private Double quantity;
	@Expose private String discountRuleId;
	@Expose private String description;

	public List<String> getRelevantOrderMenuItemIds() {
		return relevantOrderMenuItemIds;
	}

	public void setRelevantOrderMenuItemIds(List<String> relevantOrderMenuItemIds) {
		this.relevantOrderMenuItemIds = relevantOrderMenuItemIds;
	}

	public String getDiscountPosItemId() {
		return discountPosItemId;
	}

	public void setDiscountPosItemId(String discountPosItemId) {
		this.discountPosItemId = discountPosItemId;
	}

	public Double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(Double discountAmount) {
		this.discountAmount = discountAmount;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}
	
	public String getDiscountRuleId() {
		return discountRuleId;
	}
	
	public void setDiscountRuleId(String discountRuleId) {
		this.discountRuleId = discountRuleId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
