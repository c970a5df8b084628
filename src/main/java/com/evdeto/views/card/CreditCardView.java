/*
 * Runs a credit-card payment screen inside a flipper container, leaving the form itself to
 * CreditCardViewLogic. show stores the flow data, marks it to be saved and as a non-gift-card
 * payment, then hands it to the logic with an onActionsImpl callback object. When payment
 * completes, a local reload broadcast is sent and the view finishes. Finishing clears the app's
 * amount-change flag and passes the same flow data back to the container's show. Back presses and
 * permission results are forwarded to the logic.
 */
package com.evdeto.views.card;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CreditCardView extends BaseView<CardFlowData> {
	private static String TAG = CreditCardView.class.getSimpleName();
	/**
	 * Created once in the constructor, so show, onBackPressed and onRequestPermissionsResult can
	 * call it without a null check.
	 */
	private CreditCardViewLogic creditCardViewLogic;

    public CreditCardView(BaseFlipperView<CardFlowData> father, BaseActivityAnalytics context) {
        super(father, context);

        init(R.layout.fragment_card_creditcard_dialog);
        creditCardViewLogic = new CreditCardViewLogic();
    }

    class onActionsImpl implements CreditCardActions {
        @Override
        public void onBackPressed() {
            finish();
        }

        @Override
        public void onPaymentComplete() {
	        // The action is the package name followed by the reloadcard string resource, so any
	        // receiver must register the same concatenation to hear it.
	        String act = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.reloadcard);
	        Tools.Log(TAG, "send broadcast:" + act);
            // LocalBroadcastManager delivers only to receivers registered inside this app's
            // process.
            LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(new Intent().setAction(act));

            // The broadcast is sent before the screen closes, so listeners are notified even
            // though this view then hands control back to the container.
            onBackPressed();
        }
    }
    
    @Override
    public void finish() {
    	AppWrapper.getAppWrapper().setAmountChanges(false);
    	getContainer().show(getFlowData());
    }

    @Override
    public void show(CardFlowData data) {
        super.show(data);
        setFlowData(data);
        // The flags are set on the stored flow data before the logic receives it, so the logic
        // sees them from the start.
        getFlowData().setSaveMe(true);
		getFlowData().setIsGiftCard(false);	//Treat this as a non-giftcard payment
        creditCardViewLogic.show(getFlowData(), getCurrent(), getContext(), new onActionsImpl());
    }

    @Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.HideFooter(getContext());
		GuiUtils.HideSettingsAndBack(getContext(), R.id.header_ref);
	}

    @Override
    public void onBackPressed() {
        // This view does not close itself here; closing happens through the onActionsImpl
        // callbacks that the logic received in show.
        creditCardViewLogic.onBackPressed();
    }
    
    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
    	Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + aRequestCode);
    	creditCardViewLogic.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
    }
}
