/*
 * Stamp history entry for a payment. It holds the amount paid, the payment id, the branch name, a
 * cancel flag and a discount, all read and written through plain accessors with no checks or
 * derived values.
 */
package com.evdeto.model.history;

import com.evdeto.model.Price;

public class HistoryStampOpenChargeItem extends HistoryStampChargeItem {

	private Price amountPaid;
	private String openChargeCardPaymentId;
	private String branchName;
	/**
	 * Boxed Boolean, so it is null until set; unboxing it in a condition without a null check
	 * throws.
	 */
	private Boolean wasCanceled;
	/**
	 * Stored separately from amountPaid; nothing here subtracts or applies it.
	 */
	private Price discountAmount;

	public Price getAmountPaid() {
		return amountPaid;
	}

	public void setAmountPaid(Price amountPaid) {
		this.amountPaid = amountPaid;
	}

	public String getOpenChargeCardPaymentId() {
		return openChargeCardPaymentId;
	}

	public void setOpenChargeCardPaymentId(String openChargeCardPaymentId) {
		this.openChargeCardPaymentId = openChargeCardPaymentId;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public Boolean getWasCanceled() {
		return wasCanceled;
	}

	public void setWasCanceled(Boolean wasCanceled) {
		this.wasCanceled = wasCanceled;
	}

	public Price getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(Price discountAmount) {
		this.discountAmount = discountAmount;
	}
	
}
