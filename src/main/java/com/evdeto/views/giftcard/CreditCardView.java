/*
 * A gift card step that hands payment to a shared CreditCardViewLogic, after marking the flow data
 * as a gift card to be saved. The logic reports back through onActionsImpl: back re-shows the
 * container with the current data, and completion advances to the next step.
 */
package com.evdeto.views.giftcard;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.GiftCardFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CreditCardView extends BaseView<GiftCardFlowData> {
	private CreditCardViewLogic creditCardViewLogic;

	public CreditCardView(BaseFlipperView<GiftCardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.fragment_card_creditcard_dialog);
		creditCardViewLogic = new CreditCardViewLogic();
	}

	@Override
	public void finish() {
		// Clears the app-wide amount-changes flag before the container is shown again with this
		// step's data.
		AppWrapper.getAppWrapper().setAmountChanges(false);
		getContainer().show(getFlowData());

	}

	class onActionsImpl implements CreditCardActions {
		@Override
		public void onBackPressed() {
			finish();
		}

		@Override
		public void onPaymentComplete() {
			getContainer().showNext(getFlowData());
		}

	}

	@Override
	public void show(GiftCardFlowData data) {
		super.show(data);
		setFlowData(data);
		getFlowData().setSaveMe(true);
		getFlowData().setIsGiftCard(true);
		// A new callback object is passed on each show, bound to this view's container and flow
		// data.
		creditCardViewLogic.show(getFlowData(), getCurrent(), getContext(), new onActionsImpl());

	}

	@Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.HideSettingsAndBack(getContext(), R.id.header_ref);
	}

	@Override
	public void onBackPressed() {
		creditCardViewLogic.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Tools.Log("CreditCardView", "onRequestPermissionsResult requestCode:" + requestCode);
		// Permission results are forwarded unchanged to the shared logic.
		creditCardViewLogic.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
