/*
 * Picks the home-screen widget layout once per process and answers lookups from tab index to
 * widget type, fragment class, fragment name and fragment instance. The constructor loads the
 * configuration class named in the application meta-data, or falls back to the default
 * configuration. Each lookup chains two maps in that configuration: index to widget type through
 * the inverse of a bidirectional map, then type to fragment class. The fragment name and the
 * instance are then obtained by calling static methods on that class through reflection.
 */
package com.evdeto.views.tabs.fragments.home.manager;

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

public class WidgetManager {
    private static String TAG = WidgetManager.class.getName();

    /**
     * Created eagerly when the class loads, so the meta-data is read the first time any caller
     * touches WidgetManager.
     */
    private static WidgetManager ourInstance = new WidgetManager();

    public static WidgetManager getInstance() {
        return ourInstance;
    }

    /**
     * Null only when a named configuration class could not be instantiated; every lookup except
     * getNumberOfTabs then throws ConfigurationNotInit.
     */
    private WidgetManagerConfiguration configuration;

    /**
     * Constructor. Uses the configuration class named in the application meta-data,
     * or the default configuration if none is set.
     */
    private WidgetManager() {
        // Stays null if the package lookup fails, which leads to the default configuration.
        String className = null;
        try {
            ApplicationInfo ai = AppWrapper.getAppWrapper().getPackageManager().getApplicationInfo(
                    AppWrapper.getAppWrapper().getPackageName(), PackageManager.GET_META_DATA);
            className = ai.metaData.getString("com.evdeto.views.tabs.fragments.home.manager.widgetmanagerconfiguration");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(Tools.isStringEmpty(className)){
            configuration = WidgetManagerConfiguration.getInstance();
        }else{
            try {
                // The named class needs a static no-argument getInstance returning a
                // WidgetManagerConfiguration; a missing class or method, or a failed cast, is
                // logged and leaves configuration null.
                Class<?> cls = Class.forName(className);
                Method met = cls.getDeclaredMethod("getInstance");
                if(met != null){
                    configuration = (WidgetManagerConfiguration) met.invoke(null);
                }
            } catch (Exception e) {
                Tools.Log(e);
                Tools.Log(TAG, "can't insatnce configuration " + className);
            }
        }
    }

    /**
     * Any lookup or reflection exception is swallowed, so an unmapped index returns null instead
     * of throwing.
     */
    public String getFragmentNameForIndex(int index) throws ConfigurationNotInit{
        String ret = null;
        if(configuration == null){
            throw new ConfigurationNotInit();
        }
        try {
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("getName");
            if(met != null){
                ret = (String) met.invoke(null);
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Example with the default configuration: index 2 gives TODAY_SPECIAL, then
     * TodaySpecialWidgetFragment.class, whose newInstance returns a fragment with hideHeaderState
     * set; failures return null.
     */
    public Fragment getFragmentForIndex(int index) throws ConfigurationNotInit{
        Fragment ret = null;
        if(configuration == null){
            throw new ConfigurationNotInit();
        }
        try {
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("newInstance");
            if(met != null){
                ret = (Fragment) met.invoke(null);
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Fixed value, not read from the configuration and never throwing; it matches the four indices
     * 0 to 3 of the default configuration.
     */
    public Integer getNumberOfTabs() throws ConfigurationNotInit{
        return 4;
    }

    public Class getClassForTabType(WidgetType type) throws ClassForTabTypeNotFound, ConfigurationNotInit{
        if(configuration == null){
            throw new ConfigurationNotInit();
        }
        if(!configuration.getTabTypeToClassConfiguation().containsKey(type)){
            throw new ClassForTabTypeNotFound();
        }
        return configuration.getTabTypeToClassConfiguation().get(type);
    }

    public WidgetType getTabTypeForIndex(int index) throws TabTypeForIndexNotFound, ConfigurationNotInit{
        if(configuration == null){
            throw new ConfigurationNotInit();
        }
        // The inverse view gives the reverse lookup, and because bimap values are unique, each
        // index maps to at most one type.
        if(!configuration.getTabTypeToIndexConfiguation().inverse().containsKey(index)){
            throw new TabTypeForIndexNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().inverse().get(index);
    }

    public Integer getIndexForTabType(WidgetType type) throws IndexForTabTypeNotFound, ConfigurationNotInit{
        if(configuration == null){
            throw new ConfigurationNotInit();
        }
        if(!configuration.getTabTypeToIndexConfiguation().containsKey(type)){
            throw new IndexForTabTypeNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().get(type);
    }
}
