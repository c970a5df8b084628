/*
 * Lets the user pick a branch from the map flow's branch list by typing into a SearchView that
 * filters the list as they type. show either passes straight on when a branch is already chosen,
 * or builds the screen by calling onLayoutInit and then onLayoutReady. The search listeners call
 * LookForQueryAtBranch, which refills the shared branchesToDisplay list. Tapping a row, submitting
 * a query with exactly one match, or closing the search hides this view and asks the container to
 * show the previous view with the same flow data. The first two also store the chosen branch.
 */
package com.evdeto.views.map;

import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evdeto.adapters.BranchArrayAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.MapFlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.model.Branch;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class MapSearchView extends BaseView<MapFlowData> {
    
    private static String TAG = MapSearchView.class.getSimpleName();
    
    /**
     * Branches currently shown in the list. It is created in the constructor after the layout is
     * inflated, and each search refills it in place.
     */
    private ArrayList<Branch> branchesToDisplay = null;

    public MapSearchView(BaseFlipperView<MapFlowData> father,
            BaseActivityAnalytics context) {
        super(father, context);
        init(R.layout.map_search);
        branchesToDisplay = new ArrayList<Branch>();
    }
    
    @Override
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        this.getCurrent().setVisibility(View.INVISIBLE);
        getContainer().showPrevious(getFlowData());
    }
    
    @Override
    public void onAppear() {
        Tools.Log(TAG, "onAppear()");
        super.onAppear();
        GuiUtils.ShowBack(getContext(), R.id.header_ref, R.color.CardBackSettings, android.R.color.transparent);
        GuiUtils.ShowFooter((MainActivity) getContext(), MainActivityTabs.MAPS_TAB);
        GuiUtils.HideFooter(getContext());
        
        SearchView sv = (SearchView) getCurrent().findViewById(R.id.map_search_searchbar); 
        // Keeps the search field expanded rather than collapsed to an icon, so the keyboard opened
        // below has a field to type into.
        sv.setIconifiedByDefault(false);
        
        GuiUtils.showKeyboard(getContext());
        
          WindowManager.LayoutParams lp = getContext().getWindow().getAttributes();
          lp.softInputMode = 16; // SOFT_INPUT_ADJUST_RESIZE
          getContext().getWindow().setAttributes(lp);
    }

    @Override
    public void show(MapFlowData data) {
        super.show(data);
        
        setFlowData(data);
        // A branch that is already chosen leaves nothing to search, so the view hands the data
        // straight to the next view.
        if (getFlowData().getBranch() != null){
            getCurrent().setVisibility(View.INVISIBLE);
            getContainer().showNext(getFlowData());
        }else{
            onLayoutInit();
            onLayoutReady();
        }
    }

    public void onLayoutInit() {
        ListView branchesListView = (ListView) getCurrent().findViewById(R.id.map_lv);
        branchesListView.setSelector(R.drawable.rectangle_selector);
        
        SearchView viewSearch = (SearchView) getCurrent().findViewById(R.id.map_search_searchbar);
        // When the resource integer is 180 the rotation is 0, and when it is 0 the rotation is
        // 180, which mirrors the whole search bar for the other reading direction.
        viewSearch.setRotationY(180 - getCurrent().getResources().getInteger(R.integer.rotation_for_langaugh));

        // The query field is found by the platform's internal id name, because SearchView offers
        // no getter for it.
        int id = viewSearch.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText editText = (EditText) viewSearch.findViewById(id);
        // The inner text field gets the same angle, so when the bar is mirrored by 180 the field
        // turns a further 180, 360 in total, and its text reads normally.
        editText.setRotationY(180 - getCurrent().getResources().getInteger(R.integer.rotation_for_langaugh));
        editText.setTextColor(this.getResources().getColor(R.color.MapSearchBranchText));

        // Starting with an empty query means filtering begins from the full list.
        viewSearch.setQuery("", false);

        // Recolor the search plate so its underline blends into the background
        int search_plate_id = viewSearch.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = viewSearch.findViewById(search_plate_id);
        // The plate is also found by id name and may not exist, so the recolor is skipped when no
        // view is found.
        if (searchPlateView != null){
            searchPlateView.setBackgroundColor(
                    viewSearch.getResources().getColor(R.color.MapBG));
        }

        
        // Appends every branch from the flow data to the displayed list, so the list starts
        // unfiltered.
        for (Branch b : ((MapFlowData) getFlowData()).getBranches()) {
            Tools.Log(TAG, "branch:"+b.getName());
            branchesToDisplay.add(b);
        }
        
        branchesListView.setAdapter(new BranchArrayAdapter(getContext(), branchesToDisplay,false,R.color.MapSearchBranchText));

        branchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BranchArrayAdapter baa = (BranchArrayAdapter) parent.getAdapter();
                // When a different row is tapped, the highlight of the previously selected row is
                // cleared.
                if (baa.getSelectedView() != null && !baa.getSelectedView().equals(view)){
                    baa.getSelectedView().setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                }
                Tools.Log(TAG,"onItemClick:"+baa.getBranches().get(position).getName());
                // The position indexes the adapter's own branch list, which is the filtered one,
                // so the tapped row and the stored branch match.
                getFlowData().setBranch(baa.getBranches().get(position));
                getCurrent().setVisibility(View.INVISIBLE);
                getContainer().showPrevious(getFlowData());
            }
        });
    }

    public void onLayoutReady() {
        SearchView sv = (SearchView) getCurrent().findViewById(R.id.map_search_searchbar);
        
        int id = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) sv.findViewById(id);
        textView.setTextColor(this.getResources().getColor(R.color.MapSearchBranchText));
        
        // Listeners are attached only after the list and its adapter exist, because both reach
        // LookForQueryAtBranch, which reads the adapter from the list view.
        sv.setOnQueryTextListener(new SearchOnQueryTextListenet());
        sv.setOnCloseListener(new SearchOnCloseListener());
        sv.requestFocus();
    }

    class SearchOnQueryTextListenet implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextChange(String newText) {
            MapSearchView.this.LookForQueryAtBranch(newText);
            Tools.Log("SearchOnQueryTextListenet:onQueryTextChange",newText);
            // Returning false leaves the SearchView's default handling of the change in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Tools.Log("SearchOnQueryTextListenet:onQueryTextSubmit",query);
            // Only an unambiguous submit selects a branch. A query matching exactly one branch
            // picks it and returns to the previous view, while zero or two matches leave the
            // filtered list on screen.
            if (MapSearchView.this.LookForQueryAtBranch(query)){
                if (branchesToDisplay.size() == 1){
                    getFlowData().setBranch(branchesToDisplay.get(0));
                    getCurrent().setVisibility(View.INVISIBLE);
                    getContainer().showPrevious(getFlowData());
                }
            }
            // Returning true marks the submit as handled, so the SearchView takes no default
            // action.
            return true;
        }
    }
    
    /**
     * Refills branchesToDisplay, the list handed to the adapter in onLayoutInit, with the branches
     * whose name contains the query (case-sensitive), then notifies that adapter. It returns
     * whether any branch matched. Null branches and null or empty names are skipped. An empty
     * query matches every branch with a name, since any string contains "".
     */
    public boolean LookForQueryAtBranch(String query){
        boolean found = false;
        if (branchesToDisplay != null){
            branchesToDisplay.clear();
            for (Branch b : ((MapFlowData) getFlowData()).getBranches()) {
                if (b!= null && b.getName() != null && !b.getName().equals("")){
                    if (b.getName().contains(query)){
                        found = true;
                        branchesToDisplay.add(b);
                    }
                }
            }
            BranchArrayAdapter baa = ((BranchArrayAdapter) ((ListView) getCurrent().findViewById(R.id.map_lv)).getAdapter()); 
            baa.notifyDataSetChanged();
        }
        return found;
    }
    
    class SearchOnCloseListener implements SearchView.OnCloseListener {

        @Override
        public boolean onClose() {
            Tools.Log("SearchOnCloseListener","onClose");
            getCurrent().setVisibility(View.INVISIBLE);
            getContainer().showPrevious(getFlowData());
            // Returning false lets the SearchView apply its default close behavior after
            // navigating back.
            return false;
        }
        
    }

}
