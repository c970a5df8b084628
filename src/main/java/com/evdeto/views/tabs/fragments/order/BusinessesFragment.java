/*
 * Builds the order tab's list of businesses from data kept in the app-wide OrderTabData.
 * LoadBusinesses gets the business group mappers, from the cache or the backend, and starts one
 * LoadBusiness task per mapper. Each fetched business is appended to OrderTabData, and its branch
 * image is read from local storage or fetched by LoadImageForBusiness. Once every mapper has a
 * business, finishLoadBusinesses sets up the RecyclerView. Tapping a row records the selected
 * business, starts LoadCardForBusiness and switches the order tab to its inner page 1.
 */
package com.evdeto.views.tabs.fragments.order;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.BusinessGroupBackend;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Business;
import com.evdeto.model.BusinessGroupMapper;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.views.tabs.actions.UpdateOrderState;
import com.evdeto.views.tabs.design.BusinessMarginDecoration;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.Collections;
import java.util.List;

public class BusinessesFragment extends FragmentWTab {

    /**
     * Replaced by a new adapter on each finishLoadBusinesses call. Image loaders refresh through
     * it only when it is non-null, which means only after the list has been built at least once.
     */
    private CustomRecyclerAdapter adapter;

    /**
     * Kept so the previous listener can be removed before a new one is added. Without this, each
     * rebuild of the list would stack one more listener on the same RecyclerView.
     */
    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Ignores the request code and grant results. It dismisses the shared loading dialog, runs
     * updateView and posts the user location in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),"").cancel();
        updateView();
        Tools.postUserLocation((AppCompatActivity) getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // UpdateOrderState runs only while AppWrapper holds an order id waiting to be checked, and
        // that id is passed as its single parameter.
        if(AppWrapper.getAppWrapper().getOrderIdToCheck() != null)
            new UpdateOrderState((BaseActivityAnalytics) getActivity()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), new String[]{AppWrapper.getAppWrapper().getOrderIdToCheck()});
    }

    public void loadData(){
        (new LoadBusinesses()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
    }

    public void layoutInit(){}

    /**
     * Rebuilds the list from whatever OrderTabData holds at this moment, without waiting for the
     * loading tasks to finish.
     */
    public void layoutReady(){
        finishLoadBusinesses();
    }

    /**
     * The fragment keeps no list of its own. Mappers, businesses, the selection and the card
     * instance are all read from and written to this object.
     */
    private OrderTabData getOrderTabData(){
        return AppWrapper.getAppWrapper().getOrderTabData();
    }

    public static String getName(){
        return AppWrapper.getAppWrapper().getResources().getString(R.string.order_tab_title);
    }

    public static BusinessesFragment newInstance() {
        BusinessesFragment fragmentFirst = new BusinessesFragment();
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_tab_businesses, container, false);

        // The view returned below is not yet attached, so loaded data reaches the screen later. It
        // arrives through LoadBusiness, which calls finishLoadBusinesses, and that method looks
        // the view up again with getView().
        loadData();

        if(isVisible()) {
            ((HomeActivity) getActivity()).headerStateForTab(false);
        }

        (new LoadBusinesses()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

        return view;
    }

    public void updateView() {
        if (!isAdded() || getView() ==  null) {
            return;
        }
    }

    public void finishLoadBusinesses(){
        // Does nothing before the view exists. A later layoutReady call, or the last successful
        // LoadBusiness, builds the list.
        if(getView() != null) {
            RecyclerView rv = (RecyclerView) getView().findViewById(R.id.order_tab_business_rv);
            rv.setNestedScrollingEnabled(false);

            // Decorations accumulate on a RecyclerView. Adding the margin decoration only while no
            // adapter is set keeps it to a single one across rebuilds.
            if(rv.getAdapter() == null)
                rv.addItemDecoration(new BusinessMarginDecoration(getContext()));
            rv.setHasFixedSize(true);

            // use a linear layout manager
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(mLayoutManager);

            // specify an adapter
            adapter = new CustomRecyclerAdapter();
            rv.setAdapter(adapter);
            adapter.updateList(getOrderTabData().getBusinessesForGroup());
            adapter.notifyDataSetChanged();


            FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();


            if(scrollListener != null)
                rv.removeOnScrollListener(scrollListener);
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Every scroll state change, including the return to idle, collapses the
                    // activity's app bar with animation.
                    AppBarLayout layout = ((AppBarLayout)getActivity().findViewById(R.id.home_main_bar));
                    layout.setExpanded(false, true);
                }
            };
            rv.addOnScrollListener(scrollListener);
        }
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        public TextViewFont name;
        public TextViewFont type;
        public ImageViewEx businessImage;
        public View container;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            name = (TextViewFont) itemView.findViewById(R.id.order_tab_business_item_title_name);
            type = (TextViewFont) itemView.findViewById(R.id.order_tab_business_item_title_type);
            businessImage = (ImageViewEx) itemView.findViewById(R.id.order_tab_business_item_image);
            container = itemView;
        }
    }

    public class CustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> implements View.OnClickListener {

        /**
         * Starts as an empty list, so getItemCount returns 0 until updateList is called.
         */
        private List<Business> mData = Collections.emptyList();

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.order_tab_business_item, parent, false);

            // The adapter is the click handler for every row. onBindViewHolder sets it again and
            // also stores the row position that onClick needs.
            itemLayoutView.setOnClickListener(this);

            // create ViewHolder
            RecyclerViewHolder viewHolder = new RecyclerViewHolder(itemLayoutView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if(mData.get(position).getDrawable() != null)
                holder.businessImage.setImageDrawable(mData.get(position).getDrawable());
            else
                holder.businessImage.setImageResource(android.R.color.black);

            holder.name.setText(mData.get(position).getName());
            holder.type.setText("");


            // The position is stored under the key R.string.pref_position as it was at bind time.
            // onClick reads it back with the same key.
            holder.container.setTag(R.string.pref_position, position);
            holder.container.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public void updateList(List<Business> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.string.pref_position);

            // Indexes the OrderTabData list rather than mData. Both refer to the same list once
            // finishLoadBusinesses has run.
            Business newBusiness = getOrderTabData().getBusinessesForGroup().get(position);
            // Only a change of selection resets state. It clears the coupon batch index, loads the
            // card for the new business and marks the registered fragment at index 1 as not
            // finished loading. Tapping the already selected business skips all of this but still
            // navigates.
            if(!newBusiness.equals((getOrderTabData().getSelectedBusiness()))) {
                getOrderTabData().setSelectedBusiness(getOrderTabData().getBusinessesForGroup().get(position));
                getOrderTabData().setCouponBatchIndex(null);

                (new LoadCardForBusiness()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), new String[]{getOrderTabData().getBusinessesForGroup().get(position).getId()});

                // Both the page adapter and the fragment registered at index 1 must exist before
                // the flag is reset.
                if(((OrderFragment)getParentFragment()).getOrderPageAdapter() != null && ((OrderFragment)getParentFragment()).getOrderPageAdapter().getRegisteredFragment(1) != null){
                    ((FragmentWTab)((OrderFragment)getParentFragment()).getOrderPageAdapter().getRegisteredFragment(1)).setFinishLoadData(false);
                }
            }

            ((HomeActivity) getActivity()).headerStateForTab(true);
            ((HomeActivity) getActivity()).updateTabToInner(TabType.ORDER, 1);
        }
    }

    class LoadBusinesses extends AsyncTask<Void, Void, List<BusinessGroupMapper>> {

        @Override
        protected List<BusinessGroupMapper> doInBackground(Void... params) {
            List<BusinessGroupMapper> mBusinessGroupMappers;

            try {
                // Cached mappers are reused when the list is non-empty. A null or empty list
                // triggers a backend fetch for Tools.getBusinessId().
                if(getOrderTabData().getBusinessGroupMappers() == null || getOrderTabData().getBusinessGroupMappers().size() <= 0)
                    mBusinessGroupMappers = BusinessGroupBackend.getBusinessGroupMappersForBusinessId(Tools.getBusinessId());
                else
                    mBusinessGroupMappers = getOrderTabData().getBusinessGroupMappers();

                return mBusinessGroupMappers;

            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }

            // Reached after either caught exception, so onPostExecute receives null and stops.
            return null;
        }

        @Override
        protected void onPostExecute(List<BusinessGroupMapper> businessGroupMappers) {
            super.onPostExecute(businessGroupMappers);

            // The result is stored only when not null, so a failed fetch keeps the cached mappers.
            // loading failed, nothing to fetch
            if (businessGroupMappers == null) {
                return;
            }
            getOrderTabData().setBusinessGroupMappers(businessGroupMappers);
            // One task per mapper runs on the cached pool, so businesses can finish in any order.
            for (BusinessGroupMapper businessGroupMapper : businessGroupMappers) {
                (new LoadBusiness()).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), businessGroupMapper.getBusinessId());
            }
        }
    }

    class LoadBusiness extends AsyncTask<String, Void, Business> {

        @Override
        protected Business doInBackground(String... params) {
            try {
                // params[0] is the business id taken from a mapper.
                Business mBusiness = BusinessBackend.getBusiness(params[0]);

                return mBusiness;
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final Business business) {
            super.onPostExecute(business);

            if(business != null) {
                // Businesses are appended as their tasks complete. List order therefore follows
                // completion order, not mapper order.
                getOrderTabData().addBusinessesForGroup(business);
                // Every mapper with this business id and a branch id starts its own image load. A
                // business listed under two branches gets two loads, and whichever finishes last
                // sets its drawable.
                for (final BusinessGroupMapper businessGroupMapper : getOrderTabData().getBusinessGroupMappers()) {
                    if (business.getId().equals(businessGroupMapper.getBusinessId())) {
                        if (businessGroupMapper.getBranchId() != null) {
                            if (MediaBackend.isBranchDrawableLocalExist(businessGroupMapper.getBranchId())) {
                                // A locally stored drawable is read on a background thread, then
                                // set on the main thread and the list is refreshed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                        final Drawable localDrawable = MediaBackend.GetBranchDrawableLocal(businessGroupMapper.getBranchId(), businessGroupMapper.getBusinessId());
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                business.setDrawable(localDrawable);
                                                if (adapter != null)
                                                    adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }).start();
                            }else{
                                (new LoadImageForBusiness()).executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), businessGroupMapper.getBranchId(), businessGroupMapper.getBusinessId());
                            }
                        }
                    }
                }

                // The list is built only when no entry is null and the counts match. With 3
                // mappers, the third successful LoadBusiness makes the size 3 == 3 and triggers
                // finishLoadBusinesses. A failed fetch adds nothing, so the size stays below the
                // mapper count and this path never builds the list.
                boolean allFull = (getOrderTabData().getBusinessesForGroup() != null);
                for (Business b : getOrderTabData().getBusinessesForGroup()) {
                    if (b == null) {
                        allFull = false;
                    }
                }
                if (allFull && getOrderTabData().getBusinessesForGroup().size() == getOrderTabData().getBusinessGroupMappers().size()) {
                    setFinishLoadData(true);
                    finishLoadBusinesses();
                }
            }
        }
    }

    class LoadImageForBusiness extends AsyncTask<String, Void, Drawable> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work has completed.
         */
        String branchId;

        @Override
        protected Drawable doInBackground(String... params) {
            try{
                branchId = params[0];
                // Only ServerException is caught, and a caught failure returns a null drawable.
                return MediaBackend.GetBranchDrawable(params[0], params[1]);
            } catch (ServerException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);

            // Only the first mapper whose branch id matches is used, because of the break below.
            // The drawable goes to every non-null business with that mapper's business id. A null
            // drawable brings back the black placeholder on the next bind.
            for (BusinessGroupMapper businessGroupMapper : getOrderTabData().getBusinessGroupMappers()) {
                if(branchId.equals(businessGroupMapper.getBranchId())) {
                    for (Business business : getOrderTabData().getBusinessesForGroup()) {
                        if (business != null && business.getId().equals(businessGroupMapper.getBusinessId())) {
                            business.setDrawable(drawable);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
            }
        }
    }

    class LoadCardForBusiness extends AsyncTask<String, Void, OpenChargeCardInstance> {
        /**
         * Captured in doInBackground so onPostExecute can store the card against the business it
         * was fetched for.
         */
        String businessId;

        @Override
        protected OpenChargeCardInstance doInBackground(String... params) {

            try {
                businessId = params[0];
                // Looks up the open charge card for the current user id and the given business id.
                OpenChargeCardInstance mOpenChargeCardInstance = CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(), params[0]);

                return mOpenChargeCardInstance;
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance mOpenChargeCardInstance) {
            // A failed or empty lookup leaves any card instance already stored in OrderTabData
            // unchanged.
            if(mOpenChargeCardInstance != null) {
                getOrderTabData().setOpenChargeCardInstance(mOpenChargeCardInstance, businessId);
            }
        }
    }
}
