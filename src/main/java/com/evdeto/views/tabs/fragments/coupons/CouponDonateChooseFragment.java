/*
 * Shows the charities to which the current coupon can be donated, sorts them by distance when
 * location permission is held, and sends the donation when one is picked. updateView triggers
 * loadCharities, and the CharitiesRunnable reply fills the ListView. That reply also starts one
 * image request per charity and asks each available provider for one location fix. Image replies
 * are counted in LoadImageForCharitiesRunnable, and the adapter is refreshed once every charity
 * has answered, while location replies sort the shared charities list in place. A click runs
 * DonateClicked, whose DonatedCouponInstance reply stores the chosen charity in the coupons tab
 * data and moves the tab to page 6, the thanks page in CouponsPageAdapter.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdeto.adapters.CharitiesArrayAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CharityComparator;
import com.evdeto.data.DataRunnable;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.Charity;
import com.evdeto.model.coupons.CouponDonation;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.Collections;
import java.util.List;

public class CouponDonateChooseFragment extends FragmentWTab 
{
	private final String TAG = "CouponDonateChooseFragment";
	
	private CharitiesArrayAdapter arrayAdapter;
	/**
	 * Current list from the last charities reply; image replies compare against it by reference
	 * and location replies sort it in place.
	 */
	private List<Charity> charities;
	/**
	 * Count of image replies received for the current list; it is reset to zero whenever a new
	 * list arrives.
	 */
	private int numImagesLoaded;
	private boolean finishedLoading = false;
	
	public static CouponDonateChooseFragment newInstance() 
	{
		CouponDonateChooseFragment fragmentFirst = new CouponDonateChooseFragment();
		fragmentFirst.hideHeaderState = true;
		return fragmentFirst;
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override public void onResume() 
	{
		super.onResume();
	}
	 
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.coupon_donate_charities, container, false);
		return view;
	}
	 
	/**
	 * Returns the coupons tab to page 0 of CouponsPageAdapter; it is also used when a donation
	 * reply reports failure.
	 */
	@Override
	public boolean onBackPressed() 
	{
		((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 0);
		return false;
	}
	
	/**
	 * Data for this page is fetched here, not in onCreateView, so every call (for example from
	 * CouponsMainFragment.goToTab) requests the charities again; the isAdded and view check keeps
	 * it from running before the layout exists.
	 */
	@Override
	public void updateView() 
	{
		Tools.Log(TAG, "updateView");
		if(isAdded() && getView() != null)
		{
			GuiUtils.hideHeaderBG(getView(), R.id.coupon_donate_charities_header_ref);
			GuiUtils.hideHeaderIcon(getView(), R.id.coupon_donate_charities_header_ref);
			GuiUtils.ShowBack((BaseActivityAnalytics)getActivity(), getView(), R.id.coupon_donate_charities_header_ref, R.color.Grey, 
					android.R.color.transparent);
			loadCharities();
		}
	}
	
	/**
	 * Asks for the charities of the business that owns the current coupon instance held in the
	 * shared coupons tab data; the reply goes to CharitiesRunnable and a server error goes to
	 * DefaultServerExceptionRunnable.
	 */
	public void loadCharities()
	{
		BusinessProvider.getInstance().getCharitiesForBusiness((AppCompatActivity)getContext(), new CharitiesRunnable(), AppWrapper.getAppWrapper().getCouponsTabData().getCouponInstance().getBusinessId(), 
				new DefaultServerExceptionRunnable((AppCompatActivity)getContext(), null, false, "CouponDonateChooseFragment loadCharities()"));
	}

	class CharitiesRunnable extends DataRunnable<List<Charity>>
	{
		@Override
		public void onRun() 
		{
			// The page may have been left before the reply arrived; then there is no view to fill.
			if(!isAdded() || getView() == null)
				return;
			// Resetting the counters before swapping the list keeps a count built for an older
			// list from reaching the size of the new one.
			finishedLoading = false;
			numImagesLoaded = 0;			
			charities = getData();
			ListView lv = (ListView) getView().findViewById(R.id.coupon_donate_charities_lv);
			// A new adapter is built on every reply and kept in arrayAdapter, which
			// onAllCharitiesLoaded and SortCharityByLocation refresh later.
			lv.setAdapter(arrayAdapter = new CharitiesArrayAdapter((AppCompatActivity)getContext(), new DonateClicked(), charities, lv));
			FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), TAG).cancel();
			
			// With the permission, one single update is requested from GPS and one from network,
			// for each the device has, so the list may be sorted twice, once per provider reply;
			// without it, a dialog explains the need and the list stays in server order.
			if(PermissionsManager.getInstance().isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))
	    	{
	    		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	        	if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) 
	        		lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, new SortCharityByLocation(), null);
	        	if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) 
	        		lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new SortCharityByLocation(), null);
	    	}
	    	else
	    	{
	    		PermissionDialogST.getInstance().displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION, (BaseActivityAnalytics)getContext(), getView(), R.string.permission_explain_gps_charity);
	        }
			// Each request gets a listener tied to this list instance, so its replies are counted
			// only while that list is still current.
			for(final Charity charity : charities)
			{
				BusinessProvider.getInstance().loadImageForCharity((AppCompatActivity)getContext(), new LoadImageForCharitiesRunnable(charities), charity,
						new DefaultServerExceptionRunnable((AppCompatActivity)getContext(), null, false, "CouponDonateChooseFragment CharitiesRunnable"));
			}
		}
		/**
		 * A null charities reply leaves the page as it is.
		 */
		@Override
		public void onRunNull()
		{
		}
	}

	class LoadImageForCharitiesRunnable extends DataRunnable<Charity>
	{
		private final List<Charity> forCharities;

		LoadImageForCharitiesRunnable(List<Charity> forCharities)
		{
			this.forCharities = forCharities;
		}

		@Override
		public void onRun() 
		{
			countImageReply();
		}
		@Override
		public void onRunNull()
		{
			NoConnectionPopup.getInstance().showNoConnectionPopup((AppCompatActivity)getContext(), TAG);
		}

		/**
		 * Example: with three charities, the third counted reply makes numImagesLoaded equal 3,
		 * sets finishedLoading and refreshes the adapter once; a null reply goes to onRunNull and
		 * is not counted, so in that case the refresh does not happen.
		 */
		private void countImageReply()
		{
			// Replies that belong to a list which has since been replaced are ignored.
			if(forCharities != charities)
				return;
			numImagesLoaded ++;
			finishedLoading = numImagesLoaded == charities.size();
			if(finishedLoading)
				onAllCharitiesLoaded();
		}
	}
	
	private void onAllCharitiesLoaded()
	{
		arrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Each fix fills every charity's distance from the given location, sorts with
	 * CharityComparator and refreshes the list; an empty or not yet loaded list is skipped.
	 */
	private class SortCharityByLocation implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if(charities != null && charities.size() > 0)
			{
				Tools.fillDistanceToCharity((BaseActivityAnalytics)getContext(), charities, location);
				Collections.sort(charities, new CharityComparator());
				arrayAdapter.notifyDataSetChanged();
			}
		}
		@Override public void onStatusChanged(String provider, int status, Bundle extras)
		{}
		@Override public void onProviderEnabled(String provider)
		{}
		@Override public void onProviderDisabled(String provider)
		{}
	}
	
	/**
	 * Runs when a charity in the list is chosen; it builds the donation from that charity's
	 * business and charity ids, the current coupon instance id and the user id, and sends it.
	 */
	private class DonateClicked extends DataRunnable<Charity>
	{
		@Override
		public void onRun() 
		{
			Charity charity = getData();
			Tools.Log(TAG, String.format("DonateClicked! Charity: \"%s\"", charity.getName()));
			CouponDonation couponDonation = new CouponDonation();
			couponDonation.setBusinessId(charity.getBusinessId());
			couponDonation.setCouponInstanceId(AppWrapper.getAppWrapper().getCouponsTabData().getCouponInstance().getId());
			couponDonation.setFromUserId(Tools.getUserId());
			couponDonation.setToCharityId(charity.getId());
			CouponsProvider.getInstance().donateCouponInstance((AppCompatActivity)getContext(), new DonatedCouponInstance(charity), couponDonation, new DefaultServerExceptionRunnable((AppCompatActivity)getContext(), null, false, "CouponDonateChooseFragment DonateClicked"));
		}
		@Override
		public void onRunNull()
		{
		}
	}
	
	/**
	 * Handles the donation reply: true saves the charity for CouponDonateThanksFragment to read in
	 * its updateView and moves to page 6; false logs and goes back to page 0; a null reply shows
	 * the no-connection popup.
	 */
	class DonatedCouponInstance extends DataRunnable<Boolean>
	{
		private Charity charity;
		
		public DonatedCouponInstance(Charity charity)
		{
			this.charity = charity;
		}
		
		@Override
		public void onRun() 
		{
			if((boolean)getData())
			{
				AppWrapper.getAppWrapper().getCouponsTabData().setCharity(charity);
				((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 6);
			}
			else
			{
				Tools.Log(TAG, "Donation Failed!!!");
				onBackPressed();
			}
		}
		@Override
		public void onRunNull()
		{
			NoConnectionPopup.getInstance().showNoConnectionPopup((AppCompatActivity)getContext(), TAG);
		}
	}				
}
