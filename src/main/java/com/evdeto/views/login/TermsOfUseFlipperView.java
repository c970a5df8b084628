/*
 * Hosts a single TermsOfUseView in the login flipper. The view is created on the first show and
 * reused after that. Under the new design the login header is hidden and the main background is
 * colored. Back and finishWork both return the stack container to its previous view.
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

public class TermsOfUseFlipperView extends BaseFlipperView<FlowData>{
	private TermsOfUseView termsOfUseView = null;
	public TermsOfUseFlipperView(Context context, AttributeSet attrs,BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs,activity,container);
		init();
	}

	public TermsOfUseFlipperView(Context context,BaseActivityAnalytics activity, StackFlipperView container) {
		super(context,activity,container);
		init();
	}
	public void init() {
		// The same switcher animation is used for entering and leaving.
		setInAnimation(getContext(), R.anim.switcher);
        setOutAnimation(getContext(), R.anim.switcher);
        addViewClass(TermsOfUseView.class);
	}
	@Override
	public void show(FlowData data) {
		// preShow runs before the header and background changes and before the view is added.
		super.preShow();
    	if(getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.hideHeader(getActivity(), R.id.login_header);
            GuiUtils.setColorBGToMain(getActivity(),R.id.main_login_rl,R.color.LoginBG);
        }
		// A new view is built only when none exists yet or the views list is empty, so repeated
		// shows reuse the same instance.
		if(termsOfUseView == null || views.size() == 0) {
			termsOfUseView = new TermsOfUseView(this,getActivity());
			addView(termsOfUseView);
		}
		super.show(data);
	}
	
	@Override
	public void show() {
		// The no-argument show starts with an empty FlowData.
		this.show(new FlowData());
	}
	@Override
	public void finishWork() {
		// Finishing work is handled as a back press, which takes the stack container to its
		// previous view.
		onBackPressed();
	}
	@Override
	public void onBackPressed() {
		getContainer().showPrevious();
	} 
}
