package com.evdeto.views.tabs.manager;

import com.evdeto.views.tabs.fragments.home.HomeFragment;

/**
 * The tabs of WidgetTabManagerConfiguration with the widget home page (HomeFragment, filled by
 * WidgetManager) in the HOME tab instead of the single home page.
 */
public class HomeWidgetsTabManagerConfiguration extends WidgetTabManagerConfiguration {
    private static HomeWidgetsTabManagerConfiguration ourInstance = new HomeWidgetsTabManagerConfiguration();

    public static HomeWidgetsTabManagerConfiguration getInstance() {
        return ourInstance;
    }

    protected HomeWidgetsTabManagerConfiguration() {
        tabTypeToClassConfiguation.put(TabType.HOME, HomeFragment.class);
    }
}
