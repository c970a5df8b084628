/*
 * Base fragment for the home tabs: it holds empty hook methods that subclasses override and calls
 * them in a fixed order when the tab becomes visible. setMenuVisibility(true) calls layoutInit,
 * then loadData while data is not yet marked finished, then updates the home activity's header,
 * and finally calls layoutReady once data is finished. Location listeners registered through
 * trackLocationListener are unregistered when the view is destroyed.
 */
package com.evdeto.views.tabs.fragments;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evdeto.whitelabel.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentWTab extends Fragment {
    /**
     * Set through setFinishLoadData; while it is false, every visibility call runs loadData again.
     */
    protected boolean finishLoadData;
    protected boolean hideHeaderState;
    /** Location listeners still waiting for an update; released when the view goes. */
    protected final List<LocationListener> locationListeners = new ArrayList<>();

    public FragmentWTab() {
        super();
    }

    /**
     * Returns its argument so the call can wrap the listener at the place where it is registered.
     */
    protected LocationListener trackLocationListener(LocationListener listener) {
        locationListeners.add(listener);
        return listener;
    }

    @Override
    public void onDestroyView() {
        // Without an activity there is no LocationManager to call, so the listeners are only
        // dropped from the list.
        if (getActivity() != null) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                for (LocationListener listener : locationListeners)
                    locationManager.removeUpdates(listener);
            }
        }
        // Always cleared, so the list does not keep growing when the view is recreated.
        locationListeners.clear();
        super.onDestroyView();
    }

    public void goToTab(int index) {
    }

    public void updateView() {
    }

    public boolean onBackPressed() {
        return true;
    }

    public boolean isFirstFragment() {
        return false;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible == true) {
            layoutInit();
            if (!finishLoadData) {
                loadData();
            }

            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).headerStateForTab(hideHeaderState);
            }

            // finishLoadData is read again after loadData, so a loadData that marks it finished
            // synchronously gets layoutReady in the same call.
            if (finishLoadData) {
                layoutReady();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only updates the header here; the layout hooks run from setMenuVisibility.
        if (isVisibleToUser) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).headerStateForTab(hideHeaderState);
            }
        }
    }

    public void layoutInit() {
    }

    public void layoutReady() {
    }

    public void loadData() {
    }

    public void setFinishLoadData(boolean isFinished) {
        finishLoadData = isFinished;
    }

    public void onAction(View v) {
    }
}
