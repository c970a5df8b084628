/*
 * Records the user's selection for a menu item as a pair of ids: the chosen serving option and the
 * chosen menu size. Both fields are exposed to Gson and the class is Serializable, so it can
 * travel with order data. The class holds only ids, so resolving them to objects happens outside
 * it.
 */
package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SelectedMenuItemServingOption implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    private String selectedServingOptionId;

    @Expose
    private String selectedMenuSizeId;

    public String getSelectedServingOptionId() {
        return this.selectedServingOptionId;
    }

    public void setSelectedServingOptionId(String selectedServingOptionId) {
        this.selectedServingOptionId = selectedServingOptionId;
    }
    
    public String getSelectedMenuSizeId() {
        return this.selectedMenuSizeId;
    }

    public void setSelectedMenuSizeId(String selectedMenuSizeId) {
        this.selectedMenuSizeId = selectedMenuSizeId;
    }

}
