/*
 * Enum of call-to-action kinds, each with a fixed int code.
 */
package com.evdeto.model;

public enum CallToActionType {
    MENU_ITEM(0), LINK(1), MAX_VALUE(2);
    private final int type;

    CallToActionType(int type) {
        this.type = type;
    }

    public int getValue() {
        return type;
    }

    /**
     * Linear search over values(); fromInt(1) returns LINK and an unknown code such as 5 returns
     * null, so callers must check for null.
     */
    static CallToActionType fromInt(int val) {
        for (CallToActionType type : CallToActionType.values()) {
            if (type.getValue() == val)
                return type;
        }
        return null;
    }
}
