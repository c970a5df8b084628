/*
 * Serializable record that links a user and a business to a push identifier and an OS string, with
 * two opt-in flags for news and purchase notifications. Every field is read and written through
 * plain getters and setters with no checks.
 */
package com.evdeto.model;

import java.io.Serializable;

public class PushNotificationIdentifier implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized copies readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String userId;
	private String pushIdentifier;
	private String os;
	private String businessId;
	/**
	 * The two flags are nullable Booleans, so null means unanswered and is distinct from false;
	 * unboxing null into a boolean throws NullPointerException.
	 */
	private Boolean isApprovedPushNotificationsForNews;
	private Boolean isApprovedPushNotificationsForPurchase;

	public String getUserId() {
		return userId;
	}

	public String getPushIdentifier() {
		return pushIdentifier;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Stores the identifier as given, with no format check, so an empty or null value is kept as
	 * it is.
	 */
	public void setPushIdentifier(String pushIdentifier) {
		this.pushIdentifier = pushIdentifier;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public Boolean getIsApprovedPushNotificationsForNews() {
		return isApprovedPushNotificationsForNews;
	}

	public void setIsApprovedPushNotificationsForNews(
			Boolean isApprovedPushNotificationsForNews) {
		this.isApprovedPushNotificationsForNews = isApprovedPushNotificationsForNews;
	}

	public Boolean getIsApprovedPushNotificationsForPurchase() {
		return isApprovedPushNotificationsForPurchase;
	}

	public void setIsApprovedPushNotificationsForPurchase(
			Boolean isApprovedPushNotificationsForPurchase) {
		this.isApprovedPushNotificationsForPurchase = isApprovedPushNotificationsForPurchase;
	}

}
