/*
 * Shows the credit card step of the point-of-sale flow and hands its work to a
 * CreditCardViewLogic, passing it the shared flow data, the inflated layout, the context and a
 * callback object. Both callbacks, back and payment completed, return the parent flipper to the
 * previous view with the same flow data.
 */
package com.evdeto.views.pos;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.PointOfSaleFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CreditCardView extends
		BaseView<PointOfSaleFlowData> {

	private CreditCardViewLogic creditCardViewLogic;

	private static String TAG = CreditCardView.class.getSimpleName();

	public CreditCardView(
			BaseFlipperView<PointOfSaleFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.fragment_card_creditcard_dialog);

		creditCardViewLogic = new CreditCardViewLogic();
	}

	@Override
	public void finish() {
		// Resets the app-wide amount-changes flag, then shows the container again with the current
		// flow data.
		AppWrapper.getAppWrapper().setAmountChanges(false);

		getContainer().show(getFlowData());
	}

	@Override
	public void show(PointOfSaleFlowData data) {
		super.show(data);
		this.setFlowData(data);
		// Marks the card to be saved and as a regular card, not a gift card, on every show.
		getFlowData().setSaveMe(true);
		getFlowData().setIsGiftCard(false);

		// With the OneTimePaymentOnly resource set, the one-time amount is the whole purchase
		// amount; for example, a purchase of 30 gives a one-time payment of 30.
		if (getResources().getBoolean(R.bool.OneTimePaymentOnly)) {
			getFlowData().setOneTimePayment(true);
			getFlowData().setOneTimePaymentAmount(getFlowData().getPurchaseEvent().getAmount());
		}

		creditCardViewLogic.show(getFlowData(), getCurrent(), getContext(), new onActionsImpl());
	}

	@Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.HideFooter(this.getContext());
		GuiUtils.HideSettingsAndBack(this.getContext(), R.id.header_ref);
	}

	@Override
	public void onBackPressed() {
		creditCardViewLogic.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
		creditCardViewLogic.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	class onActionsImpl implements CreditCardActions {
		@Override
		public void onBackPressed() {
			getContainer().showPrevious(getFlowData());
		}

		@Override
		public void onPaymentComplete() {
			getContainer().showPrevious(getFlowData());
		}
	}
}
