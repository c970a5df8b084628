/*
 * Shows the menu items of the category selected in the shared order data as a list, and lets the
 * user open one item or move to the menus or bag pages of the order tab. updateView drives it:
 * when no items are cached for the business being ordered from, it fetches them with
 * LoadCategoryItems, whose result is cached and triggers updateView again. When items are cached,
 * it filters them by branch, stores the filtered list and binds it to a new ItemAdapter_RV. Item
 * pictures are then read from local storage on plain threads or downloaded by LoadImageForItem,
 * and each result is pushed into the current adapter on the main thread. Row clicks rely on the
 * stored filtered list having the same order as the adapter's rows.
 */
package com.evdeto.views.tabs.fragments.order;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.configuration.code.CodeConfiguration;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.views.tabs.design.CategoryViewHolder;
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
import java.util.List;

public class CategoryFragment extends FragmentWTab {

    /**
     * Adapter last created by updateView. Image loads that finish later write into whichever
     * adapter is here at that time, and it is null until the first list is bound.
     */
    private ItemAdapter_RV adapter;

    /**
     * All state this page reads and writes, such as the selected category, the branch, the cached
     * items and the chosen item, is held by the app-wide wrapper rather than by the fragment.
     */
    private OrderTabData getOrderTabData(){
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    /**
     * Drops the picture held by each cached item of the current business, so the shared data no
     * longer keeps those drawables; a null or empty list is left alone.
     */
    private void releaseDrawables(){
        if(getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder())!= null && getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder()).size()>0){
            for(MenuItem item: getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder())){
                item.setDrawable(null);
            }
        }
    }

    /**
     * Switches the order tab to the menus page and returns false; returns true only when that
     * page's index cannot be looked up.
     */
    @Override
    public boolean onBackPressed() {
        try {
            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
            return false;
        }
        catch (IndexForTabTypeNotFound e){
            e.printStackTrace();
        }
        catch (ConfigurationNotInit e){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sets hideHeaderState to true for this page, whereas OrderFragment.newInstance sets it to
     * false.
     */
    public static CategoryFragment newInstance() {
        CategoryFragment fragmentFirst = new CategoryFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the header's back button to the menus page and its cart button to the bag page, using
     * the same index lookups as onBackPressed, then fills the list once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_order_menu, container, false);
        view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.MENUS));
                }
                catch (IndexForTabTypeNotFound e){
                    e.printStackTrace();
                }
                catch (ConfigurationNotInit e){
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG));
                }
                catch (IndexForTabTypeNotFound e){
                    e.printStackTrace();
                }
                catch (ConfigurationNotInit e){
                    e.printStackTrace();
                }
            }
        });
        updateView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
        public void onStart() {
        super.onStart();
    }

    /**
     * Refreshes on every resume, so changes made to the shared data, such as another category or
     * branch, are shown when the page comes back.
     */
    @Override
        public void onResume() {
        super.onResume();
        updateView(getView());
    }

    /**
     * The no-argument form used by the fetch callback does nothing while the fragment is detached
     * or has no view, so a destroyed layout is never touched.
     */
    @Override
    public void updateView() {
        if (isAdded() && getView() != null)
            updateView(getView());
    }

    /**
     * Drops each item whose unavailable-branch ids contain the selected branch's id. For example,
     * with items A and B, B unavailable in branch 7 and branch 7 selected, the result is [A]. With
     * no branch selected, the source list itself is returned, not a copy.
     */
    private List<MenuItem> filterDataByBranch(List<MenuItem> src){
        List<MenuItem> afterFilter = new ArrayList<MenuItem>();
        if(getOrderTabData().getSelectedBranch() != null){
            for(MenuItem mi: src){
                if(mi.getUnavailableInBranches() != null && mi.getUnavailableInBranches().contains(getOrderTabData().getSelectedBranch().getId()))
                    continue;

                afterFilter.add(mi);
            }
        }
        else
            afterFilter = src;

        return afterFilter;
    }

    public void updateView(View view) {
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.fragment_order_menu_lv);
        rv.setNestedScrollingEnabled(false);
        rv.bringToFront();
        // A fetch starts only when nothing is cached for the business and a category is chosen;
        // the loading dialog stays up until LoadCategoryItems finishes.
        if(getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder()) == null && getOrderTabData().getMenuCategory() != null) {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "CategoryFragment::updateView").show();
            new LoadCategoryItems().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), getOrderTabData().getMenuCategory().getId());
        }
        // Runs only when items are cached, so on a first visit the list stays empty here until the
        // fetch callback calls updateView again.
        if(AppWrapper.getAppWrapper().getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder()) != null){
            List<MenuItem> itemsAfterFilter = filterDataByBranch(AppWrapper.getAppWrapper().getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder()));
            // The filtered list is stored so that a row click can map its position back to an
            // item; the adapter shows this same list, so positions match.
            getOrderTabData().setFilterItems(itemsAfterFilter);
            rv.setAdapter(adapter = new ItemAdapter_RV(itemsAfterFilter));
            // The loop walks the unfiltered cached list; for an item the filter removed,
            // updateImageForItem finds no row and changes nothing.
            if(CodeConfiguration.showImages) {
                for (MenuItem menuItem : AppWrapper.getAppWrapper().getOrderTabData().getMenuCategoryItems(Tools.getBusinessIdToOrder())) {
                    // Pictures already on disk are read locally; the others are downloaded by
                    // LoadImageForItem on the fixed pool.
                    if (MediaBackend.isMenuItemDrawableLocalExist(menuItem.getId())) {
                        // The local file is decoded on a background-priority thread and handed to
                        // the main thread, because the adapter and its views may only be changed
                        // there. If the fragment has left its activity, the result is dropped.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                final Drawable d = MediaBackend.GetMenuItemDrawableLocal(menuItem.getId());
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if(adapter != null)
                                                adapter.updateImageForItem(d, menuItem.getId());
                                        }
                                    });
                                }

                            }
                        }).start();
                    }
                    else
                        new LoadImageForItem().executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), menuItem.getId());
                }
            }
        }

        // The header shows the category name, a space and the branch name when one is set. For
        // example, category Drinks with branch Center gives "Drinks Center", while with no branch,
        // "Drinks " keeps a trailing space.
        if(getOrderTabData().getMenuCategory() != null){
            String titleStr = AppWrapper.getAppWrapper().getOrderTabData().getMenuCategory().getName();
            String addToTitle = "";
            if(getOrderTabData().getSelectedBranch() != null){
                if(getOrderTabData().getSelectedBranch().getName() != null)
                    addToTitle += getOrderTabData().getSelectedBranch().getName();

            }
            ((TextViewFont)view.findViewById(R.id.fragment_order_inner_header).findViewById(R.id.order_tab_inner_header_title)).setText(titleStr + " " + addToTitle);
        }
    }

    /**
     * Binds each item's name and picture into a row. On a click it selects the item from the
     * stored filtered list and opens the item page.
     */
    class ItemAdapter_RV extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

        private final List<MenuItem> items;

        public ItemAdapter_RV(List<MenuItem> items) {
            this.items = items;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view =  LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.order_tab_category_item, parent, false);
            // Forces each row to wrap its content in width, whatever the layout file sets.
            view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            return new CategoryViewHolder(view);

        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.title.setText(items.get(position).getName());
            // When useVolley is set, the row always shows the black placeholder; otherwise it
            // shows the item's cached drawable, or black until one arrives.
            if(CodeConfiguration.useVolley)
                holder.iv.setImageResource(android.R.color.black);

            else{
                if(items.get(position).getDrawable() != null)
                    holder.iv.setImageDrawable(items.get(position).getDrawable());

                else
                    holder.iv.setImageResource(android.R.color.black);
            }

            holder.price.setText("");
            // The row keeps its bound position, which onClick uses to index the stored filtered
            // list.
            holder.rl.setTag(R.string.pref_position, position);
            holder.rl.setOnClickListener(this);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Views without an Integer position tag are ignored. With a stored filtered list, the item
         * at that position becomes the chosen item; without one, a fetch of the category's items
         * is started instead. In both cases fromOrderIdx is cleared and the item page is opened.
         */
        @Override
        public void onClick(View v) {
            if(v.getTag(R.string.pref_position) != null && v.getTag(R.string.pref_position) instanceof Integer) {
                Integer pos = (Integer) v.getTag(R.string.pref_position);
                if(getOrderTabData().getFilterItems() != null) {
                    getOrderTabData().setMenuItem(getOrderTabData().getFilterItems().get(pos));
                }
                else
                    new LoadCategoryItems().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), getOrderTabData().getMenuCategory().getId());
                try {
                    getOrderTabData().setFromOrderIdx(null);
                    ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, OrderTabManager.getInstance().getIndexForTabType(OrderTabType.ITEM));
                }
                catch (IndexForTabTypeNotFound e){
                    e.printStackTrace();
                }
                catch (ConfigurationNotInit e){
                    e.printStackTrace();
                }

            }
        }

        /**
         * Sets the drawable on every item whose id matches and redraws its row, found with indexOf
         * as the first equal item in the list. A null or empty list, or a null id, does nothing.
         */
        public void updateImageForItem(Drawable drawable, String itemId){
            if(items != null && items.size()>0 && itemId != null){
                for(MenuItem mi: items){
                    if(itemId.equals(mi.getId())){
                        mi.setDrawable(drawable);
                        notifyItemChanged(items.indexOf(mi));
                    }
                }
            }
        }
    }

    /**
     * Downloads one item's picture for the business being ordered from. A server error yields
     * null, which is still passed on and leaves the row black.
     */
    class LoadImageForItem extends AsyncTask<String,Void,Drawable> {
        /**
         * Set in the background step and read after it, so the picture reaches the right item.
         */
        String itemId;
        @Override
        protected Drawable doInBackground(String... params) {
            Drawable drawable = null;
            try {
                itemId = params[0];
                drawable = MediaBackend.GetMenuItemDrawable(itemId, Tools.getBusinessIdToOrder());
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            // Uses the adapter that is current at completion, which can be newer than the one
            // present when the load started.
            adapter.updateImageForItem(drawable,itemId);

        }
    }



    /**
     * Fetches the items of one menu category by id; a null id, a server error or an invalid
     * session each give null.
     */
    class LoadCategoryItems extends AsyncTask<String, Void, List<MenuItem>> {
        @Override
        protected List<MenuItem> doInBackground(String... params) {
            if(params[0] != null){
                try {
                    return MenuBackend.getItemsForMenuCategory(params[0]);
                }
                catch (ServerException e) {
                    e.printStackTrace();
                }
                catch (UserSessionNotValidException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MenuItem> menuItems) {
            super.onPostExecute(menuItems);
            // The loading dialog is cancelled for any result.
            if(getActivity() != null)
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),"").cancel();

            // A null result leaves the category's items uncached and the view is not refreshed,
            // so the fetch is not started again at once.
            if(menuItems == null)
                return;
            // The list is cached before the refresh, so the next updateView takes the display
            // branch instead of starting another fetch.
            getOrderTabData().setMenuCategoryItems(menuItems, Tools.getBusinessIdToOrder());
            updateView();
        }
    }



}
