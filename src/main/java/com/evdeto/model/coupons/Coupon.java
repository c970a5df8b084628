/*
 * Defines a coupon offered by a business. It holds a title and description, what the coupon gives
 * (CouponValue), when it can be used (CouponValidity), its creation date, whether it may be
 * donated or shared, and a Drawable to show it with. Apart from the two flag getters, every
 * accessor just reads or writes its field.
 */
package com.evdeto.model.coupons;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Date;

public class Coupon implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String description;
	private CouponValue couponValue;
	private CouponValidity couponValidity;
	private Date creationDate;
	private String businessId;
	private Boolean isDonateable;
	private Boolean isShareable;

	private Drawable drawable;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CouponValue getCouponValue() {
		return couponValue;
	}

	public void setCouponValue(CouponValue couponValue) {
		this.couponValue = couponValue;
	}

	public CouponValidity getCouponValidity() {
		return couponValidity;
	}

	public void setCouponValidity(CouponValidity couponValidity) {
		this.couponValidity = couponValidity;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	/**
	 * Returns false when the flag was never set or was set to null, so callers get a plain boolean
	 * without checking for null.
	 */
	public boolean getIsDonateable() {
		return (isDonateable != null) && isDonateable.booleanValue();
	}

	public void setIsDonateable(Boolean isDonateable) {
		this.isDonateable = isDonateable;
	}

	public boolean getIsShareable() {
		return (isShareable != null) && isShareable.booleanValue();
	}

	/**
	 * Takes a primitive, so after this call isShareable is never null. isDonateable differs:
	 * setIsDonateable accepts a Boolean and can set it back to null.
	 */
	public void setIsShareable(boolean isShareable) {
		this.isShareable = isShareable;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

}
