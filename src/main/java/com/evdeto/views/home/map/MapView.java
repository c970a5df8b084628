package com.evdeto.views.home.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of HomePageAdapter ("Map", "Restaurants", "Coupons"). The page number and title travel
 * in the fragment arguments, so the page is rebuilt the same after a configuration change; the
 * page shows its title.
 */
public class MapView extends Fragment {
	private static final String ARG_PAGE = "page";
	private static final String ARG_TITLE = "title";

	public static MapView newInstance(int page, String title) {
		MapView mapView = new MapView();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		args.putString(ARG_TITLE, title);
		mapView.setArguments(args);
		return mapView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText(getArguments().getString(ARG_TITLE));
		return tv;
	}
}
