/*
 * Carries one validation outcome for an order: a numeric result code, an optional warning, an item
 * id and an optional delivery availability. The numeric code is converted through
 * OrderValidationResultEnum both to decide whether the problem is delivery-related and to choose a
 * localized message from the Android resources.
 */
package com.evdeto.model.order;

import android.content.Context;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

import java.io.Serializable;

public class OrderValidationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer orderValidationResult;
    private String orderValidationWarning;
    private String itemId;
    private DeliveryOption.Availability deliveryAvailability;

    public Integer getOrderValidationResult() {
        return orderValidationResult;
    }

    public void setOrderValidationResult(Integer orderValidationResult) {
        this.orderValidationResult = orderValidationResult;
    }

    public String getOrderValidationWarning() {
        return orderValidationWarning;
    }

    public void setOrderValidationWarning(String orderValidationWarning) {
        this.orderValidationWarning = orderValidationWarning;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public DeliveryOption.Availability getDeliveryAvailability() {
        return deliveryAvailability;
    }

    public void setDeliveryAvailability(DeliveryOption.Availability deliveryAvailability) {
        this.deliveryAvailability = deliveryAvailability;
    }

    public boolean isDeliveryRelatedProblem() {
        // A null code counts as not delivery-related. Codes that map to no constant become
        // UNKNOWN_ERROR_CODE (999), which is outside the delivery range.
        return orderValidationResult != null && OrderValidationResultEnum.fromInt(orderValidationResult).isDeliveryRelated();
    }

    public String getDeliveryResourceString(Context context) {
        // The guard also keeps the unboxing of orderValidationResult below from hitting a null
        // code.
        if (!isDeliveryRelatedProblem()) {
            return "";
        }

        OrderValidationResultEnum ovr = OrderValidationResultEnum.fromInt(orderValidationResult);
        String txt;
        switch (ovr) {
            case DELIVERY_ADDRESS_MISSING:
                txt = context.getResources().getString(R.string.order_delivery_address_missing);
                break;
            case DELIVERY_ADDRESS_GEOCODING_FAILED:
                txt = context.getResources().getString(R.string.order_delivery_address_geocoding_failed);
                break;
            case DELIVERY_NO_OPTIONS_FOR_BRANCH:
                txt = context.getResources().getString(R.string.order_delivery_no_options_for_branch);
                break;
            case DELIVERY_NOT_POSSIBLE:
                // The availability's own message is used first. The generic not-available string
                // is the fallback when there is no availability or its text is empty.
                txt = null;
                if (getDeliveryAvailability() != null) {
                    txt = getDeliveryAvailability().getResourceString(context);
                }
                if (Tools.isStringEmpty(txt)) {
                    txt = context.getResources().getString(R.string.order_not_available_null);
                }
                break;
            default:
                // Any other constant that passed the guard yields an empty string, the same as the
                // non-delivery result.
                txt = "";
                break;
        }

        return txt;
    }
}
