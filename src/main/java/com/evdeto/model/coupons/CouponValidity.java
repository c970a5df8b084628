package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * When a coupon can be redeemed. timerDuration is in seconds from the instance's timer start.
 */
public class CouponValidity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date beginDate;
	private Date expireDate;
	private Integer timerDuration;
	private List<TimeFrame> timeFrames;
	private List<String> relevantBranchesIds;

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public Integer getTimerDuration() {
		return timerDuration;
	}

	public List<TimeFrame> getTimeFrames() {
		return timeFrames;
	}

	public List<String> getRelevantBranchesIds() {
		return relevantBranchesIds;
	}
}
