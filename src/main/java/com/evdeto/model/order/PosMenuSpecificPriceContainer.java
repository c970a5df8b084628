/*
 * Base for priced menu elements that can carry different prices per inner menu. The exposed list
 * holds those overrides. A HashMap keyed by inner menu id is built from the list for lookup.
 * Subclasses decide what the default price is through getPrice and setPrice.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PosMenuSpecificPriceContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	@Expose
	private List<PosMenuSpecificPrice> posInnerMenuSpecificPrices;
	private Map<String, PosMenuSpecificPrice> posInnerMenuToSpecificPriceMap;

	public List<PosMenuSpecificPrice> getPosInnerMenuSpecificPrices() {
		return this.posInnerMenuSpecificPrices;
	}

	public void setPosInnerMenuSpecificPrices(List<PosMenuSpecificPrice> posInnerMenuSpecificPrices) {
		// A null list leaves any previously built map in place. Each list element must be
		// non-null. If two entries share an id, the later one wins.
		if (posInnerMenuSpecificPrices != null) {
			this.posInnerMenuToSpecificPriceMap = new HashMap<String, PosMenuSpecificPrice>();
			for (PosMenuSpecificPrice posInnerMenuSpecificPrice : posInnerMenuSpecificPrices) {
				if (posInnerMenuSpecificPrice.getPosInnerMenuId() != null) {
					this.posInnerMenuToSpecificPriceMap.put(posInnerMenuSpecificPrice.getPosInnerMenuId(), posInnerMenuSpecificPrice);
				}
			}
		}
		this.posInnerMenuSpecificPrices = posInnerMenuSpecificPrices;
	}

	// Rebuilds the lookup map first (it is not serialized), then falls back to the default price.
	public Double priceForInnerMenuId(String posInnerMenuId) {
		setPosInnerMenuSpecificPrices(this.posInnerMenuSpecificPrices);
		if (posInnerMenuId != null && this.posInnerMenuToSpecificPriceMap != null && posInnerMenuToSpecificPriceMap.containsKey(posInnerMenuId)) {
			PosMenuSpecificPrice specificPrice = this.posInnerMenuToSpecificPriceMap.get(posInnerMenuId);
			if (specificPrice != null) {
				return specificPrice.getPrice();
			}
		}
		// The fallback applies when the id is null, no override exists for it, or the override
		// entry is null.
		return this.getPrice();
	}
	

	abstract public Double getPrice();
	abstract public void setPrice(Double price);

}
