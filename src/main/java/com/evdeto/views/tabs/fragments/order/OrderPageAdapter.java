package com.evdeto.views.tabs.fragments.order;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;

/**
 * Pages of the order tab. Their number and fragments come from OrderTabManager, so page positions
 * are the order tab indexes used by goToTab and updateTabToInner.
 */
public class OrderPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds only live pages: filled in instantiateItem and cleared in destroyItem.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public OrderPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        // No pages while OrderTabManager has no configuration.
        int numberOfTabs = 0;
        try {
            numberOfTabs = OrderTabManager.getInstance().getNumberOfTabs();
        } catch (ConfigurationNotInit e) {
            Tools.Log(e);
        }
        return numberOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        try {
            fragment = OrderTabManager.getInstance().getFragmentForIndex(position);
        } catch (Exception e) {
            Tools.Log(e);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
