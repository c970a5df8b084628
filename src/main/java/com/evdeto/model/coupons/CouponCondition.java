/*
 * Describes when a coupon is granted through a condition type, a list of item and amount pairs, a
 * money amount and a recurrence flag. The Type enum maps each kind of condition to a fixed integer
 * code.
 */
package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.List;

public class CouponCondition implements Serializable {

	public enum Type {
		NO_CONDITION(0), PURCHASED_ITEMS(1), MONEY_AMOUNT(2);

		private final int value;

		private Type(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans the constants for a matching code, so 2 gives MONEY_AMOUNT and an unknown code
		 * such as 5 gives null. The method is package-private and can only be called from inside
		 * this package.
		 */
		static Type fromInt(int val) {
			for (Type curType : Type.values()) {
				if (curType.getValue() == val) {
					return curType;
				}
			}
			return null;
		}
	}

	private static final long serialVersionUID = 1L;
	private Type type;
	private List<PosItemAmountPair> purchasedItems;
	private Double moneyAmount;
	// This means that when this condition is met, will it grant
	// the coupon only once or on every purchase again...
	private Boolean recurrence;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public List<PosItemAmountPair> getPurchasedItems() {
		return purchasedItems;
	}

	public void setPurchasedItems(List<PosItemAmountPair> purchasedItems) {
		this.purchasedItems = purchasedItems;
	}

	public Double getMoneyAmount() {
		return moneyAmount;
	}

	public void setMoneyAmount(Double moneyAmount) {
		this.moneyAmount = moneyAmount;
	}

	public Boolean getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(Boolean recurrence) {
		this.recurrence = recurrence;
	}

}
