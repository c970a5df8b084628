/*
 * Describes a serving option of a business: its id, the owning business id, a tag, and flags
 * telling whether a pickup time is offered and whether an address is needed. All fields are
 * exposed to Gson and the class is Serializable.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ServingOption implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String businessId;
	
	/**
	 * The flags are boxed Booleans and stay null when absent, so callers must handle null before
	 * unboxing.
	 */
	@Expose
	private Boolean offersPickupTime;
	
	@Expose
	private Boolean needsAddress;
	
	@Expose
	private String servingOptionTag;

	public Boolean getOffersPickupTime() {
		return offersPickupTime;
	}

	public void setOffersPickupTime(Boolean offersPickupTime) {
		this.offersPickupTime = offersPickupTime;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBusinessId() {
		return this.businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getServingOptionTag() {
        return servingOptionTag;
    }

    public void setServingOptionTag(String servingOptionTag) {
        this.servingOptionTag = servingOptionTag;
    }

	public Boolean getNeedsAddress() {
		return needsAddress;
	}

	public void setNeedsAddress(Boolean needsAddress) {
		this.needsAddress = needsAddress;
	}
	
}
