/*
 * Represents one selectable size of a menu item, with a menu size id, a default price and the
 * referenced MenuSize. It extends the per-inner-menu price container, so per-menu overrides can
 * replace the price.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.MenuSize;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SizeOption extends PosMenuSpecificPriceContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private String menuSizeId;
	
	/**
	 * This price is what getPrice returns, so it is the fallback used by priceForInnerMenuId when
	 * no override matches.
	 */
	@Expose
	private Double price;

	@Expose
	private MenuSize menuSizeRef;
	

	public SizeOption() {
		super();
	}
	
	/**
	 * The constructor only stores its arguments. Per-inner-menu prices stay unset until
	 * setPosInnerMenuSpecificPrices is called.
	 */
	public SizeOption(String menuSizeId, Double price, MenuSize menuSize) {
		super();

		this.menuSizeId = menuSizeId;
		this.price = price;
		this.menuSizeRef = menuSize;
	}


	@Override
	public Double getPrice() {
		return this.price;
	}

	@Override
	public void setPrice(Double price) {
		this.price = price;
	}

	public String getMenuSizeId() {
		return this.menuSizeId;
	}

	public void setMenuSizeId(String menuSizeId) {
		this.menuSizeId = menuSizeId;
	}

	public MenuSize getMenuSizeRef() {
		return this.menuSizeRef;
	}

	public void setMenuSizeRef(MenuSize menuSizeRef) {
		this.menuSizeRef = menuSizeRef;
	}
}
