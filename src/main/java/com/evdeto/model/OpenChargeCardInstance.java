package com.evdeto.model;

/**
 * One user's holding of an open charge card. It links chargeCardId and userId to the full
 * OpenChargeCard object and tracks a refresh flag, the last code, and used and loaded amounts.
 */
public class OpenChargeCardInstance extends BaseModel {
    /**
     * chargeCardId and chargeCard are set independently; neither setter updates the other, so
     * callers keep them in step.
     */
    private String chargeCardId;
    private String userId;
    private OpenChargeCard chargeCard;
    private Boolean canRefresh;
    private String lastCode;
    /**
     * Both amounts are nullable Doubles; unboxing an unset amount in arithmetic throws
     * NullPointerException, so check for null before computing a balance.
     */
    private Double usedAmount;
    private Double loadedAmount;

    /**
     * Writes the protected id inherited from BaseModel, which has no setter of its own.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getChargeCardId() {
        return chargeCardId;
    }

    public void setChargeCardId(String chargeCardId) {
        this.chargeCardId = chargeCardId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public OpenChargeCard getChargeCard() {
        return chargeCard;
    }

    public void setChargeCard(OpenChargeCard chargeCard) {
        this.chargeCard = chargeCard;
    }

    /**
     * A Boolean that may be null, meaning never set, which is distinct from false.
     */
    public Boolean getCanRefresh() {
        return canRefresh;
    }

    public void setCanRefresh(Boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public String getLastCode() {
        return lastCode;
    }

    public void setLastCode(String lastCode) {
        this.lastCode = lastCode;
    }

    public Double getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(Double usedAmount) {
        this.usedAmount = usedAmount;
    }

    public Double getLoadedAmount() {
        return loadedAmount;
    }

    public void setLoadedAmount(Double loadedAmount) {
        this.loadedAmount = loadedAmount;
    }
}
