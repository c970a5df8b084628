/*
 * Base language set: each getLanguageTypes call builds a new list of Hebrew, English and German in
 * that order, so a caller can change its list without affecting others. getInstance creates the
 * shared instance lazily.
 */
package com.evdeto.configuration.language;

import java.util.ArrayList;
import java.util.List;

public class LanguageConfiguration {

    private static LanguageConfiguration instance;

    public static LanguageConfiguration getInstance() {
        if (instance == null) {
            instance = new LanguageConfiguration();
        }
        return instance;
    }

    public List<LanguageType> getLanguageTypes() {
        List<LanguageType> languageTypes = new ArrayList<LanguageType>();

        languageTypes.add(LanguageType.HEBREW);
        languageTypes.add(LanguageType.ENGLISH);
        languageTypes.add(LanguageType.GERMAN);

        return languageTypes;
    }
}
