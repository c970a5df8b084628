/*
 * Holds the default four-tab layout in two bimaps, one from TabType to tab position and one from
 * TabType to fragment class, and serves it as a singleton. Subclasses replace both maps in their
 * constructors to define other layouts.
 */
package com.evdeto.views.tabs.manager;

import com.evdeto.views.tabs.fragments.CardFragment;
import com.evdeto.views.tabs.fragments.MapFragment;
import com.evdeto.views.tabs.fragments.coupons.CouponsMainFragment;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.google.common.collect.HashBiMap;

public class TabManagerConfiguration {
    protected static TabManagerConfiguration ourInstance = new TabManagerConfiguration();

    /**
     * A bimap keeps positions unique, so putting a position that another type already holds throws
     * IllegalArgumentException.
     */
    protected HashBiMap<TabType, Integer> tabTypeToIndexConfiguation = HashBiMap.create();

    protected HashBiMap<TabType, Class> tabTypeToClassConfiguation;

    /**
     * Returns the live map, not a copy, so a caller's changes alter the shared singleton's layout.
     */
    public HashBiMap<TabType, Integer> getTabTypeToIndexConfiguation() {
        return tabTypeToIndexConfiguation;
    }

    public HashBiMap<TabType, Class> getTabTypeToClassConfiguation() {
        return tabTypeToClassConfiguation;
    }

    public static TabManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected TabManagerConfiguration() {
        // Positions need not match TabType values: COUPONS has value 0 but sits at position 1.
        tabTypeToIndexConfiguation.put(TabType.CARD,0);
        tabTypeToIndexConfiguation.put(TabType.MAP,2);
        tabTypeToIndexConfiguation.put(TabType.COUPONS,1);
        tabTypeToIndexConfiguation.put(TabType.ORDER,3);

        tabTypeToClassConfiguation = HashBiMap.create();
        tabTypeToClassConfiguation.put(TabType.CARD, CardFragment.class);
        tabTypeToClassConfiguation.put(TabType.MAP, MapFragment.class);
        tabTypeToClassConfiguation.put(TabType.COUPONS, CouponsMainFragment.class);
        tabTypeToClassConfiguation.put(TabType.ORDER, OrderFragment.class);
    }

}
