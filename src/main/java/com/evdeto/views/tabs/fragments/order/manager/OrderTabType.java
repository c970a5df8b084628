/*
 * Names the order tabs, each with a fixed number that toString returns; in the default
 * configuration these differ from positions, MENUS being 1 yet at index 0.
 */
package com.evdeto.views.tabs.fragments.order.manager;

public enum OrderTabType {

    BUSINESSES(0),
    MENUS(1),
    CATEGORY(2),
    ITEM(3),
    BAG(4),
    PAYMENT(5),

    MAX_TAB(6);

    private final int value;

    private OrderTabType(int tabValue){
        value = tabValue;
    }

    public int getValue(){
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
