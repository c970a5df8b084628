package com.evdeto.views.tabs.fragments.home.manager;

/**
 * Home layout for a manifest that names it (meta-data
 * com.evdeto.views.tabs.fragments.home.manager.widgetmanagerconfiguration): coupons, gift card,
 * Instagram and Twitter widgets.
 */
public class CouponsAndSocialWidgetManagerConfiguration extends WidgetManagerConfiguration {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static CouponsAndSocialWidgetManagerConfiguration ourInstance = new CouponsAndSocialWidgetManagerConfiguration();

    public static CouponsAndSocialWidgetManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected CouponsAndSocialWidgetManagerConfiguration() {
        // Clearing first makes these four entries the whole mapping, whatever the superclass
        // constructor put in it. The values 0 to 3 set the widgets' order.
        tabTypeToIndexConfiguation.clear();
        tabTypeToIndexConfiguation.put(WidgetType.COUPONS, 0);
        tabTypeToIndexConfiguation.put(WidgetType.GIFT_CARD, 1);
        tabTypeToIndexConfiguation.put(WidgetType.INSTAGRAM, 2);
        tabTypeToIndexConfiguation.put(WidgetType.TWITTER, 3);
    }
}
