/*
 * Shows the terms-of-use page in a WebView built from the server address. Every show stores the
 * flow data and reloads the page. Back calls the flipper's finishWork, which returns the stack
 * container to the previous view.
 */
package com.evdeto.views.login;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.FlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class TermsOfUseView extends BaseView<FlowData> {

     /**
      * Address of the terms page on the business server (Tools.getServerAddress()), loaded again on every show.
      */
     private final String url = "http://" + Tools.getServerAddress() + "/docs/TermsOfUse";
	public TermsOfUseView(BaseFlipperView<FlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.web_view);
	}
	
	@Override
    public void onAppear() {
    	super.onAppear();
        // The back control first gets a transparent background. Under the new design the header
        // background is hidden, the icon may be hidden, and ShowBack is called again with
        // DarkGrey, so those colors apply last.
        GuiUtils.ShowBack(getContext(), R.id.login_header,R.color.LoginBackSettings,android.R.color.transparent);
        if(getContext().getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.hideHeaderBG(getContext(), R.id.login_header);
            if(getCurrent().getResources().getBoolean(R.bool.HideHeaderIconOnCard)) {
                GuiUtils.hideHeaderIcon(getContext(),R.id.login_header);
            }
            GuiUtils.ShowBack(getContext(), R.id.login_header, R.color.DarkGrey, android.R.color.transparent);

        }
    }
	
	@Override
	public void show(FlowData data) {
		super.show(data);
        setFlowData(data);
        
        WebView wv = (WebView) getCurrent().findViewById(R.id.web_view_main);
        // The page is reloaded on every show rather than kept from an earlier visit.
        wv.loadUrl(url);
        // keep every followed link inside this web view
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true tells the WebView that this override already handled the load.
                return true;
            }
        });
	}
	
	@Override
    public void onBackPressed() {
    	// Back goes through the flipper's finishWork rather than straight to the container.
    	getContainer().finishWork();
    }
}
