/*
 * Represents one user's copy of a coupon, with its enabled flag, timer start, redemption state and
 * first-seen date. validUntil derives the expiry from the coupon's validity and timer.
 * isRedeemableNow builds on that expiry to decide whether the instance is usable right now, and
 * can report when it next will be. compareTo ranks instances using both, so its results follow the
 * current clock.
 */
package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.Date;

public class CouponInstance implements Serializable, Comparable<CouponInstance> {

	private static final long serialVersionUID = 1L;
	private String id;
	private Date creationDate;
	private String couponId;
	private Coupon coupon;
	private String userId;
	private String businessId;
	private Boolean isEnabled;
	private Boolean redeemableForUser;
	private Date timerStartTime;
	private String preferredItemId;
	private boolean isRedeemed;
	private Date redeemDate;
	private Date firstSeenDate;

	/**
	 * Orders by three keys in turn. An instance with a first-seen date sorts before one without,
	 * and only whether the date is set matters. Next, one not redeemable now sorts before one that
	 * is. Last, no expiry comes first, then later expiries before earlier ones, so 2000 ms sorts
	 * before 1000 ms.
	 */
	@Override
	public int compareTo(CouponInstance o) {

		if (firstSeenDate != o.getFirstSeenDate()
				&& (firstSeenDate == null || o.getFirstSeenDate() == null)) {
			return firstSeenDate != null ? -1 : 1;
		}

		if (isRedeemableNow(null) != o.isRedeemableNow(null)) {
			return isRedeemableNow(null) ? 1 : -1;
		}

		Date myValidUntil = validUntil();
		Date otherValidUntil = o.validUntil();
		if (myValidUntil == null) {
			return otherValidUntil == null ? 0 : -1;
		} else if (otherValidUntil == null) {
			return 1;
		} else {
			return -1 * (myValidUntil.compareTo(otherValidUntil));
		}
	}

	public Date validUntil() {
		Date res = null;
		if (coupon == null) {
			return null;
		}

		CouponValidity validity = coupon.getCouponValidity();
		if (validity != null) {
			// A positive timer counts only once timerStartTime is set, and the duration is
			// multiplied by 1000 as seconds. The cast to long comes first, so 3,000,000 seconds
			// does not overflow int arithmetic.
			if ((validity.getTimerDuration() != null)
					&& (validity.getTimerDuration() > 0)
					&& (timerStartTime != null)) {
				res = new Date(timerStartTime.getTime() + (long) validity
						.getTimerDuration() * 1000);
				// Caps the timer end at the expire date, so the instance ends at whichever of the
				// two comes first.
				if ((validity.getExpireDate() != null)
						&& res.before(validity.getExpireDate()) == false) {
					res = validity.getExpireDate();
				}
			} else if (validity.getExpireDate() != null) {
				res = validity.getExpireDate();
			}
		}

		return res;
	}

	/**
	 * Checks in order: enabled flag, expiry, coupon and validity, begin date, then weekly time
	 * frames. When non-null, nextAvailable receives the begin date or the earliest next frame
	 * start, and it is left unchanged on the other false paths. Redemption state is not consulted.
	 */
	public boolean isRedeemableNow(Date nextAvailable) {
		if (isEnabled == false) {
			return false;
		}
		Date until = validUntil();
		// An expiry equal to the current instant already counts as expired.
		if (until != null && until.after(new Date()) == false) {
			return false;
		}
		if (coupon == null) {
			return false;
		}
		CouponValidity validity = coupon.getCouponValidity();
		if (validity == null) {
			return false;
		}

		if (validity.getBeginDate() != null
				&& validity.getBeginDate().after(new Date())) {
			if (nextAvailable != null) {
				nextAvailable.setTime(validity.getBeginDate().getTime());
			}
			return false;
		}

		// If there are no timeframes, then the coupon is available
		if (validity.getTimeFrames() == null
				|| validity.getTimeFrames().size() == 0) {
			return true;
		}

		Date closest = null;
		for (TimeFrame tf : validity.getTimeFrames()) {
			if (tf.isValidNow() == true) {
				return true;
			} else {
				Date next = tf.getNextStartDate();
				if (closest == null || next.before(closest)) {
					closest = next;
				}
			}
		}

		if (nextAvailable != null && closest != null) {
			nextAvailable.setTime(closest.getTime());
		}

		return false;
	}

	public Boolean getRedeemableForUser() {
		return redeemableForUser;
	}

	public void setRedeemableForUser(Boolean redeemableForUser) {
		this.redeemableForUser = redeemableForUser;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Date getTimerStartTime() {
		return timerStartTime;
	}

	public void setTimerStartTime(Date timerStartTime) {
		this.timerStartTime = timerStartTime;
	}

	public String getPreferredItemId() {
		return preferredItemId;
	}

	public void setPreferredItemId(String preferredItemId) {
		this.preferredItemId = preferredItemId;
	}

	public boolean isRedeemed() {
		return isRedeemed;
	}

	public void setRedeemed(boolean isRedeemed) {
		this.isRedeemed = isRedeemed;
	}

	public Date getRedeemDate() {
		return redeemDate;
	}

	public void setRedeemDate(Date redeemDate) {
		this.redeemDate = redeemDate;
	}

	/**
	 * @return the firstSeenDate
	 */
	public Date getFirstSeenDate() {
		return firstSeenDate;
	}

	/**
	 * @param firstSeenDate
	 *            the firstSeenDate to set
	 */
	public void setFirstSeenDate(Date firstSeenDate) {
		this.firstSeenDate = firstSeenDate;
	}

}
