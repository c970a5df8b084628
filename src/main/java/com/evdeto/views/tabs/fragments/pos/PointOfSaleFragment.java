/*
 * Android screen that shows one pending purchase for the signed-in user and lets them approve it,
 * reject it, or load credit when their card balance is too low. updateView starts three background
 * tasks in parallel: one for pending purchase events, one for the user, and one for the open
 * charge card instance. Each task stores its result in a field and calls displayPurchaseEvent,
 * which draws nothing until all three fields are non-null, so whichever task finishes last
 * triggers the render. A coupon batch selection can replace the displayed price through shared
 * fields and redraw the screen. Approving, rejecting or finding no pending event ends the host
 * activity, except that a failed approval refetches instead.
 */
package com.evdeto.views.tabs.fragments.pos;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.PointOfSaleBackend;
import com.evdeto.backend.UserBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.design.CouponsBatchView;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TextView_CurrencySign;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.model.User;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

public class PointOfSaleFragment extends FragmentWTab {
    /**
     * Each of these three fields is filled by its own fetch task and stays null until that task
     * finishes. A failed fetch stores null, which keeps displayPurchaseEvent from drawing.
     */
    private PurchaseEvent purchaseEvent = null;
    private User user = null;
    private OpenChargeCardInstance opneChargeCardInsatnce = null;

    /**
     * Coupon state written by MyCouponsBatchSelectedCallback; null means no batch is selected, so
     * the plain event amount is used.
     */
    private CouponsBatchView couponsBatchView = null;
    private Double priceUpdatedByCoupons = null;
    private Double receiptPriceUpdatedByCoupons = null;
    /**
     * Sent with the approval request and passed into the credit card load flow, so a chosen batch
     * survives either path.
     */
    private Integer couponsBatchIndex = null;


    public PointOfSaleFragment () {

    }
    public static String getName(){
        return "";
    }

    /**
     * Sets the inherited hideHeaderState flag to true before the fragment is attached.
     */
    public static PointOfSaleFragment newInstance() {

        PointOfSaleFragment fragmentFirst = new PointOfSaleFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fills in placeholders (title, currency sign, amount 0.00, empty credit text) so the
        // layout looks complete while the three fetches are still running.
        View view = inflater.inflate(R.layout.fragment_pos_tab, container, false);

        TextViewFont text = ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_title_tv_text));
        text.setText(this.getResources().getString(R.string.pos_tab_approve_title));

        ((TextView_CurrencySign) view.findViewById(R.id.fragment_pos_tab_amount_cs_text)).setCS();
        TextViewFont amount = ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_amount_tv_text));
        amount.setText(String.format("%2.2f", 0.0));

        ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_accept_button_text_credit)).setText("");




        couponsBatchView = (CouponsBatchView) view.findViewById(R.id.fragment_pos_tab_coupons_batch_view);

        // The fragment is already added while its view is being created, so this starts the
        // fetches right away.
        updateView(view);

        return view;
    }

    public void updatePriceAndButtons() {
        if (getView() == null) {
        }

    }


    /**
     * Shows the full-screen loading dialog and then fetches the purchase event, user and card at
     * the same time. Their finishing order is not fixed, which is why each result goes through
     * displayPurchaseEvent's all-present check. On a repeat call, values from the previous fetch
     * stay in the fields, so the first task to return redraws with a mix of new and old data.
     */
    public void updateView(final View view) {
        if (this.isAdded()) {
            //display loading dialog
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "PointOfSaleFragment::updateView(View)").show();

            // executeOnExecutor on the app's cached thread pool lets the three tasks run at the
            // same time rather than one after another.
            new GetPurchaseEventForUser(view).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
            new GetUser(view).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
            new GetOpenChargeCardInstance(view).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        }
    }

    /**
     * Refreshes using the fragment's current root view; does nothing before the view exists or
     * after the fragment is detached.
     */
    @Override
    public void updateView(){
        if(this.isAdded() && this.getView() != null && this.isAdded()) {
            updateView(this.getView());
        }
    }

    /**
     * Called by every fetch task and by the coupon callbacks. It draws only when the event, card
     * and user are all present and the fragment is still added, and each call rebinds both
     * buttons.
     */
    private void displayPurchaseEvent(final View view) {
        if (purchaseEvent != null && opneChargeCardInsatnce != null && user != null && this.isAdded()) {
              // A coupon price, when set, replaces the event amount. For example, an event of
              // 50.00 with a batch price of 42.50 shows 42.50 and is compared against 42.50.
              double finalPrice = 0.0;
              if (priceUpdatedByCoupons != null) {
                finalPrice = priceUpdatedByCoupons;
              } else {
                finalPrice = purchaseEvent.getAmount();
              }

              TextViewFont text = ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_title_tv_text));
              text.setText(this.getResources().getString(R.string.pos_tab_approve_title));

              ((TextView_CurrencySign) view.findViewById(R.id.fragment_pos_tab_amount_cs_text)).setCS();
              TextViewFont amount = ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_amount_tv_text));
              amount.setText(String.format("%2.2f", finalPrice));

              ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_accept_button_text_credit)).setText(
                String.format(this.getResources().getString(R.string.pos_credit_left), Tools.getCurrency(), Tools.getLeftAmountFromCard(opneChargeCardInsatnce)));

              final View acceptOrLoad = view.findViewById(R.id.fragment_pos_tab_button);

              // The card's remaining balance picks the button. A balance of 30.00 against 42.50
              // shows Load and opens the credit card flow; a balance of 50.00 shows Approve.
              if (Tools.getLeftAmountFromCard(opneChargeCardInsatnce) < finalPrice) {

                ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_accept_button_text)).setText(this.getResources().getString(R.string.load_title));
                acceptOrLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the listener blocks a second tap from opening another dialog.
                        // The next displayPurchaseEvent call sets a listener again.
                        v.setOnClickListener(null);

                        // The load is not a one-time payment. It names the open card instance to
                        // top up and carries the selected coupon batch index.
                        CreditCardFlowData creditCardFlowData = new CreditCardFlowData();
                        creditCardFlowData.setCouponBatchIndex(couponsBatchIndex);
                        creditCardFlowData.setOneTimePayment(false);
                        creditCardFlowData.setChargeCardInstanceIdToLoad(opneChargeCardInsatnce.getId());
                        creditCardFlowData.setCardInstance(opneChargeCardInsatnce);

                        final CreditCardDialog ccDialog = new CreditCardDialog((BaseActivityAnalytics) getActivity(), creditCardFlowData, null);

                        // Both ways out close the dialog and refetch, so the new balance can
                        // switch the button from Load to Approve.
                        CreditCardActions actions = new CreditCardActions() {
                            @Override
                            public void onBackPressed() {
                                ccDialog.cancel();
                                updateView(view);
                            }

                            @Override
                            public void onPaymentComplete() {
                                ccDialog.cancel();
                                updateView(view);
                            }
                        };

                        ccDialog.setActions(actions);

                        ccDialog.show();
                    }
                });
              }
              else {
                ((TextViewFont) view.findViewById(R.id.fragment_pos_tab_accept_button_text)).setText(this.getResources().getString(R.string.approve));
                acceptOrLoad.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // The loading dialog shown here stays up until ApprovePayment's onPostExecute
                    // cancels it.
                    v.setOnClickListener(null);
                    FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "PointOfSaleFragment::displayPurchaseEvent").show();

                    //approve
                    new ApprovePayment().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), purchaseEvent.getId());
                  }
                });
              }

              View reject = view.findViewById(R.id.fragment_pos_tab_reject);

              // Rejecting shows no loading dialog, and RejectPayment closes the activity once the
              // request finishes.
              reject.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      v.setOnClickListener(null);
                      new RejectPayment().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), purchaseEvent.getId());
                  }
              });


        }
    }

    /**
     * Takes the purchase event id as params[0]. doInBackground returns the backend's answer, or
     * null when the server fails or the session is invalid; in the session case the shared handler
     * is called with the activity. onPostExecute ignores the result and finishes the activity in
     * every case.
     */
    class RejectPayment extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            PurchaseEventApprovalRequest request = new PurchaseEventApprovalRequest();
            request.setUserId(Tools.getUserId());
            request.setPurchaseEventId(params[0]);

            try {
                return PointOfSaleBackend.rejectPurchaseEvent(request);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Skips finishing when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Takes the purchase event id as params[0]. couponsBatchIndex is read on the background thread
     * when the task runs, so it reflects the selection at tap time, or null when no batch is
     * chosen. A null result means the exception path was taken or the backend returned null.
     */
    class ApprovePayment extends AsyncTask <String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            PurchaseEventApprovalRequest purchaseEventApprovalRequest = new PurchaseEventApprovalRequest();
            purchaseEventApprovalRequest.setPurchaseEventId(params[0]);
            purchaseEventApprovalRequest.setUserId(Tools.getUserId());
            purchaseEventApprovalRequest.setCouponsBatchIndex(couponsBatchIndex);

            try {
                return PointOfSaleBackend.approvePurchaseEvent(purchaseEventApprovalRequest);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer result) {
            // isDestroyed exists only from API level 17, so older devices rely on the null check
            // alone.
            super.onPostExecute(result);

            // only touch the activity while it is still alive
            if (getActivity() != null && (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())) {
                FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
                // A non-null result closes the screen. Otherwise the fragment stays open and
                // refetches everything so the user can try again.
                if (result != null) {
                    getActivity().finish();
                } else {
                    updateView();
                }
            }

        }
    }

    /**
     * Fetches pending purchase events for the current user and business. Only the first event in
     * the list is shown. A null list (including after an error) or an empty list finishes the host
     * activity, since there is nothing to approve.
     */
    class GetPurchaseEventForUser extends AsyncTask<Void, Void, List<PurchaseEvent>> {
        private final View view;

        public GetPurchaseEventForUser(View view) {
            this.view = view;
        }

        @Override
        protected List<PurchaseEvent> doInBackground(Void... params) {
            try {
                return PointOfSaleBackend.getPendingPurchaseEvents(Tools.getUserId(), Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<PurchaseEvent> purchaseEvents) {
            super.onPostExecute(purchaseEvents);
            if (purchaseEvents != null && purchaseEvents.size() > 0) {
                // The first event is stored before displayPurchaseEvent runs, so it counts toward
                // the all-present check.
                PurchaseEvent purchaseEvent = purchaseEvents.get(0);
                PointOfSaleFragment.this.purchaseEvent = purchaseEvent;
                PointOfSaleFragment.this.displayPurchaseEvent(view);
                if(couponsBatchView != null) {
                    // The coupon view loads batches for this event id. Its selections reach the
                    // price fields through a new callback instance each time the event is fetched.
                    couponsBatchView.initializeFromPurchaseEvent(purchaseEvent.getId(), new MyCouponsBatchSelectedCallback(), ((BaseActivityAnalytics) getActivity()));
                }
            }else if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Fetches the current user. The result is stored even when it is null, which keeps
     * displayPurchaseEvent from drawing until a later fetch succeeds.
     */
    class GetUser extends AsyncTask<Void, Void, User> {
        private final View view;

        public GetUser(View view) {
            this.view = view;
        }

        @Override
        protected User doInBackground(Void... params) {
            try {
                return UserBackend.getUser(Tools.getUserId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
            PointOfSaleFragment.this.user = user;
            PointOfSaleFragment.this.displayPurchaseEvent(view);
        }
    }


    /**
     * Fetches the user's open charge card for the current business. Its remaining balance, read
     * through Tools.getLeftAmountFromCard, decides between Load and Approve and fills in the
     * credit-left text.
     */
    class GetOpenChargeCardInstance extends AsyncTask<Void, Void, OpenChargeCardInstance> {
        private final View view;

        public GetOpenChargeCardInstance(View view) {
            this.view = view;
        }

        @Override
        protected OpenChargeCardInstance doInBackground(Void... params) {
            try {
                return CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(), Tools.getBusinessId());
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                UserSessionNotValidException.Handle((AppCompatActivity) getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance openChargeCardInstance) {
            super.onPostExecute(openChargeCardInstance);
            // This overwrites any earlier card, including with null after a failed fetch.
            PointOfSaleFragment.this.opneChargeCardInsatnce = openChargeCardInstance;
            PointOfSaleFragment.this.displayPurchaseEvent(view);
        }
    }



    /**
     * Receives coupon batch changes from CouponsBatchView. Each change updates the shared price
     * fields, closes the loading dialog and redraws if a view exists.
     */
    private class MyCouponsBatchSelectedCallback implements CouponsBatchView.CouponsBatchSelectionCallback {
        public MyCouponsBatchSelectedCallback() {
            super();
        }

        @Override
        public void onNoCouponsBatchSelected() {
            Tools.Log("MyCouponsBatchSelectedCallback", "onNoCouponsBatchSelected");
            // Clearing all three fields makes displayPurchaseEvent go back to the event amount and
            // sends no batch index on approval.
            couponsBatchIndex = null;
            priceUpdatedByCoupons = null;
            receiptPriceUpdatedByCoupons = null;
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            if (getView() != null) {
                displayPurchaseEvent(getView());
            }
        }

        @Override
        public void onCouponsBatchSelected(int batchIndex, double priceAfterDiscount, double realPriceAfterDiscount) {
            // Both prices are checked in whole cents by truncation. Anything below one cent,
            // including negatives such as -0.30 (which becomes -30), is replaced with 0.0. Values
            // of one cent or more pass through unchanged, without rounding.
            int p = (int)(priceAfterDiscount * 100.0);
            if (p <= 0) {
                priceAfterDiscount = 0.0;
            }

            p = (int)(realPriceAfterDiscount * 100.0);
            if (p <= 0) {
                realPriceAfterDiscount = 0.0;
            }

            Tools.Log("MyCouponsBatchSelectedCallback", String.format("onCouponsBatchSelected: batchIndex %d, priceAfterDiscount %.2f, realPriceAfterDiscount %.2f", batchIndex,priceAfterDiscount,realPriceAfterDiscount));
            // The fields are set before the redraw so that displayPurchaseEvent and a later
            // approval both see the new batch and price.
            couponsBatchIndex = batchIndex;
            priceUpdatedByCoupons = priceAfterDiscount;
            receiptPriceUpdatedByCoupons = realPriceAfterDiscount;
            FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), "").cancel();
            if (getView() != null) {
                displayPurchaseEvent(getView());
            }
        }
    }
}
