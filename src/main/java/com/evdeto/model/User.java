/*
 * Holds the user's profile. Most fields can be both read and written, the id can only be set, and
 * the approval state can only be read.
 */
package com.evdeto.model;

/**
 * The app user. isApproved is kept as text.
 */
public class User {

	private String id;
	private String name;
	private String email;
	private String birthday;
	private String phoneNumber;
	private String macAddress;
	private String os;
	private String appName;
	/**
	 * Kept as text and has no setter. It is exposed unchanged by getIsApproved.
	 */
	private String isApproved;
	private Boolean hasApprovedEmailAddress;

	/**
	 * There is no getId, so on the device the id is only written.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIsApproved() {
		return isApproved;
	}

	/**
	 * A missing value (null) is reported as false, so callers always get a plain boolean.
	 */
	public boolean getHasApprovedEmailAddress() {
		return hasApprovedEmailAddress != null && hasApprovedEmailAddress;
	}
}
