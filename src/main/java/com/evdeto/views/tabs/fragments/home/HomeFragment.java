/*
 * Home tab laid out as a two-by-two grid of widget tiles. onCreateView inflates the grid. In one
 * child-fragment transaction, it places the fragments WidgetManager returns for indices 0 to 3
 * into the top-left, top-right, bottom-left and bottom-right slots. updateView overrides the
 * FragmentWTab hook and starts an UpdateOrderState task only while the app holds an order id to
 * check.
 */
package com.evdeto.views.tabs.fragments.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.views.tabs.actions.UpdateOrderState;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.home.manager.WidgetManager;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class HomeFragment extends FragmentWTab {

    public HomeFragment() {

    }

    public static String getName() {
        return "Home";
    }

    public static HomeFragment newInstance() {
        HomeFragment fragmentFirst = new HomeFragment();
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_tab, container, false);

        // Fill the four widget slots from the widget configuration
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // If WidgetManager throws ConfigurationNotInit partway, the replacements already queued
        // are still committed. For example, a failure at index 2 fills the top row and leaves the
        // bottom row empty.
        try{

            // The child fragment manager nests the widgets inside this fragment, so they are
            // created and destroyed with it.
            ft.replace(R.id.fragment_home_tab_widget_top_left, WidgetManager.getInstance().getFragmentForIndex(0));
            ft.replace(R.id.fragment_home_tab_widget_top_right, WidgetManager.getInstance().getFragmentForIndex(1));
            ft.replace(R.id.fragment_home_tab_widget_bottom_left,WidgetManager.getInstance().getFragmentForIndex(2));
            ft.replace(R.id.fragment_home_tab_widget_bottom_right, WidgetManager.getInstance().getFragmentForIndex(3));

        } catch (ConfigurationNotInit configurationNotInit) {
            configurationNotInit.printStackTrace();
        }

        // commit runs even after an exception, so the slots filled so far still appear.
        ft.commit();
        return view;
    }


    @Override
    public void updateView() {
        // The pending order id is passed to the task as its only argument. Without one, nothing is
        // started.
        if (AppWrapper.getAppWrapper().getOrderIdToCheck()!=null) {
            new UpdateOrderState((BaseActivityAnalytics) getActivity())
                    .executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                            AppWrapper.getAppWrapper().getOrderIdToCheck());
        }
    }
}
