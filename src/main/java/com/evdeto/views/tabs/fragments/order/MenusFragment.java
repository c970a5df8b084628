/*
 * Shows the ordering screen for the business from Tools.getBusinessIdToOrder as a RecyclerView.
 * Row 0 is a programmatically built OrderHeader holding branches, serving options, delivery
 * address and cart, and the remaining rows are menu categories. loadData starts four background
 * tasks in parallel on the shared cached pool. LoadMenus then starts one LoadCategories per menu,
 * and each LoadCategories starts LoadItems and an image load per category, so results arrive in no
 * fixed order. Every task first checks the shared OrderTabData held by AppWrapper and writes its
 * results back keyed by business id; that is how the header, its callbacks and the other order tab
 * fragments share state.
 */
package com.evdeto.views.tabs.fragments.order;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.configuration.code.CodeConfiguration;
import com.evdeto.data.BranchComparator;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.logic.menu.OrderLogic;
import com.evdeto.model.Branch;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.ServingOption;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.views.tabs.design.CategoryViewHolder;
import com.evdeto.views.tabs.design.OrderHeader;
import com.evdeto.views.tabs.design.OrderHeaderHolder;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenusFragment extends FragmentWTab {

    /**
     * Created lazily by the first LoadCategories that finishes with a context, and reset to null
     * by layoutInit. Image tasks check it for null because they can finish before it exists.
     */
    private CategoryAdapter_RV categoryAdapter;
    /**
     * The single header view. It is built in onCreateView and reused as the view of the adapter's
     * row 0, so every header update (branches, serving options, cart) goes through this one
     * instance.
     */
    private OrderHeader orderHeader;

    /**
     * Becomes true once categories have been stored for as many menus as OrderTabData holds.
     * LoadCategories then uses it to set finishLoadData.
     */
    private boolean categoryDone;

    /**
     * Runs after the location permission dialog shown by GetBranches. It cancels the loading
     * dialog first; updateView then reruns loadData, which shows the dialog again until one of the
     * tasks cancels it. Finally, it posts the user's location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
        updateView();
        Tools.postUserLocation((AppCompatActivity) getActivity());

    }

    /**
     * An inner (non-first) menus screen handles back itself: it clears the selected branch,
     * switches the order tab to inner index 0 and returns false. When MENUS is the first order
     * screen it returns true.
     */
    @Override
    public boolean onBackPressed() {
        Tools.Log("MenusFragment","onBackPressed");
        if(!isFirstFragment()) {
            getOrderTabData().setSelectedBranch(null);
            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, 0);
            return false;
        }
        return true;
    }

    @Override
    public void loadData() {
        Tools.Log("MenusFragment","loadData()");
        // The loading dialog is cancelled from layoutReady, from GetBranches when it ends, from a
        // location fix, and from onRequestPermissionsResult.
        if (getActivity() != null)
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "MenusFragment::loadData").show();

        // Without a business id nothing is loaded, and the dialog shown above stays open until
        // another path cancels it.
        if (Tools.getBusinessIdToOrder() != null) {
            // The four tasks run concurrently and do not wait for each other. LoadServingOption
            // may therefore read the business configuration before
            // LoadBusinessAppConfigurationForBusiness has stored it.
            new LoadServingOption().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), Tools.getBusinessIdToOrder());
            new GetBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), Tools.getBusinessIdToOrder());
            new LoadMenus().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), Tools.getBusinessIdToOrder());

            new LoadBusinessAppConfigurationForBusiness().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), Tools.getBusinessIdToOrder());
        }
    }

    /**
     * Clears the list so that stale categories are not shown. Nulling categoryAdapter makes the
     * next LoadCategories build a new adapter instead of appending to the old one. The header is
     * refreshed from the cached header data for the current business.
     */
    @Override
    public void layoutInit() {
        Tools.Log("MenusFragment","layoutInit()");
        categoryAdapter = null;
        if(getView()!=null) {
            RecyclerView lv = (RecyclerView)getView().findViewById(R.id.fragment_order_menu_lv);
            lv.setNestedScrollingEnabled(false);
            lv.setAdapter(null);
            if (orderHeader != null)
                orderHeader.initWithData(getOrderTabData().getOrderHeaderData(Tools.getBusinessIdToOrder()));
        }
    }

    /**
     * Called once the layout can be filled. It cancels the loading dialog and refreshes through
     * updateView(View), which in turn calls loadData.
     */
    @Override
    public void layoutReady() {
        Tools.Log("MenusFragment","layoutReady()");
        if(getView()!=null) {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            updateView(getView());
        }
    }

    /**
     * True only when OrderTabManager reports MENUS at index 0 of the order tab. A missing tab type
     * or an uninitialised configuration is logged and treated as false, so the screen then behaves
     * as an inner screen.
     */
    @Override
    public boolean isFirstFragment(){
        try
        {
            if(OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS)==0)
                return true;
        }
        catch (IndexForTabTypeNotFound indexForTabTypeNotFound)
        {
            indexForTabTypeNotFound.printStackTrace();
        }
        catch (ConfigurationNotInit configurationNotInit)
        {
            configurationNotInit.printStackTrace();
        }
        return false;
    }

    private OrderTabData getOrderTabData(){
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    /**
     * The header is shown when this is the first order screen and hidden when it is an inner one.
     * hideHeaderState is later passed to headerStateForTab whenever the fragment is visible.
     */
    public static MenusFragment newInstance() {
        MenusFragment fragmentFirst = new MenusFragment();
        if(fragmentFirst.isFirstFragment())
        {
            fragmentFirst.hideHeaderState=false;
        }
        else
        {
            fragmentFirst.hideHeaderState=true;
        }
        return fragmentFirst;

    }

    @Override
    public void onDestroyView() {
        Tools.Log("MenusFragment","onDestroyView");
        super.onDestroyView();
    }

    /**
     * Clears any selected category before refreshing, so a category chosen earlier does not stay
     * selected when this screen shows again.
     */
    @Override
    public void updateView() {
        if(isAdded()) {
            if(isVisible())
                ((HomeActivity)getActivity()).headerStateForTab(hideHeaderState);
            getOrderTabData().setMenuCategory(null);
            Tools.Log("MenusFragment", "updateView()");
            if (getView() != null)
                updateView(getView());
        }
    }

    /**
     * Each call reruns loadData, and the tasks are cheap on repeat calls because each checks the
     * OrderTabData cache first. When this is an inner screen and a business is selected, it shows
     * the inner header with a back button and the business name, and hides the header's own cart
     * icon. The cart in the order header is used instead.
     */
    public void updateView(View view) {
        if(isAdded()) {
            loadData();
            if (orderHeader != null)
                orderHeader.initWithData(getOrderTabData().getOrderHeaderData(Tools.getBusinessIdToOrder()));
            Tools.Log("MenusFragment", "updateView(view)");
            if (isFirstFragment()) {
                view.findViewById(R.id.fragment_order_inner_header).setVisibility(View.GONE);
            } else {
                if (getOrderTabData().getSelectedBusiness() != null) {
                    view.findViewById(R.id.fragment_order_inner_header).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, 0);
                        }
                    });
                    view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_cart).setVisibility(View.INVISIBLE);
                    ((TextViewFont) view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_title)).setText(getOrderTabData().getSelectedBusiness().getName());
                }
            }


            // Copies the stored serving option selection back into the header, for example after
            // the header was rebuilt in onCreateView.
            if (getOrderTabData().getSelectedServingOption() != null) {
                if(orderHeader!=null) {
                    orderHeader.setSelectedServingOption(getOrderTabData().getSelectedServingOption().getId());
                }
            }

            // The cart is shown only when the order has at least one item. OrderLogic.getPrice
            // runs before getFinalPrice is read, so the displayed price comes from that
            // calculation, made for the inner menu id held in OrderTabData.
            if (orderHeader != null && getOrderTabData().getOrder()!=null && getOrderTabData().getOrder().getOrderItems()!=null && getOrderTabData().getOrder().getOrderItems().size()>0) {
                orderHeader.showCart();
                OrderLogic.getInstance().getPrice(getOrderTabData().getOrder(), getOrderTabData().getPosInnerMenuId(), false);
                orderHeader.setPriceToCart(getOrderTabData().getOrder().getFinalPrice());
                orderHeader.getCart().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG)); //show Bag
                        }
                        catch (IndexForTabTypeNotFound indexForTabTypeNotFound)
                        {
                            indexForTabTypeNotFound.printStackTrace();
                        }
                        catch (ConfigurationNotInit configurationNotInit)
                        {
                            configurationNotInit.printStackTrace();
                        }
                    }
                });
            } else {
                orderHeader.hideCart();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the header in code and gives it AbsListView layout params with full width and wrapped
     * height. The address card is hidden and the serving option radio group is emptied before
     * being refilled. Cached branches and serving options are filled in straight away, so the
     * header shows data before the background tasks return.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(isVisible())
        {
            ((HomeActivity)getActivity()).headerStateForTab(hideHeaderState);
        }
        Tools.Log("MenusFragment","onCreateView()");
        View view = inflater.inflate(R.layout.fragment_order_menu, container, false);
        RecyclerView lv = (RecyclerView)view.findViewById(R.id.fragment_order_menu_lv);
        lv.setNestedScrollingEnabled(false);
        orderHeader = new OrderHeader(getContext());
        orderHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        orderHeader.getAddressCard().setVisibility(View.GONE);
        orderHeader.getServingOptionRadioGroup().removeAllViews();

        // Each change of delivery address in the header is written straight into the current order
        // through setOrderDeliveryAddress.
        orderHeader.setDeliveryAddressChangedCallback(new OnDeliveryAddressChangedRunnable());
        lv.bringToFront();
        // On an inner screen, back is routed through onBackPressed so that the selected branch is
        // cleared too. The cart button opens the BAG screen, at whatever index OrderTabManager
        // gives for it.
        if (!isFirstFragment()) {
            view.findViewById(R.id.fragment_order_inner_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_cart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                    }
                    catch (IndexForTabTypeNotFound indexForTabTypeNotFound)
                    {
                        indexForTabTypeNotFound.printStackTrace();
                    }
                    catch (ConfigurationNotInit configurationNotInit)
                    {
                        configurationNotInit.printStackTrace();
                    }
                }
            });
        } else {
            view.findViewById(R.id.fragment_order_inner_header).setVisibility(View.GONE);
        }

        if (getOrderTabData().getBranches(Tools.getBusinessIdToOrder()) != null) {
            orderHeader.fillBranches(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()));
        }

        if (getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder()) != null) {
            orderHeader.fillServingOptions(getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder()));
        }

        if (orderHeader != null)
            orderHeader.initWithData(getOrderTabData().getOrderHeaderData(Tools.getBusinessIdToOrder()));

        // Fills the inner header and the cart state, and starts loadData, before the view is
        // returned.
        updateView(view);
        return view;
    }


    /**
     * Reapplies the header visibility and the cached header data each time the fragment resumes,
     * since other order screens may have changed the shared OrderTabData.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(isVisible())
        {
            ((HomeActivity)getActivity()).headerStateForTab(hideHeaderState);
        }

        if (orderHeader != null)
            orderHeader.initWithData(getOrderTabData().getOrderHeaderData(Tools.getBusinessIdToOrder()));

    }

    /**
     * Set as the header's serving option callback by LoadServingOption. A serving option whose
     * needsAddress is true takes the header's current delivery address; for any other, including a
     * null flag, the order's address is cleared. The option is then stored as selected and as the
     * order's default serving option id, so OrderTabData must already hold an order.
     */
    class OnServingOptionSelected extends DataRunnable<ServingOption> {

        @Override
        public void onRun() {
            if (getData().getNeedsAddress() != null && getData().getNeedsAddress()) {
                setOrderDeliveryAddress(orderHeader.getDeliveryAddress());
            } else {
                setOrderDeliveryAddress(null);
            }
            getOrderTabData().setSelectedServingOption(getData());
            getOrderTabData().getOrder().setDefaultServingOptionId(getOrderTabData().getSelectedServingOption().getId());
        }

        @Override
        public void onRunNull() {
            getOrderTabData().setSelectedServingOption(null);
        }
    }

    /**
     * Set as the header's branch callback by GetBranches. src appears only in the log lines, to
     * identify which caller installed the callback.
     */
    class OnBranchSelected extends DataRunnable<Branch>{
        private final String src;

        public OnBranchSelected(String src) {
            this.src = src;
        }

        @Override
        public void onRun() {
            Tools.SpecialLog("Log", src + " OnBranchSelected" + getData().getName());
            getOrderTabData().setSelectedBranch(getData());
        }

        @Override
        public void onRunNull() {
            Tools.Log("Log", src + " OnBranchSelected");
            getOrderTabData().setSelectedBranch(null);
        }
    }

    /**
     * Installed in onCreateView. A null address clears the address on the current order.
     */
    class OnDeliveryAddressChangedRunnable extends DataRunnable<DeliveryAddress> {

        @Override
        public void onRun() {
            setOrderDeliveryAddress(getData());
        }

        @Override
        public void onRunNull() {
            setOrderDeliveryAddress(null);
        }
    }

    /**
     * Writes to the order held in OrderTabData, so it assumes an order exists there.
     */
    private void setOrderDeliveryAddress(DeliveryAddress deliveryAddress) {
        getOrderTabData().getOrder().setDeliveryAddress(deliveryAddress);
    }

    /**
     * Walks the adapter positions from 0 through getCount() - 1 and clears the drawable of each
     * category that getItem returns. getItem(0) is the header and returns null, so the null check
     * skips it. notifyDataSetChanged then rebinds the rows, which show the black placeholder where
     * the drawable is now null.
     */
    private void releaseDrawables() {
        if (categoryAdapter != null) {
            for (int i = 0; i < categoryAdapter.getCount(); i++) {
                if (categoryAdapter.getItem(i) != null)
                    categoryAdapter.getItem(i).setDrawable(null);
            }
            categoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the cached order data for the item id if present, otherwise loads it from
     * OrderBackend. onPostExecute stores the result under the item id, including null after a
     * server or session error.
     */
    class LoadMenuItemOrderData extends AsyncTask<String, Void, MenuItemOrderData> {

        String itemId;

        @Override
        protected MenuItemOrderData doInBackground(String... params) {
            itemId = params[0];
            try {
                if (getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).containsKey(itemId)) {
                    return getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).get(itemId);
                } else {
                    return OrderBackend.loadMenuItemOrderDataForMenuItemId(itemId);
                }
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                // A session that is no longer valid is passed to
                // UserSessionNotValidException.Handle with the activity before null is returned.
                // The same pattern is used by the other loaders in this fragment except the
                // business configuration loader.
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MenuItemOrderData menuItemOrderData) {
            super.onPostExecute(menuItemOrderData);

            getOrderTabData().getMenuItemOrderDataMap(Tools.getBusinessIdToOrder()).put(itemId, menuItemOrderData);
        }
    }

    /**
     * Adapter positions are offset by one because position 0 is the order header. With three
     * categories, getItemCount is 4, position 0 is the header and positions 1 to 3 map to
     * categories 0 to 2.
     */
    class CategoryAdapter_RV extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private final List<MenuCategory> categories;

        /**
         * The tag holds the adapter position set in onBindViewHolder, not the list index, so
         * getItem does the minus-one conversion. A click stores the category and its cached items
         * in OrderTabData and then switches the order tab to the CATEGORY screen. The items can be
         * null if LoadItems has not yet finished for that category.
         */
        @Override
        public void onClick(View v) {
            if(v.getTag(R.string.pref_position)!=null&&v.getTag(R.string.pref_position) instanceof Integer) {
                Integer pos = (Integer) v.getTag(R.string.pref_position);
                if (getItem(pos) != null) {
                    MenuCategory menuCategory = getItem(pos);
                    Tools.Log("MenusFragment", "menuCategory name:" + menuCategory.getName());
                    getOrderTabData().setMenuCategory(menuCategory);
                    getOrderTabData().setMenuCategoryItems(getOrderTabData().getItems(Tools.getBusinessIdToOrder()).get(menuCategory.getId()), Tools.getBusinessIdToOrder());
                    try
                    {
                        ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER,OrderTabManager.getInstance().getIndexForTabType(OrderTabType.CATEGORY));
                    }
                    catch (IndexForTabTypeNotFound indexForTabTypeNotFound)
                    {
                        indexForTabTypeNotFound.printStackTrace();
                    }
                    catch (ConfigurationNotInit configurationNotInit)
                    {
                        configurationNotInit.printStackTrace();
                    }
                }
            }
        }

        /**
         * Matches by id and notifies every matching row. A null drawable also replaces an existing
         * one, and an empty list or a null id does nothing.
         */
        public void updateImageForCategory(Drawable drawable, String categoryId) {
            if (categories != null && categories.size() > 0 && categoryId != null) {
                for (MenuCategory mi : categories) {
                    if (categoryId.equals(mi.getId())) {
                        mi.setDrawable(drawable);
                        // +1 for the header row
                        this.notifyItemChanged(categories.indexOf(mi)+1);
                    }
                }
            }
        }

        /**
         * Skips categories whose id is already present, so repeated LoadCategories results and
         * reruns of loadData do not duplicate rows. After an add, size() equals the new category's
         * adapter position because of the header offset. For example, adding to an empty list
         * gives size 1, which is position 1 right after the header.
         */
        public void addAll(List<MenuCategory> categories){
            for(MenuCategory mc : categories ){
                boolean alreadyExistInList = false;
                for(MenuCategory mc_exist : this.categories ){
                    if(mc_exist.getId().equals(mc.getId()))
                    {
                        alreadyExistInList = true;
                    }
                }
                if(!alreadyExistInList)
                {
                    this.categories.add(mc);
                    notifyItemInserted(this.categories.size());
                }
            }
        }

        public int getCount() {
            return categories.size();
        }

        /**
         * Keeps the given list itself, which addAll then appends to.
         */
        public CategoryAdapter_RV(List<MenuCategory> categories) {
            this.categories = categories;
        }

        /**
         * Only the two view types from getItemViewType are handled. The header type wraps the
         * fragment's single orderHeader view instead of inflating a new one.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if(viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_tab_category_item, parent, false);
                view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder = new CategoryViewHolder(view);
            }
            else if(viewType == TYPE_HEADER) {
                holder = new OrderHeaderHolder(orderHeader);
            }
            return holder;
        }

        /**
         * With CodeConfiguration.useVolley set, the image is always the black placeholder and
         * drawables stored on categories are ignored. Each row's click target carries its position
         * as a tag, and the adapter itself handles the click.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof CategoryViewHolder) {
                final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                if (position < getItemCount()) {
                    categoryHolder.title.setText(getItem(position).getName());
                    if (CodeConfiguration.useVolley) {
                        categoryHolder.iv.setImageResource(android.R.color.black);
                    } else {
                        if (getItem(position).getDrawable() != null)
                            categoryHolder.iv.setImageDrawable(getItem(position).getDrawable());
                        else {
                            categoryHolder.iv.setImageResource(android.R.color.black);
                        }
                    }
                    categoryHolder.price.setText("");
                    categoryHolder.rl.setTag(R.string.pref_position, position);
                    categoryHolder.rl.setOnClickListener(this);
                }
            }
        }

        /**
         * Returns null for the header position 0 and for any position at or beyond getItemCount.
         * Otherwise it returns categories.get(position - 1).
         */
        private MenuCategory getItem(int position) {
            return !(position > 0 && position < getItemCount())?null:categories.get(position - 1);
        }

        @Override
        public int getItemCount() {
            return categories.size()+1;
        }

        @Override public int getItemViewType(int position) {
            return isPositionHeader(position)
                    ? TYPE_HEADER
                    : TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }
    }

    /**
     * Loads the image for a category and updates the adapter.
     */
    class LoadImageForCategory extends AsyncTask<String, Void, Drawable> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible to the main thread callback.
         */
        String categoryId;

        @Override
        protected Drawable doInBackground(String... params) {
            try {
                this.categoryId = params[0];
                // A ServerException yields null, and onPostExecute then sets a null drawable on
                // the matching category.
                return MediaBackend.GetCategoryDrawable(params[0], Tools.getBusinessIdToOrder());
            } catch (ServerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            if (categoryAdapter != null) {
                categoryAdapter.updateImageForCategory(drawable, categoryId);
            }
        }

    }

    /**
     * Same flow as LoadImageForCategory, but it reads the drawable from local storage, with no
     * server call and no checked exception. LoadCategories chooses this path when
     * isCategoryDrawableLocalExist is true.
     */
    class LoadImageForCategoryFromLocal extends AsyncTask<MenuCategory, Void, Drawable> {
        private MenuCategory menuCategory;

        @Override
        protected Drawable doInBackground(MenuCategory... params) {
            menuCategory = params[0];
            return MediaBackend.GetCategoryDrawableLocal(menuCategory.getId());
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);

            if (categoryAdapter != null) {
                categoryAdapter.updateImageForCategory(drawable, menuCategory.getId());
            }
        }
    }
    /**
     * Load image for item
     */
    class LoadImageForItem extends AsyncTask<String, Void, Drawable> {
        String itemId;

        @Override
        protected Drawable doInBackground(String... params) {
            try {
                this.itemId = params[0];
                // The drawable returned by LoadMenuItemDrawable is not kept, and doInBackground
                // returns null on every path.
                MediaBackend.LoadMenuItemDrawable(itemId, Tools.getBusinessIdToOrder());
            } catch (ServerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
        }

    }

    /**
     * Reads the item's drawable from local storage and sets it on the MenuItem object on the main
     * thread. No adapter is notified.
     */
    class LoadItemImageToItemObjFromLocal extends AsyncTask<MenuItem, Void, Drawable> {
        private MenuItem menuItem;

        @Override
        protected Drawable doInBackground(MenuItem... params) {
            menuItem = params[0];
            return MediaBackend.GetMenuItemDrawableLocal(menuItem.getId());
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            menuItem.setDrawable(drawable);
        }
    }

    /**
     * Loads the items of a category into the order data.
     */
    class LoadItems extends AsyncTask<String, Void, List<MenuItem>> {
        /**
         * The constructor value is replaced by params[0] in doInBackground, and onPostExecute uses
         * that stored id.
         */
        private String categoryId;

        public LoadItems(String categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        protected List<MenuItem> doInBackground(String... params) {
            Tools.Log("MenusFragment", "LoadItems::doInBackground()");
            try {
                categoryId = params[0];
                // The cached list is used only when one exists for this category id. Otherwise the
                // items are fetched from MenuBackend by category id.
                if (getOrderTabData().getItems(Tools.getBusinessIdToOrder()) != null && getOrderTabData().getItems(Tools.getBusinessIdToOrder()).get(categoryId) != null) {
                    return getOrderTabData().getItems(Tools.getBusinessIdToOrder()).get(categoryId);
                } else {
                    return MenuBackend.getItemsForMenuCategory(params[0]);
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
        protected void onPostExecute(List<MenuItem> items) {
            super.onPostExecute(items);
            Tools.Log("MenusFragment", "LoadItems::onPostExecute()");
            // The result is stored even when it is null after an error, and it replaces any list
            // already there for the category.
            getOrderTabData().getItems(Tools.getBusinessIdToOrder()).put(categoryId, items);

            // Each item is also indexed by its own id across all categories, so later screens can
            // look items up without knowing their category.
            if (items != null) {
                // add items to "general" map
                for (MenuItem menuItem : items) {
                    getOrderTabData().getMenuItemToId(Tools.getBusinessIdToOrder()).put(menuItem.getId(), menuItem);
                }
            }
        }
    }

    /**
     * Loads the categories into the list.
     */
    class LoadCategories extends AsyncTask<String, Void, List<MenuCategory>> {

        private String menuId;

        public LoadCategories(String menuId) {
            this.menuId = menuId;
        }

        @Override
        protected List<MenuCategory> doInBackground(String... params) {
            Tools.Log("MenusFragment", "LoadCategories::doInBackground()");
            try {
                // The cache is keyed by menu id under the current business, so a menu whose
                // categories were loaded earlier is not fetched again.
                menuId = params[0];
                if (getOrderTabData().getCategories(Tools.getBusinessIdToOrder()) != null && getOrderTabData().getCategories(Tools.getBusinessIdToOrder()).get(menuId) != null) {
                    return getOrderTabData().getCategories(Tools.getBusinessIdToOrder()).get(menuId);
                } else {
                    return MenuBackend.getCategoriesForMenu(params[0]);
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
        protected void onPostExecute(List<MenuCategory> categories) {
            super.onPostExecute(categories);

            Tools.Log("MenusFragment", "LoadCategories::onPostExecute()");

            // Storing under menuId is what makes the count check below reach completion. For
            // example, with 2 menus, categoryDone becomes true only after both LoadCategories
            // results have been stored as 2 keys.
            getOrderTabData().getCategories(Tools.getBusinessIdToOrder()).put(menuId, categories);

            if (getOrderTabData().getMenus(Tools.getBusinessIdToOrder()).size() == getOrderTabData().getCategories(Tools.getBusinessIdToOrder()).keySet().size()) {
                categoryDone = true;
            }

            if (categories != null) {
                for (MenuCategory menuCategory : categories) {

                    // Category images are requested only while the ORDER tab is on top and
                    // CodeConfiguration.showImages is set. They run on the fixed pool, separate
                    // from the cached pool used for data loads, and a locally stored image is
                    // preferred over a server fetch.
                    if (getActivity() != null
                            && ((HomeActivity) getActivity()).checkTabIsOnTop(TabType.ORDER)
                            && CodeConfiguration.showImages) {
                        if (MediaBackend.isCategoryDrawableLocalExist(menuCategory.getId())) {
                            new LoadImageForCategoryFromLocal().executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), menuCategory);
                        } else {
                            new LoadImageForCategory().executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), menuCategory.getId());
                        }
                    }

                    // Items are loaded for every category regardless of the image conditions, so a
                    // category click finds its items in OrderTabData.
                    new LoadItems(menuCategory.getId()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), menuCategory.getId());
                }
            }

            if (categoryDone) {
                finishLoadData = true;
            }

            // Without a context the categories are still cached but not shown. The next updateView
            // reruns loadData, which finds them in the cache and reaches this block again.
            if(getContext()!=null) {
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryAdapter_RV(new ArrayList<MenuCategory>());
                }
                if (categories != null) {
                    categoryAdapter.addAll(categories);
                }

                if (getView() != null) {
                    // Setting the adapter again on each LoadCategories completion is harmless
                    // because the same adapter instance is reused until layoutInit clears it.
                    RecyclerView lv = (RecyclerView) getView().findViewById(R.id.fragment_order_menu_lv);
                    lv.setNestedScrollingEnabled(false);
                    lv.setAdapter(categoryAdapter);
                }
            }
        }
    }

    class LoadMenus extends AsyncTask<String, Void, List<Menu>> {

        @Override
        protected List<Menu> doInBackground(String... params) {
            Tools.Log("MenusFragment", "LoadMenus::doInBackground()");
            try {
                // An empty cached list counts as missing, so an empty result is fetched again on
                // the next loadData.
                if (getOrderTabData().getMenus(Tools.getBusinessIdToOrder()) != null && getOrderTabData().getMenus(Tools.getBusinessIdToOrder()).size() > 0) {
                    return getOrderTabData().getMenus(Tools.getBusinessIdToOrder());
                } else {
                    return MenuBackend.getMenuForOrderByBusiness(params[0]);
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
        protected void onPostExecute(List<Menu> menus) {
            super.onPostExecute(menus);
            Tools.Log("MenusFragment", "LoadMenus::onPostExecute()");
            // Stored before the category loads start, so the count check in LoadCategories
            // compares against this list.
            getOrderTabData().setMenus(menus, Tools.getBusinessIdToOrder());
            if (menus != null) {
                // One LoadCategories task is started per menu. A null result starts none, and
                // categoryDone then stays false.
                for (Menu menu : menus) {
                    new LoadCategories(menu.getId()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), menu.getId());
                }
            }
        }
    }

    class LoadServingOption extends AsyncTask<String, Void, ArrayList<ServingOption>> {

        @Override
        protected ArrayList<ServingOption> doInBackground(String... params) {
            Tools.Log("MenusFragment", "LoadServingOption::doInBackground()");
            try {
                // The serving options come from the cache when it is non-empty, otherwise from
                // OrderBackend for the current business.
                if (getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder()) != null && getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder()).size() > 0) {
                    return getOrderTabData().getServingOptions(Tools.getBusinessIdToOrder());
                } else {
                    return OrderBackend.getServingOptionsForBusiness(Tools.getBusinessIdToOrder());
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
        protected void onPostExecute(ArrayList<ServingOption> servingOptions) {
            super.onPostExecute(servingOptions);
            Tools.Log("MenusFragment", "LoadServingOption::onPostExecute()");
            getOrderTabData().setServingOptions(servingOptions, Tools.getBusinessIdToOrder());
            // Refills the header's options and then installs the selection callback, so selections
            // made from here on update OrderTabData and the order.
            if (orderHeader != null) {
                orderHeader.fillServingOptions(servingOptions);
                orderHeader.setServingOptionSelectedCallback(new OnServingOptionSelected());
            }

            //auto select checkbox
            if (servingOptions != null && servingOptions.size() == 1) {
                if (orderHeader != null) {
                    orderHeader.setSelectedServingOption(servingOptions.get(0).getId());
                }
                getOrderTabData().setSelectedServingOption(servingOptions.get(0));
            } else {
                // With several options and none selected yet, the header selects the option whose
                // tag matches the configured default name, ignoring case. The stored selection in
                // OrderTabData is not written directly here.
                if (getOrderTabData().getSelectedServingOption() == null) {
                    // The per-business configuration is loaded in parallel, so the app-wide
                    // configuration may be used if the per-business one has not arrived yet.
                    if (getBusinessAppConfiguration() != null) {
                        BusinessAppConfiguration businessAppConfiguration = getBusinessAppConfiguration();
                        if (servingOptions != null && !Tools.isStringEmpty( businessAppConfiguration.getDefaultServingOptionName())) {
                            for (ServingOption so : servingOptions) {
                                if (so.getServingOptionTag().toLowerCase().equals(businessAppConfiguration.getDefaultServingOptionName().toLowerCase())) {
                                    orderHeader.setSelectedServingOption(so.getId());
                                }
                            }
                        }
                    }
                }
            }

            // Whatever is stored as selected is reapplied last, so an earlier choice wins over the
            // default matched above.
            if (getOrderTabData().getSelectedServingOption() != null && orderHeader!=null) {
                orderHeader.setSelectedServingOption(getOrderTabData().getSelectedServingOption().getId());
            }

        }
    }

    class GetBranches extends AsyncTask<String, Void, List<Branch>> {

        @Override
        protected List<Branch> doInBackground(String... params) {
            // In multi-business mode nothing is loaded until a business is selected. A null result
            // makes onPostExecute only cancel the loading dialog.
            if (AppWrapper.getAppWrapper().getMultiBusiness() != null && AppWrapper.getAppWrapper().getMultiBusiness() && getOrderTabData().getSelectedBusiness()==null) {
                return null;
            }
            Tools.Log("MenusFragment", "GetBranches::doInBackground() " + Tools.getBusinessIdToOrder());
            try {
                if (getOrderTabData().getBranches(Tools.getBusinessIdToOrder()) != null && getOrderTabData().getBranches(Tools.getBusinessIdToOrder()).size() > 0) {
                    return getOrderTabData().getBranches(Tools.getBusinessIdToOrder());
                } else {
                    return BusinessBackend.getBranchesForUser(Tools.getBusinessIdToOrder(), Tools.getUserId());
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
        protected void onPostExecute(List<Branch> branches) {
            // This is the path that normally closes the loading dialog started by loadData,
            // including when the result is null.
            super.onPostExecute(branches);
            Tools.Log("MenusFragment", "GetBranches::onPostExecute() " + Tools.getBusinessIdToOrder());
            if (getActivity() != null) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            }
            if (branches != null) {
                // Only the first branch's name is checked, and an empty name is only logged.
                if (branches.size() > 0 && Tools.isStringEmpty(branches.get(0).getName())) {
                    Tools.Log("MenusFragment", "GetBranches::onPostExecute got empty branch " + "Tools.getBusinessIdToOrder():" + Tools.getBusinessIdToOrder() + " Tools.getBusinessId():" + Tools.getBusinessId() + " branches.get(0).getBusinessId():" + branches.get(0).getBusinessId());
                }
                Tools.SpecialLog("MenusFragment", "GetBranches::onPostExecute " + branches);
                // On an inner screen the first branch becomes the selection. The location fix
                // below can reorder the branch list by distance afterwards.
                getOrderTabData().setBranches(branches, Tools.getBusinessIdToOrder());
                if(!isFirstFragment()) {
                    if (branches != null && branches.size() > 0 && branches.get(0).getName() != null) {
                        Tools.Log("MenusFragment", "GetBranches::onPostExecute()" + branches.get(0).getName());
                        getOrderTabData().setSelectedBranch(branches.get(0));
                    }
                }
                if (orderHeader != null) {
                    orderHeader.fillBranches(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()));
                    orderHeader.setBranchSelectedCallback(new OnBranchSelected("GetBranches"));
                }
                if (getOrderTabData().getSelectedBusiness()!=null) {
                    if (orderHeader != null && getOrderTabData().getSelectedBranch() != null) {
                        orderHeader.setSelectedBranch(getOrderTabData().getSelectedBranch().getId());
                    }
                }
                // Reapplies the stored selection to the header. This covers the case with no
                // selected business, which the check just above skips.
                if(getOrderTabData().getSelectedBranch()!=null && orderHeader != null) {
                    orderHeader.setSelectedBranch(getOrderTabData().getSelectedBranch().getId());

                }
                // With fine location permission, a single update is requested from each of the GPS
                // and network providers that exist, each with its own listener. Without
                // permission, the permission dialog is shown instead, and its result arrives in
                // onRequestPermissionsResult.
                if (getActivity() != null) {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        if(PermissionsManager.getInstance().isPermissionGranted((BaseActivityAnalytics)getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, trackLocationListener(new LocationListenerForOrder()), null);
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, trackLocationListener(new LocationListenerForOrder()), null);
                        }
                        else
                        {
                            PermissionDialogST.getInstance().displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION,(BaseActivityAnalytics)getActivity(),getActivity().findViewById(R.id.home_main_bar),R.string.permission_explain_gps_order);
                        }
                    }
                }
                // A branch id already set for the current order overrides the selection above. The
                // order keeps that id, and the selected branch is looked up in the fresh list by
                // id.
                if(!Tools.isStringEmpty(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder()))
                {
                    getOrderTabData().getOrder().setBranchId(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder());
                    getOrderTabData().setSelectedBranch(Tools.getBranchFromList(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder(),branches));
                    // The header then shows the order's branch id.
                    orderHeader.setSelectedBranch(getOrderTabData().getOrder().getBranchId());
                }
            }
        }
    }

    /**
     * Each instance handles one fix, because it was registered through requestSingleUpdate. It
     * removes itself from the fragment's tracked listeners, fills the distance to each cached
     * branch, sorts the list in place with BranchComparator and tells the header to refresh. If
     * both providers answer, the branches are measured and sorted twice.
     */
    class LocationListenerForOrder implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Tools.SpecialLog("Log", "LocationListenerForOrder::onLocationChanged()");
            locationListeners.remove(this);
            Tools.SpecialLog("Log", "Tools.getBusinessIdToOrder()" + Tools.getBusinessIdToOrder());
            // Nothing is done when no branches are cached for the current business, and in that
            // case the dialog is not cancelled here either.
            if (getOrderTabData().getBranches(Tools.getBusinessIdToOrder()) != null) {
                try {
                    Tools.fillDistanceToBranches((BaseActivityAnalytics) getActivity(), getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), location);
                    Collections.sort(getOrderTabData().getBranches(Tools.getBusinessIdToOrder()), new BranchComparator());
                } catch (BranchLocationNullException e) {
                    e.printStackTrace();
                }
                if (orderHeader != null) {
                    orderHeader.notifyOnLocationUpdate();
                }
                if (getActivity() != null) {
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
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
     * Always fetched from the server, with no cache check. A session error here is only logged,
     * and null is stored.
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
     * Prefers the configuration stored for the current order data. It falls back to the app-wide
     * one held by AppWrapper, which may also be null.
     */
    private BusinessAppConfiguration getBusinessAppConfiguration() {
        BusinessAppConfiguration businessAppConfiguration = AppWrapper.getAppWrapper().getBusinessAppConfiguration();
        if(getOrderTabData().getBusinessAppConfiguration()!=null)
        {
            businessAppConfiguration =  getOrderTabData().getBusinessAppConfiguration();
        }
        return businessAppConfiguration;
    }
}
