/*
 * Models one configurable component of an ordered item: its title, its limits on how many options
 * may be marked, the full option objects, lightweight id and price references, and the ids the
 * user chose. Setting the option objects regenerates the references, so call setComponentOptions
 * after any direct setOrderItemComponentOptions if the references should mirror the options.
 * Pricing goes through the inherited per-inner-menu lookup, whose fallback is priceAdditional.
 * getRepSrt joins the chosen ids against the option objects to build a readable summary.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.ComponentOptionReference;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderItemComponent extends PosMenuSpecificPriceContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private String title;

	@Expose
	private String description;

	/**
	 * The three limit fields start at -1 and stay there until a setter or deserialization assigns
	 * them.
	 */
	@Expose
	private Integer minNumOfMarkedComponentOptions = -1;
	
	@Expose
	private Integer maxNumOfMarkedOptions = -1;
	
	@Expose
	private Integer maxNumOfMarkedOptionsIncluded = -1;
	
	@Expose
	private List<ComponentOptionReference> orderItemComponentOptions;

	@Expose
	private List<String> chosenOrderItemComponentOptions;

	@Expose
	private Double priceAdditional;

	@Expose
	private String index;

	@Expose
	private List<OrderItemComponentOption> componentOptions;

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getMinNumOfMakredComponentOptions() {
		return this.minNumOfMarkedComponentOptions;
	}

	public void setMinNumOfMarkedComponentOptions(Integer minNumOfMarkedComponentOptions) {
		this.minNumOfMarkedComponentOptions = minNumOfMarkedComponentOptions;
	}

	public Integer getMaxNumOfMarkedOptionsIncluded() {
		return this.maxNumOfMarkedOptionsIncluded;
	}

	public void setMaxNumOfMarkedOptionsIncluded(Integer maxNumOfMarkedOptionsIncluded) {
		this.maxNumOfMarkedOptionsIncluded = maxNumOfMarkedOptionsIncluded;
	}

	public Integer getMaxNumOfMarkedOptions() {
		return this.maxNumOfMarkedOptions;
	}

	public void setMaxNumOfMarkedOptions(Integer maxNumOfMarkedOptions) {
		this.maxNumOfMarkedOptions = maxNumOfMarkedOptions;
	}

	public List<ComponentOptionReference> getOrderItemComponentOptions() {
		return this.orderItemComponentOptions;
	}

	public void setOrderItemComponentOptions(List<ComponentOptionReference> orderItemComponentOptions) {
		this.orderItemComponentOptions = orderItemComponentOptions;
	}

	public List<String> getChosenOrderItemComponentOptions() {
		return this.chosenOrderItemComponentOptions;
	}

	public void setChosenOrderItemComponentOptions(List<String> chosenOrderItemComponentOptions) {
		this.chosenOrderItemComponentOptions = chosenOrderItemComponentOptions;
	}

	public List<OrderItemComponentOption> getComponentOptions() {
		return this.componentOptions;
	}

	// Also rebuilds the id/price references from the given options.
	public void setComponentOptions(List<OrderItemComponentOption> componentOptions) {
		this.componentOptions = componentOptions;
		// A null or empty list leaves the existing references untouched rather than clearing them.
		if (componentOptions != null && componentOptions.size() > 0) {
			this.orderItemComponentOptions = new ArrayList<ComponentOptionReference>();
			for (OrderItemComponentOption orderItemComponentOption : componentOptions) {
				// Null entries and options without an id get no reference, so the reference list
				// can be shorter than componentOptions.
				if (orderItemComponentOption != null && orderItemComponentOption.getId() != null) {
					ComponentOptionReference ref = new ComponentOptionReference();
					ref.setOrderItemComponentOptionId(orderItemComponentOption.getId());
					ref.setPrice(orderItemComponentOption.getPrice());
					this.orderItemComponentOptions.add(ref);
				}
			}
		}
	}

	public Double getPriceAdditional() {
		return priceAdditional;
	}

	public void setPriceAddtional(Double priceAddtional) {
		this.priceAdditional = priceAddtional;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	/**
	 * getPrice and setPrice both read and write priceAdditional, so the container's fallback price
	 * for this component is its additional price.
	 */
	@Override
	public Double getPrice() {
		return priceAdditional;
	}

	@Override
	public void setPrice(Double price) {
		this.priceAdditional = price;
	}


	// Comma-separated titles of the chosen component options.
	public String getRepSrt() {
		String ret = "";
		// Titles follow the order of the chosen ids. When chosen ids are set, componentOptions
		// must be non-null and each option needs a non-null id.
		if (chosenOrderItemComponentOptions != null)
			for (String it : chosenOrderItemComponentOptions) {
				for (OrderItemComponentOption it_com : componentOptions) {
					if (it_com.getId().equals(it)) {
						String sep = ", ";
						// The separator is left out while the accumulated text is still empty. For
						// example, chosen ids a and c with option a titled Cheese and option c
						// titled Olives give "Cheese, Olives". A duplicated chosen id repeats its
						// title.
						if(ret.equals(""))
							sep = "";
						ret += sep + it_com.getTitle();
					}
				}
			}
		return ret;

	}

}
