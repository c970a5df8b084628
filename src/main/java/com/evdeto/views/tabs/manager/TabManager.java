/*
 * Maps tab positions to tab types, fragment classes and fragment instances through one
 * configuration chosen when the singleton is built. Manifest meta-data can name the configuration
 * class, whose static getInstance is then called reflectively; with no name, the default
 * TabManagerConfiguration is used. A lookup goes from index to TabType through the inverse of the
 * index bimap, then from TabType to class, and the fragment helpers call static methods on that
 * class. If no configuration was obtained, every public lookup throws ConfigurationNotInit.
 */
package com.evdeto.views.tabs.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.evdeto.apptools.Tools;
import com.evdeto.views.tabs.exception.ClassForTabTypeNotFound;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.exception.TabTypeForIndexNotFound;
import com.evdeto.whitelabel.AppWrapper;

import java.lang.reflect.Method;

public class TabManager {
    private static String TAG = TabManager.class.getName();
    /**
     * Built eagerly when the class loads, so the meta-data is read once and the chosen
     * configuration never changes afterwards.
     */
    private static TabManager ourInstance = new TabManager();
    private TabManagerConfiguration configuration;
    public static TabManager getInstance() {
        return ourInstance;
    }
    private TabManager() {
        ApplicationInfo ai = null;
        String className = null;
        // The configuration class can be chosen through manifest meta-data; otherwise the default is used
        try {
            ai = AppWrapper.getAppWrapper().getPackageManager().getApplicationInfo(AppWrapper.getAppWrapper().getPackageName(), PackageManager.GET_META_DATA);
            className = ai.metaData.getString("com.evdeto.views.tabs.manager.tabmanagerconfiguration");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Tools.isStringEmpty(className)) {
                configuration = TabManagerConfiguration.getInstance();
        } else {
            try {
                Class cls = Class.forName(className);
                // getDeclaredMethod sees only methods declared by that class itself, so the named
                // class must declare its own static getInstance; an inherited one is not found.
                Method met = cls.getDeclaredMethod("getInstance");
                if (met != null) configuration = (TabManagerConfiguration)met.invoke(null);
            } catch (Exception e) {
                Tools.Log(e);
                Tools.Log(TAG, "can't insatnce configuration " + className);
            }
        }
    }

    public String getFragmentNameForIndex(int index) throws ConfigurationNotInit {
        String ret = null;
        if (configuration == null) throw new ConfigurationNotInit();
        try {
            // Index and type lookup errors are thrown inside the try and swallowed, so an unmapped
            // index yields null rather than an exception.
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("getName");
            if (met != null)
                ret = (String)met.invoke(null);
        } catch (Exception ex) {
        }
        return ret;
    }

    public Fragment getFragmentForIndex(int index) throws ConfigurationNotInit {
        Fragment ret = null;
        if (configuration == null) throw new ConfigurationNotInit();
        try {
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("newInstance");
            if (met != null){
                // invoke with a null target works only for a static method; the fragment it
                // returns is then kept across activity re-creation.
                ret = (Fragment)met.invoke(null);
                ret.setRetainInstance(true);
            }

        } catch (Exception ex) {
        }
        return ret;
    }

    public Integer getNumberOfTabs() throws ConfigurationNotInit {
        if (configuration == null) throw new ConfigurationNotInit();
        // Counts the entries in the index map: 4 for the default and widget layouts, 2 for the
        // multi-business layout.
        return configuration.getTabTypeToIndexConfiguation().size();
    }

    public Class getClassForTabType(TabType type) throws ClassForTabTypeNotFound, ConfigurationNotInit {
        if (configuration == null) throw new ConfigurationNotInit();
        if (!configuration.getTabTypeToClassConfiguation().containsKey(type)) {
            throw new ClassForTabTypeNotFound();
        }
        return configuration.getTabTypeToClassConfiguation().get(type);
    }

    public TabType getTabTypeForIndex(int index) throws TabTypeForIndexNotFound, ConfigurationNotInit {
        if (configuration == null) throw new ConfigurationNotInit();
        // inverse() is a view keyed by position; in the default layout index 2 gives MAP, while
        // index 4 throws TabTypeForIndexNotFound.
        if (!configuration.getTabTypeToIndexConfiguation().inverse().containsKey(index)) {
            throw new TabTypeForIndexNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().inverse().get(index);

    }

    public Integer getIndexForTabType(TabType type) throws IndexForTabTypeNotFound, ConfigurationNotInit {
        if (configuration == null) throw new ConfigurationNotInit();
        if (!configuration.getTabTypeToIndexConfiguation().containsKey(type)) {
            throw new IndexForTabTypeNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().get(type);
    }
}
