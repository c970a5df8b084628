/*
 * Home widget on the shared widget_facebook layout. onCreateView blanks its texts and asks
 * CouponsProvider for the user's coupon instances. MyCouponsRunnable then filters them, writes the
 * count and the first coupon's title, and asks for that coupon's image, which CouponImageRunnable
 * puts into the image view. Both callbacks check getView, because an answer can arrive after the
 * view is gone.
 */
package com.evdeto.views.tabs.fragments.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.data.DataRunnable;
import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Widget with the user's coupons: how many usable coupons there are, and the title and image of
 * the first one in the coupons list's order. Tapping it opens the coupons tab.
 */
public class CouponsWidgetFragment extends FragmentWTab {
    private static final String TAG = CouponsWidgetFragment.class.getSimpleName();

    public CouponsWidgetFragment() {

    }

    public static CouponsWidgetFragment newInstance() {
        CouponsWidgetFragment fragmentFirst = new CouponsWidgetFragment();
        // Sets FragmentWTab's hideHeaderState flag before the fragment is attached.
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_facebook, container, false);

        ((TextViewFont) view.findViewById(R.id.widget_facebook_title)).setText("");
        ((TextViewFont) view.findViewById(R.id.widget_facebook_content)).setText("");
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The request is asynchronous, so until MyCouponsRunnable runs, the title and content stay
        // blank.
        CouponsProvider.getInstance().getMyCouponInstances(activity, new MyCouponsRunnable(),
                new DefaultServerExceptionRunnable(activity, null, false, TAG));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(view);
            }
        });
        return view;
    }

    @Override
    public void onAction(View view) {
        // selectTab exists only on HomeActivity, so in any other host a tap does nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).selectTab(TabType.COUPONS);
        }
    }

    /**
     * Keeps the coupons the coupons list shows (with a coupon, enabled, not redeemed), in its
     * order.
     */
    class MyCouponsRunnable extends DataRunnable<List<CouponInstance>> {

        @Override
        public void onRun() {
            // The fragment's view may already be destroyed when the data arrives. Writing to it
            // then would fail, so the update is skipped.
            if (getView() == null) {
                return;
            }
            // Example: five instances, one without a coupon, one with isEnabled null and one
            // redeemed, leave two, and the title then shows the count 2.
            List<CouponInstance> couponInstances = new ArrayList<CouponInstance>();
            for (CouponInstance couponInstance : getData()) {
                // Boolean.TRUE.equals counts a null isEnabled as disabled without unboxing it.
                if (couponInstance.getCoupon() != null && Boolean.TRUE.equals(couponInstance.getIsEnabled()) && !couponInstance.isRedeemed()) {
                    couponInstances.add(couponInstance);
                }
            }
            // Sorts by CouponInstance's own ordering, reversed, so index 0 is the greatest
            // instance in that ordering.
            Collections.sort(couponInstances, Collections.reverseOrder());
            ((TextViewFont) getView().findViewById(R.id.widget_facebook_title)).setText(
                    String.format(getString(R.string.widget_coupons_count), couponInstances.size()));
            // With no usable coupon, the content stays blank and no image is requested.
            if (couponInstances.size() > 0) {
                ((TextViewFont) getView().findViewById(R.id.widget_facebook_content)).setText(couponInstances.get(0).getCoupon().getTitle());
                CouponsProvider.getInstance().loadImageForCoupon((AppCompatActivity) getActivity(), new CouponImageRunnable(),
                        couponInstances.get(0), new DefaultServerExceptionRunnable((AppCompatActivity) getActivity(), null, false, TAG));
            }
        }

        /**
         * A null list changes nothing, so the widget keeps its blank texts.
         */
        @Override
        public void onRunNull() {
        }
    }

    class CouponImageRunnable extends DataRunnable<CouponInstance> {

        @Override
        public void onRun() {
            // The drawable is read from the coupon, so a load that yields none leaves the image
            // view as the layout set it.
            if (getView() != null && getData().getCoupon().getDrawable() != null) {
                ((ImageViewEx) getView().findViewById(R.id.widget_facebook_wv)).setImageDrawable(getData().getCoupon().getDrawable());
            }
        }

        @Override
        public void onRunNull() {
        }
    }
}
