/*
 * Holds the default home widget layout as two bidirectional maps: widget type to tab index, and
 * widget type to fragment class. WidgetManager reads both through the getters, and a subclass can
 * replace this default.
 */
package com.evdeto.views.tabs.fragments.home.manager;

import com.evdeto.views.tabs.fragments.home.CounterWidgetFragment;
import com.evdeto.views.tabs.fragments.home.CouponsWidgetFragment;
import com.evdeto.views.tabs.fragments.home.FacebookWidgetFragment;
import com.evdeto.views.tabs.fragments.home.FeedbackWidgetFragment;
import com.evdeto.views.tabs.fragments.home.GiftCardWidgetFragment;
import com.evdeto.views.tabs.fragments.home.InstagramWidgetFragment;
import com.evdeto.views.tabs.fragments.home.TodaySpecialWidgetFragment;
import com.evdeto.views.tabs.fragments.home.TwitterWidgetFragment;
import com.google.common.collect.HashBiMap;

public class WidgetManagerConfiguration {

    private static WidgetManagerConfiguration ourInstance = new WidgetManagerConfiguration();

    /**
     * Returns the live map, so any change to it alters every later WidgetManager lookup.
     */
    public HashBiMap<WidgetType, Integer> getTabTypeToIndexConfiguation() {
        return tabTypeToIndexConfiguation;
    }

    public HashBiMap<WidgetType, Class> getTabTypeToClassConfiguation() {
        return tabTypeToClassConfiguation;
    }

    public static WidgetManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected HashBiMap<WidgetType, Integer> tabTypeToIndexConfiguation = HashBiMap.create();
    protected HashBiMap<WidgetType, Class> tabTypeToClassConfiguation;

    /**
     * Protected so a subclass can keep these defaults and change them. HashBiMap.put throws
     * IllegalArgumentException if a value is already bound to another key, so each index may
     * appear only once.
     */
    protected WidgetManagerConfiguration() {
        tabTypeToIndexConfiguation.put(WidgetType.COUNTER, 0);
        tabTypeToIndexConfiguation.put(WidgetType.FACEBOOK, 1);
        tabTypeToIndexConfiguation.put(WidgetType.TODAY_SPECIAL, 2);
        tabTypeToIndexConfiguation.put(WidgetType.FEEDBACK, 3);

        tabTypeToClassConfiguation = HashBiMap.create();
        tabTypeToClassConfiguation.put(WidgetType.COUNTER, CounterWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.FACEBOOK, FacebookWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.FEEDBACK, FeedbackWidgetFragment.class);
        // COUPONS, GIFT_CARD, INSTAGRAM and TWITTER have a class but no index, so no index lookup
        // reaches them here.
        tabTypeToClassConfiguation.put(WidgetType.COUPONS, CouponsWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.TODAY_SPECIAL, TodaySpecialWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.GIFT_CARD, GiftCardWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.INSTAGRAM, InstagramWidgetFragment.class);
        tabTypeToClassConfiguation.put(WidgetType.TWITTER, TwitterWidgetFragment.class);
    }
}
