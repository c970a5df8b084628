/*
 * Drives a point-of-sale approval screen for one pending purchase event. show() lays out the
 * static parts, then starts two independent server requests: one for the purchase event and one
 * for the user's charge card. Each reply fills in its own part of the screen, and initClicks only
 * wires the OK button once both have arrived, so whichever reply lands second enables it. The OK
 * button either approves the event or, when the card's remaining credit is too low, goes down a
 * load-credit path that checks limits with the server. While the screen waits, cancelHandler
 * repeatedly runs CancelTimer to re-read the event status, and the view closes once the event is
 * no longer pending. A coupons-batch callback writes coupon-adjusted amounts into three shared
 * fields that isEnoughMoney and the amount display read in place of the event's own amount.
 */
package com.evdeto.views.pos;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.CancelPurchaseEventPopup;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.PointOfSaleFlowData;
import com.evdeto.design.CouponsBatchView;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventApprovalErrorCode;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.model.PurchaseEventStatus;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.PointOfSaleProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.io.IOException;
import java.util.TimerTask;

public class PointOfSaleView extends BaseView<PointOfSaleFlowData> {
    public static String TAG = PointOfSaleView.class.getName();
    private CouponsBatchView couponsBatchView;
    /**
     * Index of the coupons batch the user picked, or null when none is picked; it is copied as-is
     * into the approval request in OkPressed.
     */
    private Integer couponsBatchIndex;
    /**
     * When non-null, this replaces the purchase event amount in isEnoughMoney and updateAmounts;
     * values under one cent are stored as 0 by onCouponsBatchSelected.
     */
    private Double amountUpdatedByCoupons;
    /**
     * Coupon-adjusted receipt amount; it is only displayed when the purchase event carries a
     * discount amount, otherwise the receipt line stays hidden.
     */
    private Double receiptAmountUpdatedByCoupons;

    public PointOfSaleView(BaseFlipperView<PointOfSaleFlowData> container, BaseActivityAnalytics context) {
        super(container, context);
        init(R.layout.pos_amount);
        // The handler and timer must exist before show() runs, because initClicks, finish and
        // every status poll dereference them without a null check.
        cancelHandler = new Handler();
        cancelTimer = new CancelTimer();
    }

    /**
     * Runs whenever a card reply arrives, and again when a blocked-card dialog is dismissed.
     * isEnoughMoney returns true while the purchase event is still missing, so if the card arrives
     * first the label reads as approve until the event layout recomputes it.
     */
    private void onLayoutCardReady(FullScreenDialogLoading pdl) {
        Tools.Log(TAG, "onLayoutCardReady");
        View v = getCurrent();

        RelativeLayout rlOk = (RelativeLayout) v.findViewById(R.id.pos_main_button_ok);
        rlOk.setBackgroundResource(R.color.CardActiveButtonBG);
        TextView tvOk = (TextView) rlOk.findViewById(R.id.button_line2_tv_title);
        TextView tvOkl2 = (TextView) rlOk.findViewById(R.id.button_line2_tv_subtext);
        tvOk.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
        tvOkl2.setTextColor(getContext().getResources().getColor(R.color.CardInactiveButtonText));
        if (!isEnoughMoney()) {
            tvOk.setText(getContext().getResources().getString(R.string.load_title));
            tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setText(Tools.getBuyCreditTextFromCard(getFlowData().getCardInstance()));
            tvOkl2.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setVisibility(View.VISIBLE);
        } else {
            tvOk.setText(R.string.pos_approve_title);
            tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setVisibility(View.GONE);
        }

        double amountLeft = Tools.getLeftAmountFromCard(getFlowData().getCardInstance());
        TextView tvCardLeft = (TextView) v.findViewById(R.id.pos_main_card_left);
        // Fills the credit-left line with the card's currency and the remaining amount from
        // Tools.getLeftAmountFromCard, replacing the 0.0 placeholder set in onLayoutInit.
        tvCardLeft.setText(String.format(getContext().getResources().getString(R.string.pos_credit_left), Tools.getCurrency(getFlowData().getCardInstance()), amountLeft));

        initCurrencySign();
        // Wires the OK button and dismisses the loading dialog only if the purchase event has also
        // arrived; otherwise it does nothing and the event reply does it later.
        initClicks(pdl);

        // Update amounts view to show current total with or without selected coupon
        if (couponsBatchView != null) {
            // couponsBatchView is only set by onLayoutPurchaseEventReady, so this runs only when
            // the event was laid out first; it redraws the amount, receipt line and button from
            // any coupon selection already made.
            new MyCouponsBatchSelectedCallback().updateAmounts();
        }
    }






    private void onLayoutPurchaseEventReady(FullScreenDialogLoading pdl) {
        Tools.Log(TAG, "onLayoutPurchaseEventReady");
        View v = getCurrent();
        // Records the open event id in the pref_payment preference. CancelPERunnable keeps polling
        // only while this is non-empty, and the reject and approve paths clear it.
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_payment, getFlowData().getPurchaseEvent().getId());

        View card = v.findViewById(R.id.pos_main_card);

        RelativeLayout rlOk = (RelativeLayout) v.findViewById(R.id.pos_main_button_ok);
        rlOk.setBackgroundResource(R.color.CardActiveButtonBG);
        TextView tvOk = (TextView) rlOk.findViewById(R.id.button_line2_tv_title);
        TextView tvOkl2 = (TextView) rlOk.findViewById(R.id.button_line2_tv_subtext);
        tvOk.setTextColor(getContext().getResources().getColor(R.color.CardInactiveButtonText));
        tvOkl2.setTextColor(getContext().getResources().getColor(R.color.CardInactiveButtonText));
        // Activated state is set here only, so the button's activated look appears once a purchase
        // event has been shown.
        rlOk.setActivated(true);

        if (!isEnoughMoney()) {
            tvOk.setText(getContext().getResources().getString(R.string.load_title));
            tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setText(Tools.getBuyCreditTextFromCard(getFlowData().getCardInstance()));
            tvOkl2.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setVisibility(View.VISIBLE);
        } else {
            tvOk.setText(R.string.pos_approve_title);
            tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
            tvOkl2.setVisibility(View.GONE);
        }

        TextView tvAmount = (TextView) card.findViewById(R.id.card_tv_amount);
        double amount = getFlowData().getPurchaseEvent().getAmount();
        Tools.Log(TAG, "onLayoutPurchaseEventReady:"+ amount);
        // The format pads to width 2 with two decimals, e.g. 12.5 becomes "12.50" and 7 becomes
        // "7.00".
        tvAmount.setText(String.format("%1$2.2f", amount));
        tvAmount.setTextColor(getContext().getResources().getColor(R.color.CardActiveAmountText));
        TextView tvCurrencySign = (TextView) card.findViewById(R.id.card_tv_currencysign);
        tvCurrencySign.setTextColor(getContext().getResources().getColor(R.color.CardActiveAmountText));
        tvCurrencySign.setText(Tools.getCurrency(getFlowData().getCardInstance()));

        TextView tvDiscountAmount = (TextView) v.findViewById(R.id.pos_main_card_receipt);
        Tools.Log(TAG, "getFlowData().getPurchaseEvent().getDiscountAmount():"+ getFlowData().getPurchaseEvent().getDiscountAmount());
        if (getFlowData().getPurchaseEvent().getDiscountAmount() != null) {
            tvDiscountAmount.setVisibility(View.VISIBLE);
            // The receipt line shows amount minus discount, e.g. amount 50.00 with discount 10.00
            // gives 40.00. Coupon overrides are applied later by updateAmounts.
            tvDiscountAmount.setText(String.format(getContext().getResources().getString(R.string.pos_charge_at_receipt), Tools.getCurrency(getFlowData().getCardInstance()), (amount - getFlowData().getPurchaseEvent().getDiscountAmount())));
        } else {
            tvDiscountAmount.setVisibility(View.GONE);
        }

        // Same gate as in onLayoutCardReady: the button is only enabled once the card is also
        // present.
        initClicks(pdl);

        // Initialize coupons batch view and set callback
        couponsBatchView = (CouponsBatchView) v.findViewById(R.id.pos_main_coupons_batch_view);
        // The coupons view is bound to this event id; its callback writes the three coupon fields
        // and redraws the amounts, so selections made before approval reach OkPressed.
        couponsBatchView.initializeFromPurchaseEvent(getFlowData().getPurchaseEvent().getId(), new MyCouponsBatchSelectedCallback(), getContext());
    }
  
    /**
     * Sets up everything that needs no server data. The cancel button is wired here so the user
     * can reject before either reply arrives, while the OK button gets a blank title and no
     * listener until initClicks runs.
     */
    private void onLayoutInit() {
        View v = getCurrent();
        View card = v.findViewById(R.id.pos_main_card);

        RelativeLayout rl = (RelativeLayout) getCurrent();
        RelativeLayout rlCard = (RelativeLayout) rl.findViewById(R.id.pos_main_card);

        ImageView ivCard = (ImageView) card.findViewById(R.id.card_title).
                findViewById(R.id.title_iv_icon);
        ivCard.setImageResource(R.drawable.brand_card_icon);
        if (getCurrent().getResources().getBoolean(R.bool.UseCardIcon)) {
            ivCard.setVisibility(View.VISIBLE);
            ivCard.setImageResource(R.drawable.brand_card_icon);
            // The tint is skipped only for packages whose name contains this string; all others
            // get the title-line colour.
            if (!getContext().getPackageName().contains("com.evdeto.aroma"))
                ivCard.setColorFilter(getContext().getResources().getColor(R.color.CardTitleLine));
        } else {
            ivCard.setVisibility(View.GONE);
            TextView titleCard = (TextView) rlCard.findViewById(R.id.card_title).findViewById(R.id.title_tv_text);

            rlCard.findViewById(R.id.card_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.CardTitleLine));
            rlCard.findViewById(R.id.card_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.CardTitleLine));
            rlCard.findViewById(R.id.card_line).findViewById(R.id.line_view).setBackgroundColor(getCurrent().getResources().getColor(R.color.CardTitleLine));
            titleCard.setText(getContext().getResources().getString(R.string.pos_card_title_amount));
            titleCard.setTextColor(getCurrent().getResources().getColor(R.color.CardTitleText));
            titleCard.setVisibility(View.VISIBLE);
        }

        RelativeLayout rlOk = (RelativeLayout) v.findViewById(R.id.pos_main_button_ok);
        rlOk.setBackgroundResource(R.color.CardActiveButtonBG);
        TextView tvOk = (TextView) rlOk.findViewById(R.id.button_line2_tv_title);
        TextView tvOkl2 = (TextView) rlOk.findViewById(R.id.button_line2_tv_subtext);
        tvOk.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
        tvOkl2.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
        tvOk.setText("");

        RelativeLayout rlCancel = (RelativeLayout) v.findViewById(R.id.pos_main_button_cancel);
        rlCancel.setBackgroundResource(R.color.LightGrey);
        TextView tvCancel = (TextView) rlCancel.findViewById(R.id.button_line1_tv_title);
        tvCancel.setText(R.string.pos_cancel_title);
        tvCancel.setTextColor(getContext().getResources().getColor(R.color.DarkGrey));

        TextView tvCardLeft = (TextView) v.findViewById(R.id.pos_main_card_left);
        // Shows a credit of 0.0 in the card's currency until the card reply replaces it;
        // getCardInstance may still be whatever the incoming flow data held.
        tvCardLeft.setText(String.format(getContext().getResources().getString(R.string.pos_credit_left), Tools.getCurrency(getFlowData().getCardInstance()),0.0));

        rlCancel.setOnClickListener(new CancelPressed());
        rlCancel.setEnabled(true);
    }

    @Override
    public void onAppear() {
        Tools.Log(TAG, "onAppear");
        super.onAppear();
        GuiUtils.HideFooter(getContext());
        GuiUtils.HideSettingsAndBack(getContext(), R.id.header_ref);
    }

    @Override
    public void show(PointOfSaleFlowData data) {
        super.show(data);
        Tools.Log(TAG, "show");
        // One loading dialog is shared by both requests. initClicks dismisses it once both replies
        // are in, and PurchaseEventRunnable dismisses it when the event is no longer pending.
        final FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName());
        pd.show();

        setFlowData(data);
        onLayoutInit();

        // Without a purchase event id the view closes at once as not approved, yet the card
        // request below is still issued.
        if (!Tools.isStringEmpty(getFlowData().getPurchaseEventId())) {
            Tools.Log(TAG, "show" + getFlowData().getPurchaseEventId());
            // The error handler here gets no dialog, so a failed event request leaves the loading
            // dialog to the card request's error handler, which does get it.
            PointOfSaleProvider.getInstance().getPurchaseEvent(getContext(), new PurchaseEventRunnable(pd), getFlowData().getPurchaseEventId(),
                    new DefaultServerExceptionRunnable(getContext(), null, true, TAG + " show"));
        } else {
            continueToNextScreen(false);
        }

        Tools.Log(TAG, "show getOpenChargeCardInstance");
        CardProvider.getInstance().getOpenChargeCardInstance(getContext(), new POSCardRunnable(pd),
                new DefaultServerExceptionRunnable(getContext(), pd, true, TAG + " show"));
        }

    /**
     * Returns true until both the card and the event are loaded. Otherwise it compares the
     * coupon-adjusted amount, or the event amount, with the card's remaining credit. Example:
     * event 30, coupon amount 25, credit left 27 gives true; without the coupon, 30 > 27 gives
     * false.
     */
    private boolean isEnoughMoney() {
        boolean result = true;
        if (getFlowData().getCardInstance() != null && getFlowData().getPurchaseEvent() != null) {
            double amount = (amountUpdatedByCoupons != null) ? amountUpdatedByCoupons : getFlowData().getPurchaseEvent().getAmount();
            double amountLeft = Tools.getLeftAmountFromCard(getFlowData().getCardInstance());
            result = (amount <= amountLeft);
        }
        return result;
    }



    /**
     * Public and callable more than once. The card reply, the event reply and the blocked-card
     * dialog all reach it, and each call that passes the null check replaces the OK listener and
     * schedules a status poll.
     */
    public void initClicks(FullScreenDialogLoading pdl) {
        Tools.Log(TAG, "initClicks " + getFlowData().getCardInstance() + " " + getFlowData().getPurchaseEvent());
        if (getFlowData().getCardInstance() != null && getFlowData().getPurchaseEvent() != null) {
            Tools.Log(TAG, "initClicks pdl:" + pdl);
            if (pdl != null) {
                pdl.cancel();
            }
            View v = getCurrent();
            RelativeLayout rlOk = (RelativeLayout) v.findViewById(R.id.pos_main_button_ok);
            rlOk.setEnabled(true);

            if (!isEnoughMoney()) {
                // When credit is short the button starts the load flow instead of approval;
                // updateAmounts makes the same switch after a coupon change.
                rlOk.setOnClickListener(new BuyPressed());
            } else {
                rlOk.setOnClickListener(new OkPressed());
            }

            // start checking if pe is still open
            cancelHandler.postDelayed(cancelTimer, getContext().getResources().getInteger(R.integer.time_to_refrech_cancel_pe_ms));

            Context context = getContext();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification id of the pending charge is the purchase event id's hash
            final int PENDING_CHARGE_NOTIFICATION_ID = getFlowData().getPurchaseEvent().getId().hashCode();
            nm.cancel(PENDING_CHARGE_NOTIFICATION_ID);
        }
    }

    private Handler cancelHandler = null;
    private CancelTimer cancelTimer = null;

    @Override
    public void finish() {
        Tools.Log(TAG, "finsih");
        // Only stops pending status polls; the view itself is closed by the callers through the
        // container.
        cancelHandler.removeCallbacks(cancelTimer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 5231 are handled. The OK button is re-enabled whatever the
        // result, because BuyPressed disabled it before leaving this screen.
        if (requestCode == 5231) {
            Tools.Log(TAG, "onActivityResult ZooZ_Activity_ID_Pos");
            Tools.Log(TAG, "resultCode " + resultCode);

            View v = getCurrent().findViewById(R.id.pos_main_button_ok);
            v.setEnabled(true);

            // After a successful result the card is fetched again, so the credit-left line and the
            // approve/load choice reflect the new balance.
            if (resultCode == Activity.RESULT_OK) {
                final FullScreenDialogLoading pdl = FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName());
                pdl.show();
                CardProvider.getInstance().getOpenChargeCardInstance(getContext(),
                        new POSCardRunnable(pdl), new DefaultServerExceptionRunnable(getContext(), pdl, true, TAG + " onActivityResult"));
            }
        }
    }

    /**
     * Handles the card reply: it stores the card in the shared flow data before the layout reads
     * it back through getFlowData().
     */
    class POSCardRunnable extends DataRunnable<OpenChargeCardInstance> {
        private FullScreenDialogLoading pd = null;

        POSCardRunnable(FullScreenDialogLoading pdl) {
            this.pd = pdl;
        }

        @Override
        public void onRun() {
            Tools.Log(TAG, "POSCardRunnable:onRun");
            getFlowData().setCardInstace(getData());
            onLayoutCardReady(pd);
        }

        @Override
        public void onRunNull() {
            NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
        }
    }

    class PurchaseEventRunnable extends DataRunnable<PurchaseEvent> {
        private FullScreenDialogLoading pdl;

        public PurchaseEventRunnable(FullScreenDialogLoading _pdl) {
            pdl = _pdl;
        }

        @Override
        public void onRun() {
            Tools.Log(TAG, "PurchaseEventRunnable " + getData().getStatus());
            // Only a PENDING event is shown and stored in the flow data; any other status
            // dismisses the loading dialog and closes the view as not approved.
            if (getData().getStatus() == PurchaseEventStatus.PENDING.getValue()) {
                getFlowData().setPurchaseEvent(getData());
                onLayoutPurchaseEventReady(pdl);
            } else {
                if (pdl != null && pdl.isShowing()) {
                    pdl.cancel();
                }
                continueToNextScreen(false);
            }
        }

        @Override
        public void onRunNull() {
            NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
        }
    }

    /**
     * Stops status polling first. Only when the UseViralFlow flag is set and the event was
     * approved does it show the view at position 2 with the current flow data; every other case
     * hides the container's view.
     */
    private void continueToNextScreen(boolean approvedPE) {
        finish();
        if(getResources().getBoolean(R.bool.UseViralFlow) && approvedPE) {
            getContainer().showSpecificView(2, getFlowData());
        }
        else{
            getContainer().hideView();
        }
    }

    /**
     * The sound is queued on the view's message queue, while the reject request, preference reset
     * and view close happen at once in this click, without waiting for the server.
     */
    class CancelPressed implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            v.post(new Runnable() {

                public void run() {
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    // The sound plays only in normal ringer mode and only when the
                    // pref_user_sound_alarms preference reads false.
                    if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            MediaPlayer mp = new MediaPlayer();
                            if(mp.isPlaying()){
                                mp.stop();
                                mp.reset();
                            }
                            if(AppPreferences.getBoolean(getContext(), R.string.pref_user_sound_alarms) == false) {
                                AssetFileDescriptor afd = getCurrent().getResources().getAssets().openFd("sounds/disapproved.mp3");
                                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                mp.prepare();

                                // Releases the player once playback ends, since each click creates
                                // a new MediaPlayer.
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mediaPlayer.stop();
                                        if (mediaPlayer != null) {
                                            mediaPlayer.release();
                                        }
                                    }
                                });
                                mp.start();
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            getContext().analyticsEvent("Purchase", "Purchase", "AmountView", "Decline Button Pressed", 0L);
            PurchaseEventApprovalRequest pear = new PurchaseEventApprovalRequest();
            pear.setPurchaseEventId(getFlowData().getPurchaseEventId());
            pear.setUserId(Tools.getUserId());
            // No success runnable is given, so the server's answer to the rejection is not acted
            // on; the error handler gets no dialog and shows no connection popup.
            PointOfSaleProvider.getInstance().rejectPurchaseEvent(getContext(), null, pear,new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " CancelPressed"));
            AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_payment, "");

            continueToNextScreen(false);
        }
    }

    /**
     * Disables the button and stops polling before checking the load limit. Example: price 100,
     * loaded 250, used 200 gives a current balance of 50; with a max load of 120, 150 > 120 shows
     * the not-allowed dialog.
     */
    class BuyPressed implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            v.setEnabled(false);
            cancelHandler.removeCallbacks(cancelTimer);
            double amount = getFlowData().getCardInstance().getChargeCard().getPrice().getAmount();
            double currAmount = getFlowData().getCardInstance().getLoadedAmount() - getFlowData().getCardInstance().getUsedAmount();
            double maxMount = getFlowData().getCardInstance().getChargeCard().getMaxLoadAmount();
            if (amount + currAmount > maxMount) {
                WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
                dialog.setTitle(R.string.popup_buy_not_allowed_title);
                dialog.setMessage(String.format(getContext().getResources().getString(R.string.popup_buy_not_allowed_message), getFlowData().getCardInstance().getChargeCard().getMaxLoadAmount()) + Tools.getCurrency(getFlowData().getCardInstance()));
                dialog.show();
                // The button is re-enabled only when the dialog is cancelled; polling is not
                // restarted on this path.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        v.setEnabled(true);
                    }
                });
            } else {
            final FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName());
            pd.show();
            // When the local limit check passes, the server decides whether the card may be
            // loaded; the error handler gets the loading dialog so a failure dismisses it.
            CardProvider.getInstance().canLoadChargeCard(getContext(), new CanLoadChargeCardRunnable(pd), new DefaultServerExceptionRunnable(getContext(), pd, false, PointOfSaleFlipperView.class.getSimpleName()),
                    getFlowData().getCardInstance().getId());
            }
        }
    }

    /**
     * Handles the can-load reply. If approved, it advances the container to the next view with the
     * flow data; otherwise it shows the server's message as a blocked-card dialog.
     */
    public class CanLoadChargeCardRunnable extends DataRunnable<CanLoadReply> {
        private FullScreenDialogLoading pd = null;

        public CanLoadChargeCardRunnable(FullScreenDialogLoading _pd) {
            pd = _pd;
        }

        @Override
        public void onRun() {
            final CanLoadReply clr = getData();
            if (clr.getIsApproved()) {
                if (pd != null) {
                    pd.cancel();
                }
                getContainer().showNext(getFlowData());
            } else {
                WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
                dialog.setTitle(R.string.card_blocked_title);
                dialog.setMessage(clr.getMessage());
                if (pd != null) {
                    pd.cancel();
                }
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog re-runs the card layout, and through initClicks it
                        // re-enables the OK button and schedules polling again, both of which
                        // BuyPressed had stopped.
                        onLayoutCardReady(pd);
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void onRunNull() {
            NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
        }
    }

    class OkPressed implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Polling stops before approval so that a poll reply cannot close the view while the
            // approval is in flight.
            cancelHandler.removeCallbacks(cancelTimer);
            getContext().analyticsEvent("Purchase", "Purchase", "AmountView", "Approve Button Pressed", 0L);
            FullScreenDialogLoading pdl = FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName());
            pdl.show();
            PurchaseEventApprovalRequest pear = new PurchaseEventApprovalRequest();
            pear.setPurchaseEventId(getFlowData().getPurchaseEvent().getId());
            pear.setUserId(Tools.getUserId());
            // Null here means no coupons batch was selected.
            pear.setCouponsBatchIndex(couponsBatchIndex); // pass selected coupons batch index when approving
            PointOfSaleProvider.getInstance().approvePurchaseEvent(getContext(), new ApprovePERunnable(pdl), pear,
                    new PEServerException(getContext(), pdl, false, TAG + " OkPressed"));
        }
    }

    /**
     * The approval reply is an integer code. The event counts as approved only when it equals
     * SUCCESSFUL, so a null or any other code closes the view as not approved.
     */
    class ApprovePERunnable extends DataRunnable<Integer> {
        private FullScreenDialogLoading pd = null;

        public ApprovePERunnable(FullScreenDialogLoading _pd) {
            pd = _pd;
        }

        @Override
        public void onRun() {
            if (pd != null) {
                pd.cancel();
            }
            // The stored payment id is cleared whatever the result, which keeps a later poll from
            // rescheduling itself.
            AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_payment, "");

            boolean approvedPE = (getData() != null && getData().intValue() == PurchaseEventApprovalErrorCode.SUCCESSFUL.getValue());
            continueToNextScreen(approvedPE);
        }

        @Override
        public void onRunNull() {
            // A reply without data goes through the same path; getData() is null there, so
            // approvedPE is false.
            onRun();
        }
    }

    class PEServerException extends DefaultServerExceptionRunnable {

        public PEServerException(AppCompatActivity activity, Dialog dialog, boolean _showNoConnectionPopup, String callingMethod) {
            super(activity, dialog, _showNoConnectionPopup, callingMethod);
        }

        @Override
        public void onRun() {
            super.onRun();
            continueToNextScreen(false);
        }
    }

    /**
     * Handles one status poll. While the event is PENDING it schedules the next poll, but only if
     * pref_payment still holds an id; if the id is empty, polling stops and the view stays open.
     * Any other status stops polling and hides the view, first showing the cancel popup when the
     * status is CANCELLED_BY_POS.
     */
    class CancelPERunnable extends DataRunnable<PurchaseEvent> {
        public void onRun() {
            Tools.Log(TAG, "CancelPERunnable: status:" + getData().getStatus());
            String peId = AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_payment);
            Tools.Log(TAG, "CancelPERunnable: id:" + peId);
            if (getData().getStatus() == PurchaseEventStatus.PENDING.getValue()) {
                if (!Tools.isStringEmpty(peId)) {
                    cancelHandler.postDelayed(cancelTimer, getContext().getResources().getInteger(R.integer.time_to_refrech_cancel_pe_ms));
                }
            } else {
                if(getData().getStatus() == PurchaseEventStatus.CANCELLED_BY_POS.getValue()){
                    CancelPurchaseEventPopup.getInstance().showCancelPurchaseEventPopup(getContext(),"FromCancel");
                }
                finish();
                getContainer().hideView();
            }
        }

        /**
         * A poll reply without data closes the view the same way as a non-pending status.
         */
        public void onRunNull() {
            finish();
            getContainer().hideView();
        }
    }

    /**
     * Used only as a Runnable posted to cancelHandler, never scheduled on a Timer. Each run reads
     * the event id from the flow data, so the purchase event must already be set when it fires.
     */
    class CancelTimer extends TimerTask {
        public void run() {
            PointOfSaleProvider.getInstance().getPurchaseEvent(getContext(), new CancelPERunnable(), getFlowData().getPurchaseEvent().getId(),
                    new CancelRunnableServerException(getContext(), null, false, TAG + " CancelTimer"));
        }
    }

    /**
     * After the default error handling, a failed poll schedules the next one, so a transient
     * server error does not end status checking.
     */
    class CancelRunnableServerException extends DefaultServerExceptionRunnable {
        public CancelRunnableServerException(AppCompatActivity activity, Dialog dialog, boolean _showNoConnectionPopup, String callingMethod) {
            super(activity, dialog, _showNoConnectionPopup, callingMethod);
        }

        public void onRun() {
            super.onRun();
            cancelHandler.postDelayed(cancelTimer, getContext().getResources().getInteger(R.integer.time_to_refrech_cancel_pe_ms));
        }
    }


    @Override
    public boolean isSettingsActive() {
        // This screen always reports settings as inactive.
        return false;
    }



    /*********************************************************************************************
     * CouponsBatchSelectionCallback
     */

    private class MyCouponsBatchSelectedCallback implements CouponsBatchView.CouponsBatchSelectionCallback {

        /**
         * Updates purchase amount, receipt amount and the approve button
         * (UI only, according to current chosen amount and coupons batch)
         */
        public void updateAmounts() {
            // Update purchase amount (UI only)
            final double amount = (amountUpdatedByCoupons != null) ? amountUpdatedByCoupons : getFlowData().getPurchaseEvent().getAmount();
            View v = getCurrent();
            View card = v.findViewById(R.id.pos_main_card);
            TextView tvAmount = (TextView) card.findViewById(R.id.card_tv_amount);
            // Shows the coupon-adjusted amount when one is set, else the event amount, with the
            // same two-decimal format as the initial layout.
            tvAmount.setText(String.format("%1$2.2f", amount));

            // Update receipt amount
            TextView tvDiscountAmount = (TextView) v.findViewById(R.id.pos_main_card_receipt);
            if (getFlowData().getPurchaseEvent().getDiscountAmount() != null) {
                // The receipt uses the coupon receipt override when set, else the displayed amount
                // minus the discount, e.g. a coupon amount of 20 and a discount of 5 give 15.
                final double receiptAmount = (receiptAmountUpdatedByCoupons != null) ? receiptAmountUpdatedByCoupons : amount - getFlowData().getPurchaseEvent().getDiscountAmount();
                tvDiscountAmount.setVisibility(View.VISIBLE);
                tvDiscountAmount.setText(String.format(getContext().getResources().getString(
                        R.string.pos_charge_at_receipt), Tools.getCurrency(getFlowData().getCardInstance()), receiptAmount));
            } else {
                tvDiscountAmount.setVisibility(View.GONE);
            }

            // Switch the button between 'Load' and 'Approve' based on card remaining amount, and replace click listener accordingly
            RelativeLayout rlOk = (RelativeLayout) v.findViewById(R.id.pos_main_button_ok);
            rlOk.setBackgroundResource(R.color.CardActiveButtonBG);
            TextView tvOk = (TextView) rlOk.findViewById(R.id.button_line2_tv_title);
            TextView tvOkl2 = (TextView) rlOk.findViewById(R.id.button_line2_tv_subtext);
            if (!isEnoughMoney()) {
                tvOk.setText(getContext().getResources().getString(R.string.load_title));
                tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
                tvOkl2.setText(Tools.getBuyCreditTextFromCard(getFlowData().getCardInstance()));
                tvOkl2.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
                tvOkl2.setVisibility(View.VISIBLE);
                // The listener is replaced together with the label, so a tap follows the
                // coupon-adjusted amount rather than the one present when initClicks ran.
                rlOk.setOnClickListener(new BuyPressed());
            } else {
                tvOk.setText(R.string.pos_approve_title);
                tvOk.setTextColor(getCurrent().getResources().getColor(R.color.CardActiveButtonText));
                tvOkl2.setVisibility(View.GONE);
                rlOk.setOnClickListener(new OkPressed());
            }
        }

        /**
         * No coupons batch selected, so reset batch index, amounts from coupons, and update amounts view
         */
        @Override
        public void onNoCouponsBatchSelected() {
            Tools.Log(TAG, "onNoCouponsBatchSelected");
            // Clearing all three fields makes isEnoughMoney, updateAmounts and the approval
            // request fall back to the plain purchase event.
            couponsBatchIndex = null;
            amountUpdatedByCoupons = null;
            receiptAmountUpdatedByCoupons = null;

            updateAmounts();
        }

        /**
         * Coupons batch selected, so set batch index, amounts from coupons, and update amounts view
         *
         * @param couponsBatchIndex         Coupons batch index
         * @param amountUpdatedByCoupons    Updated purchase amount (according to selected coupons)
         * @param receiptAmountUpdatedByCoupons    Updated receipt amount (according to selected coupons)
         */
        @Override
        public void onCouponsBatchSelected (final int couponsBatchIndex,
                                            final double amountUpdatedByCoupons,
                                            final double receiptAmountUpdatedByCoupons) {

            // Treat amounts below 1 cent as zero
            final double amount = ((int) (amountUpdatedByCoupons * 100) > 0) ? amountUpdatedByCoupons : 0;
            // The cast truncates toward zero after scaling by 100: 0.009 gives (int) 0.9 = 0,
            // which becomes 0, and -3.5 gives -350, which is not above 0 and so also becomes 0,
            // while 0.01 gives 1 and is kept.
            final double receiptAmount = ((int) (receiptAmountUpdatedByCoupons * 100) > 0) ? receiptAmountUpdatedByCoupons : 0;

            Tools.Log(TAG, String.format(
                    "onCouponsBatchSelected: batchIndex %d, priceAfterDiscount %.2f, realPriceAfterDiscount %.2f",
                    couponsBatchIndex,
                    amount,
                    receiptAmount
            ));

            // The outer-class qualifier is needed because the parameters shadow the field names.
            PointOfSaleView.this.couponsBatchIndex = couponsBatchIndex;
            PointOfSaleView.this.amountUpdatedByCoupons = amount;
            PointOfSaleView.this.receiptAmountUpdatedByCoupons = receiptAmount;

            updateAmounts();
        }
    }

}
