/*
 * Plain holder for the header choices of an order. It keeps the lists of branches and serving
 * options with the ids chosen from them, a delivery address, and two lists of delivery options,
 * one of them for the case without an address. It has no logic of its own: setting a list neither
 * clears nor checks the selected ids, and selectedBranchId or selectedServingOptionId may name an
 * entry that is not in the current list.
 */
package com.evdeto.data;

import com.evdeto.model.Branch;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.order.DeliveryOption;
import com.evdeto.model.order.ServingOption;

import java.util.List;

public class OrderHeaderData {
    private List<Branch> branches;
    private List<ServingOption> servingOptions;
    private String selectedBranchId;
    private String selectedServingOptionId;

    private DeliveryAddress deliveryAddress;
    private List<DeliveryOption> deliveryOptions;
    /**
     * Kept apart from deliveryOptions so callers can hold both sets at once and pick one depending
     * on whether an address is known.
     */
    private List<DeliveryOption> deliveryOptionsNoAddress;

    //the delivery address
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

    public List<DeliveryOption> getDeliveryOptionsNoAddress() {
        return deliveryOptionsNoAddress;
    }

    public void setDeliveryOptionsNoAddress(List<DeliveryOption> deliveryOptionsNoAddress) {
        this.deliveryOptionsNoAddress = deliveryOptionsNoAddress;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public List<ServingOption> getServingOptions() {
        return servingOptions;
    }

    public void setServingOptions(List<ServingOption> servingOptions) {
        this.servingOptions = servingOptions;
    }

    public String getSelectedBranchId() {
        return selectedBranchId;
    }

    public void setSelectedBranchId(String selectedBranchId) {
        this.selectedBranchId = selectedBranchId;
    }

    public String getSelectedServingOptionId() {
        return selectedServingOptionId;
    }

    public void setSelectedServingOptionId(String selectedServingOptionId) {
        this.selectedServingOptionId = selectedServingOptionId;
    }

}
