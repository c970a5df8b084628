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
 * Widget for the business's Instagram page. The server offers no Instagram feed, so it shows an
 * invitation, and tapping anywhere on it opens the page (R.string.instagram_page) in the
 * Instagram app or the browser, whichever handles the address.
 */
public class InstagramWidgetFragment extends FragmentWTab {
    protected String title = "Instagram";
    protected int followText = R.string.widget_instagram_follow;
    protected int page = R.string.instagram_page;

    public InstagramWidgetFragment() {

    }

    public static InstagramWidgetFragment newInstance() {
        InstagramWidgetFragment fragmentFirst = new InstagramWidgetFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_facebook, container, false);

        ((TextViewFont) view.findViewById(R.id.widget_facebook_title)).setText(title);
        ((TextViewFont) view.findViewById(R.id.widget_facebook_content)).setText(followText);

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
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(page))));
    }
}
