/*
 * Shows the confirmation screen after a coupon has been shared, naming the contact stored in the
 * app-wide CouponsTabData. updateView configures the header and then calls onLayoutReady to fill
 * the two messages and attach the exit button. The exit button's handler runs the same code as the
 * back key, returning the coupons tab to inner page 0.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.design.ButtonWText;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.CouponsTabData;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class CouponsShareThanksFragment extends FragmentWTab {

    public static String getName(){
        return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
    }

    private CouponsTabData getCouponsTabData(){
        return  AppWrapper.getAppWrapper().getCouponsTabData();
    }

    public static CouponsShareThanksFragment newInstance(){
        CouponsShareThanksFragment fragmentFirst = new CouponsShareThanksFragment();
        fragmentFirst.hideHeaderState = true;
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coupon_share_thank, container, false);
        return view;
    }

    /**
     * Assumes the view exists and a contact is stored in CouponsTabData; updateView calls it only
     * after checking the view, not the contact.
     */
    private void onLayoutReady(){
        TextView t = (TextView) getView().findViewById(R.id.coupon_share_thank_exit_message2);
        t.setText(String.format(getView().getResources().getString(R.string.coupon_share_thank_exit_message), getCouponsTabData().getContactForDisplay().getName()));
        t = (TextView) getView().findViewById(R.id.coupon_share_thank_exit_message1);
        t.setText(getView().getResources().getString(R.string.coupon_share_thank_exit_sended));

        ButtonWText b = (ButtonWText) getView().findViewById(R.id.coupon_share_thank_exit_action);
        b.setOnClickListener(new ExitGift());
    }

    @Override
    public void updateView() {
        if(isAdded() && getView() != null){
            // The header helpers here take the activity rather than the fragment view, unlike the
            // share-message screen.
            GuiUtils.hideHeaderBG((BaseActivityAnalytics) getActivity(), R.id.header_ref_contact_share_thank);
            GuiUtils.hideHeaderIcon((BaseActivityAnalytics) getActivity(), R.id.header_ref_contact_share_thank);
            GuiUtils.ShowBack((BaseActivityAnalytics) getActivity(), R.id.header_ref_contact_share_thank, R.color.Grey, android.R.color.transparent);
            onLayoutReady();
        }
    }

    /**
     * Both the back key and the exit button land on inner page 0 of the coupons tab and report
     * false.
     */
    @Override
    public boolean onBackPressed() {
        ((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 0);
        return false;
    }

    /**
     * Delegates to onBackPressed so the exit button and the back key always share one target page.
     */
    class ExitGift implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }
}
