/*
 * Card-charging flow state that adds a branch id, a charge amount and a last code to the
 * credit-card flow data. init runs from the constructor and can be called again; it clears the
 * card instance and these three fields to null or 0, while the other inherited fields keep their
 * values.
 */
package com.evdeto.data;

public class CardFlowData extends CreditCardFlowData {

    private String branchId;
    private double chargeAmount;
    private String lastCode;

    public CardFlowData() {
        init();
    }

    public void init() {
        setCardInstance(null);
        setBranchId(null);
        setChargeAmount(0.);
        setLastCode(null);
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public double getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(double chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public String getLastCode() {
        return lastCode;
    }

    public void setLastCode(String lastCode) {
        this.lastCode = lastCode;
    }
}
