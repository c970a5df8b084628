/*
 * Card model that adds a business id, a border colour string and an item name to the inherited id.
 */
package com.evdeto.model;

import com.evdeto.apptools.Tools;

public class BaseCard extends BaseModel {
    protected String businessId;
    protected String borderColor;
    protected String itemName;

    /**
     * The stored colour string is converted to an int on every call through Tools.parseColor.
     */
    public int getBorderColor() {
        return Tools.parseColor(borderColor);
    }

    public String getItemName() {
        return itemName;
    }
}
