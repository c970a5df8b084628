/*
 * Resolves order tabs by position: an index is turned into a tab type, then a fragment class, then
 * a static getName or newInstance on that class is called reflectively. The single configuration
 * it reads is fixed in the constructor of the eagerly built singleton, either the class named in
 * the application's manifest metadata (through its static getInstance) or the default
 * configuration when no name is set. Each public method throws ConfigurationNotInit while that
 * configuration is null, which is the state left when loading or invoking the named class fails.
 */
package com.evdeto.views.tabs.fragments.order.manager;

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

public class OrderTabManager {
    private static String TAG = OrderTabManager.class.getName();
    /**
     * Built during class initialization, so the manifest metadata is read once, on first use of
     * OrderTabManager, and never re-read.
     */
    private static OrderTabManager ourInstance = new OrderTabManager();
    private OrderTabManagerConfiguration configuration;

    public static OrderTabManager getInstance() {
        return ourInstance;
    }

    private OrderTabManager() {
        String className = null;
        try {
            ApplicationInfo ai = AppWrapper.getAppWrapper().getPackageManager().getApplicationInfo(AppWrapper.getAppWrapper().getPackageName(), PackageManager.GET_META_DATA);
            // The metadata value must be a fully qualified class name; an absent entry gives null,
            // which sends the code to the default configuration below.
            className = ai.metaData.getString("com.evdeto.views.tabs.fragments.order.manager.ordertabmanagerconfiguration");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Without a configured class name the default configuration is used
        if (Tools.isStringEmpty(className)){
            configuration = OrderTabManagerConfiguration.getInstance();
        } else {
            try {
                Class c = Class.forName(className);
                // getDeclaredMethod sees only methods declared on the named class itself, not
                // inherited ones, so that class must declare its own getInstance; invoke(null)
                // works because the method is static.
                Method met = c.getDeclaredMethod("getInstance");
                if (met != null){
                    configuration = (OrderTabManagerConfiguration)met.invoke(null);
                }
            } catch (Exception e) {
                // Any failure here, including a failed cast, leaves configuration null, so every
                // later call throws ConfigurationNotInit.
                Tools.Log(e);
                Tools.Log(TAG, "can't insatnce configuration " + className);
            }
        }
    }

    /**
     * Yields null rather than throwing for an unknown index or a reflection failure; with the
     * default configuration (indices 0 to 4), index 7 raises TabTypeForIndexNotFound inside the
     * try, which is swallowed, giving null.
     */
    public String getFragmentNameForIndex(int index) throws ConfigurationNotInit{
        String ret = null;

        if (configuration == null){
            throw new ConfigurationNotInit();
        }

        try {
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("getName");
            if (met != null){
                ret = (String)met.invoke(null);
            }
        } catch (Exception e) {}

        return ret;
    }

    /**
     * Calls the fragment class's static no-argument newInstance; as with the name lookup, a bad
     * index or reflection failure yields null.
     */
    public Fragment getFragmentForIndex(int index) throws ConfigurationNotInit{
        Fragment ret = null;

        if (configuration == null){
            throw new ConfigurationNotInit();
        }

        try {
            Class c = getClassForTabType(getTabTypeForIndex(index));
            Method met = c.getDeclaredMethod("newInstance");
            if (met != null){
                ret = (Fragment)met.invoke(null);
            }
        } catch (Exception e) {}

        return ret;
    }

    /**
     * The count is the size of the index map: 5 for the default configuration, 6 for the
     * multi-business one, so valid indices are 0 through size minus one when positions are
     * contiguous.
     */
    public Integer getNumberOfTabs() throws  ConfigurationNotInit{
        if (configuration == null){
            throw new ConfigurationNotInit();
        }
        return configuration.getTabTypeToIndexConfiguation().size();
    }

    public Class getClassForTabType(OrderTabType type) throws ClassForTabTypeNotFound, ConfigurationNotInit {
        if (configuration == null){
            throw new ConfigurationNotInit();
        }
        if (!configuration.getTabTypeToClassConfiguation().containsKey(type)){
            throw new ClassForTabTypeNotFound();
        }
        return configuration.getTabTypeToClassConfiguation().get(type);
    }

    /**
     * Uses the bimap's inverse view to look up by index; index 2 gives ITEM in the default
     * configuration but CATEGORY in the multi-business one.
     */
    public OrderTabType getTabTypeForIndex(int index) throws TabTypeForIndexNotFound, ConfigurationNotInit {
        if (configuration == null){
            throw new ConfigurationNotInit();
        }
        if (!configuration.getTabTypeToIndexConfiguation().inverse().containsKey(index)){
            throw new TabTypeForIndexNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().inverse().get(index);
    }

    public Integer getIndexForTabType(OrderTabType type) throws IndexForTabTypeNotFound, ConfigurationNotInit {
        if (configuration == null){
            throw new ConfigurationNotInit();
        }
        if (!configuration.getTabTypeToIndexConfiguation().containsKey(type)){
            throw new IndexForTabTypeNotFound();
        }
        return configuration.getTabTypeToIndexConfiguation().get(type);
    }

}
