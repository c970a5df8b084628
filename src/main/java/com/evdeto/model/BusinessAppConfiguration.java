/*
 * Per-business, per-OS app configuration built from nullable Boolean, Integer and String settings.
 * Many getters treat null as "not configured" and fall back to a default read from the app's
 * resources through AppWrapper; a stored value always overrides that default. Other getters return
 * the raw field, so they can return null. For example, with orderingEnabled null and
 * R.bool.UseOrder true, getOrderingEnabled returns true; after setOrderingEnabled(false) it
 * returns false whatever the resource says.
 */
package com.evdeto.model;

import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.io.Serializable;

public class BusinessAppConfiguration implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored or passed instances compatible with readers of this
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String businessId;
	private String os;
	private Boolean oneTimePaymentEnabled;
	private Boolean prePaymentEnabled;
	private Boolean giftCardsEnabled;
	private Boolean orderingEnabled;
	private Boolean couponsEnabled;
	private Boolean checkForPendingPurchaseEvents;
	private Boolean canPayNowWithCode;
	private Boolean deliveryDisabled;
	private String defaultServingOptionName;
	private Boolean hasDonations;
	private Boolean hasCashPayments;
	private Integer indexOfTabToOpen;
	private Boolean isEstimatePayment;
	private Boolean idRequired;
	private Boolean hasCouponCode;
	private Boolean sendOutReceiptsForOrders;

	/**
	 * AppWrapper is reached only when the field is null, so an explicitly set value works even
	 * when no resources are consulted.
	 */
	public Boolean getDeliveryDisabled() {
		return deliveryDisabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.DeliveryDisabled)
				: deliveryDisabled;
	}

	public void setDeliveryDisabled(Boolean deliveryDisabled) {
		this.deliveryDisabled = deliveryDisabled;
	}

	/**
	 * A null name falls back to the string resource default_so_name, so this getter never returns
	 * the null stored in the field.
	 */
	public String getDefaultServingOptionName() {
		return defaultServingOptionName == null ? AppWrapper.getAppWrapper()
				.getResources().getString(R.string.default_so_name)
				: defaultServingOptionName;
	}

	public void setDefaultServingOptionName(String defaultServingOptionName) {
		this.defaultServingOptionName = defaultServingOptionName;
	}

	/**
	 * Returns the raw field, which may be null; hasDonations() below applies the resource default
	 * instead.
	 */
	public Boolean getHasDonations() {
		return hasDonations;
	}

	/**
	 * The getters for sendOutReceiptsForOrders, hasCouponCode, isEstimatePayment and
	 * hasCashPayments have no resource fallback, so callers must handle null.
	 */
	public Boolean getSendOutReceiptsForOrders() {
		return sendOutReceiptsForOrders;
	}

	public void setSendOutReceiptsForOrders(Boolean sendOutReceiptsForOrders) {
		this.sendOutReceiptsForOrders = sendOutReceiptsForOrders;
	}

	public Boolean getHasCouponCode() {
		return hasCouponCode;
	}

	public void setHasCouponCode(Boolean hasCouponCode) {
		this.hasCouponCode = hasCouponCode;
	}

	/**
	 * When unset, the value comes from R.bool.IDNumNeededForCC.
	 */
	public Boolean getIdRequired() {
		return idRequired == null ? AppWrapper.getAppWrapper().getResources()
				.getBoolean(R.bool.IDNumNeededForCC) : idRequired;
	}

	public void setIdRequired(Boolean idRequired) {
		this.idRequired = idRequired;
	}

	public Boolean getIsEstimatePayment() {
		return isEstimatePayment;
	}

	public void setIsEstimatePayment(Boolean estimatePayment) {
		this.isEstimatePayment = estimatePayment;
	}

	/**
	 * Falls back to the integer resource default_tab, so an unset index still yields a concrete
	 * tab number.
	 */
	public Integer getIndexOfTabToOpen() {
		return indexOfTabToOpen == null ? AppWrapper.getAppWrapper()
				.getResources().getInteger(R.integer.default_tab)
				: indexOfTabToOpen;
	}

	public void setIndexOfTabToOpen(Integer indexOfTabToOpen) {
		this.indexOfTabToOpen = indexOfTabToOpen;
	}

	public Boolean getHasCashPayments() {
		return hasCashPayments;
	}

	public void setHasCashPayments(Boolean hasCashPayments) {
		this.hasCashPayments = hasCashPayments;
	}

	/**
	 * Returns a primitive boolean: the resource HasDonations when the field is null, otherwise the
	 * stored value.
	 */
	public boolean hasDonations() {
		return hasDonations == null ? AppWrapper.getAppWrapper().getResources()
				.getBoolean(R.bool.HasDonations) : hasDonations != null ? hasDonations
				: false;
	}

	public void setHasDonations(Boolean hasDonations) {
		this.hasDonations = hasDonations;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * When unset, the value comes from R.bool.OneTimePaymentOnly.
	 */
	public Boolean getOneTimePaymentEnabled() {
		return oneTimePaymentEnabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.OneTimePaymentOnly)
				: oneTimePaymentEnabled;
	}

	public void setOneTimePaymentEnabled(Boolean oneTimePaymentEnabled) {
		this.oneTimePaymentEnabled = oneTimePaymentEnabled;
	}

	public Boolean getPrePaymentEnabled() {
		return prePaymentEnabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.UsePrepaid)
				: prePaymentEnabled;
	}

	public void setPrePaymentEnabled(Boolean prePaymentEnabled) {
		this.prePaymentEnabled = prePaymentEnabled;
	}

	/**
	 * Unlike the other flag getters this one returns a primitive boolean: R.bool.UseGiftCard when
	 * the field is null, otherwise the stored value.
	 */
	public boolean getGiftCardsEnabled() {
		return giftCardsEnabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.UseGiftCard)
				: giftCardsEnabled != null ? giftCardsEnabled : false;
	}

	public void setGiftCardsEnabled(Boolean giftCardsEnabled) {
		this.giftCardsEnabled = giftCardsEnabled;
	}

	public Boolean getOrderingEnabled() {
		return orderingEnabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.UseOrder) : orderingEnabled;
	}

	public void setOrderingEnabled(Boolean orderingEnabled) {
		this.orderingEnabled = orderingEnabled;
	}

	public Boolean getCouponsEnabled() {
		return couponsEnabled == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.UseCoupons) : couponsEnabled;
	}

	public void setCouponsEnabled(Boolean couponsEnabled) {
		this.couponsEnabled = couponsEnabled;
	}

	/**
	 * When unset, the value comes from R.bool.UsePurchases.
	 */
	public Boolean getCheckForPendingPurchaseEvents() {
		return checkForPendingPurchaseEvents == null ? AppWrapper
				.getAppWrapper().getResources().getBoolean(R.bool.UsePurchases)
				: checkForPendingPurchaseEvents;
	}

	public void setCheckForPendingPurchaseEvents(
			Boolean checkForPendingPurchaseEvents) {
		this.checkForPendingPurchaseEvents = checkForPendingPurchaseEvents;
	}

	/**
	 * When unset, the value comes from R.bool.UseOTP.
	 */
	public Boolean getCanPayNowWithCode() {
		return canPayNowWithCode == null ? AppWrapper.getAppWrapper()
				.getResources().getBoolean(R.bool.UseOTP) : canPayNowWithCode;
	}

	public void setCanPayNowWithCode(Boolean canPayNowWithCode) {
		this.canPayNowWithCode = canPayNowWithCode;
	}
}
