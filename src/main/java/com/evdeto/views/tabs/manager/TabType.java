/*
 * Enumerates tab kinds, each with a fixed int that toString prints, so ORDER prints "3" rather
 * than its name.
 */
package com.evdeto.views.tabs.manager;

public enum TabType{
    COUPONS(0),
    CARD(1),
    MAP(2),
    ORDER(3),
    HOME(4),
    SCAN(5),
    MAX_TAB(6);

    private final int value;
    private TabType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString(){
        return Integer.toString(value);
    }
}
