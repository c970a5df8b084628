/*
 * Holds a charity as parsed from the server. The distance to the user and the image are set later
 * on the device, and these are the only fields with setters.
 */
package com.evdeto.model;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A charity that coupons can be donated to. distanceToUser (meters) is filled on the device.
 */
public class Charity {

	private String id;
	private String businessId;
	private String name;
	private String webPage;
	private String donationThankYouMessage;
	/**
	 * Null when the reply has no video list. Callers must check before iterating.
	 */
	private List<String> videoUrls;
	private Double latitude;
	private Double longitude;
	/**
	 * Null until setDistanceToUser is called.
	 */
	private Double distanceToUser;
	/**
	 * Transient, so serialization leaves the image out and it must be loaded again.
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

	public String getWebPage() {
		return webPage;
	}

	public String getDonationThankYouMessage() {
		return donationThankYouMessage;
	}

	public List<String> getVideoUrls() {
		return videoUrls;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getDistanceToUser() {
		return distanceToUser;
	}

	public void setDistanceToUser(Double distanceToUser) {
		this.distanceToUser = distanceToUser;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
