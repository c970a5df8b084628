/*
 * Pairs an inner menu id with the price that applies under that menu. Both fields are exposed to
 * Gson.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PosMenuSpecificPrice implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private String posInnerMenuId;

	@Expose
	private Double price;

	public String getPosInnerMenuId() {
		return this.posInnerMenuId;
	}

	public void setPosInnerMenuId(String posInnerMenuId) {
		this.posInnerMenuId = posInnerMenuId;
	}

	public Double getPrice() {
		return this.price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
}
