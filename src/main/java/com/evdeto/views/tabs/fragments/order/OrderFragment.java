/*
 * Hosts the inner pages of the order tab in a ViewPager whose pages come from OrderPageAdapter on
 * the child fragment manager. Page changes go through goToTab, which moves the pager and then asks
 * the page at that index to refresh. Back presses and refresh requests from the host are forwarded
 * to the page currently shown.
 */
package com.evdeto.views.tabs.fragments.order;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class OrderFragment extends FragmentWTab {

    private OrderPageAdapter orderPageAdapter;

    public OrderPageAdapter getOrderPageAdapter() {
        return orderPageAdapter;
    }

    public static String getName() {
        return AppWrapper.getAppWrapper().getResources().getString(R.string.order_tab_title);
    }

    public static OrderFragment newInstance() {
        OrderFragment fragmentFirst = new OrderFragment();
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    /**
     * Returns whatever the current page returns, and true when there is no adapter or view yet.
     */
    @Override
    public boolean onBackPressed() {
        boolean onBackPressed;
        if (orderPageAdapter != null && getView() != null) {
            ViewPager vp = (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
            FragmentWTab fw = (FragmentWTab) orderPageAdapter.getRegisteredFragment(vp.getCurrentItem());
            onBackPressed = fw.onBackPressed();
        } else
            onBackPressed = true;

        return onBackPressed;
    }

    /**
     * The host calls this when the tab is shown. The menus page loads its category pictures only
     * while the tab is on top, so it is refreshed then; other pages keep what the user entered.
     */
    @Override
    public void updateView() {
        if (orderPageAdapter != null && getView() != null) {
            ViewPager vp = (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
            if (orderPageAdapter.getRegisteredFragment(vp.getCurrentItem()) instanceof MenusFragment)
                goToTab(vp.getCurrentItem());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_order_tab, container, false);

        ViewPager vp = (ViewPager) view.findViewById(R.id.fragment_order_tab_flipperview);
        vp.setAdapter(orderPageAdapter = new OrderPageAdapter(getChildFragmentManager()));
        try {
            // The offscreen limit equals the number of order pages, so the pager keeps every page
            // alive instead of destroying distant ones. On a configuration error the pager keeps
            // its default limit.
            vp.setOffscreenPageLimit(OrderTabManager.getInstance().getNumberOfTabs());
        }
        catch (ConfigurationNotInit e){
            e.printStackTrace();
        }
        // A pager in a fake drag consumes touch events itself, so swipes don't change pages and
        // navigation goes only through goToTab.
        vp.beginFakeDrag();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is recreated only if the pager has lost it, and the fake drag is begun again
        // so that swiping stays blocked after the fragment returns.
        ViewPager vp = (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
        vp.clearDisappearingChildren();
        if (vp.getAdapter() == null)
            vp.setAdapter(orderPageAdapter = new OrderPageAdapter(getChildFragmentManager()));

        vp.beginFakeDrag();

    }

    /**
     * Moves the pager only when a view exists, but refreshes the page at that index whenever the
     * adapter has one registered, even without a view.
     */
    @Override
    public void goToTab(int index) {
        if(getView()!= null) {
            ViewPager vp = (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
            vp.setCurrentItem(index);
        }
        if(orderPageAdapter != null && orderPageAdapter.getRegisteredFragment(index) != null)
            ((FragmentWTab)orderPageAdapter.getRegisteredFragment(index)).updateView();
    }



}
