/*
 * Defines a two-tab layout, coupons at position 0 and order at position 1, as its own singleton so
 * TabManager can select it by class name from the manifest and call its getInstance reflectively.
 */
package com.evdeto.views.tabs.manager;

import com.evdeto.views.tabs.fragments.coupons.CouponsMainFragment;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.google.common.collect.HashBiMap;

public class MultiBusinessTabManagerConfiguration extends TabManagerConfiguration {
    private static MultiBusinessTabManagerConfiguration ourInstance = new MultiBusinessTabManagerConfiguration();

    public static MultiBusinessTabManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected MultiBusinessTabManagerConfiguration() {
        // The parent constructor has already filled the inherited maps with its four default tabs,
        // so both are replaced rather than added to.
        tabTypeToIndexConfiguation = HashBiMap.create();
        tabTypeToIndexConfiguation.put(TabType.COUPONS,0);
        tabTypeToIndexConfiguation.put(TabType.ORDER, 1);

        tabTypeToClassConfiguation = HashBiMap.create();
        tabTypeToClassConfiguation.put(TabType.COUPONS, CouponsMainFragment.class);
        tabTypeToClassConfiguation.put(TabType.ORDER, OrderFragment.class);
    }

}
