package com.evdeto.logic;

/**
 * Result of one validation rule of the order logic (see logic/menu/LogicValidation).
 */
public enum ILogicStatus {
    OK,
    NULL_DATA,
    SERVING_OPTION_INVALID,
    SIZE_OPTION_INVALID,
    NOT_ENOUGH_OPTION_MARKED,
    TOO_MANY_OPTION_MARKED,
    ITEM_NOT_AVAILABLE_AT_BRANCH,
    OPTION_NOT_AVAILABLE_AT_BRANCH
}
