package com.evdeto.views.tabs.fragments.home;

import com.evdeto.whitelabel.R;

/**
 * Widget for the business's Twitter page. The server offers no Twitter feed, so, like the
 * Instagram widget, it shows an invitation, and tapping anywhere on it opens the page
 * (R.string.twitter_page) in the Twitter app or the browser, whichever handles the address.
 */
public class TwitterWidgetFragment extends InstagramWidgetFragment {

    public TwitterWidgetFragment() {
        title = "Twitter";
        followText = R.string.widget_twitter_follow;
        page = R.string.twitter_page;
    }

    public static TwitterWidgetFragment newInstance() {
        TwitterWidgetFragment fragmentFirst = new TwitterWidgetFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }
}
