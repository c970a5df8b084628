/*
 * Shows the closing confirmation after a coupon share, naming the recipient from the flow data.
 * show stores the data, runs the base show, and then fills the texts and wires the exit button, so
 * the chosen contact must already be set. The exit button and the back key both end the whole flow
 * through finishWork.
 */
package com.evdeto.views.coupons;

import android.view.View;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CouponShareThankView extends BaseView<CouponsFlowData> {

    private static final String TAG = CouponShareThankView.class.getSimpleName();


    public CouponShareThankView(BaseFlipperView<CouponsFlowData> father, BaseActivityAnalytics context) {
        super(father, context);
        init(R.layout.coupon_share_thank);
    }


    @Override
    public void onAppear() {
        Tools.Log(TAG, "onAppear()");
        super.onAppear();
        GuiUtils.HideFooter(getContext());
        GuiUtils.hideHeaderBG(getContext(), R.id.header_ref_contact_share_thank);
        GuiUtils.hideHeaderIcon(getContext(), R.id.header_ref_contact_share_thank);
        // These header helpers take the activity context rather than this view's layout.
        GuiUtils.ShowBack(getContext(), R.id.header_ref_contact_share_thank, R.color.Grey, android.R.color.transparent);
    }

    /**
     * Uses the chosen contact's full name, unlike the first-name title of the message step.
     */
    private void onLayoutReady() {

        TextView tv = (TextView) getCurrent().findViewById(R.id.coupon_share_thank_exit_message2);
        tv.setText(String.format(getCurrent().getResources().getString(R.string.coupon_share_thank_exit_message),
                getFlowData().getChosenContact().getName()));
        tv = (TextView) getCurrent().findViewById(R.id.coupon_share_thank_exit_message1);
        tv.setText(getCurrent().getResources().getString(R.string.coupon_share_thank_exit_sended));
        ButtonWText b = (ButtonWText) getCurrent().findViewById(R.id.coupon_share_thank_exit_action);
        b.setOnClickListener(new ExitGift());
    }

    @Override
    public void show(CouponsFlowData data) {
        Tools.Log(TAG, "show()");
        setFlowData(data);
        super.show(data);
        onLayoutReady();
    }


    /**
     * Left empty, so nothing is done here when this view finishes.
     */
    @Override
    public void finish() {


    }

    class ExitGift implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Back ends the whole flow instead of returning to the message step.
     */
    @Override
    public void onBackPressed() {
        getContainer().finishWork();
    }
}
