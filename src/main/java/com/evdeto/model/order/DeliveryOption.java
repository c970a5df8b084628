/*
 * Delivery offer for one business, branch and serving option, with price, order amount thresholds
 * and an availability state. compareTo orders options by availability first, using the enum's
 * numeric value, with the start time as a tie-break for later availability, and then by price with
 * free options first. The nested enum also maps each state to a localized message.
 */
package com.evdeto.model.order;

import android.content.Context;

import com.evdeto.whitelabel.R;

import java.util.Date;

public class DeliveryOption implements Comparable<DeliveryOption> {
	private String businessId;
	private String branchId;
	private String servingOptionId;
	/**
	 * Null and 0 both count as no price when comparing.
	 */
	private Double price;
	private Integer minimumOrderAmount;
	private Integer freeDeliveryOrderAmount;
	private Availability availability;
	/**
	 * Only used when comparing two AVAILABLE_LATER options.
	 */
	private Date availableFrom;

	/**
	 * Each state's numeric value sets the sort order: lower values sort first, so AVAILABLE_NOW
	 * leads and OUT_OF_RANGE comes last.
	 */
	public enum Availability {
		AVAILABLE_NOW(0),
		AVAILABLE_AMOUNT_TOO_LOW(10),
		AVAILABLE_LATER(20),
		TEMPORARILY_UNAVAILABLE(30),
		OUT_OF_RANGE(40);

		private final int value;

		private Availability(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear search over values(); returns null when no state has the given number, such as 5.
		 */
		static Availability fromInt(int val) {
			for (Availability availability : Availability.values()) {
				if (availability.getValue() == val)
					return availability;
			}
			return null;
		}
		
		/**
		 * Looks up the localized message for this state from the given context's resources; the
		 * default branch yields "" for any state not listed.
		 */
		public String getResourceString(Context context){
			String result;
			switch (this) {
			case AVAILABLE_NOW:
				result = context.getResources().getString(R.string.order_delivery_available_now);
				break;
			case AVAILABLE_AMOUNT_TOO_LOW:
				result = context.getResources().getString(R.string.order_delivery_available_amount_too_low);
				break;
			case AVAILABLE_LATER:
				result = context.getResources().getString(R.string.order_delivery_available_later);
				break;
			case TEMPORARILY_UNAVAILABLE:
				result = context.getResources().getString(R.string.order_delivery_temporarily_unavailable);
				break;
			case OUT_OF_RANGE:
				result = context.getResources().getString(R.string.order_delivery_out_of_range);
				break;
			default:
				result = "";
				break;
			}
			return result;
		}
	}

	/**
	 * Availability decides first, and price only breaks ties. For example, an available-now option
	 * at 9.0 sorts before an available-later option at 0.
	 */
	@Override
	public int compareTo(DeliveryOption other) {
		int ret = compareByAvailabilityTo(other);

		if (ret == 0) {
			ret = compareByPriceTo(other);
			ret = (ret != 0) ? ret : 0;
		}

		return ret;
	}

	/*
	 * returnValue = -1 means that this is less than other Return value = 0
	 * means that this is equal to other Return value = 1 means that this is
	 * more than other.
	 */
	public int compareByAvailabilityTo(DeliveryOption other) {

		int ret;

		// An option with null availability sorts after any option that has one; two null
		// availabilities are equal.
		if (this.availability == null) {
			if (other.availability == null) {
				ret = 0;
			} else {
				ret = 1;
			}
		} else {

			if (other.availability == null) {
				ret = -1;
			} else {
				if (this.availability == other.availability) {

					// if AVAILABLE_LATER - earlier option first
					if ((this.availability == Availability.AVAILABLE_LATER) && (this.availableFrom != null && other.availableFrom != null)) {
						if (this.availableFrom.before(other.availableFrom)) {
							ret = -1;
						} else if (this.availableFrom.after(other.availableFrom)) {
							ret = 1;
						} else {
							ret = 0;
						}
					} else {
						ret = 0;
					}
				} else {
					// Reached only with two different states, whose values are distinct, so the
					// lower value sorts first. For example, AVAILABLE_NOW (0) against
					// AVAILABLE_AMOUNT_TOO_LOW (10) gives -1.
					if (this.availability.getValue() <= other.availability.getValue()) {
						ret = -1;
					} else {
						ret = 1;
					}
				}
			}
		}

		return ret;
	}

	/*
	 * returnValue = -1 means that this is less than other Return value = 0
	 * means that this is equal to other Return value = 1 means that this is
	 * more than other.
	 * 
	 * No price (null or 0) first, then from cheap to expensive.
	 */
	public int compareByPriceTo(DeliveryOption other) {
		
		int ret;
		
		// A Double compared with 0 is unboxed, so 0.0 counts as no price. For example, prices
		// null, 5.0 and 3.0 sort as null, 3.0, 5.0.
		if (this.price != null && this.price != 0) {
			if (other.price != null && other.price != 0) {
				// Compares the primitive values, because == on two Double objects compares their
				// references.
				if (this.price.doubleValue() == other.price.doubleValue())
					ret = 0;
				else if (this.price > other.price)
					ret = 1;
				else
					ret = -1;
			} else {
				ret = 1;
			}
		} else {
			ret = (other.price != null && other.price != 0) ? -1 : 0;
		}
		
		return ret;
	}

	public String getBusinessId() {
		return businessId;
	}

	public String getBranchId() {
		return branchId;
	}

	public String getServingOptionId() {
		return servingOptionId;
	}

	public Double getPrice() {
		return price;
	}

	public Integer getMinimumOrderAmount() {
		return minimumOrderAmount;
	}

	public Integer getFreeDeliveryOrderAmount() {
		return freeDeliveryOrderAmount;
	}

	public Availability getAvailability() {
		return availability;
	}

	public Date getAvailableFrom() {
		return availableFrom;
	}

}
