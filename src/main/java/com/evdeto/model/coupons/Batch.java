/*
 * Describes one batch of coupon instances, given by their ids, with the batch's total discount,
 * its prices after discount and a tax percentage. Batches order by total discount alone, so
 * sorting a list puts the smallest discount first.
 */
package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.List;

public class Batch implements Comparable<Batch>, Serializable {

	private static final long serialVersionUID = 1L;

	private Integer batchIndex;

	// The ids of the coupon instances in the batch
	private List<String> couponInstanceIds;

	// The total sum of discount in the batch
	private Double totalDiscount;

	// The sum of the batch AFTER applying the discounts
	private Double priceAfterDiscount;

	private Double realPriceAfterDiscount;

	private Double taxPercents;

	public Double getTaxPercents() {
		return taxPercents;
	}

	public void setTaxPercents(Double taxPercents) {
		this.taxPercents = taxPercents;
	}

	/**
	 * Compares the boxed totals with Double.compareTo, so both batches need totalDiscount set. For
	 * totals 5.0 and 12.5 the result is negative and the 5.0 batch sorts first, while equal totals
	 * compare as 0 whatever the other fields hold.
	 */
	@Override
	public int compareTo(Batch o) {
		return totalDiscount.compareTo(o.getTotalDiscount());
	}

	public Integer getBatchIndex() {
		return batchIndex;
	}

	public void setBatchIndex(Integer batchIndex) {
		this.batchIndex = batchIndex;
	}

	public List<String> getCouponInstanceIds() {
		return couponInstanceIds;
	}

	public void setCouponInstanceIds(List<String> couponInstanceIds) {
		this.couponInstanceIds = couponInstanceIds;
	}

	public Double getTotalDiscount() {
		return totalDiscount;
	}

	public void setTotalDiscount(Double totalDiscount) {
		this.totalDiscount = totalDiscount;
	}

	public Double getPriceAfterDiscount() {
		return priceAfterDiscount;
	}

	public void setPriceAfterDiscount(Double priceAfterDiscount) {
		this.priceAfterDiscount = priceAfterDiscount;
	}

	public Double getRealPriceAfterDiscount() {
		return realPriceAfterDiscount;
	}

	public void setRealPriceAfterDiscount(Double realPriceAfterDiscount) {
		this.realPriceAfterDiscount = realPriceAfterDiscount;
	}

}
