/*
 * Shows the thank-you screen after a point-of-sale payment, with the paid total, the discount
 * percentage and buttons to return to the card or share. When the hide-thank preference is set,
 * show skips the screen; otherwise it opens a loading dialog, binds the flow data and fills the
 * layout, and the last step of filling the layout closes that dialog. finish sets that preference,
 * so while it stays true, later shows leave straight away through onBackPressed, which hides the
 * flow by switching to the card tab.
 */
package com.evdeto.views.pos;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Toast;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.PointOfSaleFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.CircleWContent;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GiftCardActivity;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class PointOdSaleThanksView extends
		BaseView<PointOfSaleFlowData> {

	public static String TAG = PointOdSaleThanksView.class.getName();

	/**
	 * The loading dialog is created in show and cancelled at the end of onLayoutInit, so
	 * onLayoutInit must run only after show has set it.
	 */
	private FullScreenDialogLoading pd;

	public PointOdSaleThanksView(
			BaseFlipperView<PointOfSaleFlowData> conrainer,
			BaseActivityAnalytics context) {
		super(conrainer, context);
		init(R.layout.pos_thanks);

	}

	private void onLayoutInit() {
		// thanks message
		TextViewFont tvThank = (TextViewFont) this
				.getCurrent().findViewById(
						R.id.card_thanks_thanks);
		tvThank.setText(R.string.pos_thanks);

		// receipt message
		TextViewFont tvRecipt = (TextViewFont) this
				.getCurrent().findViewById(
						R.id.card_thanks_recipt);
		// The receipt total is the amount minus the discount, with two decimals, followed by the
		// card's currency; for example, 20.5 and 2.5 give "18.00" and then the currency.
		tvRecipt.setText(String.format(getResources().getString(
				R.string.pos_recipt),
				String.format(
						"%2.2f",
						(getFlowData().getPurchaseEvent().getAmount() - getFlowData()
								.getPurchaseEvent().getDiscountAmount()))
						+ " " + Tools.getCurrency(getFlowData().getCardInstance())));

		// discount message
		TextViewFont tvDiscount = (TextViewFont) this
				.getCurrent().findViewById(
						R.id.card_thanks_discount);
		// "%%" gives a literal percent sign before a width-two integer, the discount share rounded
		// to a whole percent; for example, a discount of 5 on 50 gives round(10.0) = 10 and the
		// text "%10".
		tvDiscount.setText(String.format(getResources().getString(
				R.string.pos_discount),
				(String.format(
						"%%%2d",
						Math.round(100
								* (double) getFlowData().getPurchaseEvent().getDiscountAmount() / (double) getFlowData().getPurchaseEvent()
								.getAmount())))));

		// Gotocard
		ButtonWText b = (ButtonWText) this
				.getCurrent().findViewById(
						R.id.pos_thanks_button_gotocard);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish stores the hide-thank preference before hideView leaves for the card tab,
				// the same as the back-press path.
				finish();
				getContainer().hideView(); 
			}
		});

		// Viral Flow
		// Facebook
		CircleWContent cwFacebook = (CircleWContent) this.getCurrent().findViewById(R.id.viral_flow_icons_facebook);
		cwFacebook.getContent().setText(R.string.vf_facebook);
		cwFacebook.setOnClickListener(new FacebookPost());

		// Email
		CircleWContent cwEmail = (CircleWContent) this.getCurrent().findViewById(R.id.viral_flow_icons_email);
		cwEmail.getContent().setText(R.string.vf_email);
		cwEmail.setOnClickListener(new EmailPost());

		// Gift
		CircleWContent cwGift = (CircleWContent) this.getCurrent().findViewById(R.id.viral_flow_icons_gift);
		cwGift.getContent().setText(R.string.vf_gift);
		cwGift.setOnClickListener(new GiftClick());

		// Viral Flow Title
		TextViewFont tvTitleViralFlow = (TextViewFont) this.getCurrent().findViewById(R.id.viral_flow_main_title);
		tvTitleViralFlow.setText(R.string.vf_title);

		// Closes the loading dialog opened in show once every text and listener is set.
		pd.cancel();
	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear");
		super.onAppear();
		GuiUtils.HideFooter(this.getContext());
		GuiUtils.HideSettingsAndBack(this.getContext(), R.id.header_ref);
	}

	@Override
	public void show(PointOfSaleFlowData data) {
		super.show(data);
		Tools.Log(TAG, "show");

		boolean hideThank = AppPreferences.getBoolean(getContext(),
				R.string.pref_hidethank);
		if (hideThank) {
			// Skipping goes through onBackPressed, so the preference is written again and the
			// container moves to the card tab without building the layout.
			this.onBackPressed();
		} else {
			pd = FullScreenDialogLoading.getInstance(getContext(),
					this.getClass().getSimpleName());
			pd.show();

			setFlowData(data);
			this.onLayoutInit();
		}
	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}

	@Override
	public void finish() {
		// Once this is true, show no longer displays the screen until the preference is cleared.
		AppPreferences.setBoolean(getContext(), R.string.pref_hidethank, true);

		Tools.Log(TAG, "finsih");
	}

	@Override
	public void onBackPressed() {
		this.finish();
		getContainer().hideView();
	}

	class FacebookPost implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "Just paid with Tillbrook in "
					+ getResources().getString(R.string.app_name)
					+ " Get the app at "
					+ getResources().getString(R.string.link_to_downloads);
			PackageManager pm = getContext().getPackageManager();
			// Lists every activity that accepts a plain-text send; the first one whose package
			// name contains "com.facebook" gets the intent addressed to it explicitly, and the
			// loop stops there.
			List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
			boolean isFacebookAppInstalled = false;
			for (ResolveInfo app : activityList) {
				Tools.Log(TAG, "app.actinfo.name: " + app.activityInfo.name);
				if ((app.activityInfo.packageName).contains("com.facebook")) {
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					sharingIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
					getContext().startActivity(sharingIntent);
					isFacebookAppInstalled = true;
					break;
				}
			}
			// When no package matched, a short toast says the app is unavailable instead.
			if (!isFacebookAppInstalled) {
				Toast.makeText(getContext(), getResources().getString(R.string.vf_facebook_app_unavailable), Toast.LENGTH_SHORT).show();
			}
		}
	}

	class EmailPost implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "Just paid with Tillbrook in "
					+ getResources().getString(R.string.app_name)
					+ " Get the app at "
					+ getResources().getString(R.string.link_to_downloads);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			List<ResolveInfo> activityList = getContext().getPackageManager().queryIntentActivities(sharingIntent, 0);
			List<ResolveInfo> finalActs = new ArrayList<ResolveInfo>();
			for (ResolveInfo app : activityList) {
				if (app.activityInfo.name.contains("Compose")) {
					finalActs.add(app);
				}
			}

			// The chooser offers every handler of the plain-text send, with the share text already
			// attached.
			getContext().startActivity(Intent.createChooser(sharingIntent, "Share by"));
		}
	}

	class GiftClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			boolean useGiftCard = getResources().getBoolean(R.bool.UseGiftCard);
			// The UseGiftCard resource decides whether the gift card screen opens, and the enter
			// transition then depends on NewDesign, sliding in from the bottom in the new design;
			// without gift cards, a toast reports the feature as unavailable.
			if(useGiftCard) {
				getContext().startActivity(new Intent(getContext(), GiftCardActivity.class));
				if (getContext().getResources().getBoolean(R.bool.NewDesign))
					getContext().overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
				else
					getContext().overridePendingTransition(R.anim.switcher, R.anim.switcher);
			} else {
				Toast.makeText(getContext(), getResources().getString(R.string.vf_feature_unavailable), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
