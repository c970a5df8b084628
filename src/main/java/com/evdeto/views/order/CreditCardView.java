/*
 * Shows the credit-card payment step of the order flow and hands card entry to a
 * CreditCardViewLogic object, which reports back through the inner onActionsImpl callback. Each
 * show resets two flags on the shared OrderFlowData before passing it on. Through the callback,
 * the view either moves the owning flipper back to step 3 or, for one-time payments, resets the
 * flow and sends local broadcasts that announce the reloaded card and the approved order.
 */
package com.evdeto.views.order;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.OrderFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CreditCardView extends BaseView<OrderFlowData> {

    private static String TAG = CreditCardView.class.getSimpleName();

    /**
     * Created once in the constructor and reused by every show, back press and permission result.
     */
    private CreditCardViewLogic creditCardViewLogic;

    public CreditCardView(BaseFlipperView<OrderFlowData> father, BaseActivityAnalytics context) {
        super(father, context);
        init(R.layout.fragment_card_creditcard_dialog);

        creditCardViewLogic = new CreditCardViewLogic();
    }

    /**
     * Clears the app-wide amount-changed flag before handing the current flow data back to the
     * container to display.
     */
    @Override
    public void finish() {
        AppWrapper.getAppWrapper().setAmountChanges(false);
        getContainer().show(getFlowData());
    }

    @Override
    public void show(OrderFlowData data) {
        super.show(data);
        setFlowData(data);
        // Each visit overwrites these two flags before the logic sees the data: the card is marked
        // to be saved and not treated as a gift card, whatever an earlier step set.
        getFlowData().setSaveMe(true);
        getFlowData().setIsGiftCard(false);
        creditCardViewLogic.show(getFlowData(),getCurrent(),getContext(),new onActionsImpl());
    }

    @Override
    public void onAppear() {
        super.onAppear();
        GuiUtils.HideFooter(getContext());
        GuiUtils.HideSettingsAndBack(getContext(), R.id.header_ref);
        // Header hiding and the menu background apply only when the NewDesign boolean resource is
        // true.
        if (getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.hideHeader(getContext(), R.id.header_ref);
            GuiUtils.setColorBGToMain(getContext(), R.id.main_rl, R.color.MenuBG);
        }
    }

    @Override
    public void onBackPressed() {
        creditCardViewLogic.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        Tools.Log(TAG,"onRequestPermissionsResult requestCode:"+requestCode);
        creditCardViewLogic.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }


    /**
     * Callback passed to the logic on each show. Index 3 is the fourth view OrderFlipperView adds,
     * PaymentOrderView, so back and non-one-time completion both return to the payment step.
     */
    class onActionsImpl implements CreditCardActions{
        @Override
        public void onBackPressed() {
            CreditCardView.this.getContainer().showSpecificView(3,CreditCardView.this.getFlowData());
        }

        @Override
        public void onPaymentComplete() {
            // One-time payments end the order flow and notify listeners; any other payment goes
            // back to the payment step.
            if(CreditCardView.this.getFlowData().isOneTimePayment()) {
                // Resets the flipper to its first step and switches the main container to the card
                // tab before any broadcast is sent.
                CreditCardView.this.getContainer().finishWork();
                // Action names are the package name followed by a string resource, so each built
                // app gets its own action strings.
                String act = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.reloadcard);
                Tools.Log(TAG, "send broadcast:" + act);
                LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(new Intent().setAction(act));

                // The order id is recorded for status display before the approval broadcast is
                // sent.
                AppWrapper.getAppWrapper().addOrderIdToShowStatus(CreditCardView.this.getFlowData().getOrder().getId());
                act = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.order_approved);
                Tools.Log(TAG, "send broadcast:" + act);

                Intent i = new Intent().setAction(act);
                i.putExtra("servingOptionStr", CreditCardView.this.getFlowData().getServingOptionString());
                // No order number is passed; receivers get an empty string.
                i.putExtra("orderNumStr", "");
                Tools.Log(TAG, "servingOptionStr:" + CreditCardView.this.getFlowData().getServingOptionString());
                Tools.Log(TAG, "orderNumStr:  ");
                LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(i);
            }
            else{
                CreditCardView.this.getContainer().showSpecificView(3,CreditCardView.this.getFlowData());
            }
        }
    }
}
