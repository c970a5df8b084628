/*
 * Gift-card flow state that adds a user, a send-to phone and name, a gift-card purchase event id,
 * a message, a verify flag and a deny-permission flag to the credit-card flow data. The
 * constructor's private init sets these to null or false.
 */
package com.evdeto.data;

import com.evdeto.model.User;

public class GiftCardFlowData extends CreditCardFlowData {

    private User user;
    private String sendToPhone;
    private String sendToName;
    /**
     * Kept apart from the inherited purchaseEventId; this class never syncs the two.
     */
    private String giftCardPurchaseEventId;
    private String message;
    private boolean isVerify;
    /**
     * Separate from the inherited permissionDeny; setting one leaves the other unchanged.
     */
    private boolean denyPermission;

    public boolean isDenyPermission() {
        return denyPermission;
    }

    public void setDenyPermission(boolean denyPermission) {
        this.denyPermission = denyPermission;
    }

    public GiftCardFlowData() {
        init();
    }

    /**
     * Private, so it overrides nothing and clears only the fields declared here; inherited fields
     * keep their own defaults, such as addOnly false.
     */
    private void init() {
        user = null;
        sendToPhone = null;
        sendToName = null;
        giftCardPurchaseEventId = null;
        message = null;
        isVerify = false;
        denyPermission = false;
    }

    public String getSendToPhone() {
        return sendToPhone;
    }

    public void setSendToPhone(String sendToPhone) {
        this.sendToPhone = sendToPhone;
    }

    public String getSendToName() {
        return sendToName;
    }

    public void setSendToName(String sendToName) {
        this.sendToName = sendToName;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getGiftCardPurchaseEventId() {
        return giftCardPurchaseEventId;
    }

    public void setGiftCardPurchaseEventId(String giftCardPurchaseEventId) {
        this.giftCardPurchaseEventId = giftCardPurchaseEventId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isVerify() {
        return isVerify;
    }

    public void setVerify(boolean isVerify) {
        this.isVerify = isVerify;
    }

}
