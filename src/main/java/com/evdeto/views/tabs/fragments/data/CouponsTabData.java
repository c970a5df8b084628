/*
 * Holds the selections the coupon screens hand to one another: the coupon instance, the chosen
 * contact, the sender, the message and a charity. Fields are plain, with no validation or locking,
 * and one instance reached through AppWrapper is read by both the share-message and thanks
 * screens.
 */
package com.evdeto.views.tabs.fragments.data;

import com.evdeto.adapters.ContactForDisplay;
import com.evdeto.model.Charity;
import com.evdeto.model.User;
import com.evdeto.model.coupons.CouponInstance;

public class CouponsTabData {

    private CouponInstance couponInstance;
    /**
     * Cached sender; the share-message screen reloads it when this is null or its name is empty.
     */
    private User user;
    private Charity charity;
    private ContactForDisplay contactForDisplay = null;
    private String messageToSend;

    public ContactForDisplay getContactForDisplay() {
        return contactForDisplay;
    }

    public void setContactForDisplay(ContactForDisplay contactForDisplay) {
        this.contactForDisplay = contactForDisplay;
    }

    public CouponInstance getCouponInstance() {
        return couponInstance;
    }

    public void setCouponInstance(CouponInstance couponInstance) {
        this.couponInstance = couponInstance;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setMessageToSend(String messageToSend) {
        this.messageToSend = messageToSend;
    }

    public String getMessageToSend() {
        return messageToSend;
    }

    public Charity getCharity() {
        return charity;
    }

    public void setCharity(Charity charity) {
        this.charity = charity;
    }
}
