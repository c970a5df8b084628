/*
 * Click listener base that carries the coupon a share click works on; subclasses write onClick and
 * read the coupon set beforehand.
 */
package com.evdeto.views.tabs.actions;

import android.view.View;

import com.evdeto.model.coupons.CouponInstance;

public abstract class ShareCouponAction implements View.OnClickListener {
    private CouponInstance couponInstance;

    public CouponInstance getCouponInstance() {
        return couponInstance;
    }

    public void setCouponInstance(CouponInstance couponInstance) {
        this.couponInstance = couponInstance;
    }
}
