/*
 * Built around a configured MenuItemOrderData and sent with the order. Every field is boxed or an
 * object, so any value absent from the JSON reads as null.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.MenuItemOrderData;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One line of an order: a configured menu item, its count, remark and line price.
 */
public class OrderMenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private MenuItemOrderData configuredMenuItemOrderData;
	/**
	 * Unboxing a null count, as in int n = getCount(), throws NullPointerException, so check for
	 * null first.
	 */
	@Expose
	private Integer count;
	/**
	 * A null Boolean here is neither true nor false. Boolean.TRUE.equals(getIsIncludedInOrder())
	 * treats null as not included without unboxing.
	 */
	@Expose
	private Boolean isIncludedInOrder;
	/**
	 * The line price is a boxed Double, null until the server or a setter provides it.
	 */
	@Expose
	private Double price;
	@Expose
	private String remark;

	public String getId() {
		return id;
	}

	public MenuItemOrderData getConfiguredMenuItemOrderData() {
		return configuredMenuItemOrderData;
	}

	public void setConfiguredMenuItemOrderData(MenuItemOrderData configuredMenuItemOrderData) {
		this.configuredMenuItemOrderData = configuredMenuItemOrderData;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Boolean getIsIncludedInOrder() {
		return isIncludedInOrder;
	}

	public void setIsIncludedInOrder(Boolean isIncludedInOrder) {
		this.isIncludedInOrder = isIncludedInOrder;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
