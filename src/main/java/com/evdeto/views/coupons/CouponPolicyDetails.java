/*
 * Shows a coupon's policy page in a WebView. On show it builds an https URL from the server
 * address, the coupon instance id and a language name taken from the user preference. No page is
 * loaded when there is no coupon instance or its coupon id is empty.
 */
package com.evdeto.views.coupons;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.R;

public class CouponPolicyDetails extends BaseView<CouponsFlowData> {

	private String url = Tools.getServerAddress() + "/evdeto/coupons/couponinfo";

	public CouponPolicyDetails(BaseFlipperView<CouponsFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		getContext();
		init(R.layout.web_view);
	}
	
	@Override
	public void onAppear() {
		super.onAppear();
	}

	@Override
	public void show(CouponsFlowData flowData) {
		super.show(flowData);
		// set data
		setFlowData(flowData);

		WebView wv = (WebView) getCurrent().findViewById(R.id.web_view_main);
		// Returning true after loadUrl keeps every followed link inside this WebView.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		String language = "";
		int userLang = AppPreferences.getInteger(getContext(), R.string.pref_user_langaugh);
		// A stored preference of 0 maps to "hebrew"; every other value maps to "english".
		if (userLang == 0) {
			language = "hebrew";
		} else {
			language = "english";
		}

		if (!(getFlowData().getCouponInstance() == null || Tools.isStringEmpty(getFlowData().getCouponInstance().getCouponId()))) {
			Tools.Log("CouponPolicyDetails", url + "?id=" + getFlowData().getCouponInstance().getId()+"&language="+language);
			wv.loadUrl("https://" + url + "?id=" + getFlowData().getCouponInstance().getId() + "&language=" + language);
		}
	}
}
