/*
 * Collects what one payment confirmation call sends: the payment and chosen-method tokens, the
 * card CVV, the amount, user, business and branch ids, device details, and flags for one-time and
 * gift-card payments. Every field is marked @Expose, so a Gson built to honor that annotation
 * writes all of them. The class is a plain serializable bean with a getter and setter per field
 * and no checks or defaults of its own, so any field left unset stays null.
 */
package com.evdeto.model.payments;

import com.evdeto.model.Price;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ConfirmPaymentRequest implements Serializable {

	/**
	 * Java serialization compares this value when reading, so changing it makes instances written
	 * under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	@Expose
	private String paymentToken;
	@Expose
	private String userMacAddress;
	@Expose
	private String cvv;
	/**
	 * Java serialization of this request also serializes this field, so it succeeds only while
	 * Price is Serializable too.
	 */
	@Expose
	private Price amount;
	@Expose
	private String chosenPaymentMethodToken;
	@Expose
	private String emailAddress;
	@Expose
	private String phoneOs;
	@Expose
	private String bundleId;
	/**
	 * A plain String field whose getter is getHashCode; it does not override Object.hashCode and
	 * has no effect on equality or hashing of this request.
	 */
	@Expose
	private String hashCode;
	@Expose
	private String branchId;
	@Expose
	private String paymentType;
	/**
	 * This Boolean and isGiftCard stay null until set, so callers must tell null apart from false;
	 * unboxing a null into boolean throws NullPointerException.
	 */
	@Expose
	private Boolean isOneTimePayment;
	@Expose
	private String purchaseEventId;
	@Expose
	private String businessId;
	@Expose
	private String userId;
	@Expose
	private String chargeCardInstanceId;
	@Expose
	private Boolean isGiftCard;
	@Expose
	private String paymentId;
	
	
	public String getHashCode() {
		return hashCode;
	}
	public void setHashCode(String hashCode) {
		this.hashCode = hashCode;
	}
	public String getBranchId() {
		return branchId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	/**
	 * Gson maps the field by its name isOneTimePayment, not by this getter's name.
	 */
	public Boolean getIsOneTimePayment() {
		return isOneTimePayment;
	}
	public void setIsOneTimePayment(Boolean isOneTimePayment) {
		this.isOneTimePayment = isOneTimePayment;
	}
	public String getPurchaseEventId() {
		return purchaseEventId;
	}
	public void setPurchaseEventId(String purchaseEventId) {
		this.purchaseEventId = purchaseEventId;
	}
	public Boolean getIsGiftCard() {
		return isGiftCard;
	}
	public void setIsGiftCard(Boolean isGiftCard) {
		this.isGiftCard = isGiftCard;
	}
	public String getChargeCardInstanceId() {
		return chargeCardInstanceId;
	}
	public void setChargeCardInstanceId(String chargeCardInstanceId) {
		this.chargeCardInstanceId = chargeCardInstanceId;
	}
	public String getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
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

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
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

	public String getPaymentToken() {
		return paymentToken;
	}

	public void setPaymentToken(String paymentToken) {
		this.paymentToken = paymentToken;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public Price getAmount() {
		return amount;
	}

	public void setAmount(Price amount) {
		this.amount = amount;
	}

	public String getChosenPaymentMethodToken() {
		return chosenPaymentMethodToken;
	}

	public void setChosenPaymentMethodToken(String chosenPaymentMethodToken) {
		this.chosenPaymentMethodToken = chosenPaymentMethodToken;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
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
