/*
 * Supplies a three-page view pager whose pages are all MapView fragments, each built with its own
 * index and title. getItem and getPageTitle map the same positions 0 to 2 to the same titles, so
 * the page count, the fragments and the labels must stay in step. Whenever the pager reports its
 * primary page, the adapter pushes that position to an optional TabsCombined, which is set through
 * the setter after construction.
 */
package com.evdeto.views.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evdeto.design.TabsCombined;
import com.evdeto.views.home.map.MapView;

public class HomePageAdapter extends FragmentPagerAdapter
{
    /**
     * Must equal the number of cases handled in getItem and getPageTitle, or the pager would ask
     * for positions that return null.
     */
    private static int NUM_ITEMS = 3;	
    private TabsCombined tabsCombined;

	public TabsCombined getTabsCombined() {
		return tabsCombined;
	}

	public void setTabsCombined(TabsCombined tabsCombined) {
		this.tabsCombined = tabsCombined;
	}

	public HomePageAdapter(FragmentManager fragmentManager) 
    {
	   super(fragmentManager);
    }
	
   // Returns total number of pages
   @Override
   public int getCount() 
   {
      return NUM_ITEMS;
   }
	
   // Returns the fragment to display for that page
   @Override
   public Fragment getItem(int position) 
   {
	   MapView mapView = null;
	
      // Each position becomes a new MapView carrying the same index plus its title, so position 1
      // yields newInstance(1, "Restaurants"); any other position returns null.
      switch (position) 
      {
      case 0:
         mapView = MapView.newInstance(0, "Map");
         break;
      case 1:
    	 mapView = MapView.newInstance(1, "Restaurants");
    	 break;
      case 2:
         mapView = MapView.newInstance(2, "Coupons");
         break;
      default:
         return null;
      }
      
      return mapView;
   }
	
   // Updates the tab indicator to the page actually displayed
   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object)
   {
	   super.setPrimaryItem(container, position, object);
	   // The tab indicator is optional, so pages still switch when setTabsCombined was never
	   // called.
	   if (tabsCombined != null)
	   {
		   tabsCombined.setCurrentTab(position);
	   }
   }
	
   // Returns the page title for the top indicator
   @Override
   public CharSequence getPageTitle(int position) 
   {
	   String title = null;
	   
	   switch (position)
	   {
	       case 0:
	    	  title = "Map";
	    	  break;
	    	  
	       case 1:
	    	  title = "Restaurants";
	    	  break;
	    	  
	       case 2:
	    	  title = "Coupons";
	    	  break;
	    	  
	    	  // Positions outside 0 to 2 fall through and return a null title.
	    	  default:
     	 }
	   
      return title;
   }
	
}
