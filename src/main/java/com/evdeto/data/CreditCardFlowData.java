/*
 * Mutable state shared by the card-charging and gift-card flows, which extend it. It holds the
 * card instance, the open-payment response, the payment-methods response, one-time-payment and
 * coupon details, order and purchase-event ids, the business id, the required balance or load
 * amount, and flags such as saveMe, lockEnable and addOnly. Every member is a plain getter or
 * setter except getPaymentsMethods, which reads through the stored payment-methods response. Boxed
 * Boolean and numeric fields stay null until set, so "never set" can be told apart from false or
 * zero.
 */
package com.evdeto.data;

import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.Price;
import com.evdeto.model.payments.GetPaymentMethodsResponse;
import com.evdeto.model.payments.OpenPaymentResponse;
import com.evdeto.model.payments.PaymentMethod;

import java.util.List;

public class CreditCardFlowData extends FlowData {
    /**
     * Starts null; CardFlowData.init also resets it to null.
     */
    private OpenChargeCardInstance cardInstance = null;
    private boolean saveMe = false;
    private OpenPaymentResponse openPaymentResponse = null;
    private String chargeCardInstanceIdToLoad;
    /**
     * Boxed so it can be null when never set; unboxing it to boolean while it is null throws
     * NullPointerException.
     */
    private Boolean isGiftCard;
    private boolean drawEmpty;
    private String paymentIdentifierType;
    private boolean lockEnable;
    private boolean oneTimePayment = false;
    /**
     * Boxed like couponBatchIndex and requiredBalanceInCard, so null means never set rather than
     * zero.
     */
    private Double oneTimePaymentAmount;
    private Integer couponBatchIndex;
    private String orderId;
    private String purchaseEventId;
    private boolean permissionDeny;
    private String businessId;
    private Double requiredBalanceInCard;
    private Price requiredLoadAmount;
    private PaymentMethod paymentsMethodToCheck;
    private String MD5Hash;
    /**
     * Starts false, as do saveMe and oneTimePayment; the other primitive booleans also default to
     * false.
     */
    private boolean addOnly = false;
    private GetPaymentMethodsResponse paymentsMethodsResponse;

    public boolean isAddOnly() {
        return addOnly;
    }

    public void setAddOnly(boolean addOnly) {
        this.addOnly = addOnly;
    }

    public OpenChargeCardInstance getCardInstance() {
        return cardInstance;
    }

    public void setCardInstance(OpenChargeCardInstance cardInstance) {
        this.cardInstance = cardInstance;
    }

    /**
     * Reads through the stored response instead of keeping its own list. It returns null while no
     * response is stored, and otherwise whatever the response's getPaymentMethods gives, so
     * replacing or clearing the response changes this result.
     */
    public List<PaymentMethod> getPaymentsMethods() {
        return (paymentsMethodsResponse != null) ? paymentsMethodsResponse.getPaymentMethods()
                : null;
    }

    public boolean isSaveMe() {
        return saveMe;
    }

    public void setSaveMe(boolean saveMe) {
        this.saveMe = saveMe;
    }

    public OpenPaymentResponse getOpenPaymentResponse() {
        return openPaymentResponse;
    }

    public void setOpenPaymentResponse(OpenPaymentResponse openPaymentResponse) {
        this.openPaymentResponse = openPaymentResponse;
    }

    public String getChargeCardInstanceIdToLoad() {
        return chargeCardInstanceIdToLoad;
    }

    public void setChargeCardInstanceIdToLoad(String chargeCardInstanceIdToLoad) {
        this.chargeCardInstanceIdToLoad = chargeCardInstanceIdToLoad;
    }

    public Boolean getIsGiftCard() {
        return isGiftCard;
    }

    public void setIsGiftCard(Boolean isGiftCard) {
        this.isGiftCard = isGiftCard;
    }

    /**
     * drawEmpty is the only flag whose boolean getter has a get prefix, getDrawEmpty.
     */
    public void setDrawEmpty(boolean b) {
        this.drawEmpty = b;
    }

    public boolean getDrawEmpty() {
        return this.drawEmpty;
    }

    public String getPaymentIdentifierType() {
        return paymentIdentifierType;
    }

    public void setPaymentIdentifierType(String paymentIdentifierType) {
        this.paymentIdentifierType = paymentIdentifierType;
    }

    public boolean isLockEnable() {
        return this.lockEnable;
    }

    public void setLockEnable(boolean val) {
        this.lockEnable = val;
    }

    public boolean isOneTimePayment() {
        return oneTimePayment;
    }

    public void setOneTimePayment(boolean oneTimePayment) {
        this.oneTimePayment = oneTimePayment;
    }

    public Double getOneTimePaymentAmount() {
        return oneTimePaymentAmount;
    }

    public void setOneTimePaymentAmount(Double oneTimePaymentAmount) {
        this.oneTimePaymentAmount = oneTimePaymentAmount;
    }

    public Integer getCouponBatchIndex() {
        return couponBatchIndex;
    }

    public void setCouponBatchIndex(Integer couponBatchIndex) {
        this.couponBatchIndex = couponBatchIndex;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseEventId() {
        return purchaseEventId;
    }

    public void setPurchaseEventId(String purchaseEventId) {
        this.purchaseEventId = purchaseEventId;
    }

    /**
     * Independent of the denyPermission field that GiftCardFlowData adds.
     */
    public void setPermissionDeny(boolean permissionDeny) {
        this.permissionDeny = permissionDeny;
    }

    public boolean isPermissionDeny() {
        return permissionDeny;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public Double getRequiredBalanceInCard() {
        return requiredBalanceInCard;
    }

    /**
     * Takes a primitive, so once the field is set this setter can no longer return it to null. The
     * getter still returns the boxed Double, which is null before the first call.
     */
    public void setRequiredBalanceInCard(double requiredBalanceInCard) {
        this.requiredBalanceInCard = requiredBalanceInCard;
    }

    public Price getRequiredLoadAmount() {
        return requiredLoadAmount;
    }

    public void setRequiredLoadAmount(Price requiredLoadAmount) {
        this.requiredLoadAmount = requiredLoadAmount;
    }

    public void setPaymentsMethodToCheck(PaymentMethod paymentsMethodToCheck) {
        this.paymentsMethodToCheck = paymentsMethodToCheck;
    }

    public PaymentMethod getPaymentsMethodToCheck() {
        return paymentsMethodToCheck;
    }

    public String getMD5Hash() {
        return MD5Hash;
    }

    /**
     * The parameter's lowercase m keeps it distinct from the field, so the assignment targets
     * MD5Hash without this.
     */
    public void setMD5Hash(String mD5Hash) {
        MD5Hash = mD5Hash;
    }

    /**
     * Passing null makes getPaymentsMethods return null as well.
     */
    public void setPaymentsMethodsResponse(GetPaymentMethodsResponse paymentsMethodsResponse) {
        this.paymentsMethodsResponse = paymentsMethodsResponse;
    }

    public GetPaymentMethodsResponse getPaymentsMethodsResponse() {
        return paymentsMethodsResponse;
    }
}
