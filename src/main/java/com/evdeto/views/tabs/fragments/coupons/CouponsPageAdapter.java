/*
 * Supplies the seven coupon tab pages by position and records which page fragments currently exist
 * so the host can reach them by index. Positions 0 to 6 are fixed: coupon list, policy details,
 * three share pages, then donate choose and donate thanks, matching the indexes other pages pass
 * to the tab when they navigate.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;

public class CouponsPageAdapter extends FragmentStatePagerAdapter
{
    /**
     * Filled in instantiateItem and emptied in destroyItem, so it holds only the fragments the
     * pager currently keeps.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public CouponsPageAdapter(FragmentManager fragmentManager) 
	{
		super(fragmentManager);
	}
	
	@Override
	public int getCount()
	{
		return 7;
	}

	@Override
	public Fragment getItem(int position) 
	{
		Fragment fragment = null;
		try
		{
			switch (position) 
			{
		    	case 0: 
		    		fragment = CouponsFragment.newInstance();
		    		break;
		    	case 1: 
		    		fragment = CouponsPolicyDetailsFragment.newInstance();
		    		break;
		    	case 2: 
		    		fragment = CouponsShareChooseFragment.newInstance();
			        break;
		    	case 3: 
		    		fragment = CouponsShareMessageFragment.newInstance();
			        break;
		    	case 4: 
		    		fragment = CouponsShareThanksFragment.newInstance();
			        break;
		    	case 5: 
		    		fragment = CouponDonateChooseFragment.newInstance();
			        break;
		    	case 6: 
		    		fragment = CouponDonateThanksFragment.newInstance();
			        break;
			}
		}
		catch (Exception e) 
		{
			Tools.Log(e);
		}
		
		// A creation error is logged and leaves fragment null, which is returned as is; each page
		// that is created is set to retain its instance.
		if(fragment != null)
			fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) 
    {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose fragment is not currently instantiated.
     */
    public Fragment getRegisteredFragment(int position) 
    {
        return registeredFragments.get(position);
    }

	@Override
	public CharSequence getPageTitle(int position) 
	{
		return "";
	}	
}
