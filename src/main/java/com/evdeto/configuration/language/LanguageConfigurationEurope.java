/*
 * Europe language set, English then German, built fresh on each call. Its own static getInstance
 * hides the parent's, so each class keeps a separate cached instance, and a reflective lookup by
 * getDeclaredMethod finds this one.
 */
package com.evdeto.configuration.language;

import java.util.ArrayList;
import java.util.List;

public class LanguageConfigurationEurope extends LanguageConfiguration {

    private static LanguageConfigurationEurope instance;

    public static LanguageConfigurationEurope getInstance() {
        if (instance == null) {
            instance = new LanguageConfigurationEurope();
        }
        return instance;
    }

    @Override
    public List<LanguageType> getLanguageTypes() {
        List<LanguageType> languageTypes = new ArrayList<LanguageType>();

        languageTypes.add(LanguageType.ENGLISH);
        languageTypes.add(LanguageType.GERMAN);

        return languageTypes;
    }

}
