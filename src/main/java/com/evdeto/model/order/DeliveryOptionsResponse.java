/*
 * Reply to a delivery options request: the delivery address, the list of DeliveryOption entries
 * and an optional warning text. DeliveryOption implements Comparable, so callers can sort the
 * list.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.DeliveryAddress;

import java.util.List;

public class DeliveryOptionsResponse{

	private static final long serialVersionUID = 1L;

	private DeliveryAddress deliveryAddress;
	/**
	 * Returned as stored, in the order received; this class does not sort it.
	 */
	private List<DeliveryOption> deliveryOptions;
	/**
	 * Null when no warning was set.
	 */
	private String warning;

	public DeliveryAddress getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public List<DeliveryOption> getDeliveryOptions() {
		return deliveryOptions;
	}

	public void setDeliveryOptions(List<DeliveryOption> deliveryOptions) {
		this.deliveryOptions = deliveryOptions;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}
}
