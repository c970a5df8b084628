/*
 * Abstract click listener that carries a coupon instance for subclasses to act on; until
 * setCouponInstance is called, getCouponInstance returns null.
 */
package com.evdeto.views.tabs.actions;

import android.view.View;

import com.evdeto.model.coupons.CouponInstance;

public abstract class DonateCouponAction implements View.OnClickListener {

	private CouponInstance couponInstance;
	
	
	public CouponInstance getCouponInstance() {
		return couponInstance;
	}

	public void setCouponInstance(CouponInstance couponInstance) {
		this.couponInstance = couponInstance;
	}
}
