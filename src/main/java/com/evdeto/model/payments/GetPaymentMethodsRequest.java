/*
 * Holds the user, business, branch, charge-card-instance and device fields of a payment-method
 * request; unlike OpenPaymentRequest and ConfirmPaymentRequest it carries no amount. Each field is
 * @Expose-marked for Gson and stays null until set, since nothing here fills defaults.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GetPaymentMethodsRequest implements Serializable{
	
	/**
	 * Java serialization checks this value on reading, so changing it rejects instances written
	 * before the change.
	 */
	private static final long serialVersionUID = 1L;
	@Expose
	private String userMacAddress;
	/**
	 * A free String; nothing here limits it to known payment types.
	 */
	@Expose
	private String paymentType;
	@Expose
	private String phoneOs;
	@Expose
	private String bundleId;
	@Expose
	private String branchId;
	@Expose
	private String businessId;
	@Expose
	private String userId;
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
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	public String getUserMacAddress() {
		return userMacAddress;
	}
	public void setUserMacAddress(String userMacAddress) {
		this.userMacAddress = userMacAddress;
	}
	public String getBusinessId() {
		return businessId;
	}
	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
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
