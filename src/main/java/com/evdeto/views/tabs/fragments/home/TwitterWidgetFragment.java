package com.evdeto.views.tabs.fragments.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.design.TextViewFont;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.R;

/**
 * Widget for the business's Twitter page. The server offers no Twitter feed, so it shows an
 * invitation, and tapping anywhere on it opens the page (R.string.twitter_page) in the
 * Twitter app or the browser, whichever handles the address.
 */
public class TwitterWidgetFragment extends FragmentWTab {

    public TwitterWidgetFragment() {

    }

    public static TwitterWidgetFragment newInstance() {
        TwitterWidgetFragment fragmentFirst = new TwitterWidgetFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_facebook, container, false);

        ((TextViewFont) view.findViewById(R.id.widget_facebook_title)).setText("Twitter");
        ((TextViewFont) view.findViewById(R.id.widget_facebook_content)).setText(R.string.widget_twitter_follow);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(view);
            }
        });
        return view;
    }

    @Override
    public void onAction(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page))));
    }
}
