/*
 * Shows the amount left on the charge card in a tab, refreshes it from the backend and animates
 * each change. LoadCard fetches the card instance off the UI thread and stores it in the app-wide
 * data. It then updates the amount text, the buy-credit text and the click handler that opens a
 * payment dialog. Loads start from layoutReady, updateView, onResume and the payment-complete
 * callback. While an order id to check is set, a timer also starts a load and an order-state
 * update every two seconds, from onResume until onPause. The last shown amount is kept in the app
 * wrapper, so comparisons carry across fragment instances.
 */
package com.evdeto.views.tabs.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.InnerActionListener;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.MustImplementException;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.tabs.actions.UpdateOrderState;
import com.evdeto.views.tabs.design.CardAmountAnimation;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The base class calls layoutReady and updateView, and here both just start a LoadCard.
 */
public class CardFragment extends FragmentWTab {
    /**
     * Runs on the Timer's own thread and posts its work to the handler, so LoadCard and
     * UpdateOrderState are started on the thread that owns the handler. onResume creates that
     * handler on the UI thread, which AsyncTask needs for executeOnExecutor.
     */
    class LoadCardTimerTask extends TimerTask {
        private Handler handler;

        LoadCardTimerTask(Handler handler) {
            this.handler = handler;
        }

        /*
         * (non-Javadoc)
         * @see java.util.TimerTask#run()
         */
        @Override
        public void run() {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Polling does nothing unless an order id is pending; with none set, each
                        // tick only writes this log line.
                        Tools.Log("LoadCardTimerTask", "OrderId:"
                                + AppWrapper.getAppWrapper().getOrderIdToCheck());

                        // Load the card and check the order state.
                        if (AppWrapper.getAppWrapper().getOrderIdToCheck() != null) {
                            (new LoadCard()).executeOnExecutor(AppWrapper.getAppWrapper()
                                            .getCachedThreadPool(),
                                    new Void[0]);
                            (new UpdateOrderState((BaseActivityAnalytics) getActivity()))
                                    .executeOnExecutor(
                                            AppWrapper.getAppWrapper().getCachedThreadPool(),
                                            AppWrapper.getAppWrapper().getOrderIdToCheck());
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the charge card instance for the current user and business id. A null result means
     * the fetch failed, and then the stored data and the UI are left as they were.
     */
    class LoadCard extends AsyncTask<Void, Void, OpenChargeCardInstance> {

        @Override
        protected OpenChargeCardInstance doInBackground(Void... params) {
            // Niceness 9 is above the default of 0, so this background fetch runs at a lower
            // priority than the UI thread.
            android.os.Process.setThreadPriority(9);

            OpenChargeCardInstance result = null;
            try {
                result = CardBackend.getOpenChargeCardInstanceByUserID(
                        Tools.getUserId(),
                        Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                // A session error is passed to the activity's handler, and null is still returned.
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(final OpenChargeCardInstance result) {
            super.onPostExecute(result);
            if (result != null) {
                // Cached even when the view is gone, so onCreateView and the click handler always
                // read the newest instance.
                AppWrapper.getAppWrapper().getGeneralAppData().setOpenChargeCardInstance(result);
            }
            // UI work happens only while the view exists, because cardAmountAnimation and the
            // buttons belong to the view built in onCreateView.
            if (result != null && getView() != null) {

                // Amounts within 0.00001 count as equal and only the current text is set. For
                // example, a latest amount of 10.0 and a new amount of 10.0 write "10.00" with no
                // animation.
                if (Math.abs(
                        AppWrapper.getAppWrapper().getLatestAmountOnCard() -
                                Tools.getLeftAmountFromCard(result)) < 0.00001) {
                    // "%2.2f" gives two decimals with a minimum width of two, so 5 becomes "5.00".
                    cardAmountAnimation.getCurrent().setText(
                            String.format("%2.2f", Tools.getLeftAmountFromCard(result)));
                } else {
                    cardAmountAnimation.getNext().setText(
                            String.format("%2.2f", Tools.getLeftAmountFromCard(result)));
                    // A drop, for example from 10.00 to 7.50, puts "7.50" on the next view and
                    // runs animation 0. A rise runs animation 1.
                    if (AppWrapper.getAppWrapper().getLatestAmountOnCard() >
                            (double) Tools.getLeftAmountFromCard(result)) {
                        cardAmountAnimation.startAnimation(0);
                    } else {
                        cardAmountAnimation.startAnimation(1);
                    }
                }
                // Saved app-wide, so the next result, whichever path starts the load, is compared
                // against the amount just shown.
                AppWrapper.getAppWrapper().setLatestAmountOnCard(Tools.getLeftAmountFromCard(result));

                // Buy credit text
                ((TextViewFont) getView().findViewById(
                        R.id.fragment_card_tab_load_button_text)).setText(
                        Tools.getBuyCreditTextFromCard(result));

                // For allow to load more or not
                getView().findViewById(R.id.fragment_card_tab_load_button_text_container)
                        .setOnClickListener(
                        new View.OnClickListener() {
                            // Reads the stored instance at click time, not the result captured
                            // here, so data from any later load is used. Each successful load also
                            // replaces this listener.
                            @Override
                            public void onClick(View v) {
                                if (AppWrapper.getAppWrapper().getGeneralAppData() != null &&
                                        AppWrapper.getAppWrapper().getGeneralAppData()
                                                .getOpenChargeCardInstance() != null) {
                                    Double amount = Tools.getLeftAmountFromCard(
                                            AppWrapper.getAppWrapper().getGeneralAppData()
                                                    .getOpenChargeCardInstance());
                                    if (amount != null) {
                                        // The dialog opens only while the left amount plus the
                                        // card amount is strictly below the max load amount. For
                                        // example, 20 + 30 = 50 under a max of 100 opens it, but
                                        // 60 + 40 = 100 does nothing.
                                        if ((amount +
                                                AppWrapper.getAppWrapper()
                                                        .getGeneralAppData()
                                                        .getOpenChargeCardInstance()
                                                        .getChargeCard().getCardAmount()
                                                        .getAmount())
                                                < AppWrapper.getAppWrapper().getGeneralAppData()
                                                .getOpenChargeCardInstance()
                                                .getChargeCard().getMaxLoadAmount()) {
                                            final CreditCardFlowData creditCardFlowData =
                                                    new CreditCardFlowData();
                                            creditCardFlowData.setCardInstance(
                                                    AppWrapper.getAppWrapper().getGeneralAppData()
                                                            .getOpenChargeCardInstance());
                                            final CreditCardDialog creditCardDialog =
                                                    new CreditCardDialog(
                                                            (BaseActivityAnalytics) getActivity(),
                                                            creditCardFlowData, null);
                                            // Both callbacks close the dialog if it is showing.
                                            // Payment completion also starts a LoadCard, so the
                                            // new balance is animated in.
                                            final CreditCardActions actions = new CreditCardActions() {
                                                @Override
                                                public void onBackPressed() {
                                                    if (creditCardDialog != null) {
                                                        if (creditCardDialog.isShowing()) {
                                                            creditCardDialog.cancel();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onPaymentComplete() {
                                                    if (creditCardDialog != null) {
                                                        if (creditCardDialog.isShowing()) {
                                                            creditCardDialog.cancel();
                                                        }
                                                    }
                                                    (new LoadCard())
                                                            .executeOnExecutor(AppWrapper.
                                                                            getAppWrapper()
                                                                            .getCachedThreadPool(),
                                                                    new Void[0]);
                                                }
                                            };
                                            // The actions are attached before show, so the
                                            // callbacks are in place as soon as the dialog
                                            // appears.
                                            creditCardDialog.setActions(actions);
                                            creditCardDialog.show();
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Handles an order-approved action by logging its extras and requesting a fresh order state.
     */
    class OrderApprovedListener extends InnerActionListener {


        protected OrderApprovedListener(BaseFlipperView<?> fliiperView) {
            super(fliiperView, R.string.order_approved);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.evdeto.apptools.InnerActionListener#onRecieveAction(android.
         * content.Context, android.content.Intent)
         */
        @Override
        public void onRecieveAction(Context context,
                                    Intent intent) throws MustImplementException {
            // Extras are only logged. The order-state update below runs for any non-null intent,
            // even one without extras.
            if (intent != null) {
                if (intent.getExtras() != null) {
                    String servingOptionStr =
                            intent.getExtras().getString("servingOptionStr");
                    String orderNumStr =
                            intent.getExtras().getString("orderNumStr");
                    Tools.Log(CardFragment.class.getSimpleName(), "OrderApprovedListener");
                    Tools.Log(CardFragment.class.getSimpleName(), "servingOptionStr:"
                            + servingOptionStr);
                    Tools.Log(CardFragment.class.getSimpleName(), "orderNumStr:" + orderNumStr);
                }

                // Update the order state
                (new UpdateOrderState(
                        (BaseActivityAnalytics) CardFragment.this.getActivity()))
                        .executeOnExecutor(AppWrapper.getAppWrapper()
                                        .getCachedThreadPool(),
                                AppWrapper.getAppWrapper()
                                        .getOrderIdToCheck());

            }
        }
    }

    /**
     * Built in onCreateView around the amount view; it holds the current and next text views used
     * by the animation.
     */
    private CardAmountAnimation cardAmountAnimation;

    /**
     * Bound to a Handler created in onResume on the UI thread.
     */
    private LoadCardTimerTask loadCardTimerTask;

    /**
     * Recreated on every onResume, because onPause cancels it and a cancelled Timer cannot
     * schedule new tasks.
     */
    private Timer timerForLoadCard;

    public CardFragment() {
        super();
    }

    /**
     * Static and read through the app wrapper's resources, so no fragment instance is needed.
     */
    public static String getName() {
        return AppWrapper.getAppWrapper().getResources().getString(R.string.card_tab_title);
    }

    /**
     * @return The cards page.
     */
    public static CardFragment newInstance() {

        CardFragment fragmentFirst = new CardFragment();
        // The base class passes hideHeaderState to the home activity's headerStateForTab whenever
        // this tab becomes visible.
        fragmentFirst.hideHeaderState = false;
        return fragmentFirst;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The base class calls this when the tab becomes menu-visible and its data is already marked
     * as loaded.
     */
    @Override
    public void layoutReady() {
        (new LoadCard()).executeOnExecutor(
                AppWrapper.getAppWrapper().getCachedThreadPool(),
                new Void[0]);
    }

    @Override
    public void updateView() {
        // Skips the load when the fragment is not attached, since the result handler works through
        // its activity and view.
        if (isAdded()) {
            Tools.Log("CardFragment", "updateView");
            (new LoadCard()).executeOnExecutor(
                    AppWrapper.getAppWrapper().getCachedThreadPool(),
                    new Void[0]);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_card_tab,
                container, false);

        // Title
        ((TextViewFont) view
                .findViewById(R.id.fragment_card_tab_title_tv_text))
                .setText(" " + this.getResources().getString(R.string.card_title) + " ");

        // Animate Amount
        cardAmountAnimation = new CardAmountAnimation(
                view.findViewById(R.id.fragment_card_tab_amount));
        // Starts from the cached instance when there is one, so the last known amount shows before
        // the first load returns. Otherwise it shows "0.0".
        if (AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance() != null) {
            cardAmountAnimation.getCurrent().setText("" +
                    String.format("%2.2f", Tools.getLeftAmountFromCard(
                            AppWrapper.getAppWrapper().getGeneralAppData()
                                    .getOpenChargeCardInstance())));
        } else {
            cardAmountAnimation.getCurrent().setText("0.0");
        }

        // Loading
        (FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),
                "CardFragment::OnCreateView")).show();

        // The loading dialog shown just above is cancelled in onResume right after the loads are
        // started, without waiting for their results.
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // new Handler() binds to the looper of the calling thread, here the UI thread, so the
        // timer's posted work runs there.
        loadCardTimerTask = new LoadCardTimerTask(new Handler());
        // Scheduled with delay 0 and period 2000 ms, so the first tick runs at once alongside the
        // LoadCard started below.
        timerForLoadCard = new Timer();

        // Start immediately the task and execute every 2 seconds.
        timerForLoadCard.schedule(loadCardTimerTask, 0, 2000);

        //Load card
        (new LoadCard()).executeOnExecutor(
                AppWrapper.getAppWrapper().getCachedThreadPool(),
                new Void[0]);

        // Check the state
        if (AppWrapper.getAppWrapper().getOrderIdToCheck() != null) {
            (new UpdateOrderState((BaseActivityAnalytics) getActivity()))
                    .executeOnExecutor(
                            AppWrapper.getAppWrapper().getCachedThreadPool(),
                            AppWrapper.getAppWrapper().getOrderIdToCheck());
        }

        // Hide the loading dialog
        (FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(),
                "")).cancel();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Timer.cancel discards the scheduled task and ends the timer thread, so polling stops
        // while the fragment is paused.
        timerForLoadCard.cancel();
    }

    /*
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
