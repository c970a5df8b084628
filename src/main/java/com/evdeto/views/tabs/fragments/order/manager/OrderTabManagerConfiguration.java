/*
 * Default order-tab configuration with five tabs, menus through payment, held in two bimaps keyed
 * by tab type: one gives each tab's position, the other its fragment class. Subclasses overwrite
 * these protected maps in their constructors after this one runs, and OrderTabManager reads them
 * through the getters. The payment fragment class is chosen at construction from a boolean app
 * resource.
 */
package com.evdeto.views.tabs.fragments.order.manager;

import com.evdeto.views.tabs.fragments.order.BagFragment;
import com.evdeto.views.tabs.fragments.order.CategoryFragment;
import com.evdeto.views.tabs.fragments.order.ItemFragment;
import com.evdeto.views.tabs.fragments.order.MenusFragment;
import com.evdeto.views.tabs.fragments.order.PaymentFragment;
import com.evdeto.views.tabs.fragments.order.PaymentFragmentCards;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.common.collect.HashBiMap;

public class OrderTabManagerConfiguration {

    /**
     * Built eagerly when the class initializes, which reads app resources at that moment.
     */
    private static OrderTabManagerConfiguration ourInstance = new OrderTabManagerConfiguration();

    /**
     * Initialized at declaration, so it already exists when the constructor body starts adding to
     * it.
     */
    protected HashBiMap<OrderTabType, Integer> tabTypeToIndexConfiguation = HashBiMap.create();
    protected HashBiMap<OrderTabType, Class> tabTypeToClassConfiguation;

    /**
     * Returns the field itself, so changes a caller makes are seen by every later lookup.
     */
    public HashBiMap<OrderTabType, Integer> getTabTypeToIndexConfiguation() {
        return tabTypeToIndexConfiguation;
    }

    public HashBiMap<OrderTabType, Class> getTabTypeToClassConfiguation() {
        return tabTypeToClassConfiguation;
    }

    public static OrderTabManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected OrderTabManagerConfiguration() {
        tabTypeToIndexConfiguation.put(OrderTabType.MENUS, 0);
        tabTypeToIndexConfiguation.put(OrderTabType.CATEGORY, 1);
        tabTypeToIndexConfiguation.put(OrderTabType.ITEM, 2);
        tabTypeToIndexConfiguation.put(OrderTabType.BAG, 3);
        tabTypeToIndexConfiguation.put(OrderTabType.PAYMENT, 4);

        tabTypeToClassConfiguation = HashBiMap.create();
        tabTypeToClassConfiguation.put(OrderTabType.MENUS, MenusFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.CATEGORY, CategoryFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.ITEM, ItemFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.BAG, BagFragment.class);
        // Only the class map depends on this flag: true selects PaymentFragmentCards, false
        // PaymentFragment, while PAYMENT stays at index 4 either way.
        if (AppWrapper.getAppWrapper().getResources().getBoolean(R.bool.UseUglyPayment)){
            tabTypeToClassConfiguation.put(OrderTabType.PAYMENT, PaymentFragmentCards.class);
        } else {
            tabTypeToClassConfiguation.put(OrderTabType.PAYMENT, PaymentFragment.class);
        }
    }
}
