/*
 * Hosts the coupons tab as a ViewPager of the seven pages from CouponsPageAdapter and passes back
 * presses, page changes and refresh requests on to the page in front. Pages are moved only in code
 * through goToTab, which sets the pager's item and then calls that page's updateView so it loads
 * its data.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class CouponsMainFragment extends FragmentWTab 
{
	private CouponsPageAdapter couponsPageAdapter;

	public static String getName()
	{
		return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
	}
	
	public static CouponsMainFragment newInstance() 
	{
		CouponsMainFragment fragmentFirst = new CouponsMainFragment();
		fragmentFirst.hideHeaderState = false;
		return fragmentFirst;
	}
	/**
	 * Returns the current page's own answer; with no adapter or view yet it returns true.
	 */
	@Override public boolean onBackPressed() 
	{
		if(couponsPageAdapter != null && getView() != null)
		{
			ViewPager vp =  (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
			return ((FragmentWTab)couponsPageAdapter.getRegisteredFragment(vp.getCurrentItem())).onBackPressed();
		}
		return true;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	 
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_order_tab, container, false);
		
		ViewPager vp = (ViewPager) view.findViewById(R.id.fragment_order_tab_flipperview);
		vp.setAdapter(couponsPageAdapter = new CouponsPageAdapter(getChildFragmentManager()));
		// Keeping the pager in a fake drag makes ViewPager ignore real touch drags, so the user
		// cannot swipe between pages.
		vp.beginFakeDrag();
		
		return view;
	}
	 
	@Override public void onResume() 
	{
		super.onResume();
		ViewPager vp =  (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
		vp.clearDisappearingChildren();
		// The adapter is set again only if the pager has lost it; the fake drag is started again
		// on each resume.
		if(vp.getAdapter() == null)
			vp.setAdapter(couponsPageAdapter = new CouponsPageAdapter(getChildFragmentManager()));
		vp.beginFakeDrag();
	}
	
	@Override
	public void goToTab(int tabId) 
	{
		ViewPager vp =  (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
		vp.setCurrentItem(tabId);
		// Pages not yet instantiated are not in the adapter's registry and get no updateView call
		// here.
		if(couponsPageAdapter.getRegisteredFragment(tabId) != null)
			((FragmentWTab)couponsPageAdapter.getRegisteredFragment(tabId)).updateView();
	}
	
	@Override
	public void updateView() 
	{
		if(isAdded() && getView() != null)
		{
			ViewPager vp =  (ViewPager) getView().findViewById(R.id.fragment_order_tab_flipperview);
			if(couponsPageAdapter.getRegisteredFragment(vp.getCurrentItem()) != null)
				((FragmentWTab)couponsPageAdapter.getRegisteredFragment(vp.getCurrentItem())).updateView();
		}
	}
}
