/*
 * Top-level ViewFlipper that holds one BaseFlipperView flow per tab, kept in views in the same
 * order as its children. setDisplayedChild sends onBackground to the flow being left and show() to
 * the flow now displayed. currentViewIdx tracks the displayed position so that back presses,
 * settings checks and permission results reach that flow. Tabs map to child positions through
 * MainActivityTabs.getValue().
 */
package com.evdeto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.evdeto.apptools.Tools;
import com.evdeto.data.FlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.whitelabel.AppWrapper;

import java.util.ArrayList;

public class StackFlipperView extends ViewFlipper {
    private static String TAG = StackFlipperView.class.getSimpleName();
    /**
     * Flows in child order; position i matches child i because every overload here appends to both
     * lists together.
     */
    ArrayList<BaseFlipperView<? extends FlowData>> views;
    int currentViewIdx = 0;

    public int getCurrentViewIndex() {
        return currentViewIdx;
    }

    public StackFlipperView(Context context) {
        super(context);
        init();
    }

    public StackFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    private void init() {
        views = new ArrayList<>();
    }

    public void addView(BaseFlipperView<? extends FlowData> v) {
        views.add(v);
        super.addView(v);
    }

    /**
     * Appends at the end like the other overloads; the flow's position, not eTab, decides which
     * tab value selects it.
     */
    public void addView(BaseFlipperView<? extends FlowData> v, MainActivityTabs eTab) {
        views.add(v);
        super.addView(v);
    }

    public void addView(BaseFlipperView<? extends FlowData> v, int idx) {
        views.add(v);
        super.addView(v);
    }

    /**
     * Switches the child and the index without calling show() on the new flow; only the flow being
     * left gets onBackground.
     */
    public void setDisplayedChildWithoutShow(int idx) {
        if (idx != currentViewIdx && views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
            views.get(currentViewIdx).onBackground();
        }
        super.setDisplayedChild(idx);
        currentViewIdx = idx;
    }

    @Override
    public void setDisplayedChild(int idx) {
        // Reselecting the current index skips onBackground but still calls show(), which
        // redrawCurrent uses to refresh the visible flow.
        if (idx != currentViewIdx && views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
            views.get(currentViewIdx).onBackground();
        }
        super.setDisplayedChild(idx);
        currentViewIdx = idx;
        if (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
            views.get(currentViewIdx).show();
        }
    }

    @Override
    public void showNext() {
        // Wraps around: with 4 flows, index 3 becomes (3+1)%4 = 0. With no flows, % 0 throws
        // ArithmeticException.
        int idx = currentViewIdx + 1;
        idx %= views.size();
        setDisplayedChild(idx);
    }

    @Override
    public void showPrevious() {
        // Adds size-1 instead of subtracting 1 so the sum stays non-negative: with 4 flows, index
        // 0 becomes (0+3)%4 = 3.
        int idx = currentViewIdx + views.size() - 1;
        idx %= views.size();
        setDisplayedChild(idx);
    }

    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed " + currentViewIdx);
        if (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
            views.get(currentViewIdx).onBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every flow gets the result, not only the displayed one.
        for (BaseFlipperView<?> vfb : views) {
            vfb.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isSettingsActive() {
        return (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null && views.get(currentViewIdx).isSettingsActive());
    }

    public void setDisplayedChild(MainActivityTabs cardTab) {
        setDisplayedChild(cardTab.getValue());
    }

    public void finish() {
        for (BaseFlipperView<? extends FlowData> v : views) {
            v.finish();
        }

    }

    public void onStart() {
        Tools.Log(TAG, "onStart");
        // When the business configuration enables the pending-purchase check, the flow at the POS
        // tab position gets onBackground, provided that position holds one.
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents()) {
            if (views != null && MainActivityTabs.POS_TAB.getValue() < views.size() && views.get(MainActivityTabs.POS_TAB.getValue()) != null) {
                views.get(MainActivityTabs.POS_TAB.getValue()).onBackground();
            }
        }
    }

    public void redrawCurrent() {
        Tools.Log(TAG, "redrawCurrent:" + currentViewIdx);
        setDisplayedChild(currentViewIdx);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        // Reaches only the displayed flow, which then passes the result to all of its steps.
        views.get(currentViewIdx).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
