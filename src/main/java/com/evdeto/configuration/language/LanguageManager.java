/*
 * Resolves the app's LanguageConfiguration once and caches it. The class name comes from the
 * application's manifest meta-data: an empty or missing name means the base configuration, and
 * otherwise the named class's getInstance is called by reflection. If that fails, the cache stays
 * null, so getLanguageConfiguration returns null and the next call tries again.
 */
package com.evdeto.configuration.language;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.AppWrapper;

import java.lang.reflect.Method;

public class LanguageManager {

    private static LanguageConfiguration languageConfiguration;

    private static void initLanguageConfiguration() {
        if (languageConfiguration == null) {
            String className = null;
            try {

                ApplicationInfo ai;
                ai = AppWrapper
                        .getAppWrapper()
                        .getPackageManager()
                        .getApplicationInfo(
                                AppWrapper.getAppWrapper().getPackageName(),
                                PackageManager.GET_META_DATA);

                className = ai.metaData.getString("com.evdeto.languageConfiguration");

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (Tools.isStringEmpty(className)) {
                languageConfiguration = LanguageConfiguration.getInstance();
            } else {
                try {
                    // the configured class must expose a static getInstance()
                    Class<?> cls = Class.forName(className);
                    // getDeclaredMethod sees only methods declared on that exact class, not
                    // inherited ones, and it throws rather than returning null when no such method
                    // exists.
                    Method met = cls.getDeclaredMethod("getInstance");
                    if (met != null) {
                        // invoke(null) works because getInstance is static; a result that is not a
                        // LanguageConfiguration throws ClassCastException, which is caught below.
                        languageConfiguration = (LanguageConfiguration) met.invoke(null);
                    }
                } catch (Exception e) {
                    Tools.Log(e);
                    Tools.Log("LanguageManager", "can't insatnce configuration " + className);
                }
            }
        }

    }

    public static LanguageConfiguration getLanguageConfiguration() {
        initLanguageConfiguration();
        return languageConfiguration;
    }
}
