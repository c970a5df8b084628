/*
 * Dialog offering two payment routes for the current order: pay from the stored charge card, or
 * make a one-time card payment. The constructor fills the texts from shared app data, showing the
 * card balance or the shortfall, and records the shortfall for later. The card route either
 * approves the order at once or opens a CreditCardDialog to load the card;
 * ReloadCardAndRecheckAmount then fetches the card again and triggers the card route once more.
 * The one-time route runs BeginPaymentForOrder on the cached thread pool and opens a one-time
 * CreditCardDialog when the server returns a purchase event id.
 */
package com.evdeto.views.tabs.design;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.order.Order;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.tabs.actions.ApproveOrderAction;
import com.evdeto.views.tabs.actions.responses.ApproveOrderActionResponseTab;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.TabTypeForIndexNotFound;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class PaymentTypeDialog extends Dialog {
    /**
     * Kept for the async tasks and nested dialogs, which need the activity after this dialog is
     * cancelled; the card and one-time flows cast it to HomeActivity.
     */
    BaseActivityAnalytics activity;
    public PaymentTypeDialog(final BaseActivityAnalytics context, double disountPrecentage) {
        super(context, R.style.PauseDialog);
        this.activity = context;

        this.setContentView(R.layout.payment_type_choosr_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Tapping outside or pressing back cancels it; the click handlers also cancel it
        // themselves before starting a flow.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_title)).setText(context.getResources().getString(R.string.payment_type_dialog_title));
        ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_card_title)).setText(String.format(context.getResources().getString(R.string.payment_type_dialog_card_title), context.getResources().getString(R.string.app_name)));
        // Two decimals are shown only when the percentage has a fraction. For example, 12.5 gives
        // 1250 % 100 = 50 and shows "12.50", while 10 gives 1000 % 100 = 0 and shows "10".
        if (disountPrecentage*100%100 > 0) {
            ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_card_sub)).setText(String.format(context.getResources().getString(R.string.payment_type_dialog_card_sub), String.format("%2.2f", disountPrecentage)));
        } else {
            ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_card_sub)).setText(String.format(context.getResources().getString(R.string.payment_type_dialog_card_sub), String.format("%2.0f", disountPrecentage)));
        }
        // With a charge card present, the card subtitle is replaced by a balance line, overriding
        // the discount text set above.
        if(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance()!=null) {
            // A coupon-updated price takes precedence over the order's final price; the same
            // choice is made again in the click handler and in BeginPaymentForOrder.
            double finalPrice = AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() != null ? AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() : AppWrapper.getAppWrapper().getOrderTabData().getOrder().getFinalPrice();
            double leftAmount = Tools.getLeftAmountFromCard(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance());
            // For example, a price of 50 and a balance of 30 give a required balance of 20. The
            // text then asks to buy credit, and both the shortfall and the load amount computed
            // from the card are stored in the order tab data for the card flow. When the balance
            // is enough, nothing is stored here.
            if (leftAmount < finalPrice) {
                double requiredBalance = finalPrice - leftAmount;
                ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_card_sub)).setTextWithCD(Tools.getBuyCreditTextFromCard(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance(),requiredBalance ));
                AppWrapper.getAppWrapper().getOrderTabData().setRequiredBalanceInCard(requiredBalance);
                AppWrapper.getAppWrapper().getOrderTabData().setRequiredLoadAmount(Tools.calcRequiredLoadAmountFromCard(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance(),requiredBalance));
            }
            else{
                ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_card_sub)).setTextWithCD(String.format(getContext().getResources().getString(R.string.pos_credit_left), Tools.getCurrency(), leftAmount));
            }
            ((ImageView)findViewById(R.id.payment_type_chooser_dialog_otp_icon)).setColorFilter(Color.WHITE);
        }
        ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_otp_title)).setText(context.getResources().getString(R.string.payment_type_dialog_otp_title));
        ((TextViewFont) findViewById(R.id.payment_type_chooser_dialog_otp_sub)).setText(context.getResources().getString(R.string.payment_type_dialog_otp_sub));
        // Closes this dialog first. The order is approved straight from the card only when the
        // balance covers the price. Otherwise the credit card dialog opens so
        // the card can be loaded.
        findViewById(R.id.payment_type_chooser_dialog_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentTypeDialog.this.cancel();
                // This is not a one-time payment: the flow loads the stored card, using the
                // shortfall and load amount the constructor saved.
                CreditCardFlowData creditCardFlowData=new CreditCardFlowData();
                creditCardFlowData.setOneTimePayment(false);
                creditCardFlowData.setBusinessId(Tools.getBusinessIdToOrder());
                creditCardFlowData.setRequiredBalanceInCard(AppWrapper.getAppWrapper().getOrderTabData().getRequiredBalanceInCard());
                creditCardFlowData.setRequiredLoadAmount(AppWrapper.getAppWrapper().getOrderTabData().getRequiredLoadAmount());
                final double finalPrice  = AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon()!=null ?AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon():AppWrapper.getAppWrapper().getOrderTabData().getOrder().getFinalPrice();
                // The balance is read again at click time, so after a reload the same handler can
                // take the approve branch.
                if(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance()!=null && Tools.getLeftAmountFromCard(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance())>=finalPrice)
                {
                    // Approves using the order id and coupon batch index, then moves the order tab
                    // back to its inner page 0.
                    new ApproveOrderAction(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId(),AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex(),false,null,new ApproveOrderActionResponseTab(),activity).run();
                    ((HomeActivity)activity).updateTabToInner(TabType.ORDER,0);
                }
                else {

                    final CreditCardDialog creditCardDialog = new CreditCardDialog(activity,creditCardFlowData,null);
                     CreditCardActions actions=new CreditCardActions() {
                        @Override
                        public void onBackPressed() {
                            creditCardDialog.cancel();

                        }

                        @Override
                        public void onPaymentComplete() {
                            // The loader stays up until ReloadCardAndRecheckAmount finishes.
                            FullScreenDialogLoading.getInstance(activity,"").show();
                            new ReloadCardAndRecheckAmount(creditCardDialog).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),new Void[]{});
                        }
                    };
                    creditCardDialog.setActions(actions);
                    creditCardDialog.show();
                }
            }
        });
        findViewById(R.id.payment_type_chooser_dialog_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the chooser first and shows the shared full-screen loader, which
                // BeginPaymentForOrder either hides or leaves up for the card dialog.
                PaymentTypeDialog.this.cancel();
                FullScreenDialogLoading.getInstance(activity,"").show();
                new BeginPaymentForOrder()
                        .executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId());
            }
        });
        Tools.setDimToDialog(this);
    }

    /**
     * Selects an option from code by running the same click handler as a tap, including cancelling
     * this dialog.
     */
    public void chooseOTP(){
        findViewById(R.id.payment_type_chooser_dialog_otp).callOnClick();
    }

    public void chooseCard(){
        findViewById(R.id.payment_type_chooser_dialog_card).callOnClick();
    }

    /**
     * After a card load, fetches the user's card on a pool thread; on the main thread it stores
     * the card and retries the card route with the new balance.
     */
    class ReloadCardAndRecheckAmount extends AsyncTask<Void, Void, OpenChargeCardInstance> {
        private final CreditCardDialog creditCardDialog;

        public ReloadCardAndRecheckAmount(CreditCardDialog creditCardDialog) {
            this.creditCardDialog = creditCardDialog;
        }


        @Override
        protected OpenChargeCardInstance doInBackground(Void... params) {
            // BACKGROUND (10) plus MORE_FAVORABLE (-1) gives priority 9, so the fetch runs just
            // above plain background work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // A server or session error yields null; a session error is also passed to
            // UserSessionNotValidException.Handle with the activity.
            try {
                return CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(),Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
                UserSessionNotValidException.Handle(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance openChargeCardInstance) {
            super.onPostExecute(openChargeCardInstance);
            FullScreenDialogLoading.getInstance(activity,"").cancel();
            // On null the card data is left as it was and the credit card dialog stays open; only
            // the loader and this dialog are cancelled.
            if (openChargeCardInstance != null) {
                AppWrapper.getAppWrapper().getGeneralAppData().setOpenChargeCardInstance(openChargeCardInstance);
                if(creditCardDialog!=null) {
                    creditCardDialog.cancel();
                    // Runs the card click again: if the balance is now enough the order is
                    // approved, otherwise a fresh credit card dialog opens.
                    findViewById(R.id.payment_type_chooser_dialog_card).callOnClick();
                }

            }
            PaymentTypeDialog.this.cancel();
        }
    }
    /**
     * Starts a one-time payment for the order id passed as params[0]. When the server returns a
     * purchase event, it opens a one-time CreditCardDialog.
     */
    class BeginPaymentForOrder extends AsyncTask<String,Void, Order>
    {

        @Override
        protected Order doInBackground(String... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
            try {
                return OrderBackend.beginPaymentForOrder(params[0], Tools.getUserId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
                UserSessionNotValidException.Handle(activity);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Order order) {
            if (order != null) {
                // The returned order replaces the stored one even without a purchase event, so the
                // price below is read from the new order unless a coupon price is set.
                AppWrapper.getAppWrapper().getOrderTabData().setOrder(order);

                if (order.getPurchaseEventId() != null) {
                    CreditCardFlowData creditCardFlowData = new CreditCardFlowData();
                    // One-time flow data: the amount is the current final price, tied to the
                    // purchase event, the order id and the coupon batch index.
                    creditCardFlowData.setOneTimePayment(true);
                    double finalPrice = AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() != null ? AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() : AppWrapper.getAppWrapper().getOrderTabData().getOrder().getFinalPrice();
                    creditCardFlowData.setOneTimePaymentAmount( finalPrice);
                    creditCardFlowData.setPurchaseEventId(order.getPurchaseEventId());
                    creditCardFlowData.setOrderId(order.getId());
                    creditCardFlowData.setCouponBatchIndex(AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex());
                    creditCardFlowData.setBusinessId(Tools.getBusinessIdToOrder());
                    final CreditCardDialog creditCardDialog = new CreditCardDialog(activity,creditCardFlowData,null);
                     CreditCardActions actions=new CreditCardActions() {
                        @Override
                        public void onBackPressed() {
                            creditCardDialog.cancel();

                        }

                        @Override
                        public void onPaymentComplete() {
                            // On success the order id is handed to AppWrapper for checking, the
                            // local order is cleared, the order tab is reset to page 0 and the
                            // default tab is selected. A failed tab lookup is only printed,
                            // leaving the current tab in place.
                            Tools.Log("PaymentTypeDialog","BeginPaymentForOrder:onPaymentComplete");
                            creditCardDialog.cancel();
                            AppWrapper.getAppWrapper().setOrderIdToCheck(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId());
                            AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();
                            ((HomeActivity)activity).updateTabToInner(TabType.ORDER,0);
                            try {
                                ((HomeActivity)activity).selectTab(TabManager.getInstance().getTabTypeForIndex(Tools.getDefaultTab()));
                            } catch (TabTypeForIndexNotFound tabTypeForIndexNotFound) {
                                tabTypeForIndexNotFound.printStackTrace();

                            } catch (ConfigurationNotInit configurationNotInit) {
                                configurationNotInit.printStackTrace();
                            }
                        }
                    };

                    // The return skips the cancel at the end, so the loader stays shown while the
                    // credit card dialog opens.
                    FullScreenDialogLoading.getInstance(activity,"").show();
                    creditCardDialog.setActions(actions);
                    creditCardDialog.show();
                    return;

                }
            }
            // Reached for a null order or for one without a purchase event id; only the loader is
            // hidden.
            FullScreenDialogLoading.getInstance(activity,"").cancel();
        }
    }
}
