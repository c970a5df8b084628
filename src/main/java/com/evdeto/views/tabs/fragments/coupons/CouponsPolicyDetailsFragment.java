/*
 * Shows the policy page for the currently selected coupon in a WebView, with the page language
 * taken from a stored preference. The page is loaded in updateView, not when the view is created.
 * It loads only when the fragment is attached, has a view, and the shared coupons data holds a
 * coupon. Pressing back switches the coupons tab to inner page 0.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class CouponsPolicyDetailsFragment extends FragmentWTab {

	public static String getName()
	{

		return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
	}


	
	private String url = Tools.getServerAddress()+"/evdeto/coupons/couponinfo";
	
	public CouponsPolicyDetailsFragment()
    {
        super();
    }

	/**
	 * Sets hideHeaderState before the fragment is attached to anything.
	 */
	public static CouponsPolicyDetailsFragment newInstance()
	{
		CouponsPolicyDetailsFragment fragmentFirst = new CouponsPolicyDetailsFragment();
		fragmentFirst.hideHeaderState = true;
		return fragmentFirst;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onBackPressed() {
		((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 0);
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container is not used as the root (false), so the fragment manager adds the view
		// itself.
		View view = inflater.inflate(R.layout.web_view, container, false);
		return view;
	}

	@Override
    public void updateView()
    {
		if(isAdded() && getView() != null)
		{
			WebView wv = (WebView) getView().findViewById(R.id.web_view_main);
			// Each link is loaded back into this same WebView, and true is returned, so navigation
			// stays inside the fragment.
			wv.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            view.loadUrl(url);
		            return true;
		        }
		   });
		    
			int lang = AppPreferences.getInteger(getContext(), R.string.pref_user_langaugh);
			String s;
			// Preference value 0 selects "hebrew" and every other value selects "english". For
			// example, 1 produces language=english.
			if(lang == 0) {
				s = "hebrew";
			}else {
				s = "english";
			}
		    CouponInstance couponInstance = AppWrapper.getAppWrapper().getCouponsTabData().getCouponInstance();
		    if(couponInstance != null && !Tools.isStringEmpty(couponInstance.getCouponId()))
		    {
		    	Tools.Log("CouponPolicyDetails", url + "?" + "id=" + couponInstance.getId() + "&language=" + s);
		    	wv.loadUrl("https://" + url + "?" + "id=" + couponInstance.getId() + "&language=" + s);
		    }
		}
    }



		

}
