package com.evdeto.enums;

/**
 * Tab positions of the login flow, starting at 0. MAX_TAB's value 3 equals the number of tabs
 * listed before it.
 */
public enum LogicAcitivtyTabs {
    /**
     * Wellcome tab index
     */
    WELLCOME_TAB(0),

    /**
     * Terms de use tab index
     */
    TERM_OF_USE_TAB(1),

    /**
     * Login tab index
     */
    LOGIN_TAB(2),

    /**
     * Maximun index
     */
    MAX_TAB(3);

    /**
     * The error code
     */
    private final int errorCode;

    /**
     * Constructor by error code
     *
     * @param errorCode param value of enum instance.
     */
    private LogicAcitivtyTabs(final int errorCode) {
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
        // Prints the number, not the name, so WELLCOME_TAB prints "0".
        return Integer.toString(errorCode);
    }
}
