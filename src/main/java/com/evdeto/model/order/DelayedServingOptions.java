/*
 * Holds, per serving option id, the list of delayed serving times that can be offered for it; a
 * plain serializable holder.
 */
package com.evdeto.model.order;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DelayedServingOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by serving option id; a lookup for an id with no entry gives null, not an empty list.
	 */
	private Map<String, List<DelayedServingTime>> servingOptionIdToDelayedServingTimes;

	public Map<String, List<DelayedServingTime>> getServingOptionIdToDelayedServingTimes() {
		return servingOptionIdToDelayedServingTimes;
	}

	public void setServingOptionIdToDelayedServingTimes(Map<String, List<DelayedServingTime>> servingOptionIdToDelayedServingTimes) {
		this.servingOptionIdToDelayedServingTimes = servingOptionIdToDelayedServingTimes;
	}

}
