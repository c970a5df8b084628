/*
 * Open charge card model that adds a card amount Price, a minimum payment and a maximum load
 * amount; both doubles read 0.0 if never populated.
 */
package com.evdeto.model;

public class OpenChargeCard extends BaseChargeCard {
    private Price cardAmount;
    private double minimumPaymentAmount;
    private double maxLoadAmount;

    public Price getCardAmount() {
        return cardAmount;
    }

    public double getMinimumPaymentAmount() {
        return minimumPaymentAmount;
    }

    public double getMaxLoadAmount() {
        return maxLoadAmount;
    }
}
