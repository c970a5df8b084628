/*
 * Holds the serving choice for an ordered item as both an id and a full ServingOption object, plus
 * the sizes offered under it and a menu sizes group id. Every field is exposed to Gson and the
 * class is Serializable. The setters only assign, and nothing here keeps the id in step with the
 * object.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class OrderItemServingOption implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private List<SizeOption> sizeOptions;

	@Expose
	private String servingOptionId;

	@Expose
	private ServingOption servingOption;

	@Expose
	private String menuSizesGroupId;

	public List<SizeOption> getSizeOptions() {
		return this.sizeOptions;
	}

	public void setSizeOptions(List<SizeOption> sizeOptions) {
		this.sizeOptions = sizeOptions;
	}

	public String getServingOptionId() {
		return this.servingOptionId;
	}

	public void setServingOptionId(String servingOptionId) {
		this.servingOptionId = servingOptionId;
	}

	public ServingOption getServingOption() {
		return this.servingOption;
	}

	public void setServingOption(ServingOption servingOption) {
		this.servingOption = servingOption;
	}

	public String getMenuSizesGroupId() {
		return menuSizesGroupId;
	}

	public void setMenuSizesGroupId(String menuSizesGroupId) {
		this.menuSizesGroupId = menuSizesGroupId;
	}
}
