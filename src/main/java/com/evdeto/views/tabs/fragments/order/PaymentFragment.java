/*
 * Shows the payment step of the order flow and connects its buttons to the way this business takes
 * payment. updateView reads the shared order state from AppWrapper's OrderTabData and the business
 * configuration, and works out the price after coupons. From these it chooses which buttons show
 * and what each click does: cash approval, free approval, prepaid approval from the card balance,
 * loading the card, or a one-time card payment. Server work runs in AsyncTask subclasses on the
 * app's cached thread pool. Each of these tasks first copies the selected branch and serving
 * option into the order, saves the order, and then asks for approval. Card loading repeats: after
 * a payment the card is fetched again and the load click is run again with the new balance.
 */
package com.evdeto.views.tabs.fragments.order;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.CashPaymentOrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.tabs.actions.ApproveOrderAction;
import com.evdeto.views.tabs.actions.responses.ApproveOrderActionResponseTab;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.exception.TabTypeForIndexNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

/**
 * Declares no fields of its own, so each call to updateView rebuilds the whole screen from the
 * shared order data and the configuration.
 */
public class PaymentFragment extends FragmentWTab {

    public static String getName () {

        // Static and read from the application's resources, so the title is available before any
        // instance is attached.
        return AppWrapper.getAppWrapper().getResources().getString(R.string.order_tab_title);

    }

    //region AppData
    private OrderTabData getOrderTabData () {

        // Every read and write goes through the AppWrapper singleton. Values stored here, such as
        // the required balance and load amount, are therefore visible to the click handlers and to
        // other order screens.
        return AppWrapper.getAppWrapper().getOrderTabData();
    }
    //endregion

    public static PaymentFragment newInstance() {
        PaymentFragment fragmentFirst = new PaymentFragment();
        // The flag is inherited from FragmentWTab and is set before the instance is returned, so
        // each fragment made by this factory starts with it on.
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void updateView () {
        // Acts only while attached and after the view exists. Before onCreateView returns,
        // getView() is still null, which is why onCreateView calls the one-argument overload with
        // the view it just inflated.
        if(isAdded()) {

            View rootView = getView();

            if (rootView!=null) {
                updateView(rootView);
            }

        }
    }

    /**
     * Every dynamic part of the layout is set again on each call. setOnClickListener replaces the
     * previous listener, so calling this many times never stacks handlers.
     */
    public void updateView (View view) {

        if (isAdded()) {
            // INIT UPDATE HEADER
            view.findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_back).setVisibility(View.VISIBLE);
            // The back arrow returns to the bag inner tab. The index is looked up from
            // OrderTabManager at click time. If the configuration is not ready or BAG has no
            // index, the exception is only printed and the screen stays as it is.
            view.findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                    }catch (IndexForTabTypeNotFound notFound)
                    {
                        notFound.printStackTrace();
                    } catch (ConfigurationNotInit configurationNotInit) {
                        configurationNotInit.printStackTrace();
                    }
                }

            });
            // INVISIBLE rather than GONE, so the cart icon keeps its space in the shared header
            // layout.
            view.findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_cart).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_title).setVisibility(View.VISIBLE);
            ((TextViewFont)view.findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_title)).setText(R.string.payment_title);
            // INIT UPDATE BRANCH VIEWER
            view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_ddbranchlist).setVisibility(View.INVISIBLE);
            // The branch dropdown and bottom part are hidden, so on this screen the branch and
            // time are shown but cannot be changed.
            view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_bottom).setVisibility(View.INVISIBLE);

            // A null configuration or a null cash flag counts as no cash. The warning shows only
            // when the flag is explicitly true.
            if (getBusinessAppConfiguration() != null && getBusinessAppConfiguration().getHasCashPayments() != null && getBusinessAppConfiguration().getHasCashPayments() == true)
            {
                view.findViewById(R.id.order_payment_estimation_warning_2).setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.order_payment_estimation_warning_2).setVisibility(View.INVISIBLE);
            }

            // A null estimate flag is treated as an estimate. For example, cash true with estimate
            // null shows the warning, cash true with estimate true shows it, and cash true with
            // estimate false hides it.
            if (getBusinessAppConfiguration() != null && getBusinessAppConfiguration().getHasCashPayments() != null && getBusinessAppConfiguration().getHasCashPayments() == true &&
                    (getBusinessAppConfiguration().getIsEstimatePayment() == null ||
                    getBusinessAppConfiguration().getIsEstimatePayment() == true))
            {
                view.findViewById(R.id.order_payment_estimation_warning).setVisibility(View.VISIBLE);
            }
            else
                {
                    view.findViewById(R.id.order_payment_estimation_warning).setVisibility(View.INVISIBLE);
                }

            // A missing price is treated as 0.0. The later checks then see it as a free order, so
            // the OTP button is hidden and prepaid mode takes the free-approval path.
            Double finalPrice = getPriceForOrderAfterCouponsDiscount();
            if (finalPrice == null) {
                finalPrice = 0.0;
            }

            // Checking the user credit
            Double leftAmountOnCard = Tools.getLeftAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()));

            // Order Viewer BUTTONS
            if (getOrderTabData().getSelectedBranch()!= null)
            {((TextViewFont)view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_branchname)).setText(getOrderTabData().getSelectedBranch().getName());
            } else {((TextViewFont)view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_branchname)).setText("");}
            // The serving option's tag fills the time field. The empty-string branches clear text
            // left over from an earlier call.
            if (getOrderTabData().getSelectedServingOption()!= null) {((TextViewFont)view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_time)).setText(getOrderTabData().getSelectedServingOption().getServingOptionTag());
            } else {((TextViewFont)view.findViewById(R.id.order_branch_viewer).findViewById(R.id.order_branch_view_time)).setText("");}
            // The amount is written only when an order exists. "%2.2f" gives two decimals with a
            // minimum width of two, so 12.5 shows as "12.50". String.format uses the default
            // locale, so the decimal separator can be a comma.
            if (getOrderTabData().getOrder() != null)
            {
                ((TextViewFont)view.findViewById(R.id.card_simple_amount)).setText(String.format("%2.2f", finalPrice));
                ((TextViewFont)view.findViewById(R.id.card_simple_amount)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
                ((TextViewFont)view.findViewById(R.id.card_simple_amount_cs)).setText(Tools.getCurrency());
                ((TextViewFont)view.findViewById(R.id.card_simple_amount_cs)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
            }

            // Init Charge methods
            boolean usePurchase = getBusinessAppConfiguration().getPrePaymentEnabled();
            // These two flags and the cash flag decide the buttons. Cash takes precedence over
            // prepaid for the main button, while OTP is decided on its own further down.
            boolean useOtp = getBusinessAppConfiguration().getOneTimePaymentEnabled();

            ButtonWText bApprove = (ButtonWText)view.findViewById(R.id.order_payment_approve);
            // The main button starts hidden, and each branch below makes it visible or removes it.
            bApprove.setVisibility(View.INVISIBLE);

            // Stays false when there is no configuration at all.
            boolean cashPayment = false;

            if (getBusinessAppConfiguration() != null)
            {
                if (getBusinessAppConfiguration().getHasCashPayments() != null && getBusinessAppConfiguration().getHasCashPayments() == true)
                {
                    cashPayment = true;
                } else
                {
                    cashPayment = false;
                }
            }

            // When cash is enabled, the prepaid logic is never reached, even if prepaid is also
            // enabled, and the click starts ApproveOrderCash.
            if (cashPayment)
            {
                bApprove.setVisibility(View.VISIBLE);
                bApprove.setEnabled(true);
                bApprove.hideIcon();
                bApprove.getFirstLine().setText(R.string.order_approve);
                // A null second line clears any balance or load text left from an earlier prepaid
                // setup.
                bApprove.getSecondLine().setTextWithCD(null);
                bApprove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ApproveOrderCash().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                    }
                });
            } else

            if (usePurchase)
            {
                // Show the button as usual
                bApprove.setVisibility(View.VISIBLE);
                bApprove.setEnabled(true);
                // Any magnitude below 0.0001 counts as zero to absorb floating-point error. A
                // price of 0.00004 therefore goes to free approval with no card check.
                if (Math.abs(finalPrice) < 0.0001)
                {
                    bApprove.hideIcon();
                    bApprove.getFirstLine().setText(R.string.order_approve);
                    bApprove.getSecondLine().setTextWithCD(null);
                    bApprove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ApproveOrderFreeCharge().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                        }
                    });

                } else
                {
                    bApprove.showIcon();
                    // If the balance is short, the button becomes a load action. For example,
                    // price 30.0 and balance 12.5 give requiredBalance 17.5. That value and the
                    // load amount that Tools computes from the card are stored in the order data
                    // for GoToCardView to read when the button is clicked.
                    if (leftAmountOnCard < finalPrice) {
                        double requiredBalance = finalPrice - leftAmountOnCard;
                        bApprove.getFirstLine().setTextWithCD(R.string.load_title);
                        bApprove.getSecondLine().setTextWithCD(Tools.getBuyCreditTextFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()), requiredBalance));
                        getOrderTabData().setRequiredBalanceInCard(requiredBalance);
                        getOrderTabData().setRequiredLoadAmount(Tools.calcRequiredLoadAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()), requiredBalance));
                        // Added Click Listener
                        bApprove.setOnClickListener(new GoToCardView());
                    } else
                    {
                        // The balance covers the price, so the click approves from prepaid credit.
                        // The second line formats the currency and the remaining balance through
                        // pos_credit_left.
                        bApprove.getFirstLine().setText(R.string.order_approve_prepaid);
                        bApprove.getSecondLine().setTextWithCD(String.format(getString(R.string.pos_credit_left), Tools.getCurrency(), Tools.getLeftAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()))));
                        bApprove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The approval result is handled by ApproveOrderActionResponseTab.
                                // The move to the menus tab follows right after run() returns and
                                // does not look at the outcome.
                                new ApproveOrderAction(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId(),
                                        AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex(), false, null,
                                        new ApproveOrderActionResponseTab(), (BaseActivityAnalytics) getActivity()).run();

                                try {
                                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                    indexForTabTypeNotFound.printStackTrace();
                                } catch (ConfigurationNotInit configurationNotInit) {
                                    configurationNotInit.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } else
            {
                // GONE takes the button out of the layout when neither cash nor prepaid is
                // enabled.
                bApprove.setVisibility(View.GONE);
            }

            ButtonWText bApproveOtp = (ButtonWText)view.findViewById(R.id.order_payment_approve_otp);
            bApproveOtp.setVisibility(View.INVISIBLE);
            // Only a strictly positive price shows the OTP button. It does not depend on the cash
            // setting, so both buttons can appear together.
            if (useOtp && finalPrice > 0)
            {
                bApproveOtp.setVisibility(View.VISIBLE);
                bApproveOtp.setEnabled(true);
                bApproveOtp.getFirstLine().setText(R.string.order_approve_otp);
                bApproveOtp.getSecondLine().setTextWithCD(null);

                // The price is read again with a higher threshold. A price above 0 but at most
                // 0.0001 (for example 0.00005) makes the OTP click approve as free instead of
                // opening the card dialog.
                if (getPriceForOrderAfterCouponsDiscount() > 0.0001)
                {
                    // Added Click Listener
                    bApproveOtp.setOnClickListener(new GoToCardViewOTP());
                } else
                {
                    bApproveOtp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ApproveOrderFreeCharge().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                        }
                    });
                }
            } else
            {
                bApproveOtp.setVisibility(View.GONE);
            }

            ButtonWText bCancel = (ButtonWText)view.findViewById(R.id.order_payment_cancel);
            bCancel.getFirstLine().setText(R.string.order_tab_bag_continue);

            // The button is labelled continue. It goes back to the menus tab and leaves the order
            // data untouched, so the order can still be edited.
            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                    } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                        indexForTabTypeNotFound.printStackTrace();
                    } catch (ConfigurationNotInit configurationNotInit) {
                        configurationNotInit.printStackTrace();
                    }
                }
            });
        }
    }

    // FREE CHARGE
    class ApproveOrderFreeCharge extends AsyncTask<Void, Void, OrderApprovalResult> {
        /**
         * Runs on the pool thread. It writes the selection into the order, saves the order with
         * updateOrder, and only when the reply has an order id sends the approval request built
         * from the local order id, the user id and the coupon batch index. Every failure path
         * returns null.
         */
        @Override
        protected OrderApprovalResult doInBackground(Void... params) {

            try {
                // The branch is copied only when one is selected. Otherwise the order keeps
                // whatever branch id it already had.
                if (getOrderTabData().getSelectedBranch() != null) {
                    getOrderTabData().getOrder().setBranchId(getOrderTabData().getSelectedBranch().getId());
                }

                if (getOrderTabData().getOrder().getOrderItems() != null &&
                        getOrderTabData().getOrder().getOrderItems().size() > 0 ) {
                    for (OrderMenuItem omi : getOrderTabData().getOrder().getOrderItems()) {

                        // Items without configured data are skipped. When no serving option is
                        // selected, no item is changed.
                        if (omi.getConfiguredMenuItemOrderData() != null && getOrderTabData().getSelectedServingOption() != null) {

                            // Missing intermediate objects are created first, so the serving
                            // option id can be set on every configured item.
                            if (omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions() == null)
                            {
                                omi.getConfiguredMenuItemOrderData().setMenuItemServingOptions(new MenuItemServingOptions());
                            }

                            if (omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() == null)
                            {
                                omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().setSelectedServingOption(new SelectedMenuItemServingOption());
                            }

                            omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().setSelectedServingOptionId(getOrderTabData().getSelectedServingOption().getId());

                        }

                    }
                }

                // The order is saved before approval so the server sees the branch and serving
                // option. A reply with no order id skips the approval and leads to the failure
                // result.
                OrderCreationReply orderCreationReply = OrderBackend.updateOrder(getOrderTabData().getOrder());
                if (orderCreationReply.getOrderId() != null) {

                    OrderApprovalRequest orderApprovalRequest = new OrderApprovalRequest();
                    // Uses the id of the order held locally, not the id from the reply.
                    orderApprovalRequest.setOrderId(getOrderTabData().getOrder().getId());
                    orderApprovalRequest.setUserId(Tools.getUserId());
                    orderApprovalRequest.setCouponsBatchIndex(getOrderTabData().getCouponBatchIndex());

                    return com.evdeto.backend.OrderBackend.approveOrder(orderApprovalRequest);
                }
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                // A session failure is passed to Handle with the current activity, and the task
                // still ends with null.
                UserSessionNotValidException.Handle(((AppCompatActivity)getActivity()));
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and cancelled again at the
            // start of onPostExecute.
            FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(), "BagFragment::ApproveOrderFreeCharge::onPreExecute").show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OrderApprovalResult orderApprovalResult) {
            super.onPostExecute(orderApprovalResult);
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            // Success needs both a result and a transaction id. Anything else takes the failure
            // branch.
            if (orderApprovalResult != null && orderApprovalResult.getTransactionId() != null) {
                // The order id must be read before cleanOrder clears the order data.
                AppWrapper.getAppWrapper().setOrderIdToCheck(getOrderTabData().getOrder().getId());
                AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();

                try {
                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabManager.getInstance().getTabTypeForIndex(0)));
                    ((HomeActivity)getActivity()).selectTab(TabManager.getInstance().getTabTypeForIndex(Tools.getDefaultTab()));
                } catch (TabTypeForIndexNotFound tabTypeForIndexNotFound) {
                    tabTypeForIndexNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                }

                ((HomeActivity)getActivity()).updateOrderMessage(getResources().getString(R.string.order_wo_norification_sent));

            } else
            {
                // On failure the order is kept and the user goes to the menus tab with an error
                // message, so approval can be tried again.
                try {
                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
                ((HomeActivity)getActivity()).updateOrderMessage(getResources().getString(R.string.order_error_validation_content));

            }
        }
    }

    //CASH CHARGE
    class ApproveOrderCash extends AsyncTask<Void, Void, OrderApprovalResult> {
        /**
         * Prepares and saves the order in the same way as the free approval. Only the request type
         * and the backend call differ, with approval asked for cash payment.
         */
        @Override
        protected OrderApprovalResult doInBackground(Void... params) {

            try {
                if (getOrderTabData().getSelectedBranch() != null) {
                    getOrderTabData().getOrder().setBranchId(getOrderTabData().getSelectedBranch().getId());
                }

                if (getOrderTabData().getOrder().getOrderItems() != null &&
                        getOrderTabData().getOrder().getOrderItems().size() > 0 ) {
                    for (OrderMenuItem omi : getOrderTabData().getOrder().getOrderItems()) {

                        if (omi.getConfiguredMenuItemOrderData() != null && getOrderTabData().getSelectedServingOption() != null) {

                            if (omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions() == null)
                            {
                                omi.getConfiguredMenuItemOrderData().setMenuItemServingOptions(new MenuItemServingOptions());
                            }

                            if (omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() == null)
                            {
                                omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().setSelectedServingOption(new SelectedMenuItemServingOption());
                            }

                            omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().setSelectedServingOptionId(getOrderTabData().getSelectedServingOption().getId());

                        }
                    }
                }

                OrderCreationReply orderCreationReply = OrderBackend.updateOrder(getOrderTabData().getOrder());
                // A null order id in the reply skips the cash approval and returns null.
                if (orderCreationReply.getOrderId() != null) {

                    CashPaymentOrderApprovalRequest cashPaymentOrderApprovalRequest = new CashPaymentOrderApprovalRequest();
                    cashPaymentOrderApprovalRequest.setOrderId(getOrderTabData().getOrder().getId());
                    cashPaymentOrderApprovalRequest.setUserId(Tools.getUserId());
                    cashPaymentOrderApprovalRequest.setCouponsBatchIndex(getOrderTabData().getCouponBatchIndex());

                    // The request carries the local order id, the user id and the coupon batch
                    // index, the same as the free approval.
                    return com.evdeto.backend.OrderBackend.approveCashPaymentOrder(cashPaymentOrderApprovalRequest);
                }
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle(((AppCompatActivity)getActivity()));
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog covers the screen while the cash approval runs, and onPostExecute
            // cancels it.
            FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(), "BagFragment::ApproveOrderFreeCharge::onPreExecute").show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OrderApprovalResult orderApprovalResult) {
            super.onPostExecute(orderApprovalResult);
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            // Handles the result the same way as the free approval: with a transaction id, the
            // order id is kept, the order is cleared and the user goes to the first inner tab and
            // the default tab.
            if (orderApprovalResult != null && orderApprovalResult.getTransactionId() != null) {
                AppWrapper.getAppWrapper().setOrderIdToCheck(getOrderTabData().getOrder().getId());
                AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();

                try {
                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabManager.getInstance().getTabTypeForIndex(0)));
                    ((HomeActivity)getActivity()).selectTab(TabManager.getInstance().getTabTypeForIndex(Tools.getDefaultTab()));
                } catch (TabTypeForIndexNotFound tabTypeForIndexNotFound) {
                    tabTypeForIndexNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                }

                ((HomeActivity)getActivity()).updateOrderMessage(getResources().getString(R.string.order_wo_norification_sent));

            } else
            {
                try {
                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
                ((HomeActivity)getActivity()).updateOrderMessage(getResources().getString(R.string.order_error_validation_content));

            }
        }
    }

    /**
     * Click handler for the load path. It approves right away when the card held in the general
     * app data already covers the price. Otherwise it opens the card dialog so the user can load
     * credit.
     */
    class GoToCardView implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Not a one-time payment. The required balance and load amount come from what
            // updateView last stored in the order data.
            final CreditCardFlowData creditCardFlowData = new CreditCardFlowData();
            creditCardFlowData.setOneTimePayment(false);
            creditCardFlowData.setBusinessId(Tools.getBusinessIdToOrder());
            creditCardFlowData.setRequiredBalanceInCard(AppWrapper.getAppWrapper().getOrderTabData().getRequiredBalanceInCard());
            creditCardFlowData.setRequiredLoadAmount(AppWrapper.getAppWrapper().getOrderTabData().getRequiredLoadAmount());

            // The price is computed again here, with the coupon price taking precedence over the
            // order's final price.
            final double finalPrice = (AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() != null) ? AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() : AppWrapper.getAppWrapper().getOrderTabData().getOrder().getFinalPrice();

            // The balance is re-checked here against the card held in the general app data; a
            // balance that covers the price approves the order.
            if (AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance() != null &&
                    Tools.getLeftAmountFromCard(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance()) >= finalPrice) {

                // ReloadCardAndRecheckAmount stores the fresh card in the general app data, so
                // when this handler runs a second time after a load it can reach this branch. The
                // order tab then jumps to inner index 0.
                new ApproveOrderAction(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId(),
                        AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex(), false, null,
                        new ApproveOrderActionResponseTab(), (BaseActivityAnalytics) getActivity()).run();

                ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER, 0);

            } else{
                // The actions are attached before show(), so both callbacks are in place as soon
                // as the dialog appears.
                final CreditCardDialog creditCardDialog = new CreditCardDialog((BaseActivityAnalytics) getActivity(), creditCardFlowData, null);
                CreditCardActions actions = new CreditCardActions() {
                    @Override
                    public void onBackPressed() {
                        // Going back only closes the dialog. The order and the stored amounts stay
                        // as they are.
                        creditCardDialog.cancel();
                    }

                    @Override
                    public void onPaymentComplete() {

                        // The fragment may be detached by the time the payment finishes, so the
                        // loading dialog is shown only while an activity exists.
                        if (getActivity() != null) {
                            FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(), "").show();
                        }

                        // The dialog is passed along so the reload task can close it and start the
                        // balance check again.
                        new ReloadCardAndRecheckAmount(creditCardDialog).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());


                    }
                };

                creditCardDialog.setActions(actions);

                creditCardDialog.show();


            }

        }

    }

    /**
     * One-time card payment for the exact order price, used instead of loading the prepaid card.
     */
    class GoToCardViewOTP implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final CreditCardFlowData creditCardFlowData = new CreditCardFlowData();
            creditCardFlowData.setOneTimePayment(true);

            final double finalPrice = (AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() != null) ? AppWrapper.getAppWrapper().getOrderTabData().getPriceUpdateByCoupon() : AppWrapper.getAppWrapper().getOrderTabData().getOrder().getFinalPrice();

            // The amount is the price after coupons. The purchase event, order id and coupon batch
            // index are passed so the card flow can settle this specific order.
            creditCardFlowData.setOneTimePaymentAmount(finalPrice);
            creditCardFlowData.setPurchaseEventId(getOrderTabData().getOrder().getPurchaseEventId());
            creditCardFlowData.setOrderId(getOrderTabData().getOrder().getId());
            creditCardFlowData.setCouponBatchIndex(AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex());
            creditCardFlowData.setBusinessId(Tools.getBusinessIdToOrder());

            final CreditCardDialog creditCardDialog = new CreditCardDialog((BaseActivityAnalytics) getActivity(), creditCardFlowData, null);

            CreditCardActions actions = new CreditCardActions() {
                @Override
                public void onBackPressed() {
                    creditCardDialog.cancel();
                }

                @Override
                public void onPaymentComplete() {

                    // No approval request is made here. The dialog is closed, the order id is kept
                    // for checking before cleanOrder clears it, and the user goes to inner index 0
                    // and the default tab.
                    Tools.Log("PaymentTypeDialog", "BeginPaymentForOrder:onPaymentComplete");

                    creditCardDialog.cancel();
                    AppWrapper.getAppWrapper().setOrderIdToCheck(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId());

                    AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();

                    ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER, 0);

                    try {
                        ((HomeActivity)getActivity()).selectTab(TabManager.getInstance().getTabTypeForIndex(Tools.getDefaultTab()));
                    } catch (TabTypeForIndexNotFound tabTypeForIndexNotFound) {
                        tabTypeForIndexNotFound.printStackTrace();
                    } catch (ConfigurationNotInit configurationNotInit) {
                        configurationNotInit.printStackTrace();
                    }

                }

            };

            creditCardDialog.setActions(actions);

            creditCardDialog.show();

        }
    }

    /**
     * Fetches the user's card again after a load completes, using Tools.getBusinessId(), then
     * repeats the GoToCardView check with the new balance.
     */
    class ReloadCardAndRecheckAmount extends AsyncTask<Void, Void, OpenChargeCardInstance> {

        /**
         * May be null. onPostExecute checks for null before closing it and checking again.
         */
        private final CreditCardDialog creditCardDialog;

        public ReloadCardAndRecheckAmount (CreditCardDialog _creditCardDialog)
        {
            creditCardDialog = _creditCardDialog;
        }

        @Override
        protected OpenChargeCardInstance doInBackground(Void... params) {
            // BACKGROUND (10) plus MORE_FAVORABLE (-1) gives priority 9, slightly ahead of plain
            // background threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            try {

                // A server or session failure returns null, and the session case is also passed to
                // Handle.
                return CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(), Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
                UserSessionNotValidException.Handle((AppCompatActivity)getActivity());
            }

            return null;
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance openChargeCardInstances) {
            super.onPostExecute(openChargeCardInstances);
            // The loading dialog is closed only while attached, matching the check made when it
            // was shown.
            if (getActivity() != null) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            }

            // A null card changes nothing and leaves the card dialog open. A fetched card replaces
            // the one in the general app data, the dialog closes, and onClick(null) runs the check
            // again. The view argument is never read, so null is accepted. That run either
            // approves or opens a new dialog.
            if (openChargeCardInstances != null) {
                AppWrapper.getAppWrapper().getGeneralAppData().setOpenChargeCardInstance(openChargeCardInstances);
                if (creditCardDialog != null)
                {
                    creditCardDialog.cancel();
                    new GoToCardView().onClick(null);
                }

            }

        }
    }

    //region Fragment LifeCycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class. All view setup happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the container adds the view itself. updateView(view)
        // follows because getView() is still null at this point.
        View view = inflater.inflate(R.layout.order_tab_payment, container, false);

        updateView(view);

        return view;

    }
    //endregion

    protected Double getPriceForOrderAfterCouponsDiscount(){
        // The coupon price wins when present. For example, a coupon price of 8.0 with a final
        // price of 10.0 gives 8.0, and no coupon price gives 10.0.
        return getOrderTabData().getPriceUpdateByCoupon() != null ? getOrderTabData().getPriceUpdateByCoupon() : getOrderTabData().getOrder().getFinalPrice() ;

    }

    protected BusinessAppConfiguration getBusinessAppConfiguration () {
        // The app-wide configuration is the default. A configuration held in the order data
        // replaces it, and the result is null when neither is set.
        BusinessAppConfiguration businessAppConfiguration = AppWrapper.getAppWrapper().getBusinessAppConfiguration();
        if (getOrderTabData().getBusinessAppConfiguration() != null) {

            businessAppConfiguration = getOrderTabData().getBusinessAppConfiguration();

        }
        return businessAppConfiguration;
    }

    /**
     * The hardware back button goes to the bag inner tab. It returns false every time, whether or
     * not that navigation succeeded.
     */
    @Override
    public boolean onBackPressed() {

        try {
            ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
        } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
            indexForTabTypeNotFound.printStackTrace();
        } catch (ConfigurationNotInit configurationNotInit) {
            configurationNotInit.printStackTrace();
        }

        return false;
    }
}
