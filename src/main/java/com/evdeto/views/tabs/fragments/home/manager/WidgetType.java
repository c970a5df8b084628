package com.evdeto.views.tabs.fragments.home.manager;

/**
 * The values are fixed per type and are not the home positions used in the configuration. MAX_NUM
 * has no class mapping.
 */
public enum WidgetType {
    FACEBOOK(0),
    TWITTER(1),
    INSTAGRAM(2),
    COUNTER(3),
    TODAY_SPECIAL(4),
    COUPONS(5),
    GIFT_CARD(6),
    FEEDBACK(7),
    MAX_NUM(8);

    // store the integer value of each widget type
    private final int value;

    // constructor
    WidgetType(int value) {
        this.value = value;
    }

    // retrieve the int value of each widget type
    public int getValue() {
        return value;
    }

    // use name() to get the name of the enum
    public String toString() {
        return this.name();
    }
}
