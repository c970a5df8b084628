/*
 * Runs one step-by-step flow of screens inside a ViewFlipper. Step classes are registered in
 * viewsClass, and live instances are built on demand by reflection and kept in views, at the same
 * positions as the flipper's children. showNext, showPrevious and showSpecificView move
 * currentViewIdx, create or drop instances to keep that match, then call onAppear and show(data)
 * on the step now visible. Back presses, activity results and permission results pass from the
 * owning StackFlipperView to the current step or to every step. preShow compares the language
 * preference read at creation and discards all instances when it differs.
 */
package com.evdeto.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.FlowData;
import com.evdeto.whitelabel.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public abstract class BaseFlipperView<T extends FlowData> extends ViewFlipper {
    private static String TAG = BaseFlipperView.class.getSimpleName();
    private BaseActivityAnalytics activity;
    private StackFlipperView container;
    /**
     * Language preference value captured when the step list was last built; preShow compares the
     * current value against it.
     */
    private int localeCreation;
    /**
     * Live step instances; the instance at position i owns the root view that is flipper child i.
     */
    protected ArrayList<BaseView<T>> views;
    /**
     * Step classes in flow order. Its size sets the wrap-around for showNext and showPrevious, and
     * each class needs a public (BaseFlipperView, BaseActivityAnalytics) constructor for the
     * reflective creation below.
     */
    protected ArrayList<Class<? extends BaseView<T>>> viewsClass = null;
    /**
     * Position of the visible step, used as an index into both viewsClass and views.
     */
    protected int currentViewIdx = 0;

    public int getCurrentViewIdx() {
        return currentViewIdx;
    }

    public ArrayList<BaseView<T>> getViews() {
        return views;
    }

    public BaseFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity, StackFlipperView container) {
        super(context, attrs);
        setActivity(activity);
        setContainer(container);
        init();
    }

    public BaseFlipperView(Context context, BaseActivityAnalytics activity, StackFlipperView container) {
        super(context);
        setActivity(activity);
        setContainer(container);
        init();
    }

    private void init() {
        views = new ArrayList<BaseView<T>>();
        viewsClass = new ArrayList<Class<? extends BaseView<T>>>();
        localeCreation = AppPreferences.getInteger(getContext(), R.string.pref_user_langaugh);
        // Starts with no flipper children so that child positions line up with the empty views
        // list.
        super.removeAllViews();
    }

    public ArrayList<Class<? extends BaseView<T>>> getViewsClass() {
        return viewsClass;
    }

    public void addViewClass(Class<? extends BaseView<T>> viewClass) {
        viewsClass.add(viewClass);
    }

    /**
     * Appends to both lists at once, so the step and its root view share the same index.
     */
    public void addView(BaseView<T> v) {
        views.add(v);
        super.addView(v.getCurrent());
    }

    /**
     * Replaces the step at idx in both lists; idx must already exist in views, or remove throws
     * IndexOutOfBoundsException.
     */
    public void addView(BaseView<T> v, int idx) {
        views.remove(idx);
        views.add(idx, v);
        super.removeViewAt(idx);
        super.addView(v.getCurrent(), idx);
    }

    /**
     * Walks from the last index down to 1 so each removal leaves lower indexes in place, keeping
     * only the first step; with three steps it removes 2, then 1.
     */
    public void initViews() {
        int numOfViews = views.size();
        for (int idx = numOfViews - 1; idx > 0; idx--) {
            views.remove(idx);
            removeViewAt(idx);
        }
        currentViewIdx = 0;
    }

    /**
     * Called before the flow is shown. On a language change it drops every step instance and
     * flipper child; viewsClass and currentViewIdx are left as they are.
     */
    public void preShow() {
        int currentLocale = AppPreferences.getInteger(getContext(), R.string.pref_user_langaugh);
        if (localeCreation != currentLocale) {
            // lang change, recreate the views
            views = new ArrayList<>();
            localeCreation = AppPreferences.getInteger(getContext(), R.string.pref_user_langaugh);
            super.removeAllViews();
        }
    }

    public void show(T data) {
        super.setDisplayedChild(0);
        if (views != null && views.size() > 0 && views.get(0) != null) {
            views.get(0).onAppear();
            views.get(0).show(data);
        }
        // Animations set here apply to later child changes, not to the display of child 0 made
        // above.
        setInAnimation(getContext(), R.anim.switcher);
        setOutAnimation(getContext(), R.anim.switcher);
    }

    /**
     * Advances one step with wrap-around: with 3 classes, index 1 becomes 2. With a single class,
     * (0+1)%1 = 0 equals the old index, so nothing happens.
     */
    public void showNext(T data) {
        int oldIdx = currentViewIdx;
        currentViewIdx++;
        currentViewIdx %= viewsClass.size();
        if (oldIdx != currentViewIdx) {
            try {
                // The next step is built through its (BaseFlipperView, BaseActivityAnalytics)
                // constructor; a missing constructor or one that throws ends in the catch below.
                Class<?> argsClasses[] = new Class<?>[]{BaseFlipperView.class, BaseActivityAnalytics.class};
                Constructor<? extends BaseView<T>> c;
                c = viewsClass.get(currentViewIdx).getConstructor(argsClasses);
                BaseView<T> viewToAdd = c.newInstance(this, getActivity());
                // The new instance is appended first, so super.showNext has a child to move to.
                addView(viewToAdd);
                super.showNext();
                if (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
                    views.get(currentViewIdx).onAppear();
                    views.get(currentViewIdx).show(data);
                }
            } catch (Exception e) {
                // On any failure the index goes back to the step that was showing before the call.
                currentViewIdx = oldIdx;
                Tools.Log(e);
            }
        }
    }

    /**
     * Steps back by adding size-1 instead of subtracting 1, so the sum never goes negative: with 3
     * classes, index 1 becomes (1+2)%3 = 0. The instance just left, at the new index + 1, is then
     * removed from both lists, and a later showNext builds a new one.
     */
    public void showPrevious(T data) {
        int oldIdx = currentViewIdx;
        currentViewIdx += viewsClass.size() - 1;
        currentViewIdx %= viewsClass.size();
        if (oldIdx != currentViewIdx) {
            super.showPrevious();
            if (currentViewIdx + 1 < views.size()) {
                views.remove(currentViewIdx + 1);
                super.removeViewAt(currentViewIdx + 1);
            }
            if (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
                views.get(currentViewIdx).onAppear();
                views.get(currentViewIdx).show(data);
            }
        }
    }

    public void onBackPressed() {
        Tools.Log(getClass().getSimpleName(), "onBackPressed " + currentViewIdx);
        if (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null) {
            views.get(currentViewIdx).onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every live step receives the result, not only the visible one.
        for (BaseView<T> vb : views) {
            vb.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        for (BaseView<T> vb : views) {
            vb.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * False when no live step sits at currentViewIdx; otherwise the visible step's own answer.
     */
    public boolean isSettingsActive() {
        return (views != null && currentViewIdx < views.size() && views.get(currentViewIdx) != null && views.get(currentViewIdx).isSettingsActive());
    }

    /**
     * StackFlipperView calls this each time the flow becomes its displayed child.
     */
    public abstract void show();

    public void finish() {

    }

    public abstract void finishWork();

    public BaseActivityAnalytics getActivity() {
        return activity;
    }

    public void setActivity(BaseActivityAnalytics activity) {
        this.activity = activity;
    }

    /**
     * StackFlipperView calls this when the flow stops being displayed and from its onStart.
     */
    public void onBackground() {

    }

    public StackFlipperView getContainer() {
        return container;
    }

    public void setContainer(StackFlipperView container) {
        this.container = container;
    }

    public void hideView() {

    }

    @SuppressWarnings("TryToCatchJustExceptionWarning")
    public void showSpecificView(int idx, T data) {
        try {
            int indexof;
            if (idx == 0 && getViews().size() > idx) {
                indexof = idx;
            } else {
                Class<?> argsClasses[] = new Class<?>[]{BaseFlipperView.class, BaseActivityAnalytics.class};
                Constructor<? extends BaseView<T>> c;
                c = viewsClass.get(idx).getConstructor(argsClasses);
                BaseView<T> viewToAdd = c.newInstance(this, getActivity());
                Tools.Log(TAG, viewToAdd.getClass().getSimpleName());
                Tools.Log(TAG, "idx:" + idx);
                Tools.Log(TAG, "getViews().size():" + getViews().size());

                if (idx < getViews().size() && getViews().get(idx) != null) {
                    addView(viewToAdd, idx);
                } else {
                    addView(viewToAdd);
                }
                // When appended, the list position can differ from idx: with steps 0 and 1 live
                // and idx 3, the new step lands at position 2.
                indexof = views.indexOf(viewToAdd);
            }
            super.setDisplayedChild(indexof);
            if (indexof != -1 && views != null && indexof < views.size() && views.get(indexof) != null) {
                // currentViewIdx follows the list position, not idx, so later next and previous
                // moves start from where the step actually sits.
                currentViewIdx = indexof;
                views.get(indexof).onAppear();
                views.get(indexof).show(data);
            }
        } catch (Exception e) {
            Tools.Log(e);
        }
    }
}
