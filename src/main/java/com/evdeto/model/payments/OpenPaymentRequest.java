/*
 * Describes a request that opens a payment: the amount plus the same user, business, branch,
 * charge-card-instance and device fields that GetPaymentMethodsRequest carries. All fields are
 * @Expose-marked for Gson and start as null; the class only stores and returns them.
 */
package com.evdeto.model.payments;

import com.evdeto.model.Price;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OpenPaymentRequest implements Serializable{
	
	/**
	 * Changing this value makes earlier Java-serialized instances unreadable, since the stored and
	 * current values no longer match.
	 */
	private static final long serialVersionUID = 1L;
	@Expose
	private String userMacAddress;
	@Expose
	private String paymentType;
	@Expose
	private String phoneOs;
	@Expose
	private String bundleId;
	
	/**
	 * The one field not shared with GetPaymentMethodsRequest; Java serialization of this request
	 * needs Price to be Serializable as well.
	 */
	@Expose
	private Price amount;
	@Expose
	private String businessId;
	@Expose
	private String userId;
	@Expose
	private String branchId;
	@Expose
	private String chargeCardInstanceId;
	
	
	public String getBranchId() {
		return branchId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public String getChargeCardInstanceId() {
		return chargeCardInstanceId;
	}
	public void setChargeCardInstanceId(String chargeCardInstanceId) {
		this.chargeCardInstanceId = chargeCardInstanceId;
	}
	public String getPaymentType() {
		return paymentType;
	}
	public String getUserMacAddress() {
		return userMacAddress;
	}
	
	public String getUserId() {
		return userId;
	}
	public String getBusinessId() {
		return businessId;
	}
	public void setUserMacAddress(String userMacAddress) {
		this.userMacAddress = userMacAddress;
	}
	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	/**
	 * Returns the stored Price reference itself, so if Price is mutable, changes made through it
	 * show up in this request.
	 */
	public Price getAmount() {
		return amount;
	}
	public void setAmount(Price amount) {
		this.amount = amount;
	}
	public String getPhoneOs() {
		return phoneOs;
	}
	public String getBundleId() {
		return bundleId;
	}
	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setPhoneOs(String phoneOs) {
		this.phoneOs = phoneOs;
	}
	

	

	
	
	

}
