/*
 * Defines a four-tab layout with home, coupons, order and scan at positions 0 to 3. It is its own
 * singleton, so TabManager can select it through the manifest meta-data lookup.
 */
package com.evdeto.views.tabs.manager;

import com.evdeto.views.tabs.fragments.ScanFragment;
import com.evdeto.views.tabs.fragments.coupons.CouponsMainFragment;
import com.evdeto.views.tabs.fragments.home.HomeSingleFragment;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.google.common.collect.HashBiMap;

public class WidgetTabManagerConfiguration extends TabManagerConfiguration {
    private static WidgetTabManagerConfiguration ourInstance = new WidgetTabManagerConfiguration();

    public static WidgetTabManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected WidgetTabManagerConfiguration() {
        // Fresh maps replace the ones the parent constructor filled, so CARD and MAP are absent;
        // looking them up throws ClassForTabTypeNotFound or IndexForTabTypeNotFound.
        tabTypeToIndexConfiguation = HashBiMap.create();
        tabTypeToIndexConfiguation.put(TabType.HOME,0);
        tabTypeToIndexConfiguation.put(TabType.COUPONS,1);
        tabTypeToIndexConfiguation.put(TabType.ORDER,2);
        tabTypeToIndexConfiguation.put(TabType.SCAN, 3);

        tabTypeToClassConfiguation = HashBiMap.create();
        // The order of insertion here differs from the positions above, and that does not matter
        // because positions come only from the index map.
        tabTypeToClassConfiguation.put(TabType.HOME, HomeSingleFragment.class);
        tabTypeToClassConfiguation.put(TabType.ORDER, OrderFragment.class);
        tabTypeToClassConfiguation.put(TabType.SCAN, ScanFragment.class);
        tabTypeToClassConfiguation.put(TabType.COUPONS, CouponsMainFragment.class);

    }
}
