/*
 * Models one screen of a flow. It holds the inflated root view, the owning BaseFlipperView, the
 * activity and the flow data, and offers lifecycle hooks that the flipper calls and subclasses
 * override. init inflates the layout without attaching it, because the flipper attaches
 * getCurrent() itself when the step is added, and then blanks marked text views. The default back
 * action asks the owning flipper to step back one screen.
 */
package com.evdeto.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.FlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TextView_CurrencySign;
import com.evdeto.whitelabel.R;

public class BaseView<T extends FlowData> {
    private static String TAG = "BaseView";
    protected final static int TIME_INTERVAL = 2000;
    protected long mBackPressed = 0;
    private BaseFlipperView<T> container;
    private View current;
    private BaseActivityAnalytics context;
    private T data;

    /**
     * Subclasses need a public constructor with exactly these two parameter types, because
     * BaseFlipperView looks it up and calls it by reflection.
     */
    public BaseView(BaseFlipperView<T> father, BaseActivityAnalytics context) {
        setFather(father);
        setContext(context);
    }

    /**
     * Works only after init or setCurrent has supplied a root view.
     */
    public Resources getResources() {
        return getCurrent().getResources();
    }

    /**
     * The container is passed only so layout params can be resolved (attachToRoot false). The
     * inflated root must be a ViewGroup for the cast below to succeed.
     */
    public void init(int layoutId) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        current = li.inflate(layoutId, container, false);
        ViewGroup vg = (ViewGroup) getCurrent();
        for (int i = 0; i < vg.getChildCount(); i++) {
            clearAllTextView(vg);
        }
    }

    public T getFlowData() {
        return data;
    }

    public void onAppear() {
        Tools.Log(TAG, "onAppear()");
    }

    /**
     * Depth-first walk that sets each TextViewFont flagged isCleanByLoad to the default_str
     * resource. ButtonWText groups are not entered, so text inside them keeps its layout value.
     */
    private void clearAllTextView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            Tools.Log(TAG, "class of " + vg.getChildAt(i).getClass().getSimpleName());
            if (vg.getChildAt(i) instanceof TextViewFont && (((TextViewFont) vg.getChildAt(i)).isCleanByLoad())) {
                ((TextViewFont) vg.getChildAt(i)).setText(getCurrent().getResources().getString(R.string.default_str));
            }
            if (vg.getChildAt(i) instanceof ViewGroup) {
                //exclude ButtonWText
                if (! (vg.getChildAt(i) instanceof ButtonWText)) {
                    clearAllTextView((ViewGroup) vg.getChildAt(i));
                }
            }
        }
    }

    /**
     * Needs the root view from init; it visits nested ViewGroups at any depth and calls setCS on
     * each TextView_CurrencySign.
     */
    public void initCurrencySign() {
        ViewGroup vg = (ViewGroup) getCurrent();
        setCurrencySignForViewGroup(vg);
    }

    private void setCurrencySignForViewGroup(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof TextView_CurrencySign) {
                ((TextView_CurrencySign) vg.getChildAt(i)).setCS();
            }
            if (vg.getChildAt(i) instanceof ViewGroup) {
                setCurrencySignForViewGroup((ViewGroup) vg.getChildAt(i));
            }
        }

    }

    public void finish() {
        Tools.Log(TAG, "finish()");

    }

    public void show(T data) {
        Tools.Log(TAG, "Show()");
    }

    /**
     * Steps the owning flipper back one screen and passes this view's stored flow data, which
     * stays null unless setFlowData was called.
     */
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed()");
        getContainer().showPrevious(getFlowData());
    }

    public BaseFlipperView<T> getContainer() {
        return container;
    }

    public void setFather(BaseFlipperView<T> father) {
        this.container = father;
    }

    public View getCurrent() {
        return current;
    }

    public void setCurrent(View current) {
        this.current = current;
    }

    public BaseActivityAnalytics getContext() {
        return context;
    }

    public void setContext(BaseActivityAnalytics context) {
        this.context = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
    }

    /**
     * Defaults to true; both flipper classes return this value for the visible step.
     */
    public boolean isSettingsActive() {
        return true;
    }

    public void setFlowData(T data) {
        this.data = data;
    }
}
