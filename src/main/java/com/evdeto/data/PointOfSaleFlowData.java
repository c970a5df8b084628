/*
 * Holds the point-of-sale flow state on top of CreditCardFlowData: a purchase event id, the event
 * itself and an open charge card instance. It overrides the base accessors for the purchase event
 * id and the card instance, so code written against the base class reads these fields.
 */
package com.evdeto.data;

import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.PurchaseEvent;

public class PointOfSaleFlowData extends CreditCardFlowData {

    private String purchaseEventId;
    private PurchaseEvent purchaseEvent;
    private OpenChargeCardInstance cardInstace;

    public PointOfSaleFlowData() {
        setPurchaseEventId(null);
        setCardInstace(null);
        setPurchaseEvent(null);
    }

    @Override
    public String getPurchaseEventId() {
        return purchaseEventId;
    }

    @Override
    public void setPurchaseEventId(String purchaseEventId) {
        this.purchaseEventId = purchaseEventId;
    }

    public PurchaseEvent getPurchaseEvent() {
        return purchaseEvent;
    }

    public void setPurchaseEvent(PurchaseEvent purchaseEvent) {
        this.purchaseEvent = purchaseEvent;
    }

    /**
     * Returns the cardInstace field under the base class getter name. Its setter keeps the field's
     * spelling.
     */
    @Override
    public OpenChargeCardInstance getCardInstance() {
        return cardInstace;
    }

    public void setCardInstace(OpenChargeCardInstance cardInstace) {
        this.cardInstace = cardInstace;
    }


}
