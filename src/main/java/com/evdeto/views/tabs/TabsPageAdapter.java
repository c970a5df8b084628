/*
 * Adapts the tab configuration held by the TabManager singleton into a fragment-state pager: the
 * page count, each page's fragment and each page's title all come from TabManager. When a lookup
 * throws, the error is logged and the adapter falls back to zero pages, a null fragment or a null
 * title. It also keeps a map from position to each fragment the pager has alive, so callers can
 * reach a live page directly.
 */
package com.evdeto.views.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TabsCombined;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.manager.TabManager;

public class TabsPageAdapter extends FragmentStatePagerAdapter {

	/**
	 * Filled in instantiateItem and cleared in destroyItem, so it holds only the fragments the
	 * pager currently keeps alive, keyed by position.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	FragmentManager fragmentManager;
		
	public TabsPageAdapter(FragmentManager fm) {
		super(fm);
		this.fragmentManager = fm;
	}
	
	private TabsCombined tabsCombined;
	
	public TabsCombined getTabsCombined() {
		return tabsCombined;
	}

	public void setTabsCombined(TabsCombined tabsCombined) {
		this.tabsCombined = tabsCombined;
	}
	
	/**
	 * Forwards to the tabs widget only once one has been set; before setTabsCombined is called
	 * this does nothing.
	 */
	public void setCurrentTab(int position){
		if(this.tabsCombined!= null) {
			tabsCombined.setCurrentTab(position);
		}
	}

	@Override
	public int getCount() {
		int numberOfTabs = 0;
		try {
			numberOfTabs = TabManager.getInstance().getNumberOfTabs();
		} catch (ConfigurationNotInit e) {
			Tools.Log(e);
		}
		return numberOfTabs;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		try {
			fragment = TabManager.getInstance().getFragmentForIndex(position);
		} catch (Exception e) {
			Tools.Log(e);
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String pageTitle = null;
		try {
			pageTitle = TabManager.getInstance().getFragmentNameForIndex(position);
		} catch (Exception e) {
			Tools.Log(e);
		}
		return pageTitle;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Records the fragment whether the superclass created it or reused an existing one for
		// this position.
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Forgetting the position means a later getRegisteredFragment call will instantiate it
		// again.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public Fragment getRegisteredFragment(ViewGroup container, int position) {
		
		// A missing entry is created through instantiateItem, which registers it; the recursive
		// call then reads back the stored fragment.
		if(registeredFragments.get(position) == null) {
			instantiateItem(container, position);
			return getRegisteredFragment(container, position);
		}
		return registeredFragments.get(position);
	}
}
