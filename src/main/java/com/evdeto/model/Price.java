package com.evdeto.model;

import com.google.gson.annotations.Expose;

public class Price extends BaseModel {
    @Expose
    private float amount;
    @Expose
    private int currency;

    public float getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }
}
