/*
 * Lists the user's usable coupon instances in a RecyclerView tab and turns a redeemed coupon into
 * items in the shared order. Creating or refreshing the view starts two background loads in
 * parallel. One fetches coupon instances, drops those without a coupon, disabled or redeemed,
 * sorts the rest and binds them to a new adapter with a footer. The other stores the user's
 * branches in app-wide data. Redeeming fetches the coupon's item data, may ask for a branch, then
 * chains a buy-item dialog, a free-item dialog and a switch to the order tab's bag, all through
 * state held by the AppWrapper singleton.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.CouponsBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.configuration.code.CodeConfiguration;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.BranchDialogFromCoupons;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.model.Business;
import com.evdeto.model.coupons.CouponCondition;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.model.coupons.CouponValue;
import com.evdeto.model.coupons.PosItemAmountPair;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.views.tabs.actions.DonateCouponAction;
import com.evdeto.views.tabs.actions.GoToDetailsAction;
import com.evdeto.views.tabs.actions.RedeemCouponAction;
import com.evdeto.views.tabs.actions.ShareCouponAction;
import com.evdeto.views.tabs.adapter.CouponsAdapter_RV;
import com.evdeto.views.tabs.design.ChooseOrderMenuItemDialog;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.CouponsTabData;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CouponsFragment extends FragmentWTab {
    /**
     * Count of coupons left after filtering. It is compared with numImagesLoaded to detect when
     * every image callback has arrived, and it picks the footer text: 0 gives the "soon" string,
     * anything else the "more" string.
     */
    private int numOfCoupons = 0;
    /**
     * Set after each image callback and reset to false at the start of each coupon load.
     */
    private boolean finishedLoading;
    /**
     * Counts image callbacks, whether or not they carry a drawable; reset to 0 on each coupon
     * load.
     */
    private int numImagesLoaded;
    /**
     * Replaced by a new adapter on every coupon load; onAllCouponInstancesLoaded assumes it is
     * already set.
     */
    private CouponsAdapter_RV arrayAdapter;
    /**
     * Inflated once by genFooter and reused by every later adapter; its label is refreshed in
     * onAllCouponInstancesLoaded.
     */
    private View footerView;


    /**
     * Coupons tab data is held app-wide, so the inner coupon pages opened by the click listeners
     * can read the coupon instance those listeners store there.
     */
    private CouponsTabData getCouponsTabData() {
        return AppWrapper.getAppWrapper().getCouponsTabData();
    }

    public static String getName() {
        return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
    }

    /**
     * hideHeaderState is passed to HomeActivity in onResume to set the header for this tab.
     */
    public static CouponsFragment newInstance() {
        CouponsFragment fragmentFirst = new CouponsFragment();
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    @Override
    public void layoutInit() {
        // Delegates to updateView, which starts reloads only when the fragment is added and has a
        // view.
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The header state is applied only when the fragment is visible. The cast requires the
        // host activity to be a HomeActivity.
        if (isVisible())
            ((HomeActivity) getActivity()).headerStateForTab(hideHeaderState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both loads start before the view is returned. Their results arrive later on the main
        // thread in onPostExecute, which reads the view through getView().
        View view = inflater.inflate(R.layout.coupons_main_tab, container, false);
        new LoadCouponsInstances().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        new LoadBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        return view;
    }

    @Override
    public void updateView() {
        // The guard keeps a refresh from running before the view exists or after detaching. Both
        // tasks run on the shared cached pool, so they run in parallel instead of one after the
        // other.
        if (isAdded() && getView() != null) {
            new LoadCouponsInstances().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
            new LoadBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        }
    }

    private void genHeader() {
        // The how-to-use header shows until the user closes it once. The stored preference keeps
        // it hidden on later loads.
        final View how2UseHdr = getView().findViewById(R.id.my_coupons_howto_ll);
        if (!AppPreferences.getBoolean(getContext(), R.string.pref_coupons_hide_howtouse))
        {
            how2UseHdr.setVisibility(View.VISIBLE);
            ImageView how2UseCloseIv = (ImageView) getView().findViewById(R.id.my_coupons_howto_iv_close);
            how2UseCloseIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is written before hiding, so the next genHeader call takes
                    // the else branch.
                    AppPreferences.setBoolean(getContext(), R.string.pref_coupons_hide_howtouse, true);
                    getView().findViewById(R.id.my_coupons_howto_ll).setVisibility(View.GONE);
                }
            });
        }
        else
        {
            how2UseHdr.setVisibility(View.GONE);
        }
    }

    private void genFooter() {
        // The list is passed only as the parent for inflation; attachToRoot is false, so the
        // footer gets layout params but is handed to the adapter instead of being added to the
        // list.
        RecyclerView lv = (RecyclerView) getView().findViewById(R.id.my_coupons_lv);
        // Inflation and the initial label happen only on the first load. Later label changes come
        // from onAllCouponInstancesLoaded.
        if (footerView == null)
        {
            LayoutInflater li = getActivity().getLayoutInflater();
            footerView = li.inflate(R.layout.my_coupons_footer, lv, false);
            ((TextViewFont) footerView.findViewById(R.id.my_coupons_footer_label)).setTextWithCD(numOfCoupons == 0 ? R.string.my_coupons_footer_soon : R.string.my_coupons_footer_more);
        }
    }

    /**
     * Reached either at once on the Volley path or after the last image callback. It needs
     * footerView and arrayAdapter from the same coupon load.
     */
    private void onAllCouponInstancesLoaded() {
        ((TextViewFont) footerView.findViewById(R.id.my_coupons_footer_label)).setTextWithCD(numOfCoupons == 0 ? R.string.my_coupons_footer_soon : R.string.my_coupons_footer_more);
        arrayAdapter.notifyDataSetChanged();
    }
    /**
     * Callback for one coupon's image. Both onRun and onRunNull count toward numImagesLoaded, so a
     * missing image does not stop completion. For example, with 3 coupons, two drawables and one
     * null result bring the count to 3 and trigger onAllCouponInstancesLoaded once.
     */
    class ImageLoadedForCouponInstance extends DataRunnable<Drawable> {
        private final CouponInstance couponInstance;

        public ImageLoadedForCouponInstance(CouponInstance couponInstance) {
            this.couponInstance = couponInstance;
        }

        @Override
        public void onRun() {
            couponInstance.getCoupon().setDrawable(getData());
            ++numImagesLoaded;
            // Uses equality, so completion fires only on the callback that makes the count match
            // numOfCoupons.
            finishedLoading = numImagesLoaded == numOfCoupons;
            if (finishedLoading) {
                onAllCouponInstancesLoaded();
            }
        }

        public void onRunNull() {
            ++numImagesLoaded;
            finishedLoading = numImagesLoaded == numOfCoupons;
            if (finishedLoading) {
                onAllCouponInstancesLoaded();
            }
        }
    }

    /**
     * Fetches one menu item by id and caches it in the order tab's id-to-item map for the current
     * business. On a server or session error it returns null and the cache stays unchanged.
     */
    class LoadMenuItemForId extends AsyncTask<String, Void, MenuItem> {

        @Override
        protected MenuItem doInBackground(String... params) {
            // Android priority 9 is a positive niceness value, which puts this thread below the
            // default priority so the UI thread is favoured.
            android.os.Process.setThreadPriority(9);
            try {
                return MenuBackend.getMenuItem(params[0]);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                // An invalid session is passed to the shared handler with the hosting activity,
                // and the task then yields null.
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
        protected void onPostExecute(MenuItem menuItem) {
            super.onPostExecute(menuItem);
            if (menuItem != null) {
                AppWrapper.getAppWrapper().getOrderTabData().getMenuItemToId(Tools.getBusinessId()).put(menuItem.getId(),menuItem);
            }
        }
    }

    /**
     * Fetches the item order data for one coupon instance id as a map. buildItemsList looks
     * entries up in it by POS item id.
     */
    class LoadItemsForCoupon extends AsyncTask<String, Void, Map<String, MenuItemOrderData>> {

        private final CouponInstance couponInstance;
        private View view;

        public LoadItemsForCoupon(View v,CouponInstance couponInstance) {
            this.couponInstance = couponInstance;
            view = v;
        }

        @Override
        protected Map<String, MenuItemOrderData> doInBackground(String... params) {
            android.os.Process.setThreadPriority(9);

            try {
                return CouponsBackend.getMenuItemOrderDatasForCouponInstance(params[0]);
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
        protected void onPostExecute(Map<String, MenuItemOrderData> stringMenuItemOrderDataMap) {
            super.onPostExecute(stringMenuItemOrderDataMap);
            // Cancels the loading dialog shown by RedeemClickListener for every outcome, including
            // a failed fetch.
            FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "").cancel();
            if (stringMenuItemOrderDataMap != null) {
                // Each referenced menu item is fetched in the background to fill the cache. The
                // dialogs below do not wait for these fetches.
                for (MenuItemOrderData menuItemOrderData : stringMenuItemOrderDataMap.values()) {
                    new LoadMenuItemForId().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), menuItemOrderData.getMenuItemId());
                }

                List<OrderMenuItem> buyList = null;
                if (couponInstance != null && couponInstance.getCoupon() != null) {
                    CouponValue cv = couponInstance.getCoupon().getCouponValue();

                    if (cv != null && cv.getOfferedItems() != null) {
                        // With multiple businesses, redeeming continues only if the coupon's
                        // business id matches one in the group, and that business becomes the
                        // selected business. With a single business it always continues.
                        boolean businessFound = false;
                        if (AppWrapper.getAppWrapper().getMultiBusiness()) {
                            if (AppWrapper.getAppWrapper().getOrderTabData().getBusinessesForGroup() != null && AppWrapper.getAppWrapper().getOrderTabData().getBusinessesForGroup().size() > 0)
                                for (Business business : AppWrapper.getAppWrapper().getOrderTabData().getBusinessesForGroup()) {
                                    if (business.getId().equals(couponInstance.getBusinessId())) {
                                        AppWrapper.getAppWrapper().getOrderTabData().setSelectedBusiness(business);
                                        businessFound = true;
                                    }
                                }
                        } else
                            businessFound = true;

                        if (businessFound) {
                            // The get list holds the offered items. If none match the fetched
                            // data, the flow stops here.
                            final List<OrderMenuItem> getList = buildItemsList(stringMenuItemOrderDataMap, cv.getOfferedItems());

                            if (getList.size() == 0)
                            {
                                FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "").cancel();
                            }
                            else {
                                // A buy list is built only for a PURCHASED_ITEMS condition.
                                // Otherwise buyList stays null and the free item is chosen
                                // directly.
                                if (cv.getCondition() != null && cv.getCondition().getType() != null && cv.getCondition().getType() == CouponCondition.Type.PURCHASED_ITEMS && cv.getCondition().getPurchasedItems() != null) {
                                    buyList = buildItemsList(stringMenuItemOrderDataMap, cv.getCondition().getPurchasedItems());
                                }

                                FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "").cancel();

                                //if there is branch condition chose branch
                                if (couponInstance.getCoupon() != null && couponInstance.getCoupon().getCouponValidity() != null && couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds() != null && couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds().size() > 0
                                        && (AppWrapper.getAppWrapper().getBranchIdToCurrentOrder() == null || !couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds().contains(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder()))) {

                                    // The branch dialog opens when the coupon lists relevant
                                    // branches and the order has no branch or a branch outside
                                    // that list. If a branch is already set, the title is prefixed
                                    // with that branch's name from the menu branches.
                                    String title = getContext().getResources().getString(R.string.coupon_branch_valid_only);
                                    if (!Tools.isStringEmpty(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder()))
                                        title = String.format(getContext().getResources().getString(R.string.coupon_branch_valid_only_change_branch), Tools.getBranchFromList(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder(), AppWrapper.getAppWrapper().getBranchesForMenu()).getName()) + ", " + title;

                                    // The candidate branches come from general app data, which
                                    // LoadBranches sets, matched against the coupon's relevant
                                    // branch ids.
                                    ArrayList<Branch> branchesForCoupon = Tools.getBranchesFromIdList(AppWrapper.getAppWrapper().getGeneralAppData().getBranches(), couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds());

                                    BranchDialogFromCoupons bd = new BranchDialogFromCoupons((BaseActivityAnalytics) getContext(), R.style.PauseDialog, branchesForCoupon, title);
                                    // The item dialogs start only from the cancel listener, which
                                    // reads the branch the user picked.
                                    bd.setOnCancelListener(new OnCancelListener(buyList, getList));
                                    bd.show();
                                } else {
                                    // When there is no buy list, the free-item dialog opens
                                    // directly. Otherwise the buy-item dialog opens first.
                                    startItemChoosingDialog(buyList == null || buyList.size() == 0, buyList, getList);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Maps each pair to an order item with its count. Pairs with a null or empty id, a null
         * amount or an amount below 1 are skipped, as are ids not in the map. Amounts are floored,
         * so 1.9 gives a count of 1 while 0.9 is dropped by the below-1 check.
         */
        private List<OrderMenuItem> buildItemsList(Map<String, MenuItemOrderData> map, List<PosItemAmountPair> pairs) {
            List<OrderMenuItem> list = new ArrayList<OrderMenuItem>();

            for (PosItemAmountPair pair : pairs) {
                if (pair.getPosItemId() == null || pair.getPosItemId().isEmpty() || pair.getAmount() == null || pair.getAmount() < 1)
                    continue;

                MenuItemOrderData data = map.get(pair.getPosItemId());
                if (data != null) {
                    OrderMenuItem item = new OrderMenuItem();
                    item.setConfiguredMenuItemOrderData(data);
                    item.setCount((int) Math.floor(pair.getAmount()));

                    list.add(item);
                }
            }
            return list;
        }

        /**
         * Runs when the branch dialog closes and continues the redeem flow only if a branch was
         * chosen.
         */
        class OnCancelListener implements DialogInterface.OnCancelListener {
            private List<OrderMenuItem> getList;
            private List<OrderMenuItem> buyList;

            OnCancelListener(List<OrderMenuItem> buyList, List<OrderMenuItem> getList) {
                this.getList = getList;
                this.buyList = buyList;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "").cancel();
                // The cast requires this listener to be set only on a BranchDialogFromCoupons. The
                // chosen id is stored app-wide even when empty, and only a non-empty id opens the
                // item dialogs.
                String branchId = ((BranchDialogFromCoupons) dialog).getChosenBranchId();
                AppWrapper.getAppWrapper().setBranchIdToCurrentOrder(branchId);
                if (!Tools.isStringEmpty(branchId))
                    startItemChoosingDialog(buyList == null || buyList.size() == 0, buyList, getList);
            }
        }
    }

    /**
     * Loads the user's coupon instances for the current business and binds them to the list.
     */
    class LoadCouponsInstances extends AsyncTask<Void, Void, List<CouponInstance>> {

        @Override
        protected List<CouponInstance> doInBackground(Void... params) {
            // Same reduced thread priority as the other loads.
            android.os.Process.setThreadPriority(9);

            try {
                return CouponsBackend.getMyCouponInstances(Tools.getBusinessId(), Tools.getUserId());
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            } catch (ServerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CouponInstance> couponInstances) {
            super.onPostExecute(couponInstances);

            // A null result, from a server or session error, or a missing view leaves the current
            // list as it is.
            if (couponInstances != null && getView() != null) {
                numOfCoupons = couponInstances.size();
                RecyclerView lv = (RecyclerView) getView().findViewById(R.id.my_coupons_lv);
                // The image counters are reset before any callbacks are queued for this load.
                finishedLoading = false;
                numImagesLoaded = 0;
                CouponInstance couponInstance;
                for (Iterator<CouponInstance> iterator = couponInstances.iterator(); iterator.hasNext(); ) {
                    couponInstance = iterator.next();
                    // Removes instances with no coupon, disabled instances and redeemed ones, so
                    // numOfCoupons below counts only displayable coupons.
                    if (couponInstance.getCoupon() == null || !couponInstance.getIsEnabled() || couponInstance.isRedeemed()) {
                        iterator.remove();
                    }
                }
                numOfCoupons = couponInstances.size();
                // Sorts in reverse of CouponInstance's natural ordering.
                Collections.sort(couponInstances, Collections.reverseOrder());
                genHeader();
                // The footer must exist before the adapter is built, because the adapter receives
                // footerView.
                genFooter();

                // Each row action is handled by one of the listener classes below, which read the
                // instance through getCouponInstance().
                lv.setAdapter(arrayAdapter = new CouponsAdapter_RV(getContext(), couponInstances, new RedeemClickListener(), new ShareClickListener(), new GoToDetailsListener(), new DonateClickListener(),footerView));

                // With Volley, no drawables are fetched here and completion runs at once.
                // Otherwise each coupon's drawable is requested and counted by
                // ImageLoadedForCouponInstance.
                if (CodeConfiguration.useVolley) {
                    onAllCouponInstancesLoaded();
                } else {
                    for (CouponInstance couponInstance1 : couponInstances) {
                        MediaBackend.getCouponDrawableAsync(couponInstance1.getCouponId(), new ImageLoadedForCouponInstance(couponInstance1));
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's branches and stores them in general app data, where the branch selection
     * in LoadItemsForCoupon reads them. A failed fetch keeps the previous list.
     */
    class LoadBranches extends AsyncTask<Void, Void, List<Branch>> {
        @Override
        protected List<Branch> doInBackground(Void... params) {
            android.os.Process.setThreadPriority(9);
            try {
                return BusinessBackend.getBranchesForUser(Tools.getBusinessId(), Tools.getUserId());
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
        protected void onPostExecute(List<Branch> branches) {
            super.onPostExecute(branches);
            if (branches != null) {
                AppWrapper.getAppWrapper().getGeneralAppData().setBranches(branches);
            }
        }
    }

    /**
     * Opens the dialog for either the free list or the buy list. An empty list returns without
     * showing anything. A chosen free item finishes the flow, and a chosen buy item reopens this
     * method for the free item.
     */
    private void startItemChoosingDialog(final boolean isFreeItem, final List<OrderMenuItem> buyItems, final List<OrderMenuItem> freeItems) {

        List<OrderMenuItem> itemsList = isFreeItem ? freeItems : buyItems;

        if (itemsList == null || itemsList.size() == 0)
            return;

        ChooseOrderMenuItemDialog chooseItemDialog = new ChooseOrderMenuItemDialog((BaseActivityAnalytics) getActivity(), R.style.PauseDialog, itemsList, isFreeItem, isFreeItem ? new OnFreeItemChosen(buyItems, freeItems) : new OnBuyItemChosen(buyItems, freeItems), null);

        Tools.setDimToDialog(chooseItemDialog);
        // Touching outside cannot cancel the dialog, but Back can, and that runs the cancel
        // listener below.
        chooseItemDialog.setCanceledOnTouchOutside(false);
        chooseItemDialog.setCancelable(true);
        chooseItemDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the free step after a buy step removes the buy item just added and
                // reopens the buy dialog. For example, buy item added, then free dialog cancelled:
                // the order loses that item and the buy dialog shows again.
                if (isFreeItem && buyItems != null && buyItems.size() != 0) {
                    removeLastItemFromOrder();
                    startItemChoosingDialog(false, buyItems, freeItems);
                }
            }
        });

        chooseItemDialog.show();
    }

    /**
     * Final step of redeeming. It sets the order's business to the coupon's business, adds the
     * free item, then switches to the order tab and its bag page.
     */
    class OnFreeItemChosen extends DataRunnable<OrderMenuItem> {

        private List<OrderMenuItem> buyItems;
        private List<OrderMenuItem> freeItems;

        public OnFreeItemChosen(List<OrderMenuItem> buyItems, List<OrderMenuItem> freeItems) {
            this.buyItems = buyItems;
            this.freeItems = freeItems;
        }

        @Override
        public void onRun() {
            // The coupon instance was stored in the coupons tab data by RedeemClickListener before
            // the item fetch started.
            AppWrapper.getAppWrapper().getOrderTabData().getOrder().setBusinessId(getCouponsTabData().getCouponInstance().getBusinessId());

            if (AppWrapper.getAppWrapper().getOrderTabData().getBusinessesForGroup() != null)
                for (Business business : AppWrapper.getAppWrapper().getOrderTabData().getBusinessesForGroup()) {
                    if (business.getId().equals(getCouponsTabData().getCouponInstance().getBusinessId())) {

                        // The order is cleared when another business was selected, before the
                        // coupon's business replaces it.
                        if (AppWrapper.getAppWrapper().getOrderTabData().getSelectedBusiness() != null && !business.getId().equals(AppWrapper.getAppWrapper().getOrderTabData().getSelectedBusiness().getId())) {
                            AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();
                        }
                        AppWrapper.getAppWrapper().getOrderTabData().setSelectedBusiness(business);
                    }
                }

            addItemToOrder(getData());

            ((HomeActivity) getActivity()).selectTab(TabType.ORDER);
            // If the bag index cannot be resolved, the error is only printed and the order tab
            // stays selected.
            try {
                ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
            } catch (IndexForTabTypeNotFound indexForTabTypeNotFound) {
                indexForTabTypeNotFound.printStackTrace();
            } catch (ConfigurationNotInit configurationNotInit) {
                configurationNotInit.printStackTrace();
            }
        }

        public void onRunNull() {
        }
    }

    /**
     * Adds the chosen buy item, then opens the free-item dialog with the same lists.
     */
    class OnBuyItemChosen extends DataRunnable<OrderMenuItem> {

        private final List<OrderMenuItem> buyItems;
        private final List<OrderMenuItem> freeItems;

        public OnBuyItemChosen(List<OrderMenuItem> buyItems, List<OrderMenuItem> freeItems) {
            this.buyItems = buyItems;
            this.freeItems = freeItems;
        }

        @Override
        public void onRun() {
            addItemToOrder(getData());
            startItemChoosingDialog(true, buyItems, freeItems);
        }

        public void onRunNull() {
        }
    }

    /**
     * Removes the tail of the order items. It relies on the buy item being the last one appended
     * by addItemToOrder.
     */
    private void removeLastItemFromOrder() {
        if (AppWrapper.getAppWrapper().getOrderTabData().getOrder() != null && AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems() != null && AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().size() > 0)
            AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().remove(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().size() - 1);
    }

    private void addItemToOrder(OrderMenuItem orderMenuItem) {
        Tools.Log("CouponsFragment", "addItemToOrder " + orderMenuItem.toString());
        // A missing configuration or count is only logged; the item is still appended.
        if (orderMenuItem.getConfiguredMenuItemOrderData() == null || orderMenuItem.getCount() == null) {
            Tools.Log("CouponsFragment", "addItemToOrder: Bad orderMenuItem!!!");
        }
        AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().add(orderMenuItem);
    }

    /**
     * Closes the message dialog it is attached to.
     */
    class PopupOkClickListener implements View.OnClickListener {
        private WLDialog dialog = null;

        public PopupOkClickListener(WLDialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            dialog.cancel();
        }
    }

    /**
     * Stores the tapped coupon for the inner page, then opens inner coupons page 5.
     */
    class DonateClickListener extends DonateCouponAction {

        @Override
        public void onClick(View v) {
            if (v != null && getCouponInstance() != null) {
                getCouponsTabData().setCouponInstance(getCouponInstance());
                ((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 5);
            }
        }
    }

    /**
     * Stores the tapped coupon for the inner page, then opens inner coupons page 2.
     */
    class ShareClickListener extends ShareCouponAction {

        @Override
        public void onClick(View v) {
            if (v != null && getCouponInstance() != null) {
                getCouponsTabData().setCouponInstance(getCouponInstance());
                ((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 2);
            }
        }
    }

    /**
     * With ordering enabled, it stores the coupon, starts the item fetch and shows the loading
     * dialog. Without ordering, it shows a message telling the user to redeem manually.
     */
    class RedeemClickListener extends RedeemCouponAction {

        @Override
        public void onClick(View v) {
            if (v != null && getCouponInstance() != null) {
                if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled()) {
                    getCouponsTabData().setCouponInstance(getCouponInstance());
                    new LoadItemsForCoupon(v,getCouponInstance()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), getCouponInstance().getId());
                    // Shown after the task starts. The cancel in onPostExecute is posted to the
                    // main thread, so it runs after this call.
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "CouponsFragment::RedeemClickListener::onClick").show();

                } else {
                    WLDialog d = new WLDialog((AppCompatActivity) getActivity(), R.style.PauseDialog);
                    d.setTitle("");
                    d.setMessage(getResources().getString(R.string.my_coupons_redeem_manually_msg));
                    d.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new PopupOkClickListener(d));
                    d.show();
                }
            }
        }
    }

    /**
     * Stores the tapped coupon for the inner page, then opens inner coupons page 1.
     */
    class GoToDetailsListener extends GoToDetailsAction {

        @Override
        public void onClick(View v) {
            if (v != null && getCouponInstance() != null) {
                getCouponsTabData().setCouponInstance(getCouponInstance());
                ((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 1);
            }
        }
    }





}
