/*
 * Maps a language to its display-name string resource and looks the name up in the application's
 * resources. END_OF_LANGUAGE_TYPE, like any other unmatched value, falls to the default branch and
 * gets the English name.
 */
package com.evdeto.configuration.language;

import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class LanguageResourceValues {

    static public int getResourceForLanguageByType(LanguageType languageType) {

        int retValue;

        // A null languageType throws NullPointerException at this switch, before any case is
        // tried.
        switch (languageType) {

        case HEBREW:
            retValue = R.string.set_lang_hebrew;
            break;

        case ENGLISH:
            retValue = R.string.set_lang_english;
            break;

        case GERMAN:
            retValue = R.string.set_lang_german;
            break;

        default:
            retValue = R.string.set_lang_english;

        }
        return retValue;

    }

    static public String getStringForLanguageByType(LanguageType languageType) {
        return AppWrapper.getAppWrapper().getResources()
                .getString(getResourceForLanguageByType(languageType));

    }
}
