/*
 * Home widget on the shared widget_facebook layout, with a fixed gift title, text and image.
 * onCreateView only builds the view and sends a click anywhere on it to onAction. onAction reads
 * the business configuration at tap time, so a change to getGiftCardsEnabled takes effect without
 * rebuilding the widget.
 */
package com.evdeto.views.tabs.fragments.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GiftCardActivity;
import com.evdeto.whitelabel.R;

/**
 * Widget that acts as one button: tapping anywhere on it starts the gift card flow
 * (GiftCardActivity), when the business has gift cards.
 */
public class GiftCardWidgetFragment extends FragmentWTab {

    public GiftCardWidgetFragment() {

    }

    public static GiftCardWidgetFragment newInstance() {
        GiftCardWidgetFragment fragmentFirst = new GiftCardWidgetFragment();
        // Sets FragmentWTab's hideHeaderState flag before the fragment is attached.
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_facebook, container, false);

        ((TextViewFont) view.findViewById(R.id.widget_facebook_title)).setText(R.string.sidepanel_gifts);
        ((TextViewFont) view.findViewById(R.id.widget_facebook_content)).setText(R.string.widget_gift_card_send);
        ((ImageViewEx) view.findViewById(R.id.widget_facebook_wv)).setImageResource(R.drawable.gift);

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
        // Checked on each tap rather than at creation, so the current configuration decides.
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getGiftCardsEnabled()) {
            startActivity(new Intent(getContext(), GiftCardActivity.class));
            // overridePendingTransition must follow startActivity to apply to it. The NewDesign
            // flag picks entering from the bottom with no exit animation; otherwise the switcher
            // animation is used on both sides.
            if (getResources().getBoolean(R.bool.NewDesign))
                getActivity().overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
            else
                getActivity().overridePendingTransition(R.anim.switcher, R.anim.switcher);
        } else {
            // Without gift cards, the tap only shows a short unavailable message and opens
            // nothing.
            Toast.makeText(getContext(), getResources().getString(R.string.vf_feature_unavailable), Toast.LENGTH_SHORT).show();
        }
    }
}
