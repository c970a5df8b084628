package com.evdeto.whitelabel;

import android.os.Bundle;
import android.view.Window;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.views.tabs.fragments.pos.PointOfSaleFragment;

/**
 * Hosts PointOfSaleFragment, the tabs design's approval of a pending till purchase. HomeActivity
 * starts it when it is opened for a purchase event; the fragment shows the user's first pending
 * purchase and closes this activity once it is approved, rejected or gone.
 */
public class PointOfSaleActivity extends BaseActivityAnalytics {
    private static final String TAG = PointOfSaleActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.setLanguageNoReset(this);
        Tools.Log(TAG, "onCreate");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PointOfSaleFragment.newInstance()).commit();
        }
    }
}
