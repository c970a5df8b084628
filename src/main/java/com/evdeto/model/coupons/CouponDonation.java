/*
 * Carries a request to donate one coupon instance from a user to a charity within a business,
 * along with a personal message. Every instance field is marked @Expose, so a Gson instance that
 * writes only exposed fields still writes all five.
 */
package com.evdeto.model.coupons;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CouponDonation implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose
	private String couponInstanceId;
	@Expose
	private String fromUserId;
	@Expose
	private String toCharityId;
	@Expose
	private String businessId;
	@Expose
	private String personalMessage;

	public String getCouponInstanceId() {
		return couponInstanceId;
	}

	public void setCouponInstanceId(String couponInstanceId) {
		this.couponInstanceId = couponInstanceId;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getToCharityId() {
		return toCharityId;
	}

	public void setToCharityId(String toCharityId) {
		this.toCharityId = toCharityId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	public void setPersonalMessage(String personalMessage) {
		this.personalMessage = personalMessage;
	}

}
