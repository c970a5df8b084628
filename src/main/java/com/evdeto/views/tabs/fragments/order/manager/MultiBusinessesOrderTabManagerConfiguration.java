/*
 * Supplies an order-tab configuration that puts a businesses tab first, ahead of the menus,
 * category, item, bag and payment tabs. Its constructor replaces both maps built by the base
 * constructor with six-entry bimaps, so indices run 0 to 5 and the payment tab always uses
 * PaymentFragment whatever the resource flag says. OrderTabManager can pick it by name from
 * manifest metadata, reflectively calling the getInstance this class declares.
 */
package com.evdeto.views.tabs.fragments.order.manager;

import com.evdeto.views.tabs.fragments.order.BagFragment;
import com.evdeto.views.tabs.fragments.order.BusinessesFragment;
import com.evdeto.views.tabs.fragments.order.CategoryFragment;
import com.evdeto.views.tabs.fragments.order.ItemFragment;
import com.evdeto.views.tabs.fragments.order.MenusFragment;
import com.evdeto.views.tabs.fragments.order.PaymentFragment;
import com.google.common.collect.HashBiMap;

public class MultiBusinessesOrderTabManagerConfiguration extends OrderTabManagerConfiguration {

    private static MultiBusinessesOrderTabManagerConfiguration ourInstance = new MultiBusinessesOrderTabManagerConfiguration();

    public static MultiBusinessesOrderTabManagerConfiguration getInstance() {
        return ourInstance;
    }

    /**
     * super() first fills the inherited maps, and reads the payment resource flag; both maps are
     * then discarded by the reassignments below.
     */
    protected MultiBusinessesOrderTabManagerConfiguration() {
        super();

        // A fresh bimap is required rather than adding to the inherited one, since that already
        // maps MENUS to 0 and a HashBiMap put of BUSINESSES with value 0 throws
        // IllegalArgumentException, bimap values being unique.
        tabTypeToIndexConfiguation = HashBiMap.create();
        tabTypeToIndexConfiguation.put(OrderTabType.BUSINESSES, 0);
        tabTypeToIndexConfiguation.put(OrderTabType.MENUS, 1);
        tabTypeToIndexConfiguation.put(OrderTabType.CATEGORY, 2);
        tabTypeToIndexConfiguation.put(OrderTabType.ITEM, 3);
        tabTypeToIndexConfiguation.put(OrderTabType.BAG, 4);
        tabTypeToIndexConfiguation.put(OrderTabType.PAYMENT, 5);

        tabTypeToClassConfiguation = HashBiMap.create();
        tabTypeToClassConfiguation.put(OrderTabType.BUSINESSES, BusinessesFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.MENUS, MenusFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.CATEGORY, CategoryFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.ITEM, ItemFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.BAG, BagFragment.class);
        tabTypeToClassConfiguation.put(OrderTabType.PAYMENT, PaymentFragment.class);
    }


}
