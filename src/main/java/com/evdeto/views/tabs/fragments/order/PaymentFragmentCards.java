/*
 * Builds the payment step of the order flow. It fills in the header, branch, serving option and
 * total, then sets up a prepaid-card section and a one-time credit card section. Which section
 * shows, and what its action does, depends on business configuration flags and on the order price
 * after coupons. All order state is read from, and partly written back to, the app-wide
 * OrderTabData. Actions either start approval tasks on the app's cached thread pool, open a card
 * screen, or approve the order and then move the ORDER tab to its MENUS or BAG page.
 */
package com.evdeto.views.tabs.fragments.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.TextViewFont;
import com.evdeto.views.tabs.actions.ApproveOrderAction;
import com.evdeto.views.tabs.actions.responses.ApproveOrderActionResponseTab;
import com.evdeto.views.tabs.design.SumLine;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class PaymentFragmentCards extends PaymentFragment {

    /**
     * Fragments keep a public no-argument constructor so the system can recreate them; use
     * newInstance for configured instances.
     */
    public PaymentFragmentCards() {
    }

    /**
     * Reads the title through the application's resources rather than the fragment's, so it works
     * as a static call before any fragment is attached.
     */
    public static String getName() {
        return AppWrapper.getAppWrapper().getResources().getString(R.string.order_tab_title);
    }

    /**
     * Order state belongs to the application, not this fragment, so values set by other screens
     * show up on the next updateView.
     */
    private OrderTabData getOrderTabData() {
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    public static PaymentFragmentCards newInstance() {
        PaymentFragmentCards fragmentFirst = new PaymentFragmentCards();
        // Sets the inherited flag before the fragment is attached or shown.
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void updateView(View v) {
        // A detached fragment has no activity, and getResources() would throw, so updates made
        // while detached are dropped.
        if (!isAdded()) {
            return;
        }
        // The inner header's back button returns the ORDER tab to its BAG page.
        v.findViewById(R.id.order_tab_payment_ugly_inner_header).findViewById(R.id.order_tab_inner_header_back).setVisibility(View.VISIBLE);
        v.findViewById(R.id.order_tab_payment_ugly_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lookup exceptions are only printed, so a tap does nothing if the tab
                // configuration is not ready.
                try {
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
            }
        });
        // INVISIBLE rather than GONE keeps the cart slot's space, so the title stays in place.
        v.findViewById(R.id.order_tab_payment_ugly_inner_header).findViewById(R.id.order_tab_inner_header_cart).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.order_tab_payment_ugly_inner_header).findViewById(R.id.order_tab_inner_header_title).setVisibility(View.VISIBLE);
        ((TextViewFont) v.findViewById(R.id.order_tab_payment_ugly_inner_header).findViewById(R.id.order_tab_inner_header_title)).setText(R.string.payment_title);

        // A missing price counts as zero, which sends prepayment down the free path and hides the
        // one-time payment section.
        Double finalPrice = getPriceForOrderAfterCouponsDiscount();
        if (finalPrice == null) {
            finalPrice = 0.0;
        }
        // Balance still left on the open charge card for the business being ordered from; it
        // decides between topping up and paying directly.
        Double leftAmountOnCard = Tools.getLeftAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()));
        if (getOrderTabData().getSelectedBranch() != null) {
            ((TextViewFont) v.findViewById(R.id.order_tab_payment_ugly_branch_name)).setText(getOrderTabData().getSelectedBranch().getName());
        } else {
            ((TextViewFont) v.findViewById(R.id.order_tab_payment_ugly_branch_name)).setText("");
        }
        if (getOrderTabData().getSelectedServingOption() != null) {
            ((TextViewFont) v.findViewById(R.id.order_tab_payment_ugly_so_name)).setText(getOrderTabData().getSelectedServingOption().getServingOptionTag());
        } else {
            ((TextViewFont) v.findViewById(R.id.order_tab_payment_ugly_so_name)).setText("");
        }

        if (getOrderTabData().getOrder() != null) {
            SumLine sl = (SumLine) v.findViewById(R.id.order_tab_payment_ugly_sum);
            sl.updateName(getResources().getString(R.string.order_tab_bag_total));
            // "%2.2f" gives two decimals with a minimum width of two, so 12.5 shows as "12.50".
            sl.updateSum(String.format("%2.2f", finalPrice));
        }

        boolean usePurchase = getBusinessAppConfiguration().getPrePaymentEnabled();
        boolean useOtp = getBusinessAppConfiguration().getOneTimePaymentEnabled();

        // prepayment
        View ppContainer = v.findViewById(R.id.order_tab_payment_ugly_header_card_pp);
        ButtonWText prePaymentHeader = (ButtonWText) v.findViewById(R.id.order_tab_payment_ugly_prepayment_header);
        ButtonWText prePaymentAction = (ButtonWText) v.findViewById(R.id.order_tab_payment_ugly_prepayment_action);

        //OTP
        View otpContainer = v.findViewById(R.id.order_tab_payment_ugly_card_otp);
        ButtonWText otpHeader = (ButtonWText) v.findViewById(R.id.order_tab_payment_ugly_cc_header);
        ButtonWText otpAction = (ButtonWText) v.findViewById(R.id.order_tab_payment_ugly_cc_action);
        // Cash stays off unless the configuration exists and its flag is non-null and true.
        boolean cashPayment = false;
        if (this.getBusinessAppConfiguration() != null) {
            cashPayment = this.getBusinessAppConfiguration().getHasCashPayments() != null && this.getBusinessAppConfiguration().getHasCashPayments();
        }
        // Cash payment takes priority over prepayment: the prepayment header is relabelled as a
        // plain approve button and the action starts cash approval.
        if (cashPayment) {
            prePaymentHeader.setVisibility(View.VISIBLE);
            prePaymentHeader.setEnabled(true);
            prePaymentHeader.hideIcon();
            prePaymentHeader.getFirstLine().setText(R.string.order_approve);
            prePaymentHeader.getSecondLine().setTextWithCD(null);
            prePaymentAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PaymentFragmentCards.ApproveOrderCash().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                }
            });
        } else {
            if (usePurchase) {
                prePaymentHeader.setVisibility(View.VISIBLE);
                prePaymentAction.setVisibility(View.VISIBLE);
                prePaymentHeader.setEnabled(true);
                prePaymentAction.setEnabled(true);
                // Prices within 0.0001 of zero count as free, so a rounding leftover such as
                // 0.00005 still gets a plain approve action.
                if (Math.abs(finalPrice) < 0.0001) { //free
                    prePaymentHeader.hideIcon();
                    prePaymentHeader.getFirstLine().setText(R.string.order_approve);
                    prePaymentHeader.getSecondLine().setTextWithCD(null);
                    prePaymentAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new PaymentFragmentCards.ApproveOrderFreeCharge().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                        }
                    });
                    prePaymentAction.getFirstLine().setTextWithCD(R.string.order_approve);
                    prePaymentAction.getSecondLine().setTextWithCD(null);
                } else {
                    prePaymentHeader.showIcon();
                    // If the balance is short, the gap is stored in the shared order data before
                    // the card-view handler is attached. With a price of 50 and 30 left,
                    // requiredBalance is 20, and the load amount is derived from the card for that
                    // 20.
                    if (leftAmountOnCard < finalPrice) {
                        double requiredBalance = finalPrice - leftAmountOnCard;
                        prePaymentHeader.getFirstLine().setTextWithCD(R.string.prepayment_title);
                        prePaymentHeader.getSecondLine().setTextWithCD(String.format(getResources().getString(R.string.pos_credit_left), Tools.getCurrency(), Tools.getLeftAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()))));
                        prePaymentAction.getFirstLine().setTextWithCD(R.string.pay_w_prepayment);
                        prePaymentAction.getSecondLine().setTextWithCD(Tools.getBuyCreditTextFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()), requiredBalance));
                        getOrderTabData().setRequiredBalanceInCard(requiredBalance);
                        getOrderTabData().setRequiredLoadAmount(Tools.calcRequiredLoadAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()), requiredBalance));
                        prePaymentAction.setOnClickListener(new GoToCardView());
                    } else {
                        // The receipt price prefers the coupon-adjusted price. Otherwise it is the
                        // order's final price minus its discount, with a null discount counting as
                        // 0, so 100 with a 15 discount shows 85.
                        Double receiptPrice = getOrderTabData().getReceiptPriceUpdatedByCoupons() != null ? getOrderTabData().getReceiptPriceUpdatedByCoupons() : (getOrderTabData().getOrder().getFinalPrice() - (getOrderTabData().getOrder().getFinalDiscountAmount() != null ? getOrderTabData().getOrder().getFinalDiscountAmount() : 0));
                        prePaymentHeader.getFirstLine().setTextWithCD(R.string.prepayment_title);
                        prePaymentHeader.getSecondLine().setTextWithCD(String.format(getResources().getString(R.string.pos_credit_left), Tools.getCurrency(), Tools.getLeftAmountFromCard(getOrderTabData().getOpenChargeCardInstance(Tools.getBusinessIdToOrder()))));
                        prePaymentAction.getFirstLine().setTextWithCD(R.string.pay_w_prepayment);
                        prePaymentAction.getSecondLine().setTextWithCD(String.format(getResources().getString(R.string.pos_charge_at_receipt), Tools.getCurrency(), receiptPrice));
                        prePaymentAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The approval action is invoked with run() inside the click
                                // handler, and the tab then moves to MENUS whatever the outcome;
                                // lookup failures are only printed.
                                new ApproveOrderAction(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId(), AppWrapper.getAppWrapper().getOrderTabData().getCouponBatchIndex(), false, null, new ApproveOrderActionResponseTab(), (BaseActivityAnalytics) getActivity()).run();
                                try {
                                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                    indexForTabTypeNotFound.printStackTrace();
                                } catch (ConfigurationNotInit configurationNotInit) {
                                    configurationNotInit.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } else {
                // With prepayment disabled and no cash option, the whole prepayment block,
                // container included, is removed from the layout.
                prePaymentHeader.setVisibility(View.GONE);
                prePaymentAction.setVisibility(View.GONE);
                ppContainer.setVisibility(View.GONE);
            }
        }
        // The one-time payment views are reset first, so each call ends with them either fully
        // shown or GONE.
        otpHeader.setVisibility(View.INVISIBLE);
        otpAction.setVisibility(View.INVISIBLE);
        otpContainer.setVisibility(View.INVISIBLE);
        // The one-time card option appears only when it is enabled and the price is strictly
        // positive.
        if (useOtp && finalPrice > 0) {
            otpHeader.setVisibility(View.VISIBLE);
            otpAction.setVisibility(View.VISIBLE);
            otpContainer.setVisibility(View.VISIBLE);
            otpHeader.setEnabled(true);
            otpAction.setEnabled(true);
            otpHeader.getFirstLine().setTextWithCD(R.string.payment_type_dialog_otp_title);
            otpHeader.getSecondLine().setTextWithCD(null);
            otpAction.getFirstLine().setTextWithCD(R.string.pay_w_creditcard);
            otpAction.getSecondLine().setTextWithCD(null);
            // The price is checked again with the 0.0001 tolerance, so a positive price up to
            // 0.0001 approves as free instead of opening the card screen.
            if (this.getPriceForOrderAfterCouponsDiscount() > 0.0001) {
                otpAction.setOnClickListener(new GoToCardViewOTP());
            } else {
                otpAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PaymentFragmentCards.ApproveOrderFreeCharge().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                    }
                });
            }
        } else {
            otpHeader.setVisibility(View.GONE);
            otpAction.setVisibility(View.GONE);
            otpContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.order_tab_payment_ugly, container, false);
        // Views are filled once at creation; later changes to order data show only when updateView
        // is called again.
        updateView(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing beyond the base class's setup happens at creation; the view is built in
        // onCreateView.
        super.onCreate(savedInstanceState);
    }
}
