package com.evdeto.enums;

/**
 * Tab positions of the main screen, starting at 0. MAX_TAB's value 5 equals the number of tabs
 * listed before it.
 */
public enum MainActivityTabs {
    /**
     * Card tab index
     */
    CARD_TAB(0),
    /**
     * Maps tab index
     */
    MAPS_TAB(1),
    /**
     * News tab index
     */
    NEWS_TAB(2),
    /**
     * Menu tab index
     */
    MENU_TAB(3),
    /**
     * POS tab index
     */
    POS_TAB(4),
    /**
     * Maximun index
     */
    MAX_TAB(5);

    /**
     * The error code
     */
    private final int errorCode;


    /**
     * Constructor by error code
     *
     * @param errorCode param value of enum instance.
     */
    private MainActivityTabs(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get error code
     *
     * @return The error code
     */
    public int getValue() {
        return errorCode;
    }

    /**
     * Return the tab index as text
     */
    @Override
    public String toString() {
        // Prints the number, not the name, so CARD_TAB prints "0" and POS_TAB prints "4".
        return Integer.toString(errorCode);
    }
}
