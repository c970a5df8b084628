/*
 * Shows a Google map of branches with a search bar, a "find nearest branch" link and a details
 * panel for one selected branch. show(data) stores the flow data, resets the search bar, requests
 * the map asynchronously and asks BusinessProvider to load branches. MapRunnable puts the loaded
 * branches into the flow data, redraws the markers and calls onLayoutReady. onLayoutReady enters
 * details mode when the flow data holds a branch and overview mode otherwise. Marker clicks, the
 * nearest-branch link and clearing the search set or clear that branch and then call show again.
 */
package com.evdeto.views.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdeto.adapters.PopupAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.MapFlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.Branch;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapGeneralView extends BaseView<MapFlowData>{

	
	private static String TAG = MapGeneralView.class.getSimpleName();

	/**
	 * Stays null until onMapReady delivers the map, so code that calls methods on it checks for
	 * null first.
	 */
	private GoogleMap googleMapView = null;

	
	/**
	 * Result callback for loadBranches, which copies the loaded list into the flow data and draws
	 * it on the map.
	 */
	class MapRunnable extends DataRunnable<List<Branch>>{

		@Override
		public void onRun(){
			Tools.Log(TAG , "MapRunnable ");
			List<Branch> branches = new ArrayList<Branch>();
			// If the loaded list is empty, the flow data gets an empty list, no markers are drawn,
			// and onLayoutReady still runs.
			for (Branch b : getData()){
				Tools.Log(TAG , "Branch:"+b.getName());
				branches.add(b);
			}
			getFlowData().setBranches(branches);
			// Clearing first stops markers from earlier loads from piling up when show runs again.
			if (googleMapView != null) googleMapView.clear();
			for (Branch br : branches){
				// Branches without both coordinates stay in the flow data but get no marker. If
				// the map is not ready yet, no markers are drawn for this load at all.
				if (isBranchHaveLocation(br) && googleMapView != null){
					LatLng pos = new LatLng(br.getLatitude(), br.getLongitude());
					googleMapView.addMarker(new MarkerOptions().title(br.getName()).snippet(br.getAddress()).position(pos));
				}
			}
			// This runs after setBranches, so the nearest-branch lookup and the camera fallback
			// see the new list.
			onLayoutReady();
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	}
	
	class ClickOnSearchIcon implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Tools.Log(TAG , "ClickOnSearchIcon ");
			// In details mode the click is ignored. Otherwise this page is hidden and the
			// container flips to its next page, carrying the same flow data.
			if (getFlowData().getBranch() ==null) {
				getCurrent().setVisibility(View.INVISIBLE);
				getContainer().showNext(getFlowData());			
			} 
		}
		
	}
	
	class TextChangeOnSearchView implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {
			Tools.Log(TAG , "onQueryTextChange:"+newText);
			// An empty query means the branch name shown in details mode was cleared. Dropping the
			// selection and showing again returns the screen to overview mode.
			if (newText.equals("")){  //User cleared search
				GuiUtils.hideKeyboard(getContext());
				getFlowData().setBranch(null);
				show(getFlowData());	
			}
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}
		
	}
	
	class FindClosestBranch implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try {
				// The lookup needs fine location permission. Without it, only the explanation
				// dialog appears.
				if (PermissionsManager.getInstance().isPermissionGranted(getContext() , Manifest.permission.ACCESS_FINE_LOCATION)) {					
					Branch b = Tools.getClosestBranch(getContext(),googleMapView, (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE), getFlowData().getBranches());
					if (b!=null)
						getFlowData().setBranch(b);
				} else {
					PermissionDialogST.getInstance().displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION, getContext(), getCurrent(), R.string.permission_explain_gps_maps);
				}
			} catch (BranchLocationNullException e) {
				Tools.Log(e);
			}			
			// show runs on every path. It opens details mode when a nearest branch was found, and
			// overview mode when none was found, permission was missing or the exception was
			// logged.
			show(getFlowData());
		}
		
	}
	
	class ClickOnMapMarker implements GoogleMap.OnMarkerClickListener{


		@Override
		public boolean onMarkerClick(Marker marker) {
			String name = marker.getTitle();
			Tools.Log(TAG, "onMarkerClick " + name);
			if (getFlowData()!=null && getFlowData().getBranches()!=null) {
				Branch selected = null;
				for (Branch b : getFlowData().getBranches()) {
					// Markers are matched to branches by title against name. With duplicate names,
					// the last match is selected and show runs once.
					if (b.getName()!=null && b.getName().equals(name)){
						selected = b;
					}
				}
				if (selected != null) {
					getFlowData().setBranch(selected);
					show(getFlowData());
				}
			}
			// Returning true consumes the click, so the map's default marker handling (info window
			// and camera move) does not run.
			return true;
		}
		
	}
	
	class MakeAPhoneCallClick implements View.OnClickListener{

	    private String phoneNumber;

	    public MakeAPhoneCallClick(String phoneNumber) {
	        this.phoneNumber = phoneNumber;
	    }


	    @Override
	    public void onClick(View view) {
	    	// ACTION_DIAL opens the dialer with the number filled in and does not place the call
	    	// itself.
	    	String uri = "tel:" + this.phoneNumber ;
	    	Intent intent = new Intent(Intent.ACTION_DIAL);
	    	intent.setData(Uri.parse(uri));
	    	getContext().startActivity(intent);            
	    }

	}
	
	class NavigationnToBranch implements View.OnClickListener{

	    private Double toLatitude;
	    private Double toLongitude;

	    public NavigationnToBranch(Double toLat, Double toLon) {
	        this.toLatitude = toLat;
	        this.toLongitude = toLon;
	    }


	    @Override
	    public void onClick(View view) {
	    	// The coordinates go into the q parameter, so the lat/lon pair 1.5 and 2.25 gives
	    	// "geo:0,0?q=1.5,2.25" for a maps app to search.
	    	Uri routeUri = Uri.parse("geo:0,0?q=" + toLatitude + "," + toLongitude);
	    	Intent i = new Intent(Intent.ACTION_VIEW, routeUri);
	    	getContext().startActivity(i);            
	    }

	}
	
	
	public MapGeneralView(BaseFlipperView<MapFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.map_general);
	}
	

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();

		GuiUtils.ShowSettings(getContext(), R.id.header_ref,R.color.CardSettings);
        GuiUtils.ShowFooter((MainActivity)getContext(),MainActivityTabs.MAPS_TAB);
	}


	@Override
	public void onBackPressed() {
		// The first priority is to close the drawer on the configured side. Otherwise a second
		// press within TIME_INTERVAL milliseconds of the recorded one finishes the activity, and
		// any other press shows a toast and records its time.
		DrawerLayout dl = (DrawerLayout) getContext().findViewById(R.id.main_dl);
		if (dl.isDrawerOpen(getResources().getInteger(R.integer.gravity_for_langaugh))) {
			dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
		} else	if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
			getContext().finish();
			finish();
		} else {
			Toast.makeText(AppWrapper.getAppWrapper(), "Press back again to leave", Toast.LENGTH_SHORT).show();
			mBackPressed = System.currentTimeMillis();
		}
		
	}

	/**
	 * Resets the search bar and the nearest-branch link, and requests the map.
	 */
	public void onLayoutInit() {
		SearchView sv= (SearchView) getCurrent().findViewById(R.id.map_search_searchbar);
		// The listeners are removed before the query is cleared. Otherwise the empty text would
		// reach TextChangeOnSearchView, which calls show, which calls this method again.
		sv.setOnQueryTextListener(null);
	    sv.setOnCloseListener(null);
	    sv.setQuery("", false); // Clear the text from the search view
		FragmentManager myFragmentManager = getContext().getSupportFragmentManager();
        SupportMapFragment mySupportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map);
        // The map is requested on every show, and each callback replaces googleMapView with the
        // delivered map.
        mySupportMapFragment.getMapAsync(new OnMapReadyCallback() {
        	
			@Override
			public void onMapReady(GoogleMap map) {
				if (map != null){
				    googleMapView = map;       
				    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				    map.setInfoWindowAdapter(
						new PopupAdapter(getContext().getLayoutInflater()));
				    // Enabling the my-location layer without the location permission throws a
				    // SecurityException, so it is only turned on when the permission is granted.
				    if (PermissionsManager.getInstance().isPermissionGranted(getContext() , Manifest.permission.ACCESS_FINE_LOCATION)) {
				    	map.setMyLocationEnabled(true);
				    }
				}
				
			}
        
        });
        
        // color the search plate background
        int searchPlateId = sv.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        // The search plate is looked up by its framework id and may be absent, so it is only
        // coloured when found.
        View searchPlateView = sv.findViewById(searchPlateId);
        if (searchPlateView!=null) {
             searchPlateView.setBackgroundColor(sv.getResources().getColor(R.color.MapBG));
        }
		// remove the find closest branch.
		View findClosest = getCurrent().findViewById(R.id.map_where_tv);
		findClosest.setOnClickListener(null);
		// The link stays hidden and without a listener until onLayoutReady turns it back on in
		// overview mode.
		findClosest.setVisibility(View.INVISIBLE);
	}

	
	@Override
	public void show(MapFlowData inflowdata) {
		// The page is made visible again because ClickOnSearchIcon hides it before flipping. The
		// flow data must be stored before loading, because MapRunnable writes its branches into
		// it.
		super.show(inflowdata);
		getCurrent().setVisibility(View.VISIBLE);
		setFlowData(inflowdata);	
		onLayoutInit();
		// This passes whether the outer container currently shows the maps tab into the server
		// error handler.
		int currMainIdx = getContainer().getContainer().getCurrentViewIndex();
		BusinessProvider.getInstance().loadBranches(getContext(), new MapRunnable(),new DefaultServerExceptionRunnable(getContext(),null,(currMainIdx == MainActivityTabs.MAPS_TAB.getValue()), TAG + " show"));						
	}


	@SuppressLint("NewApi")
	public synchronized void onLayoutReady() {
		Tools.Log(TAG, "onLayoutReady");
		SearchView sv= (SearchView) getCurrent().findViewById(R.id.map_search_searchbar);
		if (isViewDetailsForBranch()){
			sv.setRotationY(0);
			// remove the find closest branch.
			View findClosest = getCurrent().findViewById(R.id.map_where_tv);
			findClosest.setOnClickListener(null);
			findClosest.setVisibility(View.GONE);
			Branch current = getFlowData().getBranch();
			View viewDetails = getCurrent().findViewById(R.id.map_branch_details);
			((TextView) viewDetails.findViewById(R.id.branch_desc_tv_address)).setText(current.getAddress());
			((TextView) viewDetails.findViewById(R.id.branch_desc_tv_address)).setTextColor(getCurrent().getResources().getColor(R.color.Grey));
			((TextView) viewDetails.findViewById(R.id.branch_desc_tv_hours)).setText(current.getOpenHours());
			((TextView) viewDetails.findViewById(R.id.branch_desc_tv_hours)).setTextColor(getCurrent().getResources().getColor(R.color.Grey));
			((TextView) viewDetails.findViewById(R.id.branch_desc_call_title)).setText(getCurrent().getResources().getString(R.string.map_call_action));
			((TextView) viewDetails.findViewById(R.id.branch_desc_call_title)).setTextColor(getCurrent().getResources().getColor(R.color.Grey));
			((TextView) viewDetails.findViewById(R.id.branch_desc_nav_title)).setText(getCurrent().getResources().getString(R.string.map_nav_action));
			((TextView) viewDetails.findViewById(R.id.branch_desc_nav_title)).setTextColor(getCurrent().getResources().getColor(R.color.Grey));
			viewDetails.findViewById(R.id.branch_desc_call_title).setOnClickListener(new MakeAPhoneCallClick(current.getPhoneNumber()));
			viewDetails.findViewById(R.id.branch_desc_call_iv).setOnClickListener(new MakeAPhoneCallClick(current.getPhoneNumber()));
			// The navigation listeners are cleared first, so a branch without coordinates does not
			// keep the previous branch's navigation target.
			viewDetails.findViewById(R.id.branch_desc_nav_title).setOnClickListener(null);
			viewDetails.findViewById(R.id.branch_desc_nav_iv).setOnClickListener(null);
			if (isBranchHaveLocation(current)){
				viewDetails.findViewById(R.id.branch_desc_nav_title).setOnClickListener(new NavigationnToBranch(current.getLatitude(), current.getLongitude()));
				viewDetails.findViewById(R.id.branch_desc_nav_iv).setOnClickListener(new NavigationnToBranch(current.getLatitude(), current.getLongitude()));
			}	
			View details = getCurrent().findViewById(R.id.ll1);
			
			// Scales the y axis from 0 to 1 with the pivot at the top centre, so the panel unfolds
			// downward over 500 ms.
			Animation scaleDownAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			scaleDownAnim.setDuration(500);
			details.setAnimation(scaleDownAnim);
			
			details.setVisibility(View.VISIBLE);
			details.bringToFront();

			
			// The branch name is set as the query while no query listener is attached. The
			// listener is added afterwards, so only a later user edit to empty returns to overview
			// mode.
			sv.setIconified(false);
			sv.setEnabled(false);
			sv.setFocusable(false);
			sv.setFocusableInTouchMode(false);
			sv.setQuery(current.getName(), false);
			
	        // The search text view is found through its framework id so its colour can be changed.
	        int id = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	        TextView textView = (TextView) sv.findViewById(id);
	        textView.setTextColor(getContext().getResources().getColor(R.color.MapSearchText));
	        
	        sv.clearFocus();
	        sv.setOnQueryTextListener(new TextChangeOnSearchView());
	        if (Build.VERSION.SDK_INT >= 14){
	        	sv.setInputType(InputType.TYPE_NULL);
	        }
			
			if (isBranchHaveLocation(current)) {
				if (googleMapView!=null) {
					LatLng loc = new LatLng(current.getLatitude(), current.getLongitude());
					// Centres the camera on the branch at zoom 16, which is closer than the
					// overview's zoom of 12.
					googleMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 16.0f));
				}
			}
			// The selection is cleared after drawing, so later show calls open overview mode
			// unless a branch is set again.
			getFlowData().setBranch(null);
		} else {
			// shouldn't view branch details
			sv.setRotationY(180-getCurrent().getResources().getInteger(R.integer.rotation_for_langaugh));
			View findClosest = getCurrent().findViewById(R.id.map_where_tv);
			((TextView)findClosest).setText(Html.fromHtml(getCurrent().getResources().getString(R.string.map_find_nearest_branch)));
			((TextView)findClosest).setTextColor(getCurrent().getResources().getColor(R.color.MapClosestBranch));
			findClosest.setOnClickListener(new FindClosestBranch());
			findClosest.setVisibility(View.VISIBLE);
			
			View details = getCurrent().findViewById(R.id.ll1);
			// The panel is only animated closed when it is showing, so overview mode does not play
			// the animation on an already hidden panel.
			if (details.getVisibility() == View.VISIBLE) {
				Animation scaleUpAnim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
				scaleUpAnim.setDuration(500);
				details.startAnimation(scaleUpAnim);
				details.setVisibility(View.INVISIBLE);
			}
			// With permission, the camera goes to the passive provider's last location. Without
			// permission, it goes to the first branch, and only if that branch has both
			// coordinates. Both use zoom 12.
			try {
				if (PermissionsManager.getInstance().isPermissionGranted(getContext() , Manifest.permission.ACCESS_FINE_LOCATION)) {
					LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
					Location loc = locationManager.getLastKnownLocation("passive");
					if (loc != null && googleMapView != null){
						LatLng location= new LatLng(loc.getLatitude(),loc.getLongitude());
						googleMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12.0f));
					}
				} else {
					if (googleMapView != null && getFlowData().getBranches()!=null && getFlowData().getBranches().size() > 0){
						if (getFlowData().getBranches().get(0).getLatitude()!=null && getFlowData().getBranches().get(0).getLongitude()!=null){
							LatLng location= new LatLng(getFlowData().getBranches().get(0).getLatitude(),getFlowData().getBranches().get(0).getLongitude());
							googleMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12.0f));
						}
					}
				}
			} catch (SecurityException e) {
				
			}
			sv.setIconified(true);
			sv.setEnabled(false);
			sv.setFocusable(false);
			sv.setFocusableInTouchMode(false);
			sv.clearFocus();
		}
		
		// The hint text and the search icon both lead to ClickOnSearchIcon in either mode.
		getCurrent().findViewById(R.id.map_search_search_hint).setOnClickListener(new ClickOnSearchIcon());
		((TextView)getCurrent().findViewById(R.id.map_search_search_hint)).setText(R.string.map_search_hint);
		sv.setOnSearchClickListener(new ClickOnSearchIcon());
        if (Build.VERSION.SDK_INT >= 14){				
        	sv.setInputType(InputType.TYPE_NULL);
        }
		
		
		// If the map arrives after this call, the marker listener is only attached on the next
		// onLayoutReady.
		if (googleMapView !=null) {
			googleMapView.setOnMarkerClickListener(new ClickOnMapMarker());
		} 
	}

	private boolean isViewDetailsForBranch(){
		return getFlowData().getBranch() != null;
	}
	
	/**
	 * A branch needs both coordinates for a marker, navigation or camera move.
	 */
	private boolean isBranchHaveLocation(Branch b){
		return b.getLatitude()!=null && b.getLongitude()!= null;
	}
}
