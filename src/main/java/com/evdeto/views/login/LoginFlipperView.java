/*
 * Runs the login sequence as a flipper of views sharing one LoginFlowData: a first view for
 * entering details, then a verification view. A resource flag decides whether the first view is
 * UserDetailsView or LoginPhoneNumberView, both when the view classes are registered and when the
 * instance is created in show. show applies one of three header and background styles, adds the
 * first view if needed, then hands the data to the base flipper. Moving forward or back onto a
 * LoginPhoneNumberView resets the views and gives that view fresh flow data, and finishWork passes
 * control to the outer StackFlipperView.
 */
package com.evdeto.views.login;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.LoginFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class LoginFlipperView extends BaseFlipperView<LoginFlowData> {
	private BaseView<LoginFlowData> loginPhoneNumberView = null;

	public LoginFlipperView(Context context, AttributeSet attrs,
			BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs, activity, container);
		init();
	}

	public LoginFlipperView(Context context, BaseActivityAnalytics activity,
			StackFlipperView container) {
		super(context, activity, container);
		init();
	}

	/**
	 * Registers the view classes in flow order, so the entry view must be added before
	 * LoginVerificationView for showNext to reach verification.
	 */
	public void init() {
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);

		if (getContext().getResources().getBoolean(R.bool.MultiDetailsLogin)) {
			addViewClass(UserDetailsView.class);
		} else {
			addViewClass(LoginPhoneNumberView.class);
		}

		addViewClass(LoginVerificationView.class);
	}

	@Override
	public void show(LoginFlowData data) {
		super.preShow();

		// The tabs design wins over NewDesign when both flags are set; only the plain design
		// paints a solid login background colour.
		if (getResources().getBoolean(R.bool.UseTabsDesign)) {
			GuiUtils.showHeader(getActivity(), R.id.login_header);
			GuiUtils.hideHeaderBG(getActivity(), R.id.login_header);
			GuiUtils.setImageBGToMain(getActivity(), R.id.main_login_rl,
					getResources().getDrawable(R.drawable.brand_login_bg));
		} else if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.showHeader(getActivity(), R.id.login_header);
			GuiUtils.hideHeaderBG(getActivity(), R.id.login_header);
			GuiUtils.setImageBGToMain(getActivity(), R.id.main_login_rl);
		} else {
			GuiUtils.showHeader(getActivity(), R.id.login_header);
			GuiUtils.setColorBGToMain(getActivity(), R.id.main_login_rl,
					R.color.LoginBG);
		}

		// Recreates the first view when it was never built or the base list of views has been
		// emptied, so show does not add a second copy on repeat calls.
		if (loginPhoneNumberView == null || views.size() == 0) {

			// Must use the same flag as init so the created instance matches the registered class.
			if (getContext().getResources().getBoolean(
					R.bool.MultiDetailsLogin)) {
				loginPhoneNumberView = new UserDetailsView(this, getActivity());
			} else {
				loginPhoneNumberView = new LoginPhoneNumberView(this,
						getActivity());
			}

			addView(loginPhoneNumberView);
		}

		super.show(data);
	}

	@Override
	public void showNext(LoginFlowData data) {
		super.showNext(data);

		// The class is compared exactly, so a UserDetailsView or any subclass is not reset; the
		// bounds check guards against an index past the end of the list.
		if (views != null
				&& currentViewIdx < views.size()) {
			if (views.get(currentViewIdx).getClass() == LoginPhoneNumberView.class) {
				initViews();
				LoginFlowData lfd = new LoginFlowData();
				views.get(currentViewIdx).setFlowData(lfd);
			}
		}
	}

	@Override
	public void showPrevious(LoginFlowData data) {
		super.showPrevious(data);
		
		if (views != null
				&& currentViewIdx < views.size()) {
			if (views.get(currentViewIdx).getClass() == LoginPhoneNumberView.class) {
				initViews();
				// Replaces the flow data so a return to the phone view starts without the earlier
				// number.
				LoginFlowData lfd = new LoginFlowData();
				views.get(currentViewIdx).setFlowData(lfd);
			}
		}
	}
	
	@Override
	public void show() {
		// Starts the flow with empty data.
		show(new LoginFlowData());
	}

	// Closes the hosting activity
	@Override
	public void finish() {
		getActivity().finish();
	}

	// Called when we want to finish a login work(registration or login)
	@Override
	public void finishWork() {
		getContainer().showNext();
	}
}
