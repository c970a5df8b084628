package com.evdeto.views.tabs.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.evdeto.whitelabel.HomeActivity;

/**
 * Base class for tab pages. Every hook is a no-op for subclasses to override.
 */
public class FragmentWTab extends Fragment {
    protected boolean finishLoadData;
    protected boolean hideHeaderState;

    public FragmentWTab() {
        super();
    }

    public void goToTab(int index) {
    }

    public void updateView() {
    }

    /**
     * By default it returns true for every tab that does not override it.
     */
    public boolean onBackPressed() {
        return true;
    }

    public boolean isFirstFragment() {
        return false;
    }

    /**
     * The order is layoutInit, then loadData until finishLoadData is set, then the header, then
     * layoutReady. A tab that never calls setFinishLoadData(true) never gets layoutReady.
     */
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

            if (finishLoadData) {
                layoutReady();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The header is set here as well, because the pager may report visibility through either
        // callback.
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
