/*
 * A request object that is only written through its setters. Nothing in the class reads the fields
 * back, so they leave the object only when it is serialized.
 */
package com.evdeto.model;

/**
 * Request to send a charge card as a gift to another phone number.
 */
public class GiftCardPurchaseEvent {

	private String businessId;
	/**
	 * The id of the charge card to give. Together with businessId, it identifies what is sent.
	 */
	private String chargeCardId;
	private String fromUserId;
	private String fromUserName;
	private String toUserName;
	/**
	 * The recipient is identified by phone number, while the sender is identified by user id.
	 */
	private String toUserPhoneNumber;
	private String message;

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setChargeCardId(String chargeCardId) {
		this.chargeCardId = chargeCardId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public void setToUserPhoneNumber(String toUserPhoneNumber) {
		this.toUserPhoneNumber = toUserPhoneNumber;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
