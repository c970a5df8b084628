/*
 * Shows the terms-of-use page from the app's server in a WebView and keeps links it follows inside
 * that view. It sets up the back control and header the same way the settings screens do, and logs
 * an analytics event on back.
 */
package com.evdeto.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;

public class TermsOfUseActivity extends BaseActivityAnalytics
{

	/**
	 * Built when the activity instance is created, from whatever Tools.getServerAddress() returns
	 * at that moment.
	 */
	private final String url = "http://" + Tools.getServerAddress() + "/app/docs/TermsOfUse";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tools.setLanguageNoReset(TermsOfUseActivity.this);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.terms_of_use);

		WebView web = (WebView) findViewById(R.id.tou_wv);
		web.loadUrl(url);
		web.setWebViewClient(new WebViewClient() {
			// Loading the link in the same view and returning true keeps navigation inside this
			// WebView instead of handing the link to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				view.loadUrl(url);
				
				return true;
			}
		});
		GuiUtils.ShowBack(this, R.id.tou_header, R.color.Grey,
				android.R.color.transparent);

		// Same header choice as the settings screen, driven by the NewDesign boolean resource.
		if (getResources().getBoolean(R.bool.NewDesign))
		{
			GuiUtils.showHeader(this, R.id.tou_header);
			GuiUtils.hideHeaderBG(this, R.id.tou_header);
			GuiUtils.hideHeaderIcon(this, R.id.tou_header);

		}
		else
		{
			View view = (View) this.findViewById(R.id.header_ref);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			lp.height = this.getResources().getDimensionPixelSize(
					R.dimen.header_general_height);
			view.setLayoutParams(lp);
			GuiUtils.showHeader(this, R.id.tou_header);
		}

	}

	@Override
	public void onBackPressed()
	{
		// The analytics event and the transition override run after super.onBackPressed has begun
		// finishing the activity.
		super.onBackPressed();
		analyticsEvent("Settings", "Settings",
				"TermsOfUseView", "BACK Button Pressed", 0);
		overridePendingTransition(R.anim.switcher, R.anim.switcher);
	}

}
