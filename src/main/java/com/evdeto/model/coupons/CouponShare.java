/*
 * A request object filled through setters. couponInstanceId is the only field that can be read
 * back.
 */
package com.evdeto.model.coupons;

/**
 * Request to share a coupon instance with a contact.
 */
public class CouponShare {

	private String couponInstanceId;
	private String businessId;
	private String fromUserId;
	private String fromUserName;
	private String personalMessage;
	private String toUserName;
	/**
	 * This field name is spelled "Phonenumber", unlike phoneNumber in the other classes. Any
	 * name-based serialization uses it exactly as written.
	 */
	private String toUserPhonenumber;

	public String getCouponInstanceId() {
		return couponInstanceId;
	}

	public void setCouponInstanceId(String couponInstanceId) {
		this.couponInstanceId = couponInstanceId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public void setToUserPhonenumber(String toUserPhonenumber) {
		this.toUserPhonenumber = toUserPhonenumber;
	}
}
