/*
 * Shows the signed-in user's saved payment methods in a list and lets them mark one as default,
 * delete one, or add a new one through a card dialog. On start a chain of background tasks runs in
 * order: LoadCard fetches the user's open charge card instance, CanLoad checks that it may be
 * loaded, OpenPayment opens a payment session, and GetPaymentMethod fetches the list and binds it
 * to the ListView. Each step starts the next from onPostExecute on the UI thread and stores its
 * result in activity fields that later steps and the click handlers read. Adding and deleting do
 * nothing until both openChargeCardInstance and openPaymentResponse have been set.
 */
package com.evdeto.whitelabel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.RemovePaymentMethodData;
import com.evdeto.apptools.Tools;
import com.evdeto.apptools.ZooZManager;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.PaymentsBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.payments.GetPaymentMethodsRequest;
import com.evdeto.model.payments.OpenPaymentRequest;
import com.evdeto.model.payments.OpenPaymentResponse;
import com.evdeto.model.payments.PaymentMethod;
import com.evdeto.model.payments.UserTokenHash;
import com.evdeto.provider.PaymentsProvider;
import com.evdeto.views.creditcard.CreditCardActions;
import com.evdeto.views.tabs.design.CreditCardDialog;

import java.util.List;

public class SettingsPaymentMethodManagerActivity extends BaseActivityAnalytics {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguageNoReset(this);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above the layout inflation.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settings_payment_manager);

        GuiUtils.ShowBack(this, R.id.settings_payment_manager_header, R.color.Grey, android.R.color.transparent);

        // The NewDesign boolean resource picks the header styling; the other branch resizes the
        // header_ref placeholder to header_general_height before showing the header.
        if (getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_payment_manager_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_payment_manager_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_payment_manager_header);

        } else {
            View refDummy = findViewById(R.id.header_ref);
            // The cast assumes header_ref sits inside a RelativeLayout; any other parent would
            // throw ClassCastException here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refDummy.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.header_general_height);
            refDummy.setLayoutParams(params);
            GuiUtils.showHeader(this, R.id.settings_payment_manager_header);
        }

        // The title TextView is looked up inside the settings_payment_manager_title view, not at
        // the top level of the layout.
        TextView tvTitle = (TextView) findViewById(R.id.settings_payment_manager_title).findViewById(R.id.title_tv_text);
        tvTitle.setText(getResources().getString(R.string.settings_payment_chooser_title));
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setTextColor(getResources().getColor(R.color.SettingsTitleText));

        // The loading dialog stays up across the whole LoadCard, CanLoad, OpenPayment,
        // GetPaymentMethod chain. It is cancelled when the chain ends, whether or not a list arrives.
        FullScreenDialogLoading.getInstance(this, "").show();
        // Runs on the app's cached thread pool rather than AsyncTask's default serial executor;
        // each later step of the chain and each list reload does the same.
        new LoadCard().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

        findViewById(R.id.settings_payment_manager_add).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are filled only after LoadCard and OpenPayment succeed, so taps
                // before that, or after a failed chain, are ignored.
                if (openChargeCardInstance != null && openPaymentResponse != null) {
                    // The flow data ties the dialog to the loaded card instance and the open
                    // payment session, with no order id and the add-only, non-gift and
                    // non-one-time options set.
                    CreditCardFlowData data = new CreditCardFlowData();
                    data.setBusinessId(Tools.getBusinessId());
                    data.setCardInstance(openChargeCardInstance);
                    data.setChargeCardInstanceIdToLoad(openChargeCardInstance.getId());
                    data.setIsGiftCard(false);
                    data.setOneTimePayment(false);
                    data.setOpenPaymentResponse(openPaymentResponse);
                    data.setOrderId(null);
                    data.setAddOnly(true);

                    final CreditCardDialog cc = new CreditCardDialog(SettingsPaymentMethodManagerActivity.this, data, null);
                    CreditCardActions actions = new CreditCardActions() {

                        // Both completion and back start a fresh GetPaymentMethod, so a card added
                        // in the dialog appears in the list; the reload is started before the
                        // dialog is cancelled.
                        @Override
                        public void onPaymentComplete() {
                            new GetPaymentMethod().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                            cc.cancel();
                        }

                        @Override
                        public void onBackPressed() {
                            new GetPaymentMethod().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                            cc.cancel();
                        }
                    };
                    cc.setActions(actions);
                    cc.show();
                }
            }
        });

        analyticsEvent("Settings", "Settings", "PaymentManager", "Start", (long) 0);
    }

    /**
     * Assigned with each list that GetPaymentMethod receives.
     */
    private List<PaymentMethod> paymentMethods;
    private ListView lv;
    /**
     * Set by LoadCard and read by CanLoad, OpenPayment, GetPaymentMethod and the add button; null
     * until LoadCard succeeds.
     */
    private OpenChargeCardInstance openChargeCardInstance;
    /**
     * Set by OpenPayment only when the response has a payment token; its app id and payment token
     * are reused for listing and removing methods.
     */
    private OpenPaymentResponse openPaymentResponse;

    /**
     * Binds each PaymentMethod to a row with its name, a trash icon and a default checkbox.
     */
    class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

        class ViewHolder {
            TextViewFont itemName;
            ImageView deleteItem;
            ImageView checkbox;
        }

        /**
         * Holds the same list reference given to the superclass, so default flags changed through
         * it are seen by getItem when rows are redrawn.
         */
        List<PaymentMethod> paymentMethods;
        AppCompatActivity context;

        public PaymentMethodAdapter(AppCompatActivity context, int textViewResourceId, List<PaymentMethod> objects) {
            super(context, textViewResourceId, objects);
            this.paymentMethods = objects;
            this.context = context;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder viewHolder;
            // Inflates and caches the row's views only for a new row; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.credit_card_manager_line, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.itemName = (TextViewFont) rowView.findViewById(R.id.credit_card_manager_line_item_name);
                viewHolder.deleteItem = (ImageView) rowView.findViewById(R.id.credit_card_manager_line_trash);
                viewHolder.checkbox = (ImageView) rowView.findViewById(R.id.credit_card_manager_line_chekcbox);
                rowView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.itemName.setText(getResources().getString(R.string.settings_payment_end_with) + " "
                    + getItem(position).getDisplayString());
            // Listeners are set again on every bind because a recycled row may now show a
            // different position.
            viewHolder.deleteItem.setOnClickListener(new RemovePaymentMethodClick((PaymentMethod) getItem(position)));

            // Row state comes from isDefaultToUse, which GetPaymentMethod marks from the stored token.
            viewHolder.checkbox.setSelected(((PaymentMethod) getItem(position)).isDefaultToUse());
            final ViewHolder holder = viewHolder;
            viewHolder.checkbox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling, clearing every flag, then setting only the tapped item keeps at
                    // most one default. Example: with the second of three methods as default,
                    // tapping the first selects it, clears all three and sets the first; tapping
                    // the first again deselects it and leaves no default.
                    holder.checkbox.setSelected(!holder.checkbox.isSelected());

                    for (PaymentMethod pm : paymentMethods) {
                        pm.setDefaultToUse(false);
                    }
                    ((PaymentMethod) getItem(position)).setDefaultToUse(holder.checkbox.isSelected());
                    // The token is stored when the row is selected, and an empty value when it is
                    // deselected. GetPaymentMethod reads it back to mark the default on the next load.
                    AppPreferences.setString(SettingsPaymentMethodManagerActivity.this,
                            com.evdeto.whitelabel.R.string.pref_pm_token,
                            holder.checkbox.isSelected() ? ((PaymentMethod) getItem(position)).getToken() : "");
                    // Redraws every row so checkboxes of the rows just cleared show as unchecked.
                    notifyDataSetChanged();
                }
            });
            return rowView;
        }
    }

    /**
     * One listener per row, holding the PaymentMethod it was bound to.
     */
    class RemovePaymentMethodClick implements OnClickListener {

        private final PaymentMethod pm;

        public RemovePaymentMethodClick(PaymentMethod paymentMethod) {
            this.pm = paymentMethod;
        }

        @Override
        public void onClick(View v) {

            // Removal needs the open payment session; the loading dialog shown here is cancelled
            // by RemovePaymentMethod.run when the manager calls back.
            if (openPaymentResponse != null) {
                FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").show();
                // The row's token goes both into the callback and to the remove call, along with
                // the session's app id and payment token and the RealZooz boolean resource.
                ZooZManager.getManager().ECommRemovePaymentMethod(new RemovePaymentMethod(pm.getToken()),
                        openPaymentResponse.getPaymentAppId(), openPaymentResponse.getPaymentToken(), pm.getToken(),
                        getResources().getBoolean(R.bool.RealZooz), SettingsPaymentMethodManagerActivity.this);
            }
        }

    }

    /**
     * Callback for the payment method removal; run decides which handler to call based on whether
     * a removal response came back.
     */
    private class RemovePaymentMethod extends DataRunnable<RemovePaymentMethodData> {

        /**
         * Callback for removeUserTokenHash; both handlers do nothing, so that call's result has no
         * effect on the screen.
         */
        private class RemoveUserTokenHash extends DataRunnable<Boolean> {

            @Override
            public void onRun() {

            }

            @Override
            public void onRunNull() {

            }

        }

        public RemovePaymentMethod(String token) {
            this.token = token;
        }

        /**
         * The token is fixed when the trash icon is tapped, so onRun refers to the method that was
         * removed.
         */
        private final String token;

        @Override
        public void run() {
            // The dialog is cancelled before branching, so it is hidden whether or not a response
            // arrived.
            FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").cancel();
            if (getData() != null && getData().getZoozRemoveResponse() != null) {
                onRun();
            }
            else {
                onRunNull();
            }
        }

        @Override
        public void onRun() {
            // Reloads the list, then asks the server to remove the user's token hash for this
            // business, user and removed token; server errors go to
            // DefaultServerExceptionRunnable.
            new GetPaymentMethod().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
            UserTokenHash userTokenHash = new UserTokenHash();
            userTokenHash.setBusinessId(Tools.getBusinessId());
            userTokenHash.setUserId(Tools.getUserId());
            userTokenHash.setChosenPaymentMethodToken(token);
            PaymentsProvider.getInstance().removeUserTokenHash(SettingsPaymentMethodManagerActivity.this,
                    new RemoveUserTokenHash(), userTokenHash,
                    new DefaultServerExceptionRunnable(SettingsPaymentMethodManagerActivity.this, null, false, ""));
        }

        /**
         * With no removal response nothing more happens; run has already hidden the loading
         * dialog.
         */
        @Override
        public void onRunNull() {

        }

    }

    /**
     * First step of the chain; a server or session exception makes it return null, which cancels
     * the loading dialog and stops the chain.
     */
    class LoadCard extends AsyncTask<Void, Void, OpenChargeCardInstance> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected OpenChargeCardInstance doInBackground(Void... params) {
            try {
                return CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(), Tools.getBusinessId());
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(OpenChargeCardInstance result) {
            super.onPostExecute(result);
            if (result != null) {
                openChargeCardInstance = result;
                new CanLoad().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
            } else {
                FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").cancel();
            }
        }
    }

    /**
     * Needs openChargeCardInstance, which LoadCard sets before starting this task.
     */
    class CanLoad extends AsyncTask<Void, Void, CanLoadReply> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CanLoadReply doInBackground(Void... params) {
            try {
                return CardBackend.canLoadChargeCard(openChargeCardInstance.getId());
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(CanLoadReply result) {
            super.onPostExecute(result);
            // A null reply or one not approved cancels the dialog and ends the chain; only an
            // approved reply leaves the dialog up and moves on to OpenPayment.
            if (result == null || !result.getIsApproved()) {
                FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").cancel();
            }
            if (result != null) {
                if (result.getIsApproved()) {
                    new OpenPayment().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                }
            }
        }
    }

    class OpenPayment extends AsyncTask<Void, Void, OpenPaymentResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected OpenPaymentResponse doInBackground(Void... params) {
            try {
                // Builds a payment request for the loaded card instance, with the amount taken
                // from its charge card's price.
                OpenPaymentRequest opr = new OpenPaymentRequest();
                opr.setBusinessId(Tools.getBusinessId());
                opr.setPaymentType("zooz");
                opr.setPhoneOs("android");
                opr.setUserId(Tools.getUserId());
                opr.setUserMacAddress(Tools.getMacAddress());
                opr.setAmount(openChargeCardInstance.getChargeCard().getPrice());
                opr.setChargeCardInstanceId(openChargeCardInstance.getId());

                return PaymentsBackend.openPayment(opr);
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(OpenPaymentResponse result) {
            super.onPostExecute(result);
            // A response without a payment token counts as a failure, so the dialog is cancelled
            // and the list is never loaded.
            if (result != null && result.getPaymentToken() != null) {
                openPaymentResponse = result;
                if (result != null) {

                    new GetPaymentMethod().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());

                }

            } else {
                FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").cancel();
            }
        }
    }

    class GetPaymentMethod extends AsyncTask<Void, Void, List<PaymentMethod>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<PaymentMethod> doInBackground(Void... params) {
            try {
                // If either field is still null, no request is sent and null is returned, which
                // only cancels the dialog in onPostExecute.
                if (null != openChargeCardInstance && null != openPaymentResponse) {
                    GetPaymentMethodsRequest getPaymentMethodsRequest = new GetPaymentMethodsRequest();
                    getPaymentMethodsRequest.setBusinessId(Tools.getBusinessId());
                    getPaymentMethodsRequest.setChargeCardInstanceId(openChargeCardInstance.getId());
                    getPaymentMethodsRequest.setPhoneOs("android");
                    getPaymentMethodsRequest.setUserId(Tools.getUserId());
                    getPaymentMethodsRequest.setUserMacAddress(Tools.getMacAddress());
                    getPaymentMethodsRequest.setBundleId(openPaymentResponse.getPaymentAppId());
                    getPaymentMethodsRequest.setPaymentType("zooz");
                    return PaymentsBackend.getPaymentMethods(getPaymentMethodsRequest);
                }
            }
            catch (ServerException e) {
                e.printStackTrace();
            }
            catch (UserSessionNotValidException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<PaymentMethod> result) {
            super.onPostExecute(result);
            // Cancels the dialog in every case, ending the one shown in onCreate or by a removal.
            FullScreenDialogLoading.getInstance(SettingsPaymentMethodManagerActivity.this, "").cancel();
            if (null != result) {
                paymentMethods = result;
                lv = (ListView) findViewById(R.id.settings_payment_manager_lv);
                // The stored token marks exactly one method as default when it matches that
                // method's token; with no stored value the flags returned by the server stay
                // unchanged.
                String defaultPaymentMethodTokenToUse = AppPreferences.getString(SettingsPaymentMethodManagerActivity.this,
                        com.evdeto.whitelabel.R.string.pref_pm_token);
                if (defaultPaymentMethodTokenToUse != null) {
                    for (PaymentMethod eachPaymentMethod : result) {
                        if (eachPaymentMethod.getToken().equals(defaultPaymentMethodTokenToUse))
                            eachPaymentMethod.setDefaultToUse(true);
                        else
                            eachPaymentMethod.setDefaultToUse(false);
                    }
                }
                // A new adapter is set on each load, replacing the rows from any earlier list.
                lv.setAdapter(new PaymentMethodAdapter(SettingsPaymentMethodManagerActivity.this,
                        R.layout.credit_card_manager_line, result));

                // Row separation comes from the row layout, so the ListView's own divider is
                // turned off.
                lv.setDividerHeight(0);
            }
        }
    }
}
