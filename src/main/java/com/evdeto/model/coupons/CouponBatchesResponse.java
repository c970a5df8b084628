package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.List;

// This is a class that wraps a list of batches
// and the list of coupons that these batches are composed of.
public class CouponBatchesResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Batch> batches;
	private List<CouponInstance> couponInstances;

	/**
	 * Keeps the given lists as they are without copying, so later changes by the caller show
	 * through the getters.
	 */
	public CouponBatchesResponse(List<Batch> batches,
			List<CouponInstance> couponInstances) {
		this.batches = batches;
		this.couponInstances = couponInstances;
	}

	public List<Batch> getBatches() {
		return batches;
	}

	public List<CouponInstance> getCouponInstances() {
		return couponInstances;
	}


}
