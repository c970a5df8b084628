/*
 * Language codes 0 to 2; END_OF_LANGUAGE_TYPE takes 3, the count of real languages.
 */
package com.evdeto.configuration.language;

public enum LanguageType {
    HEBREW(0), 
    ENGLISH(1),
    GERMAN(2),
    END_OF_LANGUAGE_TYPE(3);

    private int value;

    LanguageType(int val) {
        this.value = val;
    }

    public int getValue() {
        return this.value;
    }
}
