/*
 * Holds a branch as parsed from the server. The distance and the image are filled in later on the
 * device through the two setters, which are the only mutable parts.
 */
package com.evdeto.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * A branch of a business. distanceToBranch (meters) is filled on the device from the current
 * location.
 */
public class Branch implements Serializable {

	/**
	 * Branch is Serializable, and this fixed id keeps previously serialized instances readable
	 * after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String businessId;
	private String name;
	private String address;
	private String phoneNumber;
	private Double latitude;
	private Double longitude;
	private String openHours;
	/**
	 * This is a boxed Boolean, so it can be null when the server omits it. Check it before
	 * unboxing.
	 */
	private Boolean isOpen;
	/**
	 * This is a primitive, so a missing value reads as 0 rather than null.
	 */
	private double radiusInMeters;
	private String innerPosMenuId;
	/**
	 * Null until setDistanceToBranch is called.
	 */
	private Double distanceToBranch;
	/**
	 * Transient, so Java serialization of a Branch leaves the image out. A deserialized Branch has
	 * a null drawable.
	 */
	private transient Drawable drawable;

	public String getId() {
		return id;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getOpenHours() {
		return openHours;
	}

	public Boolean getIsOpen() {
		return isOpen;
	}

	public double getRadiusInMeters() {
		return radiusInMeters;
	}

	public String getInnerPosMenuId() {
		return innerPosMenuId;
	}

	public Double getDistanceToBranch() {
		return distanceToBranch;
	}

	public void setDistanceToBranch(Double distanceToBranch) {
		this.distanceToBranch = distanceToBranch;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
