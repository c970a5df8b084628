/*
 * Carries a report that a user accepted a push notification: its type and date, the user and
 * business ids, and a list of string parameters, all marked @Expose for Gson.
 */
package com.evdeto.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UserPushNotificationAcceptReport implements Serializable {

	@Expose
	private String pushNotificationType;

	@Expose
	private Date pushNotificationDate;

	@Expose
	private String userId;
	@Expose
	private String businessId;
	/**
	 * The setter stores the caller's list itself and the getter hands back that same list, so
	 * later changes made by either side show up in the report.
	 */
	@Expose
	private List<String> pushNotificationParams;

	public String getPushNotificationType() {
		return pushNotificationType;
	}

	public void setPushNotificationType(String pushNotificationType) {
		this.pushNotificationType = pushNotificationType;
	}

	public Date getPushNotificationDate() {
		return pushNotificationDate;
	}

	public void setPushNotificationDate(Date pushNotificationDate) {
		this.pushNotificationDate = pushNotificationDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String bussinessId) {
		this.businessId = bussinessId;
	}

	public List<String> getPushNotificationParams() {
		return pushNotificationParams;
	}

	public void setPushNotificationParams(List<String> pushNotificationParams) {
		this.pushNotificationParams = pushNotificationParams;
	}

}
