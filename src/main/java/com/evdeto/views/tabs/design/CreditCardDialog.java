/*
 * Wraps the credit card flow in a full-screen dialog. The constructor only stores the flow data
 * and actions and sets the layout. show fills in the flow data from app-wide state, then hands it,
 * the dialog's root view and the actions to a new CreditCardViewLogic.
 */
package com.evdeto.views.tabs.design;

import android.app.Dialog;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class CreditCardDialog extends Dialog {
	BaseActivityAnalytics activity;
	private CreditCardFlowData creditCardFlowData;

	private CreditCardActions actions;

	public CreditCardDialog(BaseActivityAnalytics context,
			CreditCardFlowData creditCardFlowData, CreditCardActions actions) {
		super(context, R.style.PauseDialog);
		activity = context;
		this.creditCardFlowData = creditCardFlowData;
		this.actions = actions;

		setContentView(R.layout.fragment_card_creditcard_dialog);
		getWindow().setLayout(-1, -1);
	}

	/**
	 * Replaces the actions that the next show call passes on.
	 */
	public void setActions(CreditCardActions actions) {
		this.actions = actions;
	}

	@Override
	public void show() {
		super.show();
		CreditCardViewLogic creditCardViewLogic = new CreditCardViewLogic();
		if (creditCardFlowData == null){
			creditCardFlowData = new CreditCardFlowData();
		}
		// A card instance already in the flow data is kept, and the app-wide open charge card
		// instance is used only when none is set. The coupon batch index, by contrast, is
		// overwritten whenever the order tab data has one.
		if (creditCardFlowData.getCardInstance() == null && AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance() != null){
			creditCardFlowData.setCardInstance(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance());
		}
		if (AppWrapper.getAppWrapper().getOrderTabData() != null && AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex() != null){
			creditCardFlowData.setCouponBatchIndex(AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex());
		}
		creditCardViewLogic.show(creditCardFlowData,
				findViewById(R.id.fragment_card_creditcard_dialog), activity,
				actions);
	}
}
