/*
 * Shows the message step of sharing a coupon: a title with the recipient's first name, the
 * coupon's picture and expiry, and a message box whose hint names the sender. show fills the
 * coupon part, then either waits for UserProvider to load the sender through GetUser or goes
 * straight to doneLoading, which sets the hint and attaches the share handler. Pressing share
 * stores the message, moves the container to view index 4 and sends a CouponShare request whose
 * result ShareWithContact only logs.
 */
package com.evdeto.views.coupons;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.ImageViewEx;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.User;
import com.evdeto.model.coupons.CouponShare;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.provider.UserProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class CouponShareMessageView extends BaseView<CouponsFlowData> {
    private static final String TAG           = "CouponShareMessageView";
    private              boolean isInitialized = false;

    public CouponShareMessageView(BaseFlipperView<CouponsFlowData> father, BaseActivityAnalytics context) {
        super(father, context);
        init(R.layout.coupon_share_message);
    }

    @Override
    public void init(int bundle) {
        super.init(bundle);
    }


    @Override
    public void onAppear() {
        super.onAppear();

        GuiUtils.HideFooter(getContext());
        GuiUtils.hideHeaderBG(getCurrent(), R.id.header_ref_contact_share_message);
        GuiUtils.hideHeaderIcon(getCurrent(), R.id.header_ref_contact_share_message);
        GuiUtils.ShowBack(getContext(), getCurrent(), R.id.header_ref_contact_share_message,
                R.color.Grey,
                android.R.color.transparent);
    }

    @Override
    public void show(CouponsFlowData data) {
        setFlowData(data);
        // Nothing is filled when the coupon or the chosen contact is missing, and the share button
        // then gets no handler.
        if (data != null && data.getCouponInstance() != null && data.getCouponInstance().getCoupon() != null &&
                data.getChosenContact() != null) {
            TextViewFont title = (TextViewFont) getCurrent().findViewById(R.id.coupon_share_message_header_text);
            TextViewFont giftTitle = (TextViewFont) getCurrent().findViewById(R.id.coupon_share_message_gift_title);
            TextViewFont validUntil = (TextViewFont) getCurrent().findViewById(R.id.coupon_share_message_gift_valid_until);

            // Only the first space-separated word of the contact's name is used, so "Dana Levi"
            // becomes "Dana".
            String strTitle = String.format(getContainer().getResources().getString(R.string.coupon_share_message_title),
                    getFlowData().getChosenContact().getName().split(" ")[0]);
            title.setText(strTitle);
            giftTitle.setText(getFlowData().getCouponInstance().getCoupon().getTitle());
            validUntil.setText(Tools.generateDestinationDateString(getContext(), getFlowData().getCouponInstance().validUntil(),
                    R.string.destination_date_valid_until));
            ImageViewEx ivCoupon = (ImageViewEx) getCurrent().findViewById(R.id.coupon_share_message_gift_iv);

            // The coupon image is cropped to a 1.62 width-to-height ratio with 5 dp corners
            // converted to pixels; a 324 px wide bitmap becomes 324 × 200.
            Bitmap ivBitmap = Tools.drawableToBitmap(getFlowData().getCouponInstance().getCoupon().getDrawable());
            ivCoupon.setImageBitmap(
                    Tools.getRoundedCornerBitmapWithSizes(
                            ivBitmap,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, AppWrapper.getAppWrapper().getResources()
                                    .getDisplayMetrics()),
                            ivBitmap.getWidth(),
                            Math.round((float) ((float) ivBitmap.getWidth() / 1.62))));
            // The sender's name is needed for the hint and the share request, so the user is
            // fetched when the flow data lacks one; the loading dialog stays up until GetUser
            // finishes.
            if (getFlowData().getUser() == null || Tools.isStringEmpty(getFlowData().getUser().getName())) {
                FullScreenDialogLoading.getInstance(getContext(), "").show();
                UserProvider.getInstance().loadUser(getContext(), new GetUser(), new DefaultServerExceptionRunnable(getContext(), null,
                         false, ""));
            } else {
                doneLoading();
            }
        }
    }

    /**
     * Runs once a user is stored in the flow data; the share button gets its listener only here,
     * so sharing cannot start before the user that ShareClickListener reads exists.
     */
    private void doneLoading() {
        FullScreenDialogLoading.getInstance(getContext(), "").cancel();

        EditTextFont etMsg = (EditTextFont) getCurrent().findViewById(R.id.coupon_share_message_input);
        etMsg.setHint(String.format(
                getContainer().getResources().getString(R.string.coupon_share_message_hint),
                getFlowData().getUser().getName()));


        View share = getCurrent().findViewById(R.id.coupon_share_message_button);
        share.setOnClickListener(new ShareClickListener());
    }

    @Override
    public void onBackPressed() {
        getContainer().showPrevious(getFlowData());
    }

    /**
     * Sends the share; an empty message box falls back to the hint text, which names the sender.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditTextFont etMsg = (EditTextFont) getCurrent().findViewById(R.id.coupon_share_message_input);
            String msg = etMsg.getText().toString();
            if (Tools.isStringEmpty(msg))
                msg = etMsg.getHint().toString();
            getFlowData().setMessageToSend(msg);
            // The container moves on before the request is sent, and nothing waits for its result.
            getContainer().showSpecificView(4, getFlowData());
            CouponShare shareInfo = new CouponShare();
            shareInfo.setBusinessId(Tools.getBusinessId());
            shareInfo.setCouponInstanceId(getFlowData().getCouponInstance().getId());
            shareInfo.setFromUserId(Tools.getUserId());
            shareInfo.setFromUserName(getFlowData().getUser().getName());
            shareInfo.setPersonalMessage(getFlowData().getMessageToSend());
            shareInfo.setToUserName(getFlowData().getChosenContact().getName());
            shareInfo.setToUserPhonenumber(getFlowData().getChosenContact().getPhoneNumber());

            // Server errors go to DefaultServerExceptionRunnable, while a result is only logged by
            // ShareWithContact.
            CouponsProvider.getInstance().shareCouponWithContact(getContext(), new ShareWithContact(), shareInfo,
                    new DefaultServerExceptionRunnable(getContext(), null, false, ""));
        }
    }

    /**
     * Receives the share result and only logs it; a null result does nothing.
     */
    class ShareWithContact extends DataRunnable<Boolean> {

        @Override
        public void onRun() {
            Tools.Log("ShareWithContact", "" + getData());
        }

        @Override
        public void onRunNull() {
        }
    }

    /**
     * Stores the loaded user and finishes setup. A null result only closes the loading dialog.
     */
    class GetUser extends DataRunnable<User> {

        @Override
        public void onRun() {
            getFlowData().setUser(getData());
            doneLoading();
        }

        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(getContext(), "").cancel();
        }
    }
}
