/*
 * Shows the business's branches as markers on a Google map, with a search list, a details panel
 * for one selected branch and a nearest-branch button. Each updateView call starts GetBranches on
 * the app's cached thread pool. Its onPostExecute refills the shared branch lists, redraws the
 * markers once the child map is ready, and rewires the search field, result list and details
 * panel. The field `branch` holds the current selection. Marker taps, list taps and the
 * nearest-branch button each set it and call updateView, which fetches and redraws everything
 * again. onCreateView must add the tagged SupportMapFragment before its first updateView, so that
 * the tag lookup in onPostExecute finds it.
 */
package com.evdeto.views.tabs.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdeto.adapters.BranchArrayAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.design.EditTextFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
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

public class MapFragment extends FragmentWTab  {

	/**
	 * Whatever permission or result comes back, dismisses the shared loading dialog and redraws.
	 * If location was just granted, the next map callback turns on the my-location layer and
	 * marker clicks.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();
		updateView();
	}

	/**
	 * Asks Tools for the branch nearest the device, using the location service, the map and the
	 * full branch list. If that throws BranchLocationNullException, the error is logged and the
	 * previous selection stays; updateView runs in both cases.
	 */
	class FindClosestBranch implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			try {
				branch = Tools.getClosestBranch(
						(BaseActivityAnalytics) getActivity(), googleMap,
						(LocationManager) getContext().getSystemService(
								Context.LOCATION_SERVICE), branches);
			} catch (BranchLocationNullException bn) {
				Tools.Log(bn);
			}

			updateView();
		}

	}

	/**
	 * Finds the selected branch by comparing the marker title with branch names, since onMapReady
	 * titles each marker with its branch's name. If two branches share a name, each match calls
	 * updateView and the last one stays selected. Returning true consumes the tap, so the map's
	 * default marker behaviour does not run.
	 */
	class ClickOnMapMarker implements GoogleMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {
			String name = marker.getTitle();
            
			if(branches != null && branches.size() >=1)
            {
            	for(Branch b : branches)
            	{
            		if(b.getName() != null && b.getName().equals(name))
            		{
            			branch = b;
            			updateView();
            		}
            	}
            }
			return true;
		}

	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	 */
	class MakeAPhoneCallClick implements View.OnClickListener {
		private String phoneNumber;

		public MakeAPhoneCallClick(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void onClick(View v) {
			String uri = "tel:"+phoneNumber;   
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(uri));
			getContext().startActivity(intent);  
		}

	}

	/**
	 * A geo URI of 0,0 with q=lat,lon makes the map app show that point; for example latitude 32.1
	 * and longitude 34.8 give "geo:0,0?q=32.1,34.8".
	 */
	class NavigationToBranch implements View.OnClickListener {
		private Double toLongitude;
		private Double toLatitude;

		public NavigationToBranch(Double toLat, Double toLon) {
			this.toLatitude = toLat;
			this.toLongitude = toLon;
		}

		@Override
		public void onClick(View v) {
			Uri routeUri = Uri.parse("geo:0,0?q=" + toLatitude + ","
					+ toLongitude);
			Intent i = new Intent(Intent.ACTION_VIEW, routeUri);
			getContext().startActivity(i);
		}

	}

	/**
	 * Loads the user's branches off the main thread and returns null on a session or server
	 * failure. A session failure is also passed to the activity's session handler.
	 */
	class GetBranches extends AsyncTask<Void, Void, List<Branch>> {
		@Override
		protected List<Branch> doInBackground(Void... params) {
			// Nice value 9 runs this thread below default priority, just above the background
			// level of 10.
			Process.setThreadPriority(9);

			try {
				return BusinessBackend.getBranchesForUser(Tools.getBusinessId(),
						Tools.getUserId());
			} catch (UserSessionNotValidException usve) {
				UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
				usve.printStackTrace();
			} catch (ServerException se) {
				se.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final List<Branch> result) {
			super.onPostExecute(result);

			// Returns if the view is gone or the fetch failed, leaving the previous lists and
			// markers as they were.
			if (getView() == null || result == null) {
				return;
			}

			ArrayList<String> branchesNames = new ArrayList<>();
			// Both lists are cleared in place rather than replaced. branches is the full set that
			// searches filter from, and branchesToDisplay is the list the adapter shows.
			branchesToDisplay.clear();
			branches.clear();
			for (Branch br : result) {
				branchesToDisplay.add(br);
				branches.add(br);
				branchesNames.add(br.getName());

			}

			FragmentManager fm = getChildFragmentManager();
			SupportMapFragment mapFragment = (SupportMapFragment) fm
					.findFragmentByTag("mapFragment");
			if (mapFragment != null) {
				// The callback can run later than this method. It stores the map for the other
				// listeners and clears old markers, so repeated updates do not stack duplicates.
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						MapFragment.this.googleMap = googleMap;
						googleMap.clear();
						boolean first = true;
						for (Branch br : result) {
							// Branches lacking either coordinate get no marker and no camera move.
							if (isBranchHaveLocation(br) && googleMap != null) {
								LatLng pos = new LatLng(br.getLatitude(),
										br.getLongitude());
								// An anchor of (0,1) places the icon's bottom-left corner at the
								// branch position.
								googleMap.addMarker(new MarkerOptions()
										.title(br.getName())
										.snippet(br.getAddress()).position(pos)
										.anchor(0.0f, 1.0f));

								// center on the first branch that has a location
								if (first) {
									googleMap
											.animateCamera(CameraUpdateFactory
													.newLatLngZoom(
															new LatLng(br
																	.getLatitude(),
																	br
																			.getLongitude()),
															12.0f));

									first = false;
								}

								// When a branch is selected, zoom 15 on it follows the zoom-12
								// move to the first located branch, and the later animation takes
								// over. If the selected branch is also the first one, both moves
								// run and it ends at zoom 15.
								if (branch != null
										&& branch.getId().equals(br.getId())) {
									googleMap
											.animateCamera(CameraUpdateFactory
													.newLatLngZoom(
															new LatLng(branch
																	.getLatitude(),
																	branch.getLongitude()),
															15f));
								}
							}
						}

						// The my-location layer and the marker listener are installed only with
						// fine-location permission. Without it, marker taps keep the map's default
						// behaviour and selection must come from the list.
						if (PermissionsManager.getInstance().isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
							googleMap.setMyLocationEnabled(true);
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							googleMap
									.setOnMarkerClickListener(new ClickOnMapMarker());
						}
					}
				});
			}
			final EditTextFont searchView = (EditTextFont) getView().findViewById(
					R.id.fragment_map_tab_sv);
			searchView
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							Tools.Log(MapFragment.class.getSimpleName(),
									"onFocusChange " + hasFocus);
							ListView lv = (ListView) getView().findViewById(
									R.id.fragment_map_tab_lv);
							if (hasFocus) {
								lv.setVisibility(View.VISIBLE);
								lv.bringToFront();
								if (!Tools.isStringEmpty(searchView
										.getEditableText().toString()))
									if (LookForQueryAtBranch(searchView
											.getEditableText().toString()))
										;
							} else
								lv.setVisibility(View.INVISIBLE);
						}
					});
			// Each update adds a new watcher, so the previous one is removed first; otherwise
			// every keystroke would filter once per past update.
			if (searchWatcher != null)
				searchView.removeTextChangedListener(searchWatcher);
			searchWatcher = new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Every keystroke refilters branchesToDisplay by the full current text.
					if (LookForQueryAtBranch(s.toString()))
						;
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			};
			searchView.addTextChangedListener(searchWatcher);

			final ListView lv = (ListView) getView().findViewById(
					R.id.fragment_map_tab_lv);
			// The adapter wraps branchesToDisplay itself, so LookForQueryAtBranch's in-place edits
			// appear after notifyDataSetChanged. It is also stored in baa, which that method
			// needs.
			lv.setAdapter(baa = new BranchArrayAdapter(
					(BaseActivityAnalytics) getContext(), branchesToDisplay,
					false, R.color.V3MapBranchTextColor));

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					lv.setVisibility(View.INVISIBLE);
					// The item comes from the adapter, so the position indexes the filtered list,
					// not branches.
					branch = (Branch) parent.getAdapter().getItem(position);
					searchView.setText(branch.getName());
					updateView();
				}
			});

			// Fills the details panel from the selected branch. The navigation actions get
			// listeners only when the branch has both coordinates.
			if (branch != null) {
				View viewDetails = view.findViewById(R.id.map_branch_details);
				((TextView) viewDetails
						.findViewById(R.id.branch_desc_tv_address))
						.setText(branch.getAddress());
				((TextView) viewDetails
						.findViewById(R.id.branch_desc_tv_address))
						.setTextColor(getResources().getColor(
								R.color.Grey));
				((TextView) viewDetails.findViewById(R.id.branch_desc_tv_hours))
						.setText(branch.getOpenHours());
				((TextView) viewDetails.findViewById(R.id.branch_desc_tv_hours))
						.setTextColor(getResources().getColor(
								R.color.Grey));

				((TextView) viewDetails
						.findViewById(R.id.branch_desc_call_title))
						.setText(getResources()
								.getString(R.string.map_call_action));
				((TextView) viewDetails
						.findViewById(R.id.branch_desc_call_title))
						.setTextColor(getResources().getColor(
								R.color.Grey));

				((TextView) viewDetails
						.findViewById(R.id.branch_desc_nav_title))
						.setText(getResources()
								.getString(R.string.map_nav_action));
				((TextView) viewDetails
						.findViewById(R.id.branch_desc_nav_title))
						.setTextColor(getResources().getColor(
								R.color.Grey));

				viewDetails.findViewById(R.id.branch_desc_call_title)
						.setOnClickListener(
								new MakeAPhoneCallClick(branch.getPhoneNumber()));
				viewDetails.findViewById(R.id.branch_desc_call_iv)
						.setOnClickListener(
								new MakeAPhoneCallClick(branch.getPhoneNumber()));
				if (isBranchHaveLocation(branch)) {
					viewDetails.findViewById(R.id.branch_desc_nav_title)
							.setOnClickListener(
									new NavigationToBranch(branch.getLatitude(),
											branch.getLongitude()));
					viewDetails.findViewById(R.id.branch_desc_nav_iv)
							.setOnClickListener(
									new NavigationToBranch(branch.getLatitude(),
											branch.getLongitude()));
				}

				final View details = view.findViewById(R.id.ll1);
				// Scales Y from 0 to 1 about the top centre over 500 ms, so the panel unrolls
				// downward.
				Animation scaleDownAnim = new ScaleAnimation(1.00f,1.00f,0.0f,1.00f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				scaleDownAnim.setDuration(500);
				
				details.setAnimation(scaleDownAnim);
				details.setVisibility(View.VISIBLE);
				details.bringToFront();
			} else {
				final View details = view.findViewById(R.id.ll1);
				// The reverse scale from 1 to 0 folds the panel up toward its top edge as it
				// hides.
				Animation scaleDownAnim = new ScaleAnimation(1.00f,1.00f,1.0f,0.00f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				scaleDownAnim.setDuration(500);
				details.setAnimation(scaleDownAnim);
				details.setVisibility(View.INVISIBLE);

			}

			final View closetBranch = view
					.findViewById(R.id.fragment_map_tab_location);
			closetBranch.setOnClickListener(new FindClosestBranch());

		}
	}

	/**
	 * The selected branch, or null when none is selected; clearing it in onBackPressed collapses
	 * the details panel on the next update.
	 */
	private Branch branch = null;
	private List<Branch> branches = new ArrayList<Branch>();
	private List<Branch> branchesToDisplay = new ArrayList<Branch>();
	private GoogleMap googleMap;
	/**
	 * Root view from onCreateView; onPostExecute reads the details panel and the nearest-branch
	 * button from it.
	 */
	private View view;
	BranchArrayAdapter baa;
	/**
	 * Kept so the next update can remove it before adding a new one.
	 */
	private TextWatcher searchWatcher;

	/**
	 * Back first clears a selection and the search text. With no selection but a visible list, it
	 * hides the list and clears the text. It returns true only when there is neither to close.
	 */
	@Override
	public boolean onBackPressed() {
		boolean retValue = false;
		if (branch != null) {
			branch = null;
			EditTextFont searchView = (EditTextFont) getView().findViewById(R.id.fragment_map_tab_sv);
			searchView.getEditableText().clear();
			updateView();
		} else {
			ListView lv = (ListView) getView().findViewById(
					R.id.fragment_map_tab_lv);
			if (lv.getVisibility() == View.VISIBLE) {
				lv.setVisibility(View.INVISIBLE);
				EditTextFont searchView = (EditTextFont) getView().findViewById(
						R.id.fragment_map_tab_sv);
				searchView.getEditableText().clear();
				updateView();
			} else
				retValue = true;
		}

		return retValue;
	}

	public static String getName() {
		return AppWrapper.getAppWrapper().getResources().getString(R.string.map_tab_title);
	}

	public static MapFragment newInstance() {
		MapFragment f = new MapFragment();

		f.hideHeaderState = false;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The child map fragment is added before updateView, so the lookup by tag in onPostExecute
		// finds it.
		view = inflater.inflate(R.layout.fragment_map_tab, container, false);

		initMapFragment();

		updateView(view);

		return view;
	}

	@Override
	public void onPause() {
		// setMyLocationEnabled requires location permission, so the layer is turned off only when
		// that permission is held.
		if (googleMap != null && PermissionsManager.getInstance().isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
		{
			googleMap.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Tools.Log(MapFragment.class.getSimpleName(), "onDestroyView");
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentByTag("mapFragment");
		mapFragment.onDestroyView();
		super.onDestroyView();

	}

	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	/**
	 * Starts a new branch fetch on every call. It then moves focus from the search field to a
	 * focus sink and hides the keyboard; once the focus listener is attached, this also hides the
	 * result list.
	 */
	public void updateView(View view) {

		new GetBranches().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

		EditTextFont searchView = (EditTextFont) view
				.findViewById(R.id.fragment_map_tab_sv);
		searchView.clearFocus();

		View viewFocus = view.findViewById(R.id.fragment_map_tab_sv_focus);
		viewFocus.requestFocus();
		GuiUtils.hideKeyboard((AppCompatActivity) getActivity());
	}

	/**
	 * init the map fragment
	 */
	private void initMapFragment() {
		FragmentManager fm = getChildFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) fm
				.findFragmentByTag("mapFragment");
		// The map fragment is created only when no fragment with that tag exists.
		// executePendingTransactions applies the add at once, so lookups right after this call
		// find it.
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_map_tab_map, mapFragment, "mapFragment");
			ft.commit();
			fm.executePendingTransactions();
		}
	}

	@Override
	public void updateView() {
		if (getView() != null)
			updateView(getView());
	}

	private boolean isBranchHaveLocation(final Branch b) {
		return ((b.getLatitude() != null) && (b.getLongitude() != null));
	}

	/**
	 * Refills branchesToDisplay with the branches whose non-empty name contains the query,
	 * case-sensitively, and reports whether any matched. For example "Park" matches "Central Park"
	 * but not "park", and an empty query keeps every named branch. baa must already be set by
	 * onPostExecute.
	 */
	public boolean LookForQueryAtBranch(String query) {
		boolean retValue = false;

		if (branchesToDisplay != null) {
			branchesToDisplay.clear();
			for (Branch b : branches) {
				if (b != null && b.getName() != null && !b.getName().equals("")) {
					if (b.getName().contains(query)) {
						retValue = true;
						branchesToDisplay.add(b);
					}
				}
			}

			baa.notifyDataSetChanged();
		}
		return retValue;
	}
}
