/*
 * Charge card model that adds explanatory text, the owning Business and a Price to the card
 * fields, all exposed through read-only getters.
 */
package com.evdeto.model;

public class BaseChargeCard extends BaseCard {
    protected String chargeCardExplanation;
    protected Business referencedBusiness;
    protected Price price;

    public Price getPrice() {
        return price;
    }

    public String getChargeCardExplanation() {
        return chargeCardExplanation;
    }

	public Business getReferencedBusiness() {
		return referencedBusiness;
	}
}
