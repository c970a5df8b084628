/*
 * Hosts the single WelcomeView inside a flipper that animates with the switcher animation. show()
 * creates the welcome view when it is missing and then delegates to the base flipper. finishWork
 * advances the outer StackFlipperView to its next flipper, while finish and back close the
 * activity.
 */
package com.evdeto.views.login;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.FlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class WelcomeFlipperView extends BaseFlipperView<FlowData>{
	
	private WelcomeView welcomeView = null;
	
	public WelcomeFlipperView(Context context, AttributeSet attrs,BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs,activity,container);
		init();
	}
	
	public WelcomeFlipperView(Context context,BaseActivityAnalytics activity, StackFlipperView container) {
		super(context,activity,container);
		init();
	}
	
	public void init(){
		setInAnimation( getContext(), R.anim.switcher);
		setOutAnimation( getContext(), R.anim.switcher);
		addViewClass(  WelcomeView.class);
	}
	
	@Override
	public void show() {
		// The no-argument form starts the welcome view with a fresh, empty FlowData.
		show(new FlowData());
	}
	
	@Override
	public void show( FlowData data) {
		super.preShow();
		// With NewDesign, the login header is hidden and the main login area gets the LoginBG
		// colour before the view appears.
		if(getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeader(getActivity(), R.id.login_header);
			GuiUtils.setColorBGToMain(getActivity() , R.id.main_login_rl ,R.color.LoginBG);
		}
		// The welcome view is recreated if it was never built or if the inherited views list has
		// been emptied. Otherwise the existing one is reused.
		if (welcomeView==null || views.size()==0) {
			welcomeView = new WelcomeView(this,getActivity());
			addView(welcomeView);
		}
		super.show(data);
	}
	@Override
	public void finish(){
		getActivity().finish();
	}
	@Override
	public void finishWork(){
		getContainer().showNext();
	}
	@Override
	public void onBackPressed() {
		getActivity().finish();
	}
}
