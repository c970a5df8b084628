/*
 * Shows the screen where the user writes a personal note to go with a coupon sent to a chosen
 * contact, reading the coupon, contact and sender from the app-wide CouponsTabData. updateView
 * fills the header, title, coupon title, validity date and image. It then either loads the user
 * through UserProvider, whose GetUser callback stores it and calls doneLoading, or calls
 * doneLoading at once when a named user is already cached. doneLoading sets the input hint and
 * attaches ShareClickListener, which builds a CouponShare, sends it through CouponsProvider and
 * moves the coupons tab to inner page 4; the back key moves it to inner page 2.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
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
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.CouponsTabData;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class CouponsShareMessageFragment extends FragmentWTab {

    public static String getName(){
        return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
    }

    public static CouponsShareMessageFragment newInstance(){
        CouponsShareMessageFragment fragmentFirst = new CouponsShareMessageFragment();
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
        View view = inflater.inflate(R.layout.coupon_share_message, container, false);
        return view;
    }

    /**
     * Reads the CouponsTabData held by AppWrapper, so whatever earlier coupon screens stored there
     * (coupon instance, contact, cached user) is what this screen displays and sends.
     */
    private CouponsTabData getCouponsTabData(){
        return AppWrapper.getAppWrapper().getCouponsTabData();
    }

    @Override
    public void updateView() {
        // updateView can be reached before the fragment is attached or its view inflated, and both
        // are needed for the findViewById and getResources calls below.
        if(isAdded() && getView() != null){
            GuiUtils.hideHeaderBG(getView(), R.id.header_ref_contact_share_message);
            GuiUtils.hideHeaderIcon(getView(), R.id.header_ref_contact_share_message);
            GuiUtils.ShowBack((BaseActivityAnalytics) getActivity(), getView(), R.id.header_ref_contact_share_message, R.color.Grey, android.R.color.transparent);

            // Nothing is filled in unless the coupon instance, its coupon and the chosen contact
            // are all present; in that case doneLoading never runs, so the share button gets no
            // listener either.
            if(getCouponsTabData() != null &&
                    getCouponsTabData().getCouponInstance() != null &&
                    getCouponsTabData().getCouponInstance().getCoupon() != null &&
                    getCouponsTabData().getContactForDisplay() != null){
                TextViewFont title = (TextViewFont) getView().findViewById(R.id.coupon_share_message_header_text);
                TextViewFont giftTitle = (TextViewFont) getView().findViewById(R.id.coupon_share_message_gift_title);
                TextViewFont validUntil = (TextViewFont) getView().findViewById(R.id.coupon_share_message_gift_valid_until);
                // Only the first space-separated word of the contact's name goes into the title,
                // so a name "A B" shows as "A".
                String strTitle = String.format(getResources().getString(R.string.coupon_share_message_title), getCouponsTabData().getContactForDisplay().getName().split(" ")[0]);
                title.setText(strTitle);
                giftTitle.setText(getCouponsTabData().getCouponInstance().getCoupon().getTitle());
                validUntil.setText(Tools.generateDestinationDateString(getContext(), getCouponsTabData().getCouponInstance().validUntil(), R.string.destination_date_valid_until));

                ImageViewEx ivCoupon = (ImageViewEx) getView().findViewById(R.id.coupon_share_message_gift_iv);

                Bitmap ivBitmap = Tools.drawableToBitmap(getCouponsTabData().getCouponInstance().getCoupon().getDrawable());
                // Corners are rounded with a 5 dp radius converted to pixels for this display. The
                // output keeps the bitmap's width and uses width / 1.62, rounded, as its height,
                // so a 324-pixel-wide drawable gives 324 × 200.
                ivCoupon.setImageBitmap(Tools.getRoundedCornerBitmapWithSizes(ivBitmap,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, AppWrapper.getAppWrapper().getResources().getDisplayMetrics()),
                        ivBitmap.getWidth(), Math.round((float) (ivBitmap.getWidth() / 1.62))));

                // The user is fetched only when none is cached or its name is empty, because
                // doneLoading puts that name in the hint and the share request sends it. The
                // loading dialog stays up until GetUser calls doneLoading or onRunNull cancels it.
                if(getCouponsTabData().getUser() == null || Tools.isStringEmpty(getCouponsTabData().getUser().getName())){
                    FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(), "CouponsShareMessageFragment::updateView").show();
                    UserProvider.getInstance().loadUser((AppCompatActivity)getActivity(), new GetUser(), new DefaultServerExceptionRunnable((AppCompatActivity)getActivity(), FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(), ""), false, ""));
                }
                else
                    doneLoading();
            }
        }
    }

    /**
     * Needs a cached user and a live view, and is reached either directly from updateView or from
     * GetUser.onRun after the fetch. The share button gets its listener only here, so it does
     * nothing until the user is known.
     */
    private void doneLoading(){
        FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
        EditTextFont etMsg = (EditTextFont)getView().findViewById(R.id.coupon_share_message_input);
        etMsg.setHint(String.format(getResources().getString(R.string.coupon_share_message_hint), getCouponsTabData().getUser().getName()));
        View share = getView().findViewById(R.id.coupon_share_message_button);
        share.setOnClickListener(new ShareClickListener());
    }

    /**
     * Back switches the coupons tab to inner page 2 and reports false.
     */
    @Override
    public boolean onBackPressed() {
        ((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 2);
        return false;
    }

    /**
     * Result handler for the share request: a result is only logged and a null result is ignored,
     * so the page change after sending does not depend on it.
     */
    class ShareWithContact extends DataRunnable<Boolean>{

        @Override
        public void onRun() {
            Tools.Log("ShareWithContact", "" + getData());
        }

        @Override
        public void onRunNull() {

        }
    }

    class ShareClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            EditTextFont etMsg = (EditTextFont)getView().findViewById(R.id.coupon_share_message_input);
            String msg = etMsg.getText().toString();
            // An empty message falls back to the hint text, which doneLoading filled with the
            // user's name before this listener was attached.
            if(Tools.isStringEmpty(msg)){
                msg = etMsg.getHint().toString();

            }
            // The message is stored in CouponsTabData first, and the request below reads it back
            // from there.
            getCouponsTabData().setMessageToSend(msg);
            CouponShare shareInfo = new CouponShare();
            shareInfo.setBusinessId(getCouponsTabData().getCouponInstance().getBusinessId());
            shareInfo.setCouponInstanceId(getCouponsTabData().getCouponInstance().getId());
            shareInfo.setFromUserId(Tools.getUserId());
            shareInfo.setFromUserName(getCouponsTabData().getUser().getName());
            shareInfo.setPersonalMessage(getCouponsTabData().getMessageToSend());
            shareInfo.setToUserName(getCouponsTabData().getContactForDisplay().getName());
            shareInfo.setToUserPhonenumber(getCouponsTabData().getContactForDisplay().getPhoneNumber());
            // The switch to inner page 4 that follows this call does not wait for
            // ShareWithContact, which only logs the outcome.
            CouponsProvider.getInstance().shareCouponWithContact((AppCompatActivity) getActivity(), new ShareWithContact(), shareInfo, new DefaultServerExceptionRunnable((AppCompatActivity) getActivity(), null, false, ""));

            ((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 4);
        }
    }

    /**
     * Stores the loaded user so later visits skip the fetch. On a null result the loading dialog
     * is cancelled.
     */
    class GetUser extends DataRunnable<User> {

        @Override
        public void onRun() {
            // The user must be stored before doneLoading runs, since doneLoading reads the name
            // back from CouponsTabData.
            getCouponsTabData().setUser(getData());
            doneLoading();
        }

        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
        }
    }
}
