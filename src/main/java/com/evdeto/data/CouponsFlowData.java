/*
 * Mutable holder for a coupon flow: the user, the coupon instance, the chosen contact, the message
 * text and a permission-denied flag. It extends FlowData directly, so it shares no fields with the
 * credit-card flow classes. The object fields start null and change only through their setters.
 */
package com.evdeto.data;

import com.evdeto.adapters.ContactForDisplay;
import com.evdeto.model.User;
import com.evdeto.model.coupons.CouponInstance;

public class CouponsFlowData extends FlowData {
    private User user;
    private CouponInstance couponInstance;
    private ContactForDisplay chosenContact;
    private String messageToSend;
    /**
     * Starts false; nothing in this class resets it once it is set.
     */
    private boolean permissionDeny=false;
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public CouponInstance getCouponInstance() {
        return couponInstance;
    }

    public void setCouponInstance(CouponInstance couponInstance) {
        this.couponInstance = couponInstance;
    }

    public ContactForDisplay getChosenContact() {
        return chosenContact;
    }

    public void setChosenContact(ContactForDisplay chosenContact) {
        this.chosenContact = chosenContact;
    }

    public String getMessageToSend() {
        return messageToSend;
    }

    public void setMessageToSend(String messageToSend) {
        this.messageToSend = messageToSend;
    }

    public void setPermissionDeny(boolean permissionDeny) {
        this.permissionDeny = permissionDeny;
    }

    public boolean isPermissionDeny() {
        return permissionDeny;
    }
}
