/*
 * Shows the order being built as a RecyclerView of item, discount and upsale rows, framed by an
 * order header row (branch, serving option, address) and a totals footer row with the coupon
 * picker, and decides whether and how the user may pay. All order state lives in the app-wide
 * OrderTabData, which every task and callback here reads and writes. A full refresh starts
 * GetBranches, which starts LoadServingOption, which posts the order with UpdateOrder;
 * UpdateOrder's success starts GetRelevantUpsales and BeginPaymentForOrder, and both redraw
 * through updateView(view, true). Tapping pay waits for coupon loading and for in-flight tasks,
 * which static counters track, then refetches the order with GetOrderFinal. finishEnablePay then
 * checks branch, serving option and the user's distance before opening the payment tab or a
 * payment-type choice.
 */
package com.evdeto.views.tabs.fragments.order;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.data.BranchComparator;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.CouponsBatchView;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.OrderLogic;
import com.evdeto.logic.menu.OrderMenuItemLogic;
import com.evdeto.model.Branch;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.DiscountItem;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.OrderValidationResult;
import com.evdeto.model.order.OrderValidationResultEnum;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.model.order.ServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.model.order.Upsale;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.views.tabs.design.OrderBagTotal;
import com.evdeto.views.tabs.design.OrderHeader;
import com.evdeto.views.tabs.design.OrderHeaderHolder;
import com.evdeto.views.tabs.design.OrderTabBagItem;
import com.evdeto.views.tabs.design.PaymentTypeDialog;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The header and footer rows are single views owned by the fragment, and each adapter that
 * updateView builds reuses them, so their state carries over between refreshes.
 */
public class BagFragment extends FragmentWTab {

    /**
     * Taken from the footer in onCreateView. initCoupons hides it, and BeginPaymentForOrder hides
     * it and then initializes it from the order's purchase event, with
     * MyCouponsBatchSelectedCallback as the receiver of the choice.
     */
    private CouponsBatchView couponsBatchView;

    /**
     * Index of the coupon batch the user picked, or null when none is picked;
     * ApproveOrderFreeCharge sends it with the approval request.
     */
    private Integer couponsBatchIndex;
    /**
     * When non-null, replaces the order's final price on the pay button. A value below 0.0001
     * means the coupons cover the whole price, and finishEnablePay then opens the payment tab
     * without asking for a payment type.
     */
    private Double priceUpdatedByCoupons;
    /**
     * Stored and mirrored into OrderTabData by the coupon callback, but not read anywhere else in
     * this class.
     */
    private Double receiptPriceUpdatedByCoupons;
    /**
     * Set when pay is tapped while the coupon view is still initializing. onNoCouponsBatchSelected
     * clears it and replays the click; onCouponsBatchSelected clears it without replaying.
     */
    private boolean enablePayClickedWaitingForCoupons;

    /**
     * Server verdicts keyed by menu item id, written through BagAdapter_RV.updateValidation from
     * the reply loop in updateOrderPrice and read while binding rows. It lives on the fragment,
     * not the adapter, so entries survive the adapter being rebuilt; it is cleared only when that
     * reply loop ends with no problem flagged.
     */
    private final HashMap<String, OrderValidationResultEnum> validationFromServer =
            new HashMap<>();

    /**
     * Replaced with a new instance on every updateView that finds items; tasks and the reply loop
     * null-check it because it stays null until the first non-empty bag.
     */
    private BagAdapter_RV orderTabBagItemAdapter;

    private OrderHeader orderHeader;

    private OrderBagTotal orderBagTotal;

    /**
     * Type tags stored in BagItemRef.type; onBindViewHolder compares them with equals to choose
     * how a row is drawn, so each constructor must set exactly one of them.
     */
    private final String DiscountItemStr = "DiscountItem";
    private final String OrderMenuItemStr = "OrderMenutItem";
    private final String UpsaleStr = "Upsale";

    /**
     * Filled by LoadCardForPercentage; while null, the percentage passed to PaymentTypeDialog
     * stays 0.
     */
    private OpenChargeCardInstance openChargeCardInstance;

    /**
     * finishLoadData is set as soon as the task is queued, before any branch data has arrived.
     */
    @Override
    public void loadData() {
        new GetBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                Tools.getBusinessIdToOrder());

        finishLoadData = true;
    }

    @Override
    public void layoutReady() {
        updateView(getView());
    }

    /**
     * Runs whatever the user answered: the view is redrawn, which restarts the loading chain, and
     * the user location is posted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        updateView();
        Tools.postUserLocation((AppCompatActivity)getActivity());
    }

    /**
     * Returns to the menus inner tab and resets any coupon choice; it returns false on every path,
     * including when the tab index cannot be resolved and only a stack trace is printed.
     */
    @Override
    public boolean onBackPressed() {
        try {
            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                    OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));

            initCoupons();
        } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
            indexForTabTypeNotFound.printStackTrace();
        } catch (ConfigurationNotInit configurationNotInit) {
            configurationNotInit.printStackTrace();
        }
        return false;
    }

    /**
     * The single shared order state; tasks write into it from their callbacks, so every read here
     * sees the latest value rather than a copy taken earlier.
     */
    private OrderTabData getOrderTabData() {
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    public static String getName() {
        return AppWrapper.getAppWrapper().getResources().getString(R.string.order_tab_title);
    }

    /**
     * hideHeaderState is an inherited flag that the base class reads; here it is always set to
     * true.
     */
    public static BagFragment newInstance() {
        BagFragment fragmentFirst = new BagFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only inflates the layout and builds the header and footer views; neither is added to the
     * layout here, because the adapter later returns them as its first and last rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.order_tab_bag, container, false);
        View header = view.findViewById(R.id.order_tab_bag_inner_header);
        header.findViewById(R.id.order_tab_inner_header_back).setVisibility(View.INVISIBLE);

        RecyclerView itemDetailsList = (RecyclerView) view.findViewById(R.id.order_tab_item_details_ll);

        // set order details.
        orderHeader = new OrderHeader(getContext());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        orderHeader.setLayoutParams(lp);
        // The header is filled from OrderTabData for the business now being ordered from, before
        // any branch or serving option list has loaded.
        orderHeader.initWithData(getOrderTabData().getOrderHeaderData(Tools.getBusinessIdToOrder()));

        // The address card starts hidden; LoadServingOption hides it again after it refills the
        // serving options.
        orderHeader.getAddressCard().setVisibility(View.GONE);

        orderBagTotal = new OrderBagTotal(getContext());
        RecyclerView.LayoutParams lpBagTotal = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        orderBagTotal.setLayoutParams(lpBagTotal);


        // The coupon view comes from the footer, so it exists only after orderBagTotal has been
        // constructed.
        couponsBatchView = orderBagTotal.getCouponBatchView();

        return view;
    }

    /**
     * Walks every component's options and keeps those whose id is in that component's chosen list,
     * joining their titles with ", ". For example, chosen options titled Cheese and Olives give
     * "Cheese, Olives"; with nothing chosen the result stays null and the row shows no options
     * text.
     */
    private String getOptionStr(OrderMenuItem orderMenuItem) {
        String ret = null;

        for(OrderItemComponent ordedItemComponent : orderMenuItem.getConfiguredMenuItemOrderData().getOrderItemComponents()) {
            for (OrderItemComponentOption orderItemComponentOption : ordedItemComponent.getComponentOptions()) {
                if(ordedItemComponent.getChosenOrderItemComponentOptions() != null &&
                        ordedItemComponent.getChosenOrderItemComponentOptions().contains(orderItemComponentOption.getId())) {
                    if (ret == null)
                        ret = orderItemComponentOption.getTitle();
                    else
                        ret+= ", " + orderItemComponentOption.getTitle();
                }
            }
        }

        return ret;
    }

    /**
     * Returns a size name only while some serving option is selected for the whole order. It scans
     * every size of every serving option on the item and keeps the name of the last size whose
     * menu size id equals the item's selected size id, so null means no size matched.
     */
    private String getSizeStr(OrderMenuItem orderMenuItem) {
        String ret = null;

        if(getOrderTabData().getSelectedServingOption() != null) {
            getOrderTabData().getSelectedServingOption().getId();

            for(OrderItemServingOption orderItemServingOption : orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getServingOptions()) {
                for(SizeOption sizeOption : orderItemServingOption.getSizeOptions()) {
                    if(sizeOption.getMenuSizeId().equals(orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId())) {
                        ret = sizeOption.getMenuSizeRef().getName();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Redraws the pay button and totals, then applies local and server validation. It returns at
     * once when there is no view or the fragment is detached, because it is also called from task
     * callbacks that can arrive after the fragment has left.
     */
    private void updateOrderPrice(View v) {
        if(v == null || !isAdded())
            return;

        // The final price is computed locally with the inner POS menu id when the server has not
        // supplied one, before it is read below.
        if(getOrderTabData().getOrder().getFinalPrice() == null) {
            OrderLogic.getInstance().getPrice(getOrderTabData().getOrder(),
                    getOrderTabData().getPosInnerMenuId(), false);
        }

        // A coupon price takes precedence: with a final price of 40.00 and priceUpdatedByCoupons
        // of 25.00, the button and the totals show 25.00.
        double orderPrice = (priceUpdatedByCoupons != null) ?
                priceUpdatedByCoupons :
                getOrderTabData().getOrder().getFinalPrice();
        Double sumValue = orderPrice;

        Double tax = getOrderTabData().getOrder().getFinalTax();
        Double taxSum = null;

        // taxSum is the server final price minus the tax, with no coupon applied; for example,
        // 50.00 with 7.50 tax gives 42.50. When tax is null both are passed to the footer as null.
        if(tax != null) {
            taxSum = getOrderTabData().getOrder().getFinalPrice()
                    - getOrderTabData().getOrder().getFinalTax();
        }

        // Prices at or below 0.0001 count as free, so rounding noise does not show a charge.
        // Otherwise "%2.2f" prints two decimals after the label and currency, so 12.5 becomes
        // "12.50".
        if (orderPrice > 0.0001) {
            ((TextViewFont) v.findViewById(R.id.order_tab_bag_pay)).setText(
                    String.format(getResources().getString(R.string.order_tab_bag_pay) + " " + Tools.getCurrency() + "%2.2f", orderPrice));
        } else {
            ((TextViewFont) v.findViewById(R.id.order_tab_bag_pay)).setText(
                    R.string.order_tab_bag_free);
        }

        // With cash payments on, this overwrites the label set just above with the free-order
        // string whatever the price.
        if (getBusinessAppConfiguration() != null &&
                getBusinessAppConfiguration().getHasCashPayments() != null &&
                getBusinessAppConfiguration().getHasCashPayments()) {
            ((TextViewFont) v.findViewById(R.id.order_tab_bag_pay)).setText(
                    R.string.order_tab_bag_free);
        }

        // The footer shows the total as an estimate when cash payments are on and
        // isEstimatePayment is true or missing; a null value counts as true here.
        if (getBusinessAppConfiguration() != null &&
                getBusinessAppConfiguration().getHasCashPayments() != null &&
                getBusinessAppConfiguration().getHasCashPayments() &&
                (getBusinessAppConfiguration().getIsEstimatePayment() == null ||
                        getBusinessAppConfiguration().getIsEstimatePayment())) {
            orderBagTotal.setIsEstimatePayment(true);
        } else  {
            orderBagTotal.setIsEstimatePayment(false);
        }

        orderBagTotal.setSums(sumValue, tax, taxSum,
                getOrderTabData().getOrder().getDeliveryPrice());
        // validateOrderItems also recomputes the price with the selected branch's POS menu, so the
        // local validation result and the price stay in step.
        updateValidation(validateOrderItems());
        // Runs only after an UpdateOrder reply has been stored. problem starts true and only OK or
        // VALIDATION_WARNING set it to false, which also enables pay. The loop breaks at the first
        // result while problem is still true, so an error in the first result stops it; once an OK
        // or warning has been seen, later error results still disable pay, but the loop keeps
        // going.
        if (getOrderTabData().getOrderCreationReply() != null) {
            boolean problem = true;
            for (OrderValidationResult orderValidationResult : getOrderTabData().getOrderCreationReply().getOrderValidationResults()) {
                String itemId = orderValidationResult.getItemId();
                OrderValidationResultEnum status = OrderValidationResultEnum.fromInt(orderValidationResult.getOrderValidationResult());
                switch (status) {
                    case OK:
                        problem = false;
                        enablePay(v);
                        break;
                    case VALIDATION_ERROR:
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    case VALIDATION_WARNING:
                        problem = false;
                        enablePay(v);
                        break;
                    // Item-level errors are also handed to the adapter, which stores them by menu
                    // item id and redraws so the affected row shows the reason.
                    case UNAVAILABLE_ITEM_FOR_BRANCH:
                        if (orderTabBagItemAdapter != null) {
                            orderTabBagItemAdapter.updateValidation(
                                    OrderValidationResultEnum.UNAVAILABLE_ITEM_FOR_BRANCH, itemId);
                        }
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    case UNAVAILABLE_SIZE_FOR_ITEM:
                        if (orderTabBagItemAdapter != null) {
                            orderTabBagItemAdapter.updateValidation(
                                    OrderValidationResultEnum.UNAVAILABLE_SIZE_FOR_ITEM, itemId);
                        }
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    case UNAVAILABLE_SERVING_OPTION_FOR_ITEM:
                        if (orderTabBagItemAdapter != null) {
                            orderTabBagItemAdapter.updateValidation(
                                    OrderValidationResultEnum.UNAVAILABLE_SERVING_OPTION_FOR_ITEM, itemId);
                        }
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    case UNDER_ITEM_OPTION_MINIMUM_LIMIT:
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    case UNAVAILABLE_OPTION_IN_BRANCH:
                        if (orderTabBagItemAdapter != null) {
                            orderTabBagItemAdapter.updateValidation(
                                    OrderValidationResultEnum.UNAVAILABLE_OPTION_IN_BRANCH,
                                    itemId);
                        }
                        disablePay(getString(R.string.order_tab_bag_free), v);
                        break;
                    // A limit on the number of orders and a purchase-event amount limit both show
                    // the same over-amount message on the pay button.
                    case TOO_MANY_ORDERS_FOR_USER:
                        disablePay(getResources().getString(
                                R.string.order_not_available_over_amount), v);
                        break;
                    case PASSED_PURCHASE_EVENT_AMOUNT_LIMIT:
                        disablePay(getResources().getString(
                                R.string.order_not_available_over_amount), v);
                        break;
                    case USER_BLACK_LISTED:
                        disablePay(getResources().getString(
                                R.string.card_blocked_title), v);
                        break;
                }

                if (problem)
                    break;
            }

            // Each delivery-related result that carries availability sets the footer warning in
            // turn, so when several do, the last one is what remains shown.
            if(getOrderTabData().getOrderCreationReply() != null &&
                    getOrderTabData().getOrderCreationReply().getOrderValidationResults() != null &&
                    getOrderTabData().getOrderCreationReply().getOrderValidationResults().size() > 0) {
                for (OrderValidationResult ovr : getOrderTabData().getOrderCreationReply().getOrderValidationResults()) {
                    if(ovr.isDeliveryRelatedProblem() && ovr.getDeliveryAvailability() != null) {
                        String warning = ovr.getDeliveryAvailability().getResourceString(getContext());

                        if(orderBagTotal != null)
                            orderBagTotal.setDeliveryWarning(warning);
                    }
                }
            }

            // The server's per-item marks are dropped only when the reply loop ended without a
            // problem flagged, so rows stop showing server errors after a clean reply.
            if (!problem)
                validationFromServer.clear();
        }
    }

    /**
     * Logs the fields of any item that lacks configured data, then runs OrderLogic's approval
     * check over the order, the branch list and the id-to-menu-item map, and recomputes the order
     * price before returning the check's result.
     */
    private ArrayList<LogicValidation> validateOrderItems() {

        if(getOrderTabData().getOrder() != null && getOrderTabData().getOrder().getOrderItems() != null && getOrderTabData().getOrder().getOrderItems().size() > 0) {
            for(OrderMenuItem omi : getOrderTabData().getOrder().getOrderItems()) {
                if(omi.getConfiguredMenuItemOrderData() == null) {
                    Tools.Log("validateOrderItems", "" + omi.getId());
                    Tools.Log("validateOrderItems", "" + omi.getRemark());
                    Tools.Log("validateOrderItems", "" + omi.getCount());
                    Tools.Log("validateOrderItems", "" + omi.getIsIncludedInOrder());
                    Tools.Log("validateOrderItems", "" + omi.getPrice());
                }
            }
        }

        ArrayList<LogicValidation> ret = OrderLogic.getInstance().isApproved(getOrderTabData().getOrder(),
                getOrderTabData().getBranches(Tools.getBusinessIdToOrder()),
                getOrderTabData().getMenuItemToId(Tools.getBusinessIdToOrder()));

        // The price is recomputed with the selected branch's inner POS menu id, or with null when
        // no branch is selected yet.
        OrderLogic.getInstance().getPrice(getOrderTabData().getOrder(),
                getOrderTabData().getSelectedBranch() != null ?
                        getOrderTabData().getSelectedBranch().getInnerPosMenuId() : null,
                false);

        return ret;
    }

    private void updateValidation(List<LogicValidation> validations) {
        for (LogicValidation logicValidation : validations) {
            if (Tools.isStringEmpty(logicValidation.getItemId())) {
                if (logicValidation.getStatus() != ILogicStatus.OK) {
                }
            } else {
                for (OrderMenuItem orderMenuItem : getOrderTabData().getOrder().getOrderItems()) {
                    if (orderMenuItem.getConfiguredMenuItemOrderData()!= null &&
                            orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemId().equals(logicValidation.getItemId())) {
                    }
                }
            }
        }
    }

    /**
     * True only when no UpdateOrder, GetOrder, BeginPaymentForOrder or GetRelevantUpsales is in
     * flight. Each counter is raised in the task's constructor and lowered in onPostExecute, and
     * WaitForUpdatesToFinish polls this method from a background thread.
     */
    private boolean checkRefCountsZero() {
        Tools.Log("checkRefCountsZero", "UpdateOrder" + UpdateOrder.getRefCount());
        Tools.Log("checkRefCountsZero", "GetOrder" + GetOrder.getRefCount());
        Tools.Log("checkRefCountsZero", "BeginPaymentForOrder" + BeginPaymentForOrder.getRefCount());
        Tools.Log("checkRefCountsZero", "GetRelevantUpsales" + GetRelevantUpsales.getRefCount());

        return UpdateOrder.getRefCount() == 0 &&
                GetOrder.getRefCount() == 0 &&
                BeginPaymentForOrder.getRefCount() == 0 &&
                GetRelevantUpsales.getRefCount() == 0;
    }

    /**
     * Runs after GetOrderFinal has refreshed the order. It disables the pay button and shows the
     * "enable pay" loader, then tries, in order: an empty bag, a missing branch, a missing serving
     * option, the pickup location check, delivery errors, a coupon-covered order, and finally
     * routing by payment configuration. Most branches cancel the loader themselves; the location
     * branch leaves it for the location listener.
     */
    private void finishEnablePay() {
        // v here is the pay button itself, not the fragment's root view.
        View v = getView().findViewById(R.id.order_tab_bag_pay);
        v.setEnabled(false);
        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").show();
        Double percentage = 0d;

        if (openChargeCardInstance != null) {
            // The share of the charge card's value above its price. For example, a card worth 120
            // bought for 100 gives 100 × 20 / 120 ≈ 16.67, which PaymentTypeDialog receives.
            percentage = (double) (
                    100.0F * (openChargeCardInstance.getChargeCard().getCardAmount().getAmount() - openChargeCardInstance.getChargeCard().getPrice().getAmount()) / openChargeCardInstance.getChargeCard().getCardAmount().getAmount());
        }

        if (getOrderTabData().getOrder() != null && getOrderTabData().getOrder().getOrderItems() != null && getOrderTabData().getOrder().getOrderItems().size() != 0){

            boolean deliveryError = false;

            // deliveryError is true if any stored server result is delivery-related; it is checked
            // only after the branch, serving option and location branches.
            if(getOrderTabData().getOrderCreationReply() != null &&
                    getOrderTabData().getOrderCreationReply().getOrderValidationResults() != null &&
                    getOrderTabData().getOrderCreationReply().getOrderValidationResults().size() > 0) {
                for (OrderValidationResult ovr : getOrderTabData().getOrderCreationReply().getOrderValidationResults()) {
                    if(ovr.isDeliveryRelatedProblem()) {
                        deliveryError = true;
                    }
                }
            }

            // Without a branch, the header's branch spinner opens so the user can pick one, and
            // pay becomes available again.
            if (getOrderTabData().getSelectedBranch() == null) {
                orderHeader.openBranchSpinner();
                v.setEnabled(true);

                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
            } else if (getOrderTabData().getSelectedServingOption() == null) {
                WLDialog wlDialog = new WLDialog((AppCompatActivity) getActivity(),
                        R.style.PauseDialog);
                wlDialog.setTitle(getString(R.string.order_not_available_title));
                wlDialog.setMessage(getString(R.string.order_not_available_serving_option_null));
                wlDialog.setCancelable(true);
                wlDialog.setCanceledOnTouchOutside(true);
                wlDialog.show();

                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                v.setEnabled(true);
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
            } else if(getOrderTabData().getSelectedServingOption().getNeedsAddress() == null ||
                    (!getOrderTabData().getSelectedServingOption().getNeedsAddress() &&
                            getResources().getBoolean(R.bool.CheckBranchRadius))) {
                // Only an explicit false from getIsOpen blocks the order; a null value lets the
                // order go on to the location check.
                if (getOrderTabData().getSelectedBranch().getIsOpen() != null && !getOrderTabData().getSelectedBranch().getIsOpen()) {
                    WLDialog dialog = new WLDialog((AppCompatActivity) getActivity(), R.style.PauseDialog);
                    dialog.setTitle("");
                    dialog.setMessage(getResources().getString(R.string.order_branch_not_valid_close_content));
                    Tools.setDimToDialog(dialog);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                    v.setEnabled(true);
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
                } else if(getActivity() != null) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        PermissionsManager permissionsManager = PermissionsManager.getInstance();
                        // Without fine-location permission a rationale dialog is shown and the
                        // flow stops here; onRequestPermissionsResult later redraws the view.
                        if (!permissionsManager.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                            PermissionDialogST.getInstance().
                                    displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION,
                                            (BaseActivityAnalytics) getActivity(),
                                            getActivity().findViewById(R.id.home_main_bar),
                                            R.string.permission_explain_gps_order);
                            v.setEnabled(true);
                            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
                            return;
                        }

                        // Both the GPS and the network providers are off, so no fix can be
                        // obtained; the user is told and the flow stops.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            WLDialog dialog = new WLDialog((AppCompatActivity) getActivity(), R.style.PauseDialog);
                            dialog.setTitle(R.string.order_not_available_title);
                            dialog.setMessage(getString(R.string.order_branch_not_valid_gps_distance_content));
                            Tools.setDimToDialog(dialog);
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                            v.setEnabled(true);
                            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
                            return;
                        }

                        // The last known fix is taken from GPS first, then from the passive
                        // provider; the network provider is used only for fresh requests below.
                        Location loc = null;

                        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }

                        if(loc == null) {
                            if(locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                                loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            }
                        }

                        if (loc != null) {
                            // From API 17 on, the fix's age is measured against elapsed realtime,
                            // in seconds; a fix taken 150 s ago is refreshed, one taken 30 s ago
                            // is passed straight to the listener.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                double diff = Math.abs(SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1E9;
                                // a last known location older than two minutes is refreshed first
                                if (diff > 120.0) {
                                    // One listener instance is registered with both providers; its
                                    // first flag makes only the earliest fix act.
                                    LocationListenerForApproveOrder locationApprover = new LocationListenerForApproveOrder();
                                    if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationApprover, null);
                                    }
                                    if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationApprover, null);
                                    }
                                } else {
                                    new LocationListenerForApproveOrder().onLocationChanged(loc);
                                }
                            } else {

                                // Below API 17 a fix's age cannot be measured this way, so a fresh
                                // single update is always requested.
                                LocationListenerForApproveOrder locationApprover = new LocationListenerForApproveOrder();
                                if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationApprover, null);
                                }
                                if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationApprover, null);
                                }
                            }
                        } else {
                            LocationListenerForApproveOrder locationApprover = new LocationListenerForApproveOrder();
                            if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationApprover, null);
                            }
                            if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationApprover, null);
                            }
                        }
                    }
                }
            } else if(deliveryError){

                // The dialog shows the message of the first delivery-related result, and the
                // method returns at once.
                for(OrderValidationResult ovr : getOrderTabData().getOrderCreationReply().getOrderValidationResults()) {
                    if (ovr.isDeliveryRelatedProblem()) {
                        WLDialog dialog = new WLDialog((AppCompatActivity) getActivity(), R.style.PauseDialog);
                        dialog.setTitle(R.string.order_not_available_title);
                        dialog.setMessage(ovr.getDeliveryResourceString(getContext()));
                        Tools.setDimToDialog(dialog);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                        v.setEnabled(true);
                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();

                        return;
                    }
                }

            } else if(priceUpdatedByCoupons != null && priceUpdatedByCoupons < 0.0001) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();

                try {
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                            OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
            } else {
                if (getBusinessAppConfiguration() != null) {
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();

                    // The dialog is built on this path whatever the configuration, but only the
                    // one-time-only and prepay-only cases below use it; cancelling it makes pay
                    // available again.
                    final PaymentTypeDialog paymentTypeDialog = new PaymentTypeDialog(
                            (BaseActivityAnalytics) getActivity(),
                            percentage);
                    paymentTypeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Tools.SpecialLog("paymentTypeDialog", "onCancel()");

                            getView().findViewById(R.id.order_tab_bag_pay).setEnabled(true);
                        }
                    });

                    BusinessAppConfiguration businessAppConfiguration = getBusinessAppConfiguration();

                    // Cash payments, or both one-time and pre-payment enabled, send the user to
                    // the payment tab; exactly one of the two opens the dialog already set to that
                    // type.
                    if (businessAppConfiguration.getHasCashPayments() != null &&
                            businessAppConfiguration.getHasCashPayments()) {
                        try {
                            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                                    OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                        } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                            indexForTabTypeNotFound.printStackTrace();
                        } catch (ConfigurationNotInit configurationNotInit) {
                            configurationNotInit.printStackTrace();
                        }
                    } else if (businessAppConfiguration.getOneTimePaymentEnabled() &&
                            businessAppConfiguration.getPrePaymentEnabled()) {
                        try {
                            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                                    OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                        } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                            indexForTabTypeNotFound.printStackTrace();
                        } catch (ConfigurationNotInit configurationNotInit) {
                            configurationNotInit.printStackTrace();
                        }
                    } else if (businessAppConfiguration.getOneTimePaymentEnabled()) {
                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();

                        paymentTypeDialog.chooseOTP();
                    } else if (businessAppConfiguration.getPrePaymentEnabled()) {
                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
                        paymentTypeDialog.chooseCard();
                    }
                } else {
                    v.setEnabled(true);
                }
            }

            // Reached after every branch of the chain above, including those that started location
            // requests or opened dialogs, so the button is always enabled again before returning.
            v.setEnabled(true);
        } else {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            v.setEnabled(true);
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();
        }
    }

    /**
     * Completes the pay flow once a location fix is known. It is given the fix either directly by
     * finishEnablePay or through single-update requests to several providers.
     */
    class LocationListenerForApproveOrder implements LocationListener{

        /**
         * Guards against a second fix, because the same instance may be registered with both
         * network and GPS.
         */
        private boolean first = false;

        @Override
        public void onLocationChanged(Location location) {
            if(getActivity() != null) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "enable pay").cancel();

                if (first == false) {
                    first = true;
                    // Distances to every branch are filled from this fix and the branch list is
                    // re-sorted before the selected branch is checked against the allowed radius.
                    if (getOrderTabData().getBranches(Tools.getBusinessIdToOrder()) != null) {
                        try {
                            Double percentage = 0d;

                            if (openChargeCardInstance != null) {
                                percentage = (double) (
                                        100.0F * (openChargeCardInstance.getChargeCard().getCardAmount().getAmount() - openChargeCardInstance.getChargeCard().getPrice().getAmount()) / openChargeCardInstance.getChargeCard().getCardAmount().getAmount());
                            }
                            Tools.fillDistanceToBranches((BaseActivityAnalytics)getActivity(), getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), location);
                            Collections.sort(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), new BranchComparator());

                            // A selected branch out of range shows the distance dialog, makes pay
                            // available again and stops the flow.
                            if (!Tools.isBranchIsValidToOrder((BaseActivityAnalytics)getActivity(),
                                    getOrderTabData().getSelectedBranch(), location)) {
                                WLDialog dialog = new WLDialog((AppCompatActivity) getActivity(), R.style.PauseDialog);
                                dialog.setTitle(R.string.order_branch_not_valid_title);
                                dialog.setMessage(getResources().getString(R.string.order_branch_not_valid_distance_content));
                                Tools.setDimToDialog(dialog);
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();

                                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                                getView().findViewById(R.id.order_tab_bag_pay).setEnabled(true);
                                return;
                            }
                            // From here the routing repeats finishEnablePay's: a coupon-covered
                            // order goes to the payment tab, otherwise the payment configuration
                            // decides between the payment tab and a one-time or card choice.
                            if (priceUpdatedByCoupons != null && priceUpdatedByCoupons < 0.0001) {
                                try {
                                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                                            OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                    indexForTabTypeNotFound.printStackTrace();
                                } catch (ConfigurationNotInit configurationNotInit) {
                                    configurationNotInit.printStackTrace();
                                }
                            } else if (getBusinessAppConfiguration() != null) {
                                final PaymentTypeDialog paymentTypeDialog = new PaymentTypeDialog(
                                        (BaseActivityAnalytics) getActivity(),
                                        percentage);
                                paymentTypeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Tools.SpecialLog("paymentTypeDialog", "onCancel()");

                                        getView().findViewById(R.id.order_tab_bag_pay).setEnabled(true);
                                    }
                                });

                                BusinessAppConfiguration businessAppConfiguration = getBusinessAppConfiguration();

                                if (businessAppConfiguration.getHasCashPayments() != null &&
                                        businessAppConfiguration.getHasCashPayments()) {
                                    try {
                                        ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                                                OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                                    } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                        indexForTabTypeNotFound.printStackTrace();
                                    } catch (ConfigurationNotInit configurationNotInit) {
                                        configurationNotInit.printStackTrace();
                                    }
                                } else if (businessAppConfiguration.getOneTimePaymentEnabled() &&
                                        businessAppConfiguration.getPrePaymentEnabled()) {
                                    try {
                                        ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                                                OrderTabManager.getInstance().getIndexForTabType(OrderTabType.PAYMENT));
                                    } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                        indexForTabTypeNotFound.printStackTrace();
                                    } catch (ConfigurationNotInit configurationNotInit) {
                                        configurationNotInit.printStackTrace();
                                    }
                                } else if (businessAppConfiguration.getOneTimePaymentEnabled()) {
                                    paymentTypeDialog.chooseOTP();
                                } else if (businessAppConfiguration.getPrePaymentEnabled()) {
                                    paymentTypeDialog.chooseCard();
                                }
                            }
                        } catch (BranchLocationNullException e) {
                            e.printStackTrace();
                        }

                        if(orderHeader != null) {
                            orderHeader.notifyOnLocationUpdate();
                        }

                        if(getActivity() != null) {
                        }
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Installs the pay click handler and paints the button an opaque ARGB colour. Tapping pay
     * waits for coupons still loading, starts the final order fetch when no task is in flight, and
     * otherwise waits for the running tasks while remembering the price as it was at the tap.
     */
    private void enablePay(View v) {
        v.setEnabled(true);
        v.findViewById(R.id.order_tab_bag_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the coupon view is still loading, the tap is only remembered;
                // onNoCouponsBatchSelected replays it once loading ends without a choice.
                if (couponsBatchView != null && couponsBatchView.getInitRefCount() > 0) {
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
                    enablePayClickedWaitingForCoupons = true;
                } else {
                    if (checkRefCountsZero()) {
                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
                        new GetOrderFinal().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                                getOrderTabData().getOrder().getId());
                    } else {
                        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
                        // The price captured here lets WaitForUpdatesToFinish replay the tap only
                        // if the pending updates did not change what the user saw.
                        new WaitForUpdatesToFinish(getOrderTabData().getOrder().getFinalPrice()).execute();
                    }
                }
            }
        });
        v.findViewById(R.id.order_tab_bag_pay).setBackgroundColor(0xFF24C065);
    }

    /**
     * The configuration stored for the ordered business in OrderTabData takes precedence over the
     * app-wide one; the result is null when both are null, and callers check for that.
     */
    private BusinessAppConfiguration getBusinessAppConfiguration() {
        BusinessAppConfiguration businessAppConfiguration =
                AppWrapper.getAppWrapper().getBusinessAppConfiguration();

        if(getOrderTabData().getBusinessAppConfiguration() != null) {
            businessAppConfiguration =
                    getOrderTabData().getBusinessAppConfiguration();
        }
        return businessAppConfiguration;
    }

    /**
     * Removes the click handler, so taps do nothing, greys the button and shows msg as its text.
     * The theme-aware getColor overload is used from API 23, the older one below it.
     */
    private void disablePay(String msg, View v) {
        v.findViewById(R.id.order_tab_bag_pay).setOnClickListener(null);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v.findViewById(R.id.order_tab_bag_pay).
                    setBackgroundColor(getResources().
                            getColor(R.color.DarkGrey, getActivity().getTheme()));
        } else {
            v.findViewById(R.id.order_tab_bag_pay).
                    setBackgroundColor(getResources().
                            getColor(R.color.DarkGrey));
        }

        ((TextViewFont) v.findViewById(R.id.order_tab_bag_pay)).setText(msg);
    }

    @Override
    public void updateView() {
        if (isAdded() && getView() != null) {
            updateView(getView());
        }
    }

    public void updateView(View view) {
        updateView(view, false);
    }

    /**
     * Skips the work when the fragment is detached, hidden or has no activity. The loader shown
     * here stays up until the loading chain or a task cancels it, and calls made from a task
     * callback (fromASync) cancel it at once.
     */
    public void updateView(View view, boolean fromASync) {
        if (!isAdded() || !isVisible() || getActivity() == null)
            return;

        // The callback is registered again on every refresh, so later header address changes post
        // the order.
        orderHeader.setDeliveryAddressChangedCallback(new OnDeliveryAddressChangedRunnable());

        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "BagFragment::updateView").show();

        // The charge card is reloaded on every refresh, so the payment percentage follows the
        // latest card.
        new LoadCardForPercentage().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                Tools.getBusinessIdToOrder());

        if (fromASync) {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
        }

        if (getOrderTabData().getOrder() != null) {
            updateOrderPrice(view);

            RecyclerView itemDetailsList = (RecyclerView) view.findViewById(R.id.order_tab_item_details_ll);

            if (getOrderTabData().getOrder().getOrderItems() != null &&
                    getOrderTabData().getOrder().getOrderItems().size() > 0) {
                // Rows come in a fixed order: configured items, then discounts, then upsales that
                // have at least one item to add. indexOf finds the first equal entry, and that
                // index is what edit and remove use to reach the order list.
                List<BagItemRef> refs = new ArrayList<>();

                for (OrderMenuItem orderMenuItem : getOrderTabData().getOrder().getOrderItems()) {
                    if (orderMenuItem != null && orderMenuItem.getConfiguredMenuItemOrderData() != null) {
                        refs.add(new BagItemRef(orderMenuItem,
                                getOrderTabData().getOrder().getOrderItems().indexOf(orderMenuItem)));
                    }
                }

                if (getOrderTabData().getOrder().getDiscountItems() != null) {
                    for (DiscountItem discountItem : getOrderTabData().getOrder().getDiscountItems()) {
                        refs.add(new BagItemRef(discountItem,
                                getOrderTabData().getOrder().getDiscountItems().indexOf(discountItem)));
                    }
                }

                if (getOrderTabData().getUpsales() != null && getOrderTabData().getUpsales().size() > 0) {
                    for (Upsale upsale : getOrderTabData().getUpsales()) {
                        if (upsale.getItemsToAdd() != null && upsale.getItemsToAdd().size() > 0) {
                            refs.add(new BagItemRef(upsale, getOrderTabData().getUpsales().indexOf(upsale)));
                        }
                    }
                }

                // The old rows are cleared from the layout before the new adapter is attached.
                itemDetailsList.removeAllViewsInLayout();

                orderTabBagItemAdapter = new BagAdapter_RV(refs,
                        getOrderTabData().getOrder().getOrderItems(),
                        getOrderTabData().getOrder().getDiscountItems(),
                        getOrderTabData().getUpsales());
                itemDetailsList.setAdapter(orderTabBagItemAdapter);
                itemDetailsList.bringToFront();

                updateValidation(validateOrderItems());
            } else {
                // With an empty bag no adapter is attached, so the header and footer rows, which
                // only the adapter supplies, are not shown.
                itemDetailsList.setAdapter(null);
                updateOrderPrice(view);
            }
        }

        ((TextViewFont) view.findViewById(R.id.order_tab_bag_continue)).setText(R.string.order_tab_bag_continue);
        view.findViewById(R.id.order_tab_bag_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,
                            OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));

                    initCoupons();
                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                    indexForTabTypeNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }
            }
        });

        // The branch, serving option, business and user ids are written onto the shared order
        // here, so the tasks that send it carry the current selection.
        if (getOrderTabData().getSelectedBranch() != null) {
            getOrderTabData().getOrder().setBranchId(getOrderTabData().getSelectedBranch().getId());
        }

        if (getOrderTabData().getSelectedServingOption() != null) {
            getOrderTabData().getOrder().setDefaultServingOptionId(getOrderTabData().getSelectedServingOption().getId());
        }

        getOrderTabData().getOrder().setBusinessId(Tools.getBusinessIdToOrder());
        getOrderTabData().getOrder().setUserId(Tools.getUserId());

        // Only a direct refresh restarts the branch chain; the chain's own tasks call back with
        // fromASync true, so the chain ends instead of starting itself again.
        if (!fromASync) {
            new GetBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                    Tools.getBusinessIdToOrder());
        }

        ((TextViewFont) view.findViewById(R.id.order_tab_bag_inner_header).
                findViewById(R.id.order_tab_inner_header_title)).setText(R.string.order_tab_bag_title);

        // Keeps the header's serving-option selector in step with OrderTabData after the header
        // rows were rebuilt.
        if (getOrderTabData().getSelectedServingOption() != null && orderHeader != null) {
            orderHeader.setSelectedServingOption(getOrderTabData().getSelectedServingOption().getId());
        }

        if (orderHeader != null) {
            orderHeader.hideCart();
        }
    }

    /**
     * The business configuration is fetched again on every resume and only stored; payment routing
     * reads it the next time pay is tapped.
     */
    @Override
    public void onResume() {
        super.onResume();

        new LoadBusinessAppConfigurationForBusiness().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                Tools.getBusinessIdToOrder());
    }

    /**
     * A flattened row model built from an order item, a discount or an upsale. indexAtList is the
     * row's position in its own source list, and type holds one of the three type tags, which
     * binding relies on.
     */
    class BagItemRef {
        String name;
        Double price;
        Integer count;
        String size;
        Integer indexAtList;
        List<LogicValidation> validations;
        String options;
        private String type;
        String menuItemId;

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public Double getPrice() {
            return price;
        }

        public Integer getCount() {
            return count;
        }

        public String getSize() {
            return size;
        }

        public Integer getIndexAtList() {
            return indexAtList;
        }

        public List<LogicValidation> getValidations() {
            return validations;
        }

        public String getOptions() {
            return options;
        }

        public String getMenuItemId() {
            return menuItemId;
        }

        /**
         * Price, size, options and local validations are all computed once here, so a row shows
         * the state as of the last updateView.
         */
        public BagItemRef(OrderMenuItem orderMenuItem, int indexAtList) {
            name = orderMenuItem.getConfiguredMenuItemOrderData().getItemName();
            price = OrderMenuItemLogic.getInstance().getPrice(orderMenuItem,
                    getOrderTabData().getPosInnerMenuId(), false);
            count = orderMenuItem.getCount();
            size = getSizeStr(orderMenuItem);
            this.indexAtList = indexAtList;
            validations = OrderMenuItemLogic.getInstance().isApproved(orderMenuItem,
                    getOrderTabData().getBranches(Tools.getBusinessIdToOrder()),
                    getOrderTabData().getMenuItemToId(Tools.getBusinessIdToOrder()));
            options = getOptionStr(orderMenuItem);
            menuItemId = orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemId();
            type = OrderMenuItemStr;
        }

        /**
         * The discount amount is stored positive and shown negated when bound; menuItemId stays
         * null, so server marks never attach to a discount row.
         */
        public BagItemRef(DiscountItem discountItem, int indexAtList) {
            name = discountItem.getDescription();
            price = discountItem.getDiscountAmount();
            count = null;
            size = null;
            this.indexAtList = indexAtList;
            validations = null;
            options = null;
            type = DiscountItemStr;
        }

        /**
         * The caller adds an upsale only when it has at least one item to add, which is why the
         * first item's name can be read here.
         */
        public BagItemRef(Upsale upsale, int indexAtList) {
            name = upsale.getItemsToAdd().get(0).getItemName();
            price = upsale.getAdditionalPrice();
            count = null;
            size = null;
            this.indexAtList = indexAtList;
            validations = null;
            options = null;
            type = UpsaleStr;
        }
    }

    /**
     * Adapter position 0 is the header, positions 1 to n are the refs (ref at position − 1), and
     * position n + 1 is the footer; with 3 refs, getItemCount is 5 and the footer sits at position
     * 4.
     */
    class BagAdapter_RV extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

        private class BagItemRefHolder extends RecyclerView.ViewHolder{
            OrderTabBagItem orderTabBagItem;

            public BagItemRefHolder(View itemView) {
                super(itemView);
                orderTabBagItem = ((OrderTabBagItem)itemView);
            }
        }

        private class BagFooterHolder extends RecyclerView.ViewHolder{
            public BagFooterHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Guards only the removal of refs done by remove.
         */
        private final Object mLock = new Object();
        private final List<BagItemRef> itemsRefs;
        private final List<OrderMenuItem> orderItems;
        private final List<DiscountItem> discountItems;
        private final List<Upsale> upsales;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        public BagAdapter_RV(List<BagItemRef> itemsRefs,
                             List<OrderMenuItem> orderItems,
                             List<DiscountItem> discountItems,
                             List<Upsale> upsales) {
            this.itemsRefs = itemsRefs;
            this.orderItems = orderItems;
            this.discountItems = discountItems;
            this.upsales = upsales;
        }

        /**
         * Header and footer holders wrap the fragment's single header and footer views rather than
         * inflating new ones; item rows inflate a fresh layout sized to the full width.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_tab_category_item_inflater,parent, false);
                view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                holder = new BagItemRefHolder(view);
            } else if (viewType == TYPE_HEADER) {

                holder = new OrderHeaderHolder(orderHeader);

            } else if (viewType == TYPE_FOOTER) {
                holder = new BagFooterHolder(orderBagTotal);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if(holder instanceof BagItemRefHolder) {

                final BagItemRefHolder refHolder = ((BagItemRefHolder) holder);


                // getItem returns null for the header and footer positions, so only ref rows are
                // drawn here. Discount and upsale refs have a null count, and their branches below
                // replace the name line set here.
                if (getItem(position) != null) {
                    String sizeStr = getItem(position).getSize();
                    if (Tools.isStringEmpty(sizeStr)) {
                        refHolder.orderTabBagItem.setSumLineName(getItem(position).getCount() + " " + getItem(position).getName());
                    } else {
                        refHolder.orderTabBagItem.setSumLineName(getItem(position).getCount() + " " + getItem(position).getName() + " - " + sizeStr);
                    }

                    BagItemRef item = getItem(position);
                    if (item.getType().equals(OrderMenuItemStr)) {
                        refHolder.orderTabBagItem.setSumLineColorDefault();
                        refHolder.orderTabBagItem.setSumLinePrice(String.format("%2.2f", getItem(position).getPrice()));
                        refHolder.orderTabBagItem.setOptionsText(getItem(position).getOptions());
                        refHolder.orderTabBagItem.getEdit().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // save last edit item
                                getOrderTabData().setMenuItem(getOrderTabData().
                                        getMenuItemToId(Tools.getBusinessIdToOrder()).
                                        get(getItem(position).getMenuItemId()));

                                // The ref's index in the order list, which differs from the row
                                // when items without configured data are left out of the bag.
                                getOrderTabData().setFromOrderIdx(getItem(position).getIndexAtList());

                                try {
                                    ((HomeActivity)getActivity()).
                                            updateTabToInner(TabType.ORDER,
                                                    OrderTabManager.getInstance().
                                                            getIndexForTabType(OrderTabType.ITEM));

                                    initCoupons();
                                } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                    indexForTabTypeNotFound.printStackTrace();
                                } catch (ConfigurationNotInit configurationNotInit) {
                                    configurationNotInit.printStackTrace();
                                }
                            }
                        });
                        // The row position travels in the button's tag and is read back when
                        // tapped.
                        refHolder.orderTabBagItem.getRemove().setTag(position);
                        refHolder.orderTabBagItem.getRemove().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int position = (int) v.getTag();
                                // intValue makes this the remove-by-index overload; passing the
                                // Integer itself would call remove(Object) and look for an equal
                                // element instead.
                                getOrderTabData().getOrder().getOrderItems().remove(getItem(position).getIndexAtList().intValue());
                                remove(getItem(position));
                                notifyDataSetChanged();
                                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),
                                        "BagFragment::OrderTabBagItemAdapter::getView::remove").show();
                                // Upsales are cleared so stale offers are not shown. The remaining
                                // refs keep their old indexes until the UpdateOrder chain reaches
                                // updateView and rebuilds them.
                                getOrderTabData().setUpsales(null);
                                new UpdateOrder(getView(),
                                        BagFragment.this,
                                        Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                                        getOrderTabData().getOrder());
                            }
                        });

                        refHolder.orderTabBagItem.getEdit().setVisibility(View.VISIBLE);
                        refHolder.orderTabBagItem.getRemove().setVisibility(View.VISIBLE);
                        refHolder.orderTabBagItem.setOnClickListener(null);
                        refHolder.orderTabBagItem.findViewById(R.id.order_tab_bag_item_editremove_sep).setVisibility(View.VISIBLE);
                    } else if (item.getType().equals(UpsaleStr)) {
                        // Upsale rows show an offer sentence with the extra price, use "+" in the
                        // price column, hide edit and remove, and add the offered item to the
                        // order when tapped.
                        refHolder.orderTabBagItem.setSumLineColor(0xFF0F7338);
                        refHolder.orderTabBagItem.setSumLineName(
                                getResources().getString(R.string.upsale_str_part_1) + " " +
                                        getItem(position).getName() + " " +
                                        getResources().getString(R.string.upsale_str_part_2) + " " +
                                        Tools.getCurrency() +
                                        String.format("%2.2f", getItem(position).getPrice()));
                        refHolder.orderTabBagItem.setSumLinePriceStr("+");
                        refHolder.orderTabBagItem.setOptionsText(null);
                        refHolder.orderTabBagItem.getEdit().setVisibility(View.GONE);
                        refHolder.orderTabBagItem.getEdit().setVisibility(View.GONE);
                        refHolder.orderTabBagItem.findViewById(R.id.order_tab_bag_item_editremove_sep).setVisibility(View.GONE);
                        refHolder.orderTabBagItem.getRemove().setVisibility(View.GONE);

                        refHolder.orderTabBagItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Upsale upsale = getOrderTabData().getUpsales().get(orderTabBagItemAdapter.getItem(position).getIndexAtList());

                                if(upsale.getItemsToAdd() != null && upsale.getItemsToAdd().size() > 0) {
                                    // The first offered item is added as a new order line with
                                    // count 1 and marked as included, then the whole order is
                                    // posted.
                                    OrderMenuItem orderMenuItem = new OrderMenuItem();
                                    orderMenuItem.setCount(1);
                                    orderMenuItem.setConfiguredMenuItemOrderData(upsale.getItemsToAdd().get(0));
                                    orderMenuItem.setIsIncludedInOrder(true);

                                    getOrderTabData().getOrder().getOrderItems().add(orderMenuItem);
                                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();

                                    new UpdateOrder(getView(), BagFragment.this,
                                            Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                                            getOrderTabData().getOrder());
                                }
                            }
                        });
                    } else if (item.getType().equals(DiscountItemStr)) {
                        refHolder.orderTabBagItem.setSumLineColorDefault();
                        refHolder.orderTabBagItem.setSumLineName(getItem(position).getName());
                        // A stored discount of 5.0 is shown as "-5.00".
                        refHolder.orderTabBagItem.setSumLinePrice(
                                String.format("%2.2f", -1 * getItem(position).getPrice()));
                        refHolder.orderTabBagItem.setOptionsText(null);
                        refHolder.orderTabBagItem.getEdit().setVisibility(View.GONE);
                        refHolder.orderTabBagItem.getRemove().setVisibility(View.GONE);
                        refHolder.orderTabBagItem.findViewById(R.id.order_tab_bag_item_editremove_sep).setVisibility(View.GONE);
                        refHolder.orderTabBagItem.setOnClickListener(null);
                    }

                    // A server verdict for this row's menu item id is placed at the head of the
                    // row's local validations. Only the branch, serving-option and branch-option
                    // errors are turned into entries; other server statuses add nothing here.
                    List<LogicValidation> validations = getItem(position).getValidations();
                    OrderValidationResultEnum status = OrderValidationResultEnum.OK;
                    if (validationFromServer.containsKey(getItem(position).getMenuItemId()))
                        status = validationFromServer.get(getItem(position).getMenuItemId());
                    if (status != OrderValidationResultEnum.OK) {
                        switch (status) {
                            case UNAVAILABLE_ITEM_FOR_BRANCH:
                                if (validations == null) {
                                    validations = new ArrayList<>();
                                }
                                validations.add(0, new LogicValidation(getItem(position).getMenuItemId(),
                                        ILogicStatus.ITEM_NOT_AVAILABLE_AT_BRANCH));
                                break;
                            case UNAVAILABLE_SERVING_OPTION_FOR_ITEM:
                                if (validations == null) {
                                    validations = new ArrayList<>();
                                }
                                validations.add(0, new LogicValidation(getItem(position).getMenuItemId(),
                                        ILogicStatus.SERVING_OPTION_INVALID));
                                break;
                            case UNAVAILABLE_OPTION_IN_BRANCH:
                                if (validations == null) {
                                    validations = new ArrayList<>();
                                }
                                validations.add(0, new LogicValidation(getItem(position).getMenuItemId(),
                                        ILogicStatus.OPTION_NOT_AVAILABLE_AT_BRANCH));
                                break;
                        }
                    }
                    // The validation list is shown only when its first entry is not OK, which is
                    // why server entries are inserted at index 0.
                    if (validations != null && validations.size() > 0 &&
                            validations.get(0).getStatus() != ILogicStatus.OK) {
                        refHolder.orderTabBagItem.getValidations().setVisibility(View.VISIBLE);
                        refHolder.orderTabBagItem.getValidations().setAdapter(new ValidationAdapter(
                                getContext(),
                                R.layout.order_tab_bag_validation_item,
                                validations, status));
                        // Size and option-count errors reopen the item editor; the index saved is
                        // position − 1, the ref's place in itemsRefs, not its indexAtList.
                        refHolder.orderTabBagItem.getValidations().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                                LogicValidation lv = (LogicValidation) parent.getItemAtPosition(itemPosition);
                                switch (lv.getStatus()) {
                                    case SIZE_OPTION_INVALID:
                                        if (getItem(position) != null &&
                                                getItem(position).getMenuItemId() != null) {
                                            // save last edit item
                                            getOrderTabData().setMenuItem(getOrderTabData().
                                                    getMenuItemToId(Tools.getBusinessIdToOrder()).
                                                    get(getItem(position).getMenuItemId()));

                                            getOrderTabData().setFromOrderIdx(position-1);

                                            try {
                                                ((HomeActivity)getActivity()).
                                                        updateTabToInner(TabType.ORDER,
                                                                OrderTabManager.getInstance().
                                                                        getIndexForTabType(OrderTabType.ITEM));

                                                initCoupons();
                                            } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                                indexForTabTypeNotFound.printStackTrace();
                                            } catch (ConfigurationNotInit configurationNotInit) {
                                                configurationNotInit.printStackTrace();
                                            }
                                        }
                                        break;
                                    case NOT_ENOUGH_OPTION_MARKED:
                                        if (getItem(position) != null &&
                                                getItem(position).getMenuItemId() != null) {
                                            // save last edit item
                                            getOrderTabData().setMenuItem(getOrderTabData().
                                                    getMenuItemToId(Tools.getBusinessIdToOrder()).
                                                    get(getItem(position).getMenuItemId()));

                                            getOrderTabData().setFromOrderIdx(position-1);

                                            try {
                                                ((HomeActivity)getActivity()).
                                                        updateTabToInner(TabType.ORDER,
                                                                OrderTabManager.getInstance().
                                                                        getIndexForTabType(OrderTabType.ITEM));

                                                initCoupons();
                                            } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                                indexForTabTypeNotFound.printStackTrace();
                                            } catch (ConfigurationNotInit configurationNotInit) {
                                                configurationNotInit.printStackTrace();
                                            }
                                        }
                                        break;
                                    case TOO_MANY_OPTION_MARKED:
                                        if (getItem(position) != null &&
                                                getItem(position).getMenuItemId() != null) {
                                            // save last edit item
                                            getOrderTabData().setMenuItem(getOrderTabData().
                                                    getMenuItemToId(Tools.getBusinessIdToOrder()).
                                                    get(getItem(position).getMenuItemId()));

                                            getOrderTabData().setFromOrderIdx(position-1);

                                            try {

                                                ((HomeActivity)getActivity()).updateTabToInner(TabType.ORDER,
                                                        OrderTabManager.getInstance().getIndexForTabType(OrderTabType.ITEM));

                                                initCoupons();
                                            } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                                                indexForTabTypeNotFound.printStackTrace();
                                            } catch (ConfigurationNotInit configurationNotInit) {
                                                configurationNotInit.printStackTrace();
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                    } else {
                        refHolder.orderTabBagItem.getValidations().setVisibility(View.GONE);
                    }
                }
            }
        }

        private void remove(BagItemRef object) {
            synchronized (mLock) {
                itemsRefs.remove(object);
            }
        }


        /**
         * Only positions 1 to getItemCount() − 1 map to refs; the footer position passes the range
         * check, but the caller handles it by holder type.
         */
        private BagItemRef getItem(int position) {
            if (position > 0 && position < getItemCount()) {
                return itemsRefs.get(position-1);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return itemsRefs.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {

            if(isPositionHeader(position))
                return TYPE_HEADER;
            else if(isPositionFooter(position))
                return TYPE_FOOTER;

            return TYPE_ITEM;
        }

        private boolean isPositionHeader(int position)
        {
            return position == 0;
        }

        /**
         * The footer is the position one past the last ref, which is position − size == 1.
         */
        private boolean isPositionFooter(int position)
        {
            return position - itemsRefs.size() == 1;
        }

        @Override
        public void onClick(View v) {
        }

        public int getCount() {
            return itemsRefs.size() + 2;
        }

        /**
         * Records the server verdict on the fragment-wide map and redraws every row, since the row
         * for that menu item is not looked up.
         */
        public void updateValidation(OrderValidationResultEnum status,
                                     String menutItemId) {
            validationFromServer.put(menutItemId, status);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Refetches the order by id just before payment checks. A failed fetch keeps the order already
     * held and still runs finishEnablePay, unless the view is already gone.
     */
    class GetOrderFinal extends AsyncTask<String, Void, Order> {
        @Override
        protected Order doInBackground(String... strings) {
            try {
                String userId = Tools.getUserId();
                String orderId = strings[0];

                // An invalid session is handed to UserSessionNotValidException.Handle and the task
                // returns null, the same as on a server error.
                return OrderBackend.getOrder(orderId, userId);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Order order) {
            super.onPostExecute(order);

            if(order != null)
                getOrderTabData().setOrder(order);

            if(getView() == null) {
                return;
            }

            finishEnablePay();
        }
    }

    /**
     * Posts the shared order to the backend. It is static and holds the fragment explicitly, and
     * its refCount counter lets pay wait until all of these tasks have finished. The Calendar
     * taken at construction is passed to its follow-up tasks so that late payment replies can be
     * told apart from current ones.
     */
    static class UpdateOrder extends AsyncTask<Order, Void, OrderCreationReply> {

        /**
         * Lock used by BeginPaymentForOrder while it compares and updates latestTime.
         */
        public static final Object syncObj = new Object();

        private final View view;
        private final BagFragment bagFragment;
        private final Calendar time;

        /**
         * Creation time of the newest order-update chain whose payment reply has been applied;
         * older replies are dropped when compared against it.
         */
        public static Calendar latestTime;
        private static int refCount = 0;

        public static int getRefCount() {
            return refCount;
        }

        public UpdateOrder(View view, BagFragment bagFragment, Calendar time) {
            this.view = view;
            this.bagFragment = bagFragment;
            this.time = time;
            ++refCount;
        }

        @Override
        protected OrderCreationReply doInBackground(Order... order) {

            try {
                Tools.Log("UpdateOrder", "Start UpdateOrder with time " + time.getTimeInMillis());
                Order combinedOrder = order[0];

                // The branch and the selected serving option are written onto the order on the
                // worker thread just before sending. Missing serving-option holders are created so
                // that every configured item carries the id.
                if (bagFragment.getOrderTabData().getSelectedBranch() != null)
                    combinedOrder.setBranchId(bagFragment.getOrderTabData().getSelectedBranch().getId());

                if (combinedOrder.getOrderItems() != null && combinedOrder.getOrderItems().size() > 0) {
                    for (OrderMenuItem omi : combinedOrder.getOrderItems()) {
                        if (omi.getConfiguredMenuItemOrderData() != null &&
                                bagFragment.getOrderTabData().getSelectedServingOption() != null) {

                            if(omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions() == null)
                                omi.getConfiguredMenuItemOrderData().setMenuItemServingOptions(new MenuItemServingOptions());

                            if(omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() == null)
                                omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().setSelectedServingOption(new SelectedMenuItemServingOption());

                            omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().setSelectedServingOptionId(
                                    bagFragment.getOrderTabData().getSelectedServingOption().getId());
                        }
                    }
                }

                return OrderBackend.updateOrder(combinedOrder);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) bagFragment.getActivity());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OrderCreationReply orderCreationReply) {
            super.onPostExecute(orderCreationReply);

            // The reply is stored even when it is null; updateOrderPrice then skips the server
            // loop.
            bagFragment.getOrderTabData().setOrderCreationReply(orderCreationReply);

            // Both follow-ups are constructed, and so counted, before this task's counter is
            // lowered at the end. checkRefCountsZero therefore never sees all counters at zero
            // between this task and its follow-ups.
            if (orderCreationReply != null &&
                    !Tools.isStringEmpty(orderCreationReply.getOrderId())) {
                // update upsales
                new GetRelevantUpsales(view, bagFragment, time).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                        orderCreationReply.getOrderId());

                // begin payment.
                new BeginPaymentForOrder(bagFragment, time).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                        orderCreationReply.getOrderId());
            } else {
                // Without an order id nothing follows, so the loader is cancelled here and the
                // price and validation are redrawn from what is stored.
                if (bagFragment.getActivity() != null) {
                    FullScreenDialogLoading.getInstance((AppCompatActivity) bagFragment.getActivity(), "").cancel();
                }
                bagFragment.updateOrderPrice(view);
            }

            --refCount;
        }
    }

    /**
     * Fetches the order by id, stores it and redraws through updateView(view, true); on failure
     * only the price and validation are redrawn.
     */
    static class GetOrder extends AsyncTask<String, Void, Order> {

        private View view;
        private final BagFragment bagFragment;
        private static int refCount = 0;

        public static int getRefCount() {
            return refCount;
        }

        public GetOrder(View view, BagFragment bagFragment) {
            this.view = view;
            this.bagFragment = bagFragment;
            ++refCount;
        }

        @Override
        protected Order doInBackground(String... strings) {
            try {
                String orderId = strings[0];
                String userId = Tools.getUserId();

                return OrderBackend.getOrder(orderId, userId);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) bagFragment.getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Order order) {
            super.onPostExecute(order);
            if (order != null) {
                bagFragment.getOrderTabData().setOrder(order);

                RecyclerView v = (RecyclerView) view.findViewById(R.id.order_tab_item_details_ll);

                if (bagFragment.orderTabBagItemAdapter != null)
                    bagFragment.orderTabBagItemAdapter.notifyDataSetChanged();

                bagFragment.updateView(view, true);
            } else {
                bagFragment.updateOrderPrice(view);
            }

            --refCount;
        }
    }

    /**
     * Starts the payment on the server for the posted order and applies the returned order only if
     * it belongs to the newest update chain.
     */
    static class BeginPaymentForOrder extends AsyncTask<String, Void, Order> {

        private final BagFragment bagFragment;
        private final Calendar time;
        private static int refCount = 0;

        public static int getRefCount() {
            return refCount;
        }

        public BeginPaymentForOrder(BagFragment bagFragment, Calendar time) {
            this.bagFragment = bagFragment;
            this.time = time;
            ++refCount;
        }

        @Override
        protected Order doInBackground(String... strings) {
            try {
                String orderId = strings[0];
                String userId = Tools.getUserId();

                Order order = OrderBackend.beginPaymentForOrder(orderId, userId);
                return order;
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) bagFragment.getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Order order) {
            super.onPostExecute(order);
            // The counter is lowered before the result is checked, so a failed or discarded reply
            // still counts as finished.
            --refCount;
            if (order != null) {
                synchronized (UpdateOrder.syncObj) {
                    // latestTime moves forward to this task's time when it is newer. For example,
                    // if the chain from t2 answers first, latestTime becomes t2, and a later reply
                    // from the older chain t1 is before t2 and is dropped.
                    if (UpdateOrder.latestTime == null || time.after(UpdateOrder.latestTime)) {
                        UpdateOrder.latestTime = time;
                    }

                    if (time.before(UpdateOrder.latestTime)) {
                        return;
                    }
                    AppWrapper.getAppWrapper().getOrderTabData().setOrder(order);

                    // An order tied to a purchase event hides the coupon view and reloads it from
                    // that event; the chosen batch comes back through
                    // MyCouponsBatchSelectedCallback.
                    if (bagFragment.getOrderTabData().getOrder().getPurchaseEventId() != null) {
                        bagFragment.couponsBatchView.setVisibility(View.GONE);

                        bagFragment.couponsBatchView.initializeFromPurchaseEvent(
                                bagFragment.getOrderTabData().getOrder().getPurchaseEventId(),
                                bagFragment.new MyCouponsBatchSelectedCallback(),
                                (BaseActivityAnalytics) bagFragment.getActivity());
                    }

                    if (bagFragment.getView() != null) {
                        RecyclerView view = (RecyclerView) bagFragment.getView().findViewById(R.id.order_tab_item_details_ll);

                        if (bagFragment.orderTabBagItemAdapter != null)
                            bagFragment.orderTabBagItemAdapter.notifyDataSetChanged();

                        bagFragment.updateView(bagFragment.getView(), true);
                    }
                }
            }
        }
    }

    /**
     * Loads the upsale offers for a saved order. A null result keeps the previous offers, and a
     * null view skips the redraw.
     */
    static class GetRelevantUpsales extends AsyncTask<String, Void, List<Upsale>> {

        private View view;
        private final BagFragment bagFragment;
        private final Calendar time;
        private static int refCount = 0;

        public static int getRefCount() {
            return refCount;
        }

        public GetRelevantUpsales(View view, BagFragment bagFragment, Calendar time) {
            this.view = view;
            this.bagFragment = bagFragment;
            this.time = time;
            ++refCount;
        }

        @Override
        protected List<Upsale> doInBackground(String... strings) {
            try {
                List<Upsale> upsales = OrderBackend.getRelevantUpsalesForOrder(strings[0]);
                return upsales;
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) bagFragment.getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Upsale> upsales) {
            super.onPostExecute(upsales);
            if (upsales != null) {
                bagFragment.getOrderTabData().setUpsales(upsales);

                if(view != null) {
                    RecyclerView v = (RecyclerView) view.findViewById(R.id.order_tab_item_details_ll);

                    if(bagFragment.orderTabBagItemAdapter != null)
                        bagFragment.orderTabBagItemAdapter.notifyDataSetChanged();

                    bagFragment.updateView(view, true);
                }
            }

            --refCount;
        }
    }

    /**
     * Loads the branches for the ordered business, using the stored list when it is non-empty,
     * then fills the header, asks for a location fix, applies any branch fixed for the current
     * order, and starts LoadServingOption.
     */
    class GetBranches extends AsyncTask<String, Void, List<Branch>> {
        /**
         * Set on the worker thread and read in onPostExecute to store the list under the right
         * business.
         */
        String businessId;
        @Override
        protected List<Branch> doInBackground(String... params) {

            Tools.Log("BagFragment::GetBranches", "doInBackground " + Tools.getBusinessIdToOrder());

            try {
                businessId = params[0];

                if(getOrderTabData().getBranches(businessId) == null ||
                        getOrderTabData().getBranches(businessId).size() <= 0)
                    return BusinessBackend.getBranchesForUser(businessId, Tools.getUserId());
                else
                    return getOrderTabData().getBranches(Tools.getBusinessIdToOrder());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Branch> brnachList) {
            super.onPostExecute(brnachList);

            if(brnachList != null) {
                Tools.SpecialLog("BagFragment", "GetBranches::onPostExecute " + brnachList);

                getOrderTabData().setBranches(brnachList, businessId);

                if(brnachList.size() > 0 && Tools.isStringEmpty(brnachList.get(0).getName())) {
                    Tools.SpecialLog("BagFragment", "GetBranches::onPostExecute got empty branch Tools.getBusinessIdToOrder():" +
                            Tools.getBusinessIdToOrder() + " Tools.getBusinessId():" + Tools.getBusinessId() +
                            " branches.get(0).getBusinessId():" + brnachList.get(0).getBusinessId());
                }

                // In multi-business mode the first branch is selected when none is selected or the
                // selected one belongs to another business.
                if(brnachList.size() > 0 && AppWrapper.getAppWrapper().getMultiBusiness() &&
                        (getOrderTabData().getSelectedBranch() == null ||
                                !getOrderTabData().getSelectedBranch().getBusinessId().equals(businessId))) {
                    getOrderTabData().setSelectedBranch(brnachList.get(0));
                    getOrderTabData().getOrder().setBranchId(brnachList.get(0).getId());
                }

                LocationManager locationManager = (LocationManager)
                        getActivity().getSystemService(Context.LOCATION_SERVICE);


                if(orderHeader != null) {
                    orderHeader.fillBranches(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()));
                    orderHeader.setBranchSelectedCallback(new OnBranchSelected());

                    if (getOrderTabData().getSelectedBranch() != null) {
                        orderHeader.setSelectedBranch(getOrderTabData().getSelectedBranch().getId());
                    }
                }

                if (getOrderTabData().getSelectedBusiness() != null &&
                        orderHeader != null && getOrderTabData().getSelectedBranch() != null) {
                    orderHeader.setSelectedBranch(getOrderTabData().getSelectedBranch().getId());
                }

                // With permission, one single update is requested from each available provider,
                // each with its own listener wrapped by trackLocationListener; without it, the
                // rationale dialog is shown.
                if (locationManager != null) {
                    PermissionsManager permissionsManager = PermissionsManager.getInstance();
                    if(permissionsManager.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, trackLocationListener(new LocationListenerForOrder()), null);
                        }

                        if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, trackLocationListener(new LocationListenerForOrder()), null);
                        }
                    } else {
                        PermissionDialogST.getInstance().
                                displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION,
                                        (BaseActivityAnalytics) getActivity(),
                                        getActivity().findViewById(R.id.home_main_bar),
                                        R.string.permission_explain_gps_order);
                    }
                }

                // A branch id fixed for the current order in AppWrapper overrides any earlier
                // choice, both on the order and as the selected branch.
                if (!Tools.isStringEmpty(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder())) {
                    getOrderTabData().getOrder().setBranchId(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder());
                    getOrderTabData().setSelectedBranch(Tools.getBranchFromList(
                            AppWrapper.getAppWrapper().getBranchIdToCurrentOrder(), brnachList));
                }

                orderHeader.setSelectedBranch(getOrderTabData().getOrder().getBranchId());

                // Lets load serving options for this business.
                new LoadServingOption().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                        Tools.getBusinessIdToOrder());
            }
        }
    }

    /**
     * Reacts to a branch picked in the header: it stores the branch on OrderTabData and the order,
     * drops the coupon choice, and posts the order.
     */
    class OnBranchSelected extends DataRunnable<Branch> {

        @Override
        public void onRun() {
            getOrderTabData().setSelectedBranch(getData());
            getOrderTabData().getOrder().setBranchId(getData().getId());

            initCoupons();

            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
            new UpdateOrder(getView(), BagFragment.this, Calendar.getInstance()).
                    executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                            getOrderTabData().getOrder());
        }

        @Override
        public void onRunNull() {
            getOrderTabData().setSelectedBranch(null);
        }
    }

    /**
     * Updates branch distances and ordering when a background fix arrives; it removes itself from
     * locationListeners first, so each registration is handled once.
     */
    class LocationListenerForOrder implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            locationListeners.remove(this);
            if (getOrderTabData().getBranches(Tools.getBusinessIdToOrder()) != null) {

                try {
                    Tools.fillDistanceToBranches((BaseActivityAnalytics)getActivity(), getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), location);
                    Collections.sort(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), new BranchComparator());
                } catch (BranchLocationNullException e) {
                    e.printStackTrace();
                }

                if(orderHeader != null) {
                    orderHeader.notifyOnLocationUpdate();
                }

                if(getActivity() != null) {
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Loads the serving options for the business, using the stored list when it is non-empty, then
     * fills the header and picks a default before posting the order. That post is the UpdateOrder
     * that completes the refresh chain.
     */
    class LoadServingOption extends AsyncTask<String, Void, ArrayList<ServingOption>> {
        @Override
        protected ArrayList<ServingOption> doInBackground(String... strings) {
            try {
                List<ServingOption> ret;
                if (getOrderTabData().getServingOptions(strings[0]) == null ||
                        getOrderTabData().getServingOptions(strings[0]).size() <= 0) {
                    ret = OrderBackend.getServingOptionsForBusiness(strings[0]);
                } else {
                    ret = getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder());
                }
                return (ArrayList<ServingOption>) ret;
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ServingOption> servingOptions) {
            super.onPostExecute(servingOptions);

            getOrderTabData().setServingOptions(servingOptions, Tools.getBusinessIdToOrder());

            if(orderHeader != null) {
                orderHeader.getAddressCard().setVisibility(View.GONE);
                orderHeader.fillServingOptions(servingOptions);
                orderHeader.setServingOptionSelectedCallback(new OnServingOptionSelected());
            }

            // A single serving option is selected automatically, both in the header and on the
            // order.
            if (servingOptions != null &&
                    servingOptions.size() == 1) {
                if(orderHeader != null) {
                    orderHeader.setSelectedServingOption(servingOptions.get(0).getId());
                }

                getOrderTabData().setSelectedServingOption(servingOptions.get(0));
                getOrderTabData().getOrder().setDefaultServingOptionId(servingOptions.get(0).getId());
            } else if(getOrderTabData().getSelectedServingOption() == null) {
                if(getBusinessAppConfiguration() != null) {
                    BusinessAppConfiguration businessAppConfiguration = getBusinessAppConfiguration();
                    if(servingOptions != null && !Tools.isStringEmpty(businessAppConfiguration.getDefaultServingOptionName())) {
                        for(ServingOption so : servingOptions) {
                            if(so.getServingOptionTag().toLowerCase().equals(businessAppConfiguration.getDefaultServingOptionName().toLowerCase())) {
                                orderHeader.setSelectedServingOption(so.getId());
                            }
                        }
                    }
                }
            }

            new UpdateOrder(getView(), BagFragment.this,
                    Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                    getOrderTabData().getOrder());
        }

        /**
         * Handles a serving option picked in the header. It first writes the new id into each
         * item's existing serving-option holder, then returns early if the order already uses this
         * option; otherwise it stores the option, sets or clears the delivery address, and posts
         * the order.
         */
        class OnServingOptionSelected extends DataRunnable<ServingOption> {

            @Override
            public void onRun() {
                // update the last selected SO of each item.
                for(OrderMenuItem orderMenuItem : getOrderTabData().getOrder().getOrderItems()) {
                    if(orderMenuItem != null &&
                            orderMenuItem.getConfiguredMenuItemOrderData() != null &&
                            orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemServingOptions() != null &&
                            orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() != null) {
                        orderMenuItem.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().
                                setSelectedServingOptionId(getData().getId());
                    }
                }

                // nothing to update when the serving option did not change.
                if (getData() != null &&
                        getOrderTabData().getSelectedServingOption() != null &&
                        getOrderTabData().getOrder().getDefaultServingOptionId() != null &&
                        getData().getId().equals(getOrderTabData().getSelectedServingOption().getId()) &&
                        getData().getId().equals(getOrderTabData().getOrder().getDefaultServingOptionId())) {
                    return;
                }

                getOrderTabData().setSelectedServingOption(getData());
                getOrderTabData().getOrder().setDefaultServingOptionId(getData().getId());

                // A serving option that needs an address takes the header's current delivery
                // address; otherwise the address is cleared.
                if(getData().getNeedsAddress() != null && getData().getNeedsAddress()) {
                    setOrderDeliveryAddress(orderHeader.getDeliveryAddress());
                } else {
                    setOrderDeliveryAddress(null);
                }

                // post updated order to server.
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();

                new UpdateOrder(getView(), BagFragment.this,
                        Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                        getOrderTabData().getOrder());
            }

            @Override
            public void onRunNull() {
                getOrderTabData().setSelectedServingOption(null);
            }
        }
    }

    /**
     * Loads the business configuration. A failed load stores null, after which
     * getBusinessAppConfiguration falls back to the app-wide configuration.
     */
    class LoadBusinessAppConfigurationForBusiness extends AsyncTask<String, Void, BusinessAppConfiguration> {
        @Override
        protected BusinessAppConfiguration doInBackground(String... strings) {
            String businessId = strings[0];
            try {
                return BusinessBackend.getBusinessAppConfiguration(businessId);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(BusinessAppConfiguration businessAppConfiguration) {
            super.onPostExecute(businessAppConfiguration);

            getOrderTabData().setBusinessAppConfiguration(businessAppConfiguration);
        }
    }

    /**
     * Turns each LogicValidation status into a message row, reusing rows through a ViewHolder kept
     * in the view tag.
     */
    class ValidationAdapter extends ArrayAdapter<LogicValidation> {
        public ValidationAdapter(Context context, int resource, List<LogicValidation> objects, OrderValidationResultEnum status) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                rowView = inflater.inflate(R.layout.order_tab_bag_validation_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.text = (TextViewFont) rowView;
                rowView.setTag(holder);
            } else
                holder = (ViewHolder) rowView.getTag();

            switch (getItem(position).getStatus()) {
                case SIZE_OPTION_INVALID:
                    holder.text.setText(R.string.order_not_available_size_na);
                    break;
                case NULL_DATA:
                    holder.text.setText(R.string.order_not_available_null);
                    break;
                case NOT_ENOUGH_OPTION_MARKED:
                    // When the validation names the component, the message ends with that
                    // component's title; otherwise a generic message is used.
                    if (getItem(position).getOrderItemComponent() != null)
                        holder.text.setText(getResources().
                                getString(R.string.order_tab_bag_item_missing_option) +
                                " " + getItem(position).getOrderItemComponent().getTitle());
                    else
                        holder.text.setText(R.string.order_not_available_option_under_minimum);
                    break;
                case TOO_MANY_OPTION_MARKED:
                    if (getItem(position).getOrderItemComponent() != null)
                        holder.text.setText(getResources().
                                getString(R.string.order_tab_bag_item_over_option) +
                                " " + getItem(position).getOrderItemComponent().getTitle());
                    else
                        holder.text.setText(R.string.order_not_available_over_amount);
                    break;
                case ITEM_NOT_AVAILABLE_AT_BRANCH:
                    holder.text.setText(R.string.order_not_available_branch);
                    break;
                case SERVING_OPTION_INVALID:
                    holder.text.setText(R.string.order_not_available_serving_option_na);
                    break;
            }
            return rowView;
        }

        class ViewHolder {
            TextViewFont text;
        }
    }

    /**
     * Posts the order, then asks the server to approve it with the chosen coupon batch. On a
     * returned transaction id, it marks the order for checking, clears the order, moves to the
     * default tab and shows a confirmation; otherwise it returns to the first order inner tab with
     * an error message.
     */
    class ApproveOrderFreeCharge extends AsyncTask<Void, Void, OrderApprovalResult> {

        @Override
        protected OrderApprovalResult doInBackground(Void... voids) {
            try {
                if (getOrderTabData().getSelectedBranch() != null)
                    getOrderTabData().getOrder().setBranchId(getOrderTabData().getSelectedBranch().getId());

                if (getOrderTabData().getOrder().getOrderItems() != null && getOrderTabData().getOrder().getOrderItems().size() > 0) {
                    for (OrderMenuItem omi : getOrderTabData().getOrder().getOrderItems()) {
                        if (omi.getConfiguredMenuItemOrderData() != null &&
                                getOrderTabData().getSelectedServingOption() != null) {
                            if(omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions() == null)
                                omi.getConfiguredMenuItemOrderData().setMenuItemServingOptions(new MenuItemServingOptions());

                            if(omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() == null)
                                omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().setSelectedServingOption(new SelectedMenuItemServingOption());

                            omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().
                                    getSelectedServingOption().setSelectedServingOptionId(
                                    getOrderTabData().getSelectedServingOption().getId());
                        }
                    }
                }

                OrderCreationReply orderCreationReply =
                        OrderBackend.updateOrder(getOrderTabData().getOrder());
                // Approval is requested only when the update reply carries an order id; otherwise
                // the task ends with null and the error path runs.
                if (orderCreationReply.getOrderId() != null) {
                    OrderApprovalRequest orderApprovalRequest = new OrderApprovalRequest();
                    orderApprovalRequest.setOrderId(getOrderTabData().getOrder().getId());
                    orderApprovalRequest.setUserId(Tools.getUserId());
                    orderApprovalRequest.setCouponsBatchIndex(couponsBatchIndex);
                    return OrderBackend.approveOrder(orderApprovalRequest);
                }
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),
                    "BagFragment::ApproveOrderFreeCharge::onPreExecute").show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OrderApprovalResult orderApprovalResult) {
            super.onPostExecute(orderApprovalResult);

            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();

            if (orderApprovalResult != null &&
                    orderApprovalResult.getTransactionId() != null) {

                AppWrapper.getAppWrapper().setOrderIdToCheck(getOrderTabData().getOrder().getId());

                AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();

                ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, 0);

                try {
                    ((HomeActivity) getActivity()).selectTab(TabManager.getInstance().getTabTypeForIndex(Tools.getDefaultTab()));
                } catch (TabTypeForIndexNotFound tabTypeForIndexNotFound) {
                    tabTypeForIndexNotFound.printStackTrace();
                } catch (ConfigurationNotInit configurationNotInit) {
                    configurationNotInit.printStackTrace();
                }

                ((HomeActivity) getActivity()).updateOrderMessage(getResources().getString(R.string.order_wo_norification_sent));

                initCoupons();
            } else {

                ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, 0);
                initCoupons();

                ((HomeActivity) getActivity()).updateOrderMessage(getResources().getString(R.string.order_error_validation_content));
            }
        }
    }

    /**
     * Hides the coupon view and runs the no-batch callback, which clears every coupon value,
     * redraws the price and replays a pay tap that was waiting for coupons.
     */
    private void initCoupons() {
        couponsBatchView.setVisibility(View.GONE);
        new MyCouponsBatchSelectedCallback().onNoCouponsBatchSelected();
    }

    /**
     * Stores a changed or cleared delivery address on the order and posts the order, so delivery
     * validation is refreshed from the server.
     */
    class OnDeliveryAddressChangedRunnable extends DataRunnable<DeliveryAddress> {
        @Override
        public void onRun() {
            setOrderDeliveryAddress(getData());

            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
            new UpdateOrder(getView(), BagFragment.this,
                    Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                    getOrderTabData().getOrder());
        }

        @Override
        public void onRunNull() {
            setOrderDeliveryAddress(null);

            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").show();
            new UpdateOrder(getView(), BagFragment.this,
                    Calendar.getInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),
                    getOrderTabData().getOrder());
        }
    }

    /**
     * Waits until every counted task has finished, then replays the pay tap only if the final
     * price is unchanged. For example, if 20.00 was captured and the order now costs 18.00, the
     * button is only re-enabled, so the user sees the new price before paying.
     */
    class WaitForUpdatesToFinish extends AsyncTask<Void, Void, Void> {

        private final Double finalPrice;

        public WaitForUpdatesToFinish(Double finalPrice) {
            this.finalPrice = finalPrice;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Polls every millisecond. It is started with execute(), which uses AsyncTask's
            // default executor rather than the cached pool that the awaited tasks run on, so those
            // tasks can finish while it waits.
            while(!checkRefCountsZero()) {
                try { Thread.sleep( 1, 0 ); }
                catch ( InterruptedException ex ) { ex.printStackTrace(); }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(getActivity() != null) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            }

            if(getView() != null) {
                getView().findViewById(R.id.order_tab_bag_pay).setEnabled(true);

                // A null captured price always replays the tap; the replayed tap finds the
                // counters at zero and starts GetOrderFinal.
                if(finalPrice == null ||
                        Math.abs(finalPrice - getOrderTabData().getOrder().getFinalPrice()) < 0.0001) {
                    getView().findViewById(R.id.order_tab_bag_pay).callOnClick();
                }
            }
        }
    }

    /**
     * Receives the coupon view's result and mirrors it into both the fields and OrderTabData, so
     * other order tabs see the same coupon state.
     */
    private class MyCouponsBatchSelectedCallback implements CouponsBatchView.CouponsBatchSelectionCallback {

        @Override
        public void onNoCouponsBatchSelected() {
            Tools.Log("MyCouponsBatchSelectedCallback", "onNoCouponsBatchSelected");
            couponsBatchIndex = null;
            priceUpdatedByCoupons = null;
            receiptPriceUpdatedByCoupons = null;
            getOrderTabData().setCouponBatchIndex(couponsBatchIndex);
            getOrderTabData().setPriceUpdateByCoupon(priceUpdatedByCoupons);
            getOrderTabData().setReceiptPriceUpdatedByCoupons(receiptPriceUpdatedByCoupons);

            updateOrderPrice(getView());

            if (enablePayClickedWaitingForCoupons) {
                enablePayClickedWaitingForCoupons = false;
                getView().findViewById(R.id.order_tab_bag_pay).callOnClick();
            }
        }

        @Override
        public void onCouponsBatchSelected(int batchIndex, double priceAfterDiscount,
                                           double realPriceAfterDiscount) {
            enablePayClickedWaitingForCoupons = false;

            // Prices below one cent after truncation become 0. For example, 0.004 × 100 truncates
            // to 0 and becomes 0.00, a negative 1.50 also becomes 0.00, while 0.01 is kept.
            if ((int)(priceAfterDiscount * 100) <= 0) {
                priceAfterDiscount = 0d;
            }
            if ((int)(realPriceAfterDiscount * 100) <= 0) {
                realPriceAfterDiscount = 0d;
            }

            Tools.Log("MyCouponsBatchSelectedCallback",
                    String.format("onCouponsBatchSelected: batchIndex %d, priceAfterDiscount %.2f, realPriceAfterDiscount %.2f",
                            batchIndex, priceAfterDiscount, realPriceAfterDiscount));

            couponsBatchIndex = batchIndex;
            priceUpdatedByCoupons = priceAfterDiscount;
            receiptPriceUpdatedByCoupons = realPriceAfterDiscount;
            getOrderTabData().setCouponBatchIndex(couponsBatchIndex);
            getOrderTabData().setPriceUpdateByCoupon(priceUpdatedByCoupons);
            getOrderTabData().setReceiptPriceUpdatedByCoupons(receiptPriceUpdatedByCoupons);

            if (getView() != null) {
                updateOrderPrice(getView());
            }
        }
    }

    /**
     * Loads the user's open charge card for the business and stores it both per business in
     * OrderTabData and in the field; a failed load stores null, which makes the payment percentage
     * 0.
     */
    class LoadCardForPercentage extends AsyncTask<String, Void, OpenChargeCardInstance> {
        @Override
        protected OpenChargeCardInstance doInBackground(String... strings) {
            try {
                String userId = Tools.getUserId();
                String businessId = strings[0];

                return CardBackend.getOpenChargeCardInstanceByUserID(userId, businessId);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {

                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance openChargeCardInstance) {
            super.onPostExecute(openChargeCardInstance);
            getOrderTabData().setOpenChargeCardInstance(openChargeCardInstance,
                    Tools.getBusinessIdToOrder());

            BagFragment.this.openChargeCardInstance = openChargeCardInstance;
        }
    }

    /**
     * Writes onto the shared order only; the callers post the order afterwards.
     */
    private void setOrderDeliveryAddress(DeliveryAddress deliveryAddress) {
        getOrderTabData().getOrder().setDeliveryAddress(deliveryAddress);
    }
}
