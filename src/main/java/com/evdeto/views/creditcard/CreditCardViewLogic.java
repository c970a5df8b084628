/*
 * Runs a credit-card payment screen over a shared CreditCardFlowData. show() stores the flow data,
 * view, activity and callbacks, then requests the open charge card instance; LoadCard,
 * CanLoadRunnable, OpenPaymentRunnable and getPaymentsMethod each start the next request until
 * onLayoutReady draws the form. The form is either empty for a new card or filled with a masked
 * stored payment method. The load button runs LoadMoneyToCard for a stored method or
 * AddPaymentMethodAndLoad for a new card, and both can hash an optional 4-digit code into the
 * request. confirmPaymentForAll sends either a one-time-payment order approval or a payment
 * confirmation, and a successful reply is reported through CreditCardActions.
 */
package com.evdeto.views.creditcard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdeto.apptools.AddPaymentMethodData;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.RemovePaymentMethodData;
import com.evdeto.apptools.Tools;
import com.evdeto.apptools.ZooZManager;
import com.evdeto.backend.PaymentsBackend;
import com.evdeto.data.CreditCardFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.ServerExceptionIgnoreTimeOut;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.payments.ConfirmPaymentRequest;
import com.evdeto.model.payments.ConfirmPaymentResponse;
import com.evdeto.model.payments.GetPaymentMethodsRequest;
import com.evdeto.model.payments.GetPaymentMethodsResponse;
import com.evdeto.model.payments.OneTimePaymentOrderApprovalRequest;
import com.evdeto.model.payments.OpenPaymentRequest;
import com.evdeto.model.payments.OpenPaymentResponse;
import com.evdeto.model.payments.PaymentMethod;
import com.evdeto.model.payments.UserTokenHash;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.provider.PaymentsProvider;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

public class CreditCardViewLogic {
    /**
     * Tag used for log lines and for the caller text of the no-connection popup.
     */
    private static String TAG = CreditCardViewLogic.class.getSimpleName();
    /**
     * The activity, view and flow data are set only by show(), and every callback and listener
     * below reads them, so show() must run before any other entry point.
     */
    private BaseActivityAnalytics activity;
    private View view;
    private CreditCardFlowData data;

    /**
     * Matches the masked text that onLayoutReady writes into the cvv field when a stored method's
     * cvv is optional; innerConfirmPayment does not send a cvv equal to it.
     */
    private final String CVV_STR = "XXX";
    /**
     * Receives completion and back events. Every use in this class checks it for null first.
     */
    private CreditCardActions actions;
    /**
     * Kept so that each onLayoutReady call can detach the previous card-number watcher before
     * attaching a new one; otherwise watchers would pile up on the field.
     */
    private varifyCard cardWatcher;

    /**
     * Handles the reply to openPayment, the step that opens the payment session whose token and
     * ids later go into every confirm request.
     */
    class OpenPaymentRunnable extends DataRunnable<OpenPaymentResponse>{

        /**
         * Replaces the default null check: a reply that has no payment token, or that has an error
         * description, is treated as a failure even though the object exists.
         */
        @Override
       public void run(){
           OpenPaymentResponse opr = getData();
           if ((opr!=null) && (opr.getPaymentToken()!=null)  && (opr.getErrorDescription()==null)){
               onRun();
           }
           else{
               onRunNull();
           }
       }

        @Override
        public void onRun() {
            // In the add-only flow the payment-methods request is skipped and the form is drawn at
            // once; the reply is not stored in this branch.
            if (getFlowData().isAddOnly()) {
                FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).cancel();
                onLayoutReady();
            }
            else {

                FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).show();
                // Later steps read this stored reply for the payment app id (bundle id), payment
                // token and payment id.
                getFlowData().setOpenPaymentResponse(getData());

                GetPaymentMethodsRequest request = new GetPaymentMethodsRequest();
                request.setBundleId(getFlowData().getOpenPaymentResponse().getPaymentAppId());
                request.setBusinessId(getBusinessId());
                request.setPaymentType("zooz");
                request.setPhoneOs("android");
                request.setUserId(Tools.getUserId());
                request.setUserMacAddress(Tools.getMacAddress());
                // The card instance was set by LoadCard, which must have completed before this
                // point.
                request.setChargeCardInstanceId(getFlowData().getCardInstance().getId());

                // getPaymentsMethod draws the layout on reply; a server exception cancels the
                // loading dialog and backs out of the screen.
                PaymentsProvider.getInstance().getPaymentMethodsWithResponse(activity, new getPaymentsMethod(), request,
                        new ConfirmPaymentExceptionRunnable(activity, null, false, ""));
            }
       }

        /**
         * Also reached from run() when the reply lacks a token or carries an error description.
         */
        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
            warningDialog.setTitle(view.getResources().getString(R.string.payment_error_title));
            // Shows the server's own error text when there is one, otherwise a generic
            // initialisation failure message.
            if ((getData()!=null) && (getData().getErrorDescription()!=null)) {
                warningDialog.setMessage(getData().getErrorDescription());

            }
            else {
                warningDialog.setMessage(view.getResources().getString(R.string.payment_init_failed));
            }

            // Dismissing the dialog leaves the screen, because without an open payment session no
            // payment can be made.
            warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });

            warningDialog.setCancelable(true);
            warningDialog.setCanceledOnTouchOutside(true);

            warningDialog.show();
        }
    }

    /**
     * Handles the open charge card instance, the first reply in the chain started by show().
     */
    class LoadCard extends DataRunnable<OpenChargeCardInstance> {
        @Override
        public void onRun() {
            getFlowData().setCardInstance(getData());
            // A preset instance id to load is kept; only when none was set does the current card's
            // id become the target sent as chargeCardInstanceId in confirm requests.
            if (getFlowData().getChargeCardInstanceIdToLoad()==null){
                getFlowData().setChargeCardInstanceIdToLoad(getFlowData().getCardInstance().getId());
            }
            // Asks the server whether this card may be loaded; CanLoadRunnable continues the
            // chain.
            CardProvider.getInstance().canLoadChargeCard(activity, new CanLoadRunnable(),
                    new DefaultServerExceptionRunnable(activity, null, false,
                    CreditCardViewLogic.class.getSimpleName()),
                    getFlowData().getCardInstance().getId());
        }

        /**
         * No card instance means no price or id for the later requests, so the user is sent back
         * when the dialog is cancelled.
         */
        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
            warningDialog.setTitle(view.getResources().getString(R.string.payment_error_title));
            warningDialog.setMessage(view.getResources().getString(R.string.payment_init_failed));


            warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            warningDialog.show();
        }
    }

    /**
     * Checks the can-load verdict and, if approved, opens a payment session for the card's price.
     */
    class CanLoadRunnable extends DataRunnable<CanLoadReply>{
        @Override
        public void onRun() {
            CanLoadReply clr = getData();
            if (clr.getIsApproved()) {
                OpenPaymentRequest opr = new OpenPaymentRequest();
                opr.setBusinessId(getBusinessId());
                opr.setPaymentType("zooz");
                opr.setPhoneOs("android");
                opr.setUserId(Tools.getUserId());
                opr.setUserMacAddress(Tools.getMacAddress());
                // The card's price object becomes the request amount.
                opr.setAmount(getFlowData().getCardInstance().getChargeCard().getPrice());
                // For a one-time payment only the numeric value inside the amount object is
                // replaced, keeping whatever else the price object carries. For example, a price
                // of 100 with a one-time amount of 37.5 sends 37.5.
                if (getFlowData().isOneTimePayment()){
                  opr.getAmount().setAmount(getFlowData().getOneTimePaymentAmount().floatValue());
                }
                opr.setChargeCardInstanceId(getFlowData().getCardInstance().getId());


                // OpenPaymentRunnable continues the chain; exceptions back out of the screen
                // through ConfirmPaymentExceptionRunnable.
                PaymentsProvider.getInstance().openPayment(activity, new OpenPaymentRunnable(), opr,
                        new ConfirmPaymentExceptionRunnable(activity, null, false, ""));
            }
            else {
                // A refusal ends the flow: the loading dialog is closed and cancelling the message
                // goes back.
                FullScreenDialogLoading.getInstance(activity, "").cancel();
                WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                warningDialog.setTitle(view.getResources().getString(R.string.payment_error_title));
                warningDialog.setMessage(view.getResources().getString(R.string.can_load_failed));
                warningDialog.setCancelable(true);
                warningDialog.setCanceledOnTouchOutside(true);
                warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                warningDialog.show();
            }
        }

        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
            warningDialog.setTitle(view.getResources().getString(R.string.payment_error_title));
            warningDialog.setMessage(view.getResources().getString(R.string.payment_init_failed));
            warningDialog.setCancelable(true);
            warningDialog.setCanceledOnTouchOutside(true);
            warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            warningDialog.show();
        }
    }

    /**
     * Stores the stored payment methods and draws the form for the user.
     */
    class getPaymentsMethod extends DataRunnable<GetPaymentMethodsResponse>{
        @Override
        public void onRun() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            // The reply is stored even when it is null, because onRunNull forwards here.
            getFlowData().setPaymentsMethodsResponse(getData());
            onLayoutReady();
        }

        /**
         * Forwarding to onRun means the form is drawn even when the list could not be fetched, so
         * the user can still enter a new card.
         */
        @Override
        public void onRunNull() {
            onRun();
        }
    }

    /**
     * Looks up a payment method by token in the stored list. It returns null when there is no flow
     * data, when the list is null or empty, when its first entry is null, when the token is null,
     * or when no entry's token matches.
     */
    private PaymentMethod getPaymentMethod(String paymentToken){
        if (getFlowData()==null) return null;
        List<PaymentMethod> paymentMethodList = getFlowData().getPaymentsMethods();
        if ((paymentMethodList == null) || (paymentMethodList.size() == 0)) {
            return null;
        }
        if (paymentMethodList.get(0) == null) return null;

        if (paymentToken==null){
            return null;
        }
        else {
            // A linear scan, so with duplicate tokens the first match wins.
            for (PaymentMethod pm : getFlowData().getPaymentsMethods()) {
                if (pm.getToken().equals(paymentToken)) {
                    return pm;
                }
            }
            return null;
        }
    }

    /**
     * Chooses the payment method to show: the one whose token equals the token saved in the
     * preferences, or else the first in the list. For a list [A, B], a saved token equal to B's
     * gives B, and a missing or unknown saved token gives A.
     */
    private PaymentMethod getPaymentMethod(){
        if (getFlowData()==null) return null;
        List<PaymentMethod> paymentMethodList = getFlowData().getPaymentsMethods();
        if ((paymentMethodList == null) || (paymentMethodList.size() < 1)) {
            return null;
        }
        if (paymentMethodList.get(0) == null) return null;

        // The preference is read again on each call, and the callers below call this method
        // several times in a row.
        String tokenToUse =  AppPreferences.getString(activity, R.string.pref_pm_token);
        if (tokenToUse==null){
            if (getFlowData()!=null) {
                if ((getFlowData().getPaymentsMethods() != null) && (getFlowData().getPaymentsMethods().size() > 0)) {
                    return getFlowData().getPaymentsMethods().get(0);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }
        else {
            // Falls through to the first entry when the saved token matches nothing.
            for (PaymentMethod pm : getFlowData().getPaymentsMethods()) {
                if (pm.getToken().equals(tokenToUse)) {
                    return pm;
                }
            }
            if (getFlowData()!=null) {
                if ((getFlowData().getPaymentsMethods() != null) && (getFlowData().getPaymentsMethods().size() > 0)) {
                    return getFlowData().getPaymentsMethods().get(0);
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

    }

    /**
     * A business id set on the flow data overrides the default from Tools.
     */
    private String getBusinessId(){
        return getFlowData().getBusinessId()!=null?getFlowData().getBusinessId():Tools.getBusinessId();
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public CreditCardFlowData getFlowData() {
        return data;
    }

    public void setFlowData(CreditCardFlowData data) {
        this.data = data;
    }

    /**
     * Draws one of two forms. With no stored method, or when drawEmpty was set by
     * CleanDataForNewCard, it enables every field for a new card and binds the button to
     * AddPaymentMethodAndLoad. Otherwise it fills the fields from the chosen stored method and
     * binds the button to LoadMoneyToCard.
     */
    public void onLayoutReady() {
       // drawEmpty forces the empty form even when stored methods exist; it is reset to false at
       // the end of this branch, so the next call draws the stored method again unless the flag is
       // set again.
       if ((getPaymentMethod()==null) || (getFlowData().getDrawEmpty())){
           ButtonWText loadB = (ButtonWText)view.findViewById(R.id.card_creditcard_load_b);
           loadB.setOnClickListener(new AddPaymentMethodAndLoad());

           EditTextFont number  = (EditTextFont) view.findViewById(R.id.card_creditcard_creditnum);
           // Detach, then attach a fresh watcher, so exactly one prefix checker watches the number
           // field.
           number.removeTextChangedListener(cardWatcher);
           cardWatcher = new varifyCard();
           number.addTextChangedListener(cardWatcher);

           EditTextFont valid  = (EditTextFont) view.findViewById(R.id.card_creditcard_valid);
           // getInstance returns one static watcher shared by all screens and points it at this
           // field, so removing and re-adding it keeps a single registration.
           valid.removeTextChangedListener(MyTextWatcher.getInstance(valid));

           valid.addTextChangedListener(MyTextWatcher.getInstance(valid));

           TextViewFont lockText  = (TextViewFont) view.findViewById(R.id.card_creditcard_saveme_tv);
           lockText.setText(view.getResources().getString(R.string.creditcard_protection));

           // Lock enabled lets saveMeClicked toggle the save-me state; this is allowed only when a
           // new card is being entered.
           getFlowData().setLockEnable(true);

           EditTextFont name  = (EditTextFont) view.findViewById(R.id.card_creditcard_name);
           name.setEnabled(true);

           EditTextFont email  = (EditTextFont) view.findViewById(R.id.card_creditcard_email);
           email.setEnabled(true);

           // The id field is shown only when the business configuration requires an id; otherwise
           // the field and its wrapper are hidden.
           if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getIdRequired()){
               EditTextFont idForCard  = (EditTextFont) view.findViewById(R.id.card_creditcard_idnum);
               idForCard.setEnabled(true);
           }
           else{
               view.findViewById(R.id.card_creditcard_idnum).setVisibility(View.GONE);
               view.findViewById(R.id.card_creditcard_idnum).setBackground(null);
               view.findViewById(R.id.card_creditcard_idnum_wrapper).setVisibility(View.GONE);
           }

           number.setEnabled(true);

           valid.setEnabled(true);

           EditTextFont cvv  = (EditTextFont) view.findViewById(R.id.card_creditcard_cvv);
           cvv.setEnabled(true);
           cvv.setEnabled(true);

           // Reset so that a later redraw shows the stored method unless the user again focuses a
           // field to start a new card.
           getFlowData().setDrawEmpty(false);
       }
        else if (getFlowData().getPaymentsMethods().size()>0){
           ButtonWText loadB = (ButtonWText)view.findViewById(R.id.card_creditcard_load_b);
           // Paying with the stored method uses LoadMoneyToCard, though the add-only check at the
           // end of this method can replace it.
           loadB.setOnClickListener(new LoadMoneyToCard());

           // The four slots are the left, top, right and bottom drawables passed to
           // setCompoundDrawablesWithIntrinsicBounds.
           Drawable[] d = new Drawable[4];
           for (int i=0;i<4;i++){
               d[i]=null;
           }

           // Language 1 puts each field icon in slot 0 (left); any other language puts it in slot
           // 2 (right).
           Integer lang =  AppPreferences.getInteger(activity, R.string.pref_user_langaugh);
           if (lang==1){
               d[0] = view.getResources().getDrawable(R.drawable.name);
           }
           else{
               d[2] = view.getResources().getDrawable(R.drawable.name);
           }

           // The chosen method is recorded so that confirmPaymentForAll can check its hash method
           // after payment.
           PaymentMethod pm = getPaymentMethod();
           getFlowData().setPaymentsMethodToCheck(pm);


           EditTextFont name  = (EditTextFont) view.findViewById(R.id.card_creditcard_name);
           // d is updated only after each field has taken it, so a field shows the icon loaded
           // before it. The email icon is loaded only inside the id branch, so without an id field
           // the email field keeps the name icon.
           name.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
           name.setText(pm.getFullName());
           name.setEnabled(true);
           name.setOnFocusChangeListener(new CleanDataForNewCard());


           if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getIdRequired()){
               EditTextFont idForCard  = (EditTextFont) view.findViewById(R.id.card_creditcard_idnum);
               idForCard.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
               idForCard.setEnabled(true);
               idForCard.setOnFocusChangeListener(new CleanDataForNewCard());

               // The email icon is loaded here, after the id field has already taken d.
               if (lang==1){
                   d[0] = view.getResources().getDrawable(R.drawable.email);}
               else{
                   d[2] = view.getResources().getDrawable(R.drawable.email);}
               // The stored id is never shown; the field holds a fixed row of X characters.
               idForCard.setText("XXXXXXXXX");
           }
           else{
               view.findViewById(R.id.card_creditcard_idnum).setVisibility(View.GONE);
               view.findViewById(R.id.card_creditcard_idnum).setBackground(null);
               view.findViewById(R.id.card_creditcard_idnum_wrapper).setVisibility(View.GONE);
           }

           EditTextFont email  = (EditTextFont) view.findViewById(R.id.card_creditcard_email);
           email.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
           email.setText(pm.getEmail());
           email.setEnabled(true);

           if (lang==1){
               d[0] = view.getResources().getDrawable(R.drawable.card);}
           else{
               d[2] = view.getResources().getDrawable(R.drawable.card);}
           email.setOnFocusChangeListener(new CleanDataForNewCard());

           EditTextFont number  = (EditTextFont) view.findViewById(R.id.card_creditcard_creditnum);
           number.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
           // Only the stored display string is shown. For example, a display string of 1234 gives
           // XXXX-XXXX-XXXX-1234.
           number.setText("XXXX-XXXX-XXXX-"+pm.getDisplayString());
           // This runs after setText, so the previously attached watcher, not the new one, sees
           // the masked text.
           number.removeTextChangedListener(cardWatcher);
           cardWatcher = new varifyCard();
           number.addTextChangedListener(cardWatcher);
           number.setOnFocusChangeListener(new CleanDataForNewCard());
           number.setEnabled(true);


           if (lang==1){
               d[0] = view.getResources().getDrawable(R.drawable.date);}
           else{
               d[2] = view.getResources().getDrawable(R.drawable.date);}
           EditTextFont valid  = (EditTextFont) view.findViewById(R.id.card_creditcard_valid);
           valid.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);

           // A four-character year is cut to its last two digits, for example 2027 to 27; shorter
           // values are kept as they are.
           String year = pm.getExpirationYear();
           if (year.length()>3){
               year = year.substring(2,4);
           }
           valid.setOnFocusChangeListener(new CleanDataForNewCard());

           // The month is zero-padded, so month 7 with year 2027 shows 07/27. The expiry watcher
           // is still attached from an earlier call, so this text passes through it, and a valid
           // two-digit year survives unchanged.
           valid.setText(String.format("%02d",Integer.valueOf(pm.getExpirationMonth()))+"/"+year);
           valid.setEnabled(true);
           // Ensures the shared expiry watcher is registered once on this field.
           valid.removeTextChangedListener(MyTextWatcher.getInstance(valid));

           valid.addTextChangedListener(MyTextWatcher.getInstance(valid));


           // A null cvv flag counts as not mandatory.
           boolean isCvvMandatory =  (getPaymentMethod().getCvvMandatory()!=null) &&
                getPaymentMethod().getCvvMandatory()?true:false;
           if (isCvvMandatory){
               if (lang==1){
                   d[0] = view.getResources().getDrawable(R.drawable.cvvred);
               }
               else{
                   d[2] = view.getResources().getDrawable(R.drawable.cvvred);
               }
           }
           else{
               if (lang==1){
                   d[0] = view.getResources().getDrawable(R.drawable.cvv);
               }
               else{
                   d[2] = view.getResources().getDrawable(R.drawable.cvv);
               }
           }
           EditTextFont cvv  = (EditTextFont) view.findViewById(R.id.card_creditcard_cvv);
           cvv.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);

           // A mandatory cvv field gets no reset listener, so the user can type the cvv without
           // the form switching to a new card; an optional cvv shows XXX and focusing it starts a
           // new card.
           if (isCvvMandatory){
               cvv.setOnFocusChangeListener(null);
           }
           else {
               cvv.setOnFocusChangeListener(new CleanDataForNewCard());
           }

           cvv.setEnabled(true);

           // A mandatory cvv starts blank for the user to fill in; LoadMoneyToCard refuses an
           // empty one.
           if (isCvvMandatory){
               cvv.setText("");
           }
           else{
               cvv.setText("XXX");
           }




           TextViewFont lockText  = (TextViewFont) view.findViewById(R.id.card_creditcard_saveme_tv);
           lockText.setText(view.getResources().getString(R.string.creditcard_protection_full));

           // A stored method's save-me state cannot be toggled; it only shows whether that method
           // is password protected.
           getFlowData().setLockEnable(false);

           // A null password-protected flag counts as false.
           if (getPaymentMethod().getPasswordProtected()!=null && getPaymentMethod().getPasswordProtected()){
               getFlowData().setSaveMe(true);
           }
           else {
               getFlowData().setSaveMe(false);
           }

           drawSaveMe();
       }

        // The add-only flow always binds the button to AddPaymentMethodAndLoad, overriding the
        // LoadMoneyToCard binding from the stored-method branch.
        if (getFlowData().isAddOnly()) {
            ButtonWText loadB = (ButtonWText) view.findViewById(R.id.card_creditcard_load_b);
            loadB.setOnClickListener(new AddPaymentMethodAndLoad());
        }
    }

    /**
     * Empties every input field. Each focus listener is removed first, so once the form has been
     * reset, moving between fields does not wipe the new card details again.
     */
    private void cleanText(){
        EditTextFont cvv  = (EditTextFont) view.findViewById(R.id.card_creditcard_cvv);
        // Clearing the expiry field passes through the expiry watcher, which turns the empty text
        // into MM/YY.
        cvv.setOnFocusChangeListener(null);
        cvv.setText("");

        EditTextFont valid  = (EditTextFont) view.findViewById(R.id.card_creditcard_valid);
        valid.setOnFocusChangeListener(null);
        valid.setText("");


        EditTextFont number  = (EditTextFont) view.findViewById(R.id.card_creditcard_creditnum);
        number.setOnFocusChangeListener(null);
        number.setText("");


        EditTextFont email  = (EditTextFont) view.findViewById(R.id.card_creditcard_email);
        email.setOnFocusChangeListener(null);
        email.setText("");

        EditTextFont name  = (EditTextFont) view.findViewById(R.id.card_creditcard_name);
        name.setOnFocusChangeListener(null);
        name.setText("");

        EditTextFont idForCard  = (EditTextFont) view.findViewById(R.id.card_creditcard_idnum);
        idForCard.setOnFocusChangeListener(null);
        idForCard.setText("");
    }

    /**
     * Draws the starting form: red field icons, fields enabled or disabled by the flag, a title, a
     * discount line and a button label chosen by flow mode. It also wires the save-me and close
     * controls. show() calls it with false before the server replies, and CleanDataForNewCard
     * calls it with true.
     */
    public void onLayoutInit(boolean enabled){

        Drawable[] d = new Drawable[4];
        for (int i=0;i<4;i++){
            d[i]=null;
        }


        // Same language rule as in onLayoutReady: language 1 places icons on the left, any other
        // language on the right with text aligned to the end.
        Integer lang =  AppPreferences.getInteger(activity, R.string.pref_user_langaugh);

        EditTextFont name  = (EditTextFont) view.findViewById(R.id.card_creditcard_name);
        if (lang==1){
                d[0] = view.getResources().getDrawable(R.drawable.namered);}
        else {
                // For the non-1 language, each field's gravity is set just before the next icon is
                // loaded, so text aligns to the end beside the right-hand icon.
                name.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                d[2] = view.getResources().getDrawable(R.drawable.namered);}
        name.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
        name.setEnabled(enabled);

        // As in onLayoutReady, the id field takes the icon loaded for the previous field and loads
        // the next icon afterwards.
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getIdRequired()){
            EditTextFont idForCard  = (EditTextFont) view.findViewById(R.id.card_creditcard_idnum);
            idForCard.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);

            if (lang==1){
                d[0] = view.getResources().getDrawable(R.drawable.emailred);}
            else {
                idForCard.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                d[2] = view.getResources().getDrawable(R.drawable.emailred);}
            idForCard.setEnabled(enabled);
        }
        else{
            view.findViewById(R.id.card_creditcard_idnum).setVisibility(View.GONE);
            view.findViewById(R.id.card_creditcard_idnum).setBackground(null);
            view.findViewById(R.id.card_creditcard_idnum_wrapper).setVisibility(View.GONE);
        }


        EditTextFont email  = (EditTextFont) view.findViewById(R.id.card_creditcard_email);
        email.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
        // Email is always disabled here whatever the flag says; onLayoutReady enables it.
        email.setEnabled(false);

        if (lang==1){
            d[0] = view.getResources().getDrawable(R.drawable.cardred);}
        else{
            email.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            d[2] = view.getResources().getDrawable(R.drawable.cardred);}
        EditTextFont number  = (EditTextFont) view.findViewById(R.id.card_creditcard_creditnum);
        number.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);

        if (lang==1){
            d[0] = view.getResources().getDrawable(R.drawable.datered);}
        else{
            number.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            d[2] = view.getResources().getDrawable(R.drawable.datered);}
        number.setEnabled(enabled);


        EditTextFont valid  = (EditTextFont) view.findViewById(R.id.card_creditcard_valid);
        valid.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
        // With the expiry watcher attached, the field shows MM/YY rather than staying blank.
        valid.setText("");

        valid.setEnabled(enabled);

        if (lang==1){
            d[0] = view.getResources().getDrawable(R.drawable.cvvred);}
        else{
            valid.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            d[2] = view.getResources().getDrawable(R.drawable.cvvred);}
        EditTextFont cvv  = (EditTextFont) view.findViewById(R.id.card_creditcard_cvv);
        cvv.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);

        cvv.setEnabled(enabled);


        // The discount line needs the card instance, which show() has only requested, so on the
        // first call it is usually blank.
        if (getFlowData().getCardInstance()!=null){
            // Discount percent = 100 × (card amount − price) / card amount. For example, a card
            // worth 120 sold for 100 gives 100 × 20 / 120 = 16.67, shown as %17.
            float discountPre = 100.0f * (getFlowData().getCardInstance().getChargeCard().getCardAmount().getAmount() -
                    getFlowData().getCardInstance().getChargeCard().getPrice().getAmount()) /
                    getFlowData().getCardInstance().getChargeCard().getCardAmount().getAmount();

            TextViewFont discount  = (TextViewFont) view.findViewById(R.id.card_creditcard_discount);
            // %2.0f rounds to whole percent, and the % sign is prefixed to the number before it is
            // put into the subtitle.
            discount.setText(String.format(view.getResources().getString(R.string.creditcard_subtitle),"%"+String.format("%2.0f", discountPre)));
        }
        else {
            TextViewFont discount  = (TextViewFont) view.findViewById(R.id.card_creditcard_discount);
            discount.setText("");
        }

        ButtonWText loadB = (ButtonWText)view.findViewById(R.id.card_creditcard_load_b);
        // The title, discount visibility and button label depend on mode: one-time payment,
        // add-only, or loading the card.
        if (getFlowData().isOneTimePayment()){
            ((TextViewFont)getView().findViewById(R.id.card_creditcard_title)).setText(R.string.creditcard_title_otp);
            getView().findViewById(R.id.card_creditcard_discount).setVisibility(View.INVISIBLE);
            // The one-time amount is shown with two decimals after the card's currency, for
            // example 12.5 gives 12.50.
            loadB.getFirstLine().setText(String.format(view.getResources().getString(R.string.card_info_pay),
                    Tools.getCurrency(getFlowData().getCardInstance())+ String.format("%2.2f", getFlowData().getOneTimePaymentAmount())));
        }
        else if (getFlowData().isAddOnly()){
            ((TextViewFont)getView().findViewById(R.id.card_creditcard_title)).setText(R.string.creditcard_title_add);
            getView().findViewById(R.id.card_creditcard_discount).setVisibility(View.INVISIBLE);
            loadB.getFirstLine().setText(R.string.creditcard_add);
            TextViewFont discount  = (TextViewFont) view.findViewById(R.id.card_creditcard_discount);
            discount.setText("");
        }
        else {
            ((TextViewFont)getView().findViewById(R.id.card_creditcard_title)).setText(R.string.creditcard_title_fillcc);
            getView().findViewById(R.id.card_creditcard_discount).setVisibility(View.VISIBLE);
            // When a required balance is set, the buy-credit text is built for that amount rather
            // than the card's default.
            if (getFlowData().getRequiredBalanceInCard()!=null) {
                loadB.getFirstLine().setText(Tools.getBuyCreditTextFromCard(
                        getFlowData().getCardInstance(), getFlowData().getRequiredBalanceInCard().doubleValue()));
            }
            else{
                loadB.getFirstLine().setText(Tools.getBuyCreditTextFromCard(
                        getFlowData().getCardInstance()));
            }
        }

        // The button does nothing until onLayoutReady binds it, which happens only after the
        // payment session has been opened.
        loadB.setOnClickListener(null);

        ImageView cb = (ImageView) view.findViewById(R.id.card_creditcard_saveme_cb);
        // The save-me checkbox toggles only while lockEnable is true; see saveMeClicked.
        cb.setOnClickListener(new saveMeClicked());


        drawSaveMe();

        // The cancel control leaves the screen through onBackPressed.
        View closeView = (View) view.findViewById(R.id.card_creditcard_cancel);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Toggles whether the new card is saved with a code.
     */
    class saveMeClicked implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Only the empty new-card form enables the lock; for a stored method taps are ignored.
            if (getFlowData().isLockEnable()) {
                getFlowData().setSaveMe(!getFlowData().isSaveMe());
                drawSaveMe();
            }
        }
    }

    /**
     * Focusing any prefilled field of a stored method switches the screen to entering a new card.
     */
    class CleanDataForNewCard implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                GuiUtils.showKeyboard(getView().getContext(),v);
                // drawEmpty must be set before onLayoutReady runs, or the stored method would be
                // drawn again. onLayoutInit(true) re-enables the fields and resets icons before
                // the empty form is bound.
                getFlowData().setDrawEmpty(true);
                cleanText();
                onLayoutInit(true);
                onLayoutReady();
            }
        }
    }

    /**
     * The checkbox's selected state mirrors saveMe.
     */
    private void drawSaveMe(){
        ImageView cb  = (ImageView) view.findViewById(R.id.card_creditcard_saveme_cb);
        cb.setSelected(getFlowData().isSaveMe());
    }

    /**
     * Pays with the stored payment method chosen by getPaymentMethod(), asking for a 4-digit code
     * first when that method is password protected.
     */
    class LoadMoneyToCard implements View.OnClickListener {


        /**
         * Builds the confirm request for the stored method; hashCode is null when no code was
         * asked for.
         */
        private void innerConfirmPayment(String hashCode){
            FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).show();
            ConfirmPaymentRequest request = new ConfirmPaymentRequest();
            request.setBusinessId(getBusinessId());
            request.setUserId(Tools.getUserId());
            request.setUserMacAddress(Tools.getMacAddress());
            request.setPaymentType("zooz");
            // A required load amount set on the flow data takes precedence over the card's price.
            if (getFlowData().getRequiredLoadAmount()!=null){
                request.setAmount(getFlowData().getRequiredLoadAmount());
            }
            else {
                request.setAmount(getFlowData().getCardInstance().getChargeCard().getPrice());
            }
            request.setBundleId(getFlowData().getOpenPaymentResponse().getPaymentAppId());
            request.setChosenPaymentMethodToken(getPaymentMethod().getToken());

            String cvv = ((EditTextFont)view.findViewById(R.id.card_creditcard_cvv)).getText().toString();
            // An empty cvv or the XXX mask is not sent, so an optional cvv is left to the stored
            // method.
            if (!Tools.isStringEmpty(cvv) && (!cvv.equals(CVV_STR))){
                request.setCvv(cvv);
            }
            request.setEmailAddress(getPaymentMethod().getEmail());
            request.setPaymentToken(getFlowData().getOpenPaymentResponse().getPaymentToken());
            request.setPaymentId(getFlowData().getOpenPaymentResponse().getPaymentId());
            request.setChargeCardInstanceId(getFlowData().getChargeCardInstanceIdToLoad());
            request.setIsGiftCard(getFlowData().getIsGiftCard());
            // Always false here; confirmPaymentForAll sets it to true for one-time payments.
            request.setIsOneTimePayment(false);
            request.setPhoneOs("android");
            // For a password-protected method this is the hash of the code entered in the dialog.
            request.setHashCode(hashCode);


            confirmPaymentForAll(request);
        }
        /**
         * Validates the cvv, then either asks for the code or confirms straight away.
         */
        @Override
        public void onClick(final View v) {
            // The listener is removed to block double taps. It is restored when the cvv dialog is
            // cancelled, and onLayoutReady rebinds it after a bad code.
            v.setOnClickListener(null);
            final String cvv = ((EditTextFont)view.findViewById(R.id.card_creditcard_cvv)).getText().toString();
            final boolean isCvvMandatory =  (getPaymentMethod().getCvvMandatory()!=null) &&
                    getPaymentMethod().getCvvMandatory()?true:false;
            // A mandatory cvv left empty stops the payment; cancelling the dialog re-arms the
            // button.
            if (isCvvMandatory && Tools.isStringEmpty(cvv)){
                WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                warningDialog.setTitle(R.string.payment_error_title);
                warningDialog.setMessage(R.string.payment_cvv_is_mandatory);
                warningDialog.setCancelable(true);
                warningDialog.setCanceledOnTouchOutside(true);
                warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        v.setOnClickListener(new LoadMoneyToCard());
                    }
                });
                warningDialog.show();
            }
            else  if (getPaymentMethod().getPasswordProtected()!=null && getPaymentMethod().getPasswordProtected()){
                CreditCardCodeDialog codeDialog = new CreditCardCodeDialog(activity, view.getHeight(), false);
                codeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        EditTextFont etCode = ((CreditCardCodeDialog) dialog).getCodeET();
                        if (etCode != null) {
                            String code = etCode.getEditableText().toString();
                            // Only an exact 4-character code is accepted; anything else shows a
                            // toast (unless forgot was pressed) and redraws the form.
                            if (code.length() == 4) {
                                GuiUtils.hideKeyboard(activity, etCode);
                                // The MD5 of token + code is always kept in the flow data;
                                // RemoveUserTokenHash later registers it as an md5 hash.
                                getFlowData().setMD5Hash(md5(getPaymentMethod().getToken() + code));
                                // The hash sent follows the method's hash method. For java it is
                                // the hex String.hashCode of code + token, with the code first.
                                // For anything else it is MD5 of token + code. For example, code
                                // 1234 with token T hashes 1234T for java and T1234 for md5.
                                if ((getPaymentMethod().getHashMethod()!=null)&&(getPaymentMethod().getHashMethod().equals("java"))){
                                    innerConfirmPayment(Integer.toHexString((code + getPaymentMethod().getToken()).hashCode()));
                                }
                                else {
                                    innerConfirmPayment(md5(getPaymentMethod().getToken() + code));
                                }
                            } else {
                                // Pressing forgot closes the dialog without a code, so the length
                                // toast is skipped.
                                if (!((CreditCardCodeDialog)dialog).isForgotPressed()) {
                                    Toast.makeText(activity, R.string.creditcard_4digits, Toast.LENGTH_SHORT).show();
                                }
                                // Redrawing rebinds the button, which was cleared at the start of
                                // onClick.
                                onLayoutReady();

                            }
                        } else {
                            if (!((CreditCardCodeDialog)dialog).isForgotPressed()) {
                                Toast.makeText(activity, R.string.creditcard_4digits, Toast.LENGTH_SHORT).show();
                            }
                            onLayoutReady();
                        }
                    }
                });
                codeDialog.show();
                // Opens the keyboard so the code can be typed at once.
                GuiUtils.showKeyboard(activity);
            }
            else {
                // An unprotected method is confirmed without a hash.
                innerConfirmPayment(null);
            }

        }
    }

    /**
     * Adds a new card from the form and then pays with it. After the name, email, expiry and cvv
     * checks pass, the card goes to ZooZManager, and GetPaymentMethodTokenAndLoad continues with
     * the returned token.
     */
    class AddPaymentMethodAndLoad implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Cleared against double taps; each validation failure dialog re-arms the button when
            // cancelled.
            v.setOnClickListener(null);
            ConfirmPaymentRequest request = new ConfirmPaymentRequest();
            request.setBusinessId(getBusinessId());
            request.setUserId(Tools.getUserId());
            request.setUserMacAddress(Tools.getMacAddress());
            request.setPaymentType("zooz");
            if (getFlowData().getRequiredLoadAmount()!=null){
                request.setAmount(getFlowData().getRequiredLoadAmount());
            }
            else {
                request.setAmount(getFlowData().getCardInstance().getChargeCard().getPrice());
            }
            request.setBundleId(getFlowData().getOpenPaymentResponse().getPaymentAppId());
            request.setChosenPaymentMethodToken("");

            request.setCvv("");
            request.setEmailAddress("");
            request.setPaymentToken("");
            request.setPaymentType("android");
            request.setIsOneTimePayment(false);

            String name;
            String month;
            String year;
            String cvv;
            String creditNum;
            String idForCardStr = null;
            String email;

            EditTextFont etCvv  = (EditTextFont) view.findViewById(R.id.card_creditcard_cvv);
            cvv = etCvv.getText().toString();

            EditTextFont etEmail  = (EditTextFont) view.findViewById(R.id.card_creditcard_email);
            email = etEmail.getText().toString();

            EditTextFont etCardNum  = (EditTextFont) view.findViewById(R.id.card_creditcard_creditnum);
            creditNum = etCardNum.getText().toString();

            EditTextFont etValid  = (EditTextFont) view.findViewById(R.id.card_creditcard_valid);
            String valid = etValid.getText().toString();

            EditTextFont etName  = (EditTextFont) view.findViewById(R.id.card_creditcard_name);
            name = etName.getText().toString();

            // The id is read only when required; otherwise idForCardStr stays null.
            if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getIdRequired()) {
                EditTextFont idForCard = (EditTextFont) view.findViewById(R.id.card_creditcard_idnum);
                idForCardStr = idForCard.getEditableText().toString();
            }

            // Checks run in order: name, email, expiry format, cvv, then expiry date. Only the
            // first failure is reported.
            if (Tools.isStringEmpty(name)){
                WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                warningDialog.setTitle(R.string.payment_error_title);
                warningDialog.setMessage(R.string.payment_name_is_missing);
                warningDialog.setCancelable(true);
                warningDialog.setCanceledOnTouchOutside(true);
                warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        v.setOnClickListener(new AddPaymentMethodAndLoad());
                    }
                });
                warningDialog.show();
            }
            else if (Tools.isStringEmpty(email)){
                WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                warningDialog.setTitle(R.string.payment_error_title);
                warningDialog.setMessage(R.string.payment_email_is_missing);
                warningDialog.setCancelable(true);
                warningDialog.setCanceledOnTouchOutside(true);
                warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        v.setOnClickListener(new AddPaymentMethodAndLoad());
                    }
                });
                warningDialog.show();
            }
            else {
                // Removes the M and Y placeholders left by the expiry watcher. For example, 07/YY
                // becomes 07/, whose 3 characters fail the length test below, while 07/27 keeps 5
                // characters and passes.
                valid = valid.replace("M","").replace("Y","");
                // Five characters means two digits, a separator and two digits.
                if (valid!=null && valid.length()==5){
                    String d[];
                    month = "";
                    year = "";
                    // The separator may be a dot, a slash or a dash; the first part is the month
                    // and the second the year.
                    if (valid.contains(".")){
                        d = valid.split("\\.");
                        month = d[0];
                        if (d.length>1){
                            year = d[1];
                        }
                    }
                    else if (valid.contains("/")){
                        d = valid.split("/");
                        month = d[0];
                        if (d.length>1){
                            year = d[1];
                        }
                    }
                    else if (valid.contains("-")){
                        d = valid.split("-");
                        month = d[0];
                        if (d.length>1){
                            year = d[1];
                        }
                    }

                    // The expiry date is the last day of the given month in year 2000 + yy, with
                    // the current time of day, compared against now.
                    Calendar today=Calendar.getInstance();
                    Calendar validDate =Calendar.getInstance();
                    validDate.set(Calendar.YEAR,Integer.parseInt(year) + 2000);
                    validDate.set(Calendar.MONTH,Integer.parseInt(month) - 1);
                    // Using the month's actual maximum makes a card valid through its whole expiry
                    // month. For example, 02/28 becomes 29 February 2028.
                    validDate.set(Calendar.DAY_OF_MONTH, validDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    // For example, 07/27 gives 31 July 2027 (month index 6, since Calendar months
                    // start at 0).
                    final boolean isInFuture = validDate.after(today);

                    // a stored method without mandatory cvv passes; otherwise a cvv must be entered
                    if ((getPaymentMethod()!=null) && (getFlowData().getPaymentsMethods().size()!=0) &&
                            ((getPaymentMethod().getCvvMandatory()==null) || !getPaymentMethod().getCvvMandatory()) ||
                            (!Tools.isStringEmpty(cvv))){

                        // A past expiry is reported only after the cvv test has passed.
                        if (!isInFuture) {
                            WLDialog dialog = new WLDialog(activity, R.style.PauseDialog);
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.setTitle(R.string.payment_error_title);
                            dialog.setMessage(R.string.payment_validdate_is_must_future);

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    v.setOnClickListener(new AddPaymentMethodAndLoad());
                                }
                            });
                            dialog.show();
                        }
                        else {
                            // The loading dialog stays up until GetPaymentMethodTokenAndLoad or
                            // its follow-up calls close it.
                            FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).show();
                            Tools.Log(TAG, "month:" + month + " year:" + year);
                            // The payment app id and payment token come from the session opened by
                            // OpenPaymentRunnable. The RealZooz boolean resource is passed as the
                            // final argument.
                            ZooZManager.getManager().ECommAddPaymnetMethos(new GetPaymentMethodTokenAndLoad(),
                                    getFlowData().getOpenPaymentResponse().getPaymentAppId(),
                                    getFlowData().getOpenPaymentResponse().getPaymentToken(),
                                    AppWrapper.getAppWrapper().getApplicationContext(),
                                    name, month, year,
                                    cvv, creditNum, idForCardStr, email, true,
                                    view.getResources().getBoolean(R.bool.RealZooz));



                        }
                    }
                    else{
                        WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                        warningDialog.setTitle(R.string.payment_error_title);
                        warningDialog.setMessage(R.string.payment_cvv_is_mandatory);
                        warningDialog.setCancelable(true);
                        warningDialog.setCanceledOnTouchOutside(true);
                        warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                v.setOnClickListener(new AddPaymentMethodAndLoad());
                            }
                        });
                        warningDialog.show();
                    }

                }
                else{
                    // Expiry text that is not 5 characters after stripping placeholders ends here.
                    FullScreenDialogLoading.getInstance(activity, "").cancel();
                    WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                    warningDialog.setTitle(R.string.payment_error_title);
                    warningDialog.setMessage(R.string.payment_expiration_is_missing);
                    warningDialog.setCancelable(true);
                    warningDialog.setCanceledOnTouchOutside(true);
                    warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            v.setOnClickListener(new AddPaymentMethodAndLoad());
                        }
                    });
                    warningDialog.show();
                }

            }
        }

    }

    /**
     * Removes the stored user token hash for a payment method token, after a removal reply comes
     * back.
     */
    private class RemovePaymentMethod extends DataRunnable<RemovePaymentMethodData> {
        private final String token;

        public RemovePaymentMethod(String token) {
            this.token = token;
        }

        /**
         * Counts a reply without a removal response as a failure.
         */
        @Override
        public void run() {
            if ((getData()!=null) && (getData().getZoozRemoveResponse() != null)) {
                onRun();
            }
            else {
                onRunNull();
            }
        }

        /**
         * Uses the token given to the constructor, not any flow-data value.
         */
        @Override
        public void onRun() {
            UserTokenHash userTokenHash = new UserTokenHash();
            userTokenHash.setBusinessId(getBusinessId());
            userTokenHash.setUserId(Tools.getUserId());
            userTokenHash.setChosenPaymentMethodToken(token);

            PaymentsProvider.getInstance().removeUserTokenHash(activity, new RemoveUserTokenHash(), userTokenHash,
                    new DefaultServerExceptionRunnable(activity, null, false, ""));
        }

        @Override
        public void onRunNull() {

        }

        /**
         * Both outcomes of the hash removal are ignored.
         */
        private class RemoveUserTokenHash extends DataRunnable<Boolean> {
            @Override
            public void onRun() {
            }

            @Override
            public void onRunNull() {

            }
        }

    }

    /**
     * Continues after ZooZManager has added a card: it optionally registers a code hash, then
     * confirms the payment with the new token.
     */
    private class GetPaymentMethodTokenAndLoad extends DataRunnable<AddPaymentMethodData> {
        @Override
        public void run() {
            // Success requires the add response and its payment method token; anything less goes
            // to onRunNull.
            if ((getData()!=null) && (getData().getZoozAddResponse() != null) && (getData().getZoozAddResponse().getPaymentMethodToken()!=null)) {
                onRun();
            }
            else {
                onRunNull();
            }
        }

        /**
         * Builds and sends the confirm request for the newly added token. The cvv is sent exactly
         * as typed, unlike the stored-method path, and a hash is added only when save-me was on
         * and a 4-digit code was entered.
         */
        private void innnerConfirmPaymentRequest(AddPaymentMethodData addPayment, CreditCardCodeDialog codeDialog){
            ConfirmPaymentRequest request = new ConfirmPaymentRequest();
            request.setBusinessId(getBusinessId());
            request.setUserId(Tools.getUserId());
            request.setUserMacAddress(Tools.getMacAddress());
            request.setPaymentType("zooz");
            if (getFlowData().getRequiredLoadAmount()!=null) {
                request.setAmount(getFlowData().getRequiredLoadAmount());
            }
            else {
                request.setAmount(getFlowData().getCardInstance().getChargeCard().getPrice());
            }
            request.setBundleId(getFlowData().getOpenPaymentResponse().getPaymentAppId());
            request.setChosenPaymentMethodToken(addPayment.getZoozAddResponse().getPaymentMethodToken());

            // The outer view is named explicitly to read the cvv field from the screen.
            String cvv = ((EditTextFont)CreditCardViewLogic.this.view.findViewById(R.id.card_creditcard_cvv)).getText().toString();

            request.setCvv(cvv);
            request.setEmailAddress(addPayment.getEmail());
            request.setPaymentToken(getFlowData().getOpenPaymentResponse().getPaymentToken());
            request.setPaymentId(getFlowData().getOpenPaymentResponse().getPaymentId());
            request.setChargeCardInstanceId(getFlowData().getChargeCardInstanceIdToLoad());
            request.setIsGiftCard(getFlowData().getIsGiftCard());
            request.setPhoneOs("android");

            // codeDialog is null when save-me was off, so no hash is set and the request carries
            // none.
            if (getFlowData().isSaveMe() && (codeDialog!=null)){
                EditTextFont etCode = codeDialog.getCodeET();
                if (etCode!=null){
                    String code = etCode.getEditableText().toString();
                    if (code.length()==4){
                        // Looks up the new method in the list reloaded by LoadPaymentMethods,
                        // which must already be stored for this lookup to succeed.
                        PaymentMethod pm = getPaymentMethod(addPayment.getZoozAddResponse().getPaymentMethodToken());
                        // Recorded even when null; confirmPaymentForAll then skips its hash-method
                        // check.
                        getFlowData().setPaymentsMethodToCheck(pm);
                        if (pm!=null) {
                            getFlowData().setMD5Hash(md5(addPayment.getZoozAddResponse().getPaymentMethodToken() + code));
                            // The same hashing rule as for stored methods: java uses the hex
                            // String.hashCode of code + token, anything else MD5 of token + code.
                            if ((pm.getHashMethod() != null) && (pm.getHashMethod().equals("java"))) {
                                request.setHashCode(Integer.toHexString(
                                        (code + addPayment.getZoozAddResponse().getPaymentMethodToken()).hashCode()));
                            }
                            else {
                                request.setHashCode(md5(addPayment.getZoozAddResponse().getPaymentMethodToken() + code));
                            }
                        }
                    }
                }
            }

            confirmPaymentForAll(request);
        }

        /**
         * With save-me on, it asks for a code and registers its hash before paying. Without it,
         * the add-only flow finishes at once and the other flows confirm without a hash.
         */
        @Override
        public void onRun() {
            final AddPaymentMethodData addPayment = getData();
            // The dialog is created in every case but shown only when save-me is on.
            final CreditCardCodeDialog codeDialog = new CreditCardCodeDialog(activity, view.getHeight(), true);

            final String chosenPaymentToken = addPayment.getZoozAddResponse().getPaymentMethodToken();

            // saveMe can be true here only if the user ticked it on the empty form, since show()
            // resets it to false.
            if (getFlowData().isSaveMe()) {
                codeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        EditTextFont etCode = ((CreditCardCodeDialog) dialog).getCodeET();
                        if (etCode != null) {
                            String code = etCode.getEditableText().toString();
                            // A 4-character code registers MD5(token + code) with the server;
                            // AddUserTokenHashResult continues the flow.
                            if (code.length() == 4) {
                                GuiUtils.hideKeyboard(activity,etCode);
                                UserTokenHash userTokenHash = new UserTokenHash();
                                userTokenHash.setBusinessId(getBusinessId());
                                userTokenHash.setUserId(Tools.getUserId());
                                userTokenHash.setChosenPaymentMethodToken(chosenPaymentToken);
                                // The same hash is kept in the flow data for the later md5
                                // re-registration in RemoveUserTokenHash.
                                userTokenHash.setHash(md5(chosenPaymentToken+code));


                                getFlowData().setMD5Hash(md5(chosenPaymentToken + code));

                                Tools.Log(TAG, "code entered");
                                // The dialog is passed along so that innnerConfirmPaymentRequest
                                // can read the code again when it builds the hash.
                                PaymentsProvider.getInstance().addUserTokenHash(activity, new AddUserTokenHashResult(chosenPaymentToken, addPayment, codeDialog), userTokenHash,
                                        new DefaultServerExceptionRunnable(activity, null, false, ""));
                            } else {
                                if (!((CreditCardCodeDialog)dialog).isForgotPressed()) {
                                    Toast.makeText(activity, R.string.creditcard_4digits, Toast.LENGTH_SHORT).show();
                                }
                                // A wrong-length code abandons the payment: the loading dialog
                                // closes and the form is redrawn, which rebinds the button.
                                FullScreenDialogLoading.getInstance(activity, "").cancel();
                                onLayoutReady();
                            }
                        } else {
                            if (!((CreditCardCodeDialog)dialog).isForgotPressed()) {
                                Toast.makeText(activity, R.string.creditcard_4digits, Toast.LENGTH_SHORT).show();
                            }
                            FullScreenDialogLoading.getInstance(activity, "").cancel();
                            onLayoutReady();
                        }
                    }
                });
                codeDialog.show();
                GuiUtils.showKeyboard(activity);
            }
            else {
                // The add-only flow ends once the card is added.
                if (getFlowData().isAddOnly()) {
                    if (actions!=null) {
                        actions.onPaymentComplete();
                    }
                }
                else {
                    innnerConfirmPaymentRequest(addPayment, null);
                }
            }
        }

        /**
         * Shows that the payment was not approved and re-arms the button for another attempt.
         * LoadPaymentMethods also calls this when the reload fails.
         */
        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).cancel();
            WLDialog warningDialog = new WLDialog(activity, R.style.PauseDialog);
            warningDialog.setCancelable(true);
            warningDialog.setCanceledOnTouchOutside(true);
            warningDialog.setTitle(R.string.payment_error_title);
            warningDialog.setMessage(R.string.payment_was_not_approve);
            warningDialog.show();

            // The button was cleared when AddPaymentMethodAndLoad started, so it is rebound here.
            ButtonWText loadB = (ButtonWText) view.findViewById(R.id.card_creditcard_load_b);
            loadB.setOnClickListener(new AddPaymentMethodAndLoad());


        }


        /**
         * Runs after the code hash has been registered for the new token.
         */
        class AddUserTokenHashResult extends DataRunnable<Boolean> {
            private final AddPaymentMethodData addPayment;
            private final CreditCardCodeDialog codeDialog;
            private final String chosenPaymentToken;

            public AddUserTokenHashResult(String chosenPaymentToken, AddPaymentMethodData addPayment, CreditCardCodeDialog codeDialog) {
                this.addPayment = addPayment;
                    this.codeDialog = codeDialog;
                this.chosenPaymentToken = chosenPaymentToken;
            }

            @Override
            public void onRun() {
                // The add-only flow ends here; otherwise the method list is reloaded so that the
                // new card can be found by its token before confirming.
                if (getFlowData().isAddOnly()) {
                    if (actions!=null) {
                        actions.onPaymentComplete();
                    }
                }
                else {
                    // Runs on the app's cached thread pool rather than the default AsyncTask
                    // executor.
                    new LoadPaymentMethods(chosenPaymentToken, addPayment, codeDialog).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
                }
            }

            @Override
            public void onRunNull() {

            }
        }

        /**
         * Fetches the payment method list synchronously off the main thread, then confirms on the
         * main thread with the fresh list.
         */
        private class LoadPaymentMethods extends AsyncTask<Void, Void, GetPaymentMethodsResponse> {

            private String chosenPaymentToken;
            private final AddPaymentMethodData addPayment;
            private final CreditCardCodeDialog codeDialog;

            public LoadPaymentMethods(String chosenPaymentToken, AddPaymentMethodData addPayment, CreditCardCodeDialog codeDialog) {
                this.chosenPaymentToken=chosenPaymentToken;
                this.addPayment=addPayment;
                this.codeDialog=codeDialog;
            }

            /**
             * The backend call blocks; ServerException and UserSessionNotValidException are
             * printed and turned into a null result.
             */
            @Override
            protected GetPaymentMethodsResponse doInBackground(Void... params) {
                GetPaymentMethodsRequest request = new GetPaymentMethodsRequest();
                request.setBundleId(getFlowData().getOpenPaymentResponse().getPaymentAppId());
                request.setBusinessId(getBusinessId());
                request.setPaymentType("zooz");
                request.setPhoneOs("android");
                request.setUserId(Tools.getUserId());

                try {
                    return PaymentsBackend.getPaymentMethodsWithResponse(request);
                } catch (ServerException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Runs on the main thread, where the flow data and views can be touched.
             */
            @Override
            protected void onPostExecute(GetPaymentMethodsResponse paymentMethods) {
                super.onPostExecute(paymentMethods);
                // This onRunNull belongs to the enclosing GetPaymentMethodTokenAndLoad, so a
                // failed reload shows the not-approved dialog and re-arms the button.
                if (paymentMethods == null) {
                    onRunNull();
                    return;
                }
                getFlowData().setPaymentsMethodsResponse(paymentMethods);
                // The reloaded list must be stored first, because innnerConfirmPaymentRequest
                // looks the new token up in it.
                innnerConfirmPaymentRequest(addPayment, codeDialog);
            }
        }
    }

    /**
     * Sends every confirm request. When the recorded method uses the java hash method, it first
     * asks the server to remove that token's hash; RemoveUserTokenHash then re-registers the
     * stored MD5 hash. The payment request goes out without waiting for that exchange.
     */
    private void confirmPaymentForAll(ConfirmPaymentRequest request){
        // A null recorded method or hash method skips the removal.
        if ((getFlowData().getPaymentsMethodToCheck()!=null)
                && (getFlowData().getPaymentsMethodToCheck().getHashMethod()!=null)
                && (getFlowData().getPaymentsMethodToCheck().getHashMethod().equals("java"))) {
            UserTokenHash userTokenHash = new UserTokenHash();
            userTokenHash.setBusinessId(getBusinessId());
            userTokenHash.setUserId(Tools.getUserId());
            userTokenHash.setChosenPaymentMethodToken(getFlowData().getPaymentsMethodToCheck().getToken());

            // No exception handler is passed for the removal.
            PaymentsProvider.getInstance().removeUserTokenHash(activity, new RemoveUserTokenHash(), userTokenHash,null);
        }

        // A one-time payment is sent as an order approval that wraps the confirm request; any
        // other payment is confirmed directly.
        if (getFlowData().isOneTimePayment()){
            OneTimePaymentOrderApprovalRequest otpRequest = new OneTimePaymentOrderApprovalRequest();
            // The request's amount value is replaced by the one-time amount, whatever amount the
            // caller set.
            request.getAmount().setAmount(getFlowData().getOneTimePaymentAmount().floatValue());
            request.setIsOneTimePayment(true);
            request.setPurchaseEventId(getFlowData().getPurchaseEventId());
            otpRequest.setConfirmPaymentRequest(request);
            otpRequest.setUserId(Tools.getUserId());
            otpRequest.setCouponsBatchIndex(getFlowData().getCouponBatchIndex());
            otpRequest.setOrderId(getFlowData().getOrderId());
            // Exceptions go to OrderServerExceptionIgnoreTimeOut, which reports completion after
            // its default handling.
            OrderProvider.getInstance().approveOrderOneTimePayment(activity,
                    new ApproveOneTimePayment(),otpRequest, new OrderServerExceptionIgnoreTimeOut(activity, ""));

        }
        else {
            // ConfirmPaymentRunnable handles the reply; exceptions are handled as for the one-time
            // path.
            PaymentsProvider.getInstance().confirmPayment(activity, new ConfirmPaymentRunnable(), request,
                    new OrderServerExceptionIgnoreTimeOut(activity, ""));
        }
    }

    /**
     * After a java-method hash is removed, it registers the MD5 hash stored in the flow data for
     * the same token, marked as md5.
     */
    private class RemoveUserTokenHash extends DataRunnable<Boolean> {
        @Override
        public void onRun() {
            UserTokenHash userTokenHash = new UserTokenHash();
            userTokenHash.setBusinessId(getFlowData().getBusinessId());
            userTokenHash.setChosenPaymentMethodToken(getFlowData().getPaymentsMethodToCheck().getToken());
            // The token and hash are read when the removal reply arrives, so they reflect the flow
            // data at that moment.
            userTokenHash.setHashMethod("md5");
            userTokenHash.setUserId(Tools.getUserId());
            userTokenHash.setHash(getFlowData().getMD5Hash());

            PaymentsProvider.getInstance().addUserTokenHash(activity, new AddUserTokenHashResult(), userTokenHash,
                    null);
        }

        @Override
        public void onRunNull() {

        }

        /**
         * The result of re-registering the hash is ignored.
         */
        class AddUserTokenHashResult extends DataRunnable<Boolean> {
            @Override
            public void onRun() {
            }

            @Override
            public void onRunNull() {

            }
        }
    }

    /**
     * Server error handler for the confirm paths that also reports completion to the caller after
     * the parent's handling.
     */
    class OrderServerExceptionIgnoreTimeOut extends ServerExceptionIgnoreTimeOut{
        public OrderServerExceptionIgnoreTimeOut(AppCompatActivity activity, String caller) {
            super(activity, caller);
        }

        @Override
        public void onRun() {
            // The parent's handling runs first; then the flow is reported complete, even though
            // the request ended with an exception.
            super.onRun();
            if (actions!=null){
                actions.onPaymentComplete();
            }
        }
    }

    /**
     * Handles the confirm-payment reply for card loads and new cards.
     */
    class ConfirmPaymentRunnable extends DataRunnable<ConfirmPaymentResponse> {
        @Override
        public void onRun() {
            Tools.Log(TAG, "Got response");
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            // Only an explicit true counts as confirmed; null or false shows the not-approved
            // dialog.
            if ((getData().getWasConfirmed() != null) && (getData().getWasConfirmed())) {
                if (actions!=null) {
                    actions.onPaymentComplete();
                }

            }
            else {
                // The dialog is shown first and its cancel listener attached afterwards;
                // cancelling restarts the whole flow through show() with the same flow data, view,
                // activity and actions.
                WLDialog d = new WLDialog(getActivity(), R.style.PauseDialog);
                d.setTitle(R.string.payment_error_title);
                d.setMessage(R.string.payment_was_not_approve);
                d.setCancelable(true);
                d.setCanceledOnTouchOutside(true);
                d.show();
                // Restarting reloads the card and payment methods, which rebuilds the form and its
                // button bindings.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        show(getFlowData(), getView(),
                                (BaseActivityAnalytics)getActivity(), getActions());
                    }
                });
            }
        }

        private CreditCardActions getActions() {
            return actions;
        }

        private AppCompatActivity getActivity() {
            return activity;
        }
        /**
         * A missing reply shows the not-approved title only, and cancelling leaves the screen.
         */
        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            Tools.Log(TAG, "Failed to Got response");
            WLDialog d = new WLDialog(getActivity(), R.style.PauseDialog);
            d.setTitle(R.string.payment_was_not_approve);
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.show();

            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Handles the order approval reply for one-time payments.
     */
    class ApproveOneTimePayment extends DataRunnable<OrderApprovalResult> {
        @Override
        public void onRun() {
            Tools.Log(TAG,"Got response");
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            // The order id is queued for status display before the result is checked, so it is
            // queued even when approval fails.
            AppWrapper.getAppWrapper().addOrderIdToShowStatus(getFlowData().getOrderId());
            // Completion is reported only for status 1 with a transaction id; status 1 without one
            // closes the loading dialog and does nothing more.
            if (getData().getStatus()==1){
                if ((getData().getTransactionId()!=null)) {
                    if (actions!=null) {
                        actions.onPaymentComplete();
                    }

                }
            }
            else {
                // Any other status shows the server's message, but only when it is non-empty;
                // otherwise nothing is shown.
                if (!Tools.isStringEmpty(getData().getMessage())) {
                    WLDialog warningDialog =new WLDialog(activity, R.style.PauseDialog);
                    warningDialog.setTitle("Oops ...");
                    warningDialog.setMessage(getData().getMessage());
                    warningDialog.show();
                }
            }
        }

        private CreditCardActions getActions() {
            return actions;
        }

        private AppCompatActivity getActivity() {
            return activity;
        }
        @Override
        public void onRunNull() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            Tools.Log(TAG,"Failed to Got response");
            WLDialog d = new WLDialog(getActivity(), R.style.PauseDialog);
            d.setTitle(R.string.payment_was_not_approve);
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.show();

            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });

        }
    }

    /**
     * Error handler for the steps that open the payment session: it closes the loading dialog and
     * leaves the screen.
     */
    class ConfirmPaymentExceptionRunnable extends DefaultServerExceptionRunnable {
        public ConfirmPaymentExceptionRunnable(AppCompatActivity activity, Dialog dialog,
                                               boolean showNoConnectionPopup, String caller) {
            super(activity, dialog, showNoConnectionPopup, caller);
        }

        @Override
        public void onRun() {
            FullScreenDialogLoading.getInstance(activity, "").cancel();
            // Both construction sites in this class pass false for the popup flag, so from them
            // only the loading cancel and the back navigation run.
            if ((activity != null) && (showNoConnectionPopup)) {
                NoConnectionPopup.getInstance().showNoConnectionPopup(activity, TAG+" "+ caller);
            }
            onBackPressed();
        }
    }

    /**
     * Formats the expiry field as MM/YY while the user types, filling missing digits with M and Y
     * placeholders.
     */
    static class MyTextWatcher implements TextWatcher {

        private String current = "";
        private String mmyy = "MMYY";
        private Calendar cal = Calendar.getInstance();
        private EditTextFont et;
        /**
         * One static instance serves every expiry field; getInstance points it at the current
         * field, and current carries over between uses.
         */
        private static MyTextWatcher instance = null;

        protected MyTextWatcher(EditTextFont expEt) {
            et = expEt;

        }

        /**
         * Creates the instance on first use; later calls reuse it and switch its target field.
         */
        public static TextWatcher getInstance(EditTextFont valid){
            if (instance==null){
                instance =new MyTextWatcher(valid);
            }
            instance.setEt(valid);
            return instance;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Setting the field's text below triggers this method again; because current already
            // equals the new text, that nested call does nothing.
            if(!s.toString().equals(current)){

                // Only digits count; slashes and placeholder letters are dropped.
                String clean = s.toString().replaceAll("[^\\d]", "");
                String cleanC = current.replaceAll("[^\\d]", "");

                int cl = clean.length();
                // The caret goes after the last digit, plus one past the slash once there are two
                // or more digits. For example, 12 gives position 3, just after 12/.
                int sel = cl;
                if (cl >= 2) {
                    sel++;
                }
                // If the digits did not change, for example when the user deleted the slash or a
                // placeholder, the caret moves back one.
                if (clean.equals(cleanC)) sel--;

                // Fewer than 4 digits are padded from MMYY. For example, 1 becomes 1MYY, shown as
                // 1M/YY, and no digits become MM/YY.
                if (clean.length() < 4){
                    clean = clean + mmyy.substring(clean.length());
                }

                else{

                    // Only the first four digits are used, so 12345 becomes 12/34.
                    int mon  = Integer.parseInt(clean.substring(0,2));
                    int year = Integer.parseInt(clean.substring(2,4));

                    // Months above 12 are capped. For example, 1329 becomes 12/29.
                    if(mon > 12) mon = 12;
                    cal.set(Calendar.MONTH, mon-1);
                    year += 2000;
                    cal.set(Calendar.YEAR, year);

                    clean = String.format("%02d%02d",mon, year-2000);
                }

                // Inserts the slash between the month and year pairs.
                clean = String.format("%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4));

                // Clamped at 0, because the decrement above can make it −1 when there are no
                // digits.
                sel = sel < 0 ? 0 : sel;
                // current must be updated before setText, so the nested onTextChanged call sees
                // equal text and stops.
                current = clean;
                et.setText(current);
                et.setSelection(sel < current.length() ? sel : current.length());

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        public void setEt(EditTextFont et) {
            this.et = et;
        }
    }

    /**
     * Checks the card number against the prefixes the server refuses, clearing the field and
     * warning the user when one matches.
     */
    class varifyCard implements TextWatcher{
        /**
         * One dialog per watcher, created when the watcher is constructed, so the activity must
         * already be set.
         */
        WLDialog dialog =new WLDialog(activity, R.style.PauseDialog);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        /**
         * Runs only when the payment methods reply lists at least one refused prefix.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if ((getFlowData().getPaymentsMethodsResponse()!=null) &&
                    (getFlowData().getPaymentsMethodsResponse().getUnacceptedCardPrefixes()!=null)&&
                    (getFlowData().getPaymentsMethodsResponse().getUnacceptedCardPrefixes().size()>0)){
                for ( String str : getFlowData().getPaymentsMethodsResponse().getUnacceptedCardPrefixes()){
                    // The prefix is compared with the raw field text; for example, a refused
                    // prefix 34 matches a number typed as 3412….
                    if (s.toString().startsWith(str)) {
                        if (!dialog.isShowing()){
                            // The isShowing test keeps a second match, or the nested change from
                            // clearing, from opening the dialog again.
                            s.clear();
                            dialog.setTitle(R.string.error_title);
                            dialog.setMessage(R.string.error_creditcard);
                            dialog.show();
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset, as 32 lowercase hex
     * characters.
     */
    public static final String md5(final String s) {

        try {

            // Create MD5 Hash

            MessageDigest digest = java.security.MessageDigest

                    .getInstance("MD5");

            // getBytes uses the platform default charset, so the same code and token must be
            // hashed with the same charset on every call.
            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();

            // Create Hex String

            String h = new BigInteger(1, messageDigest).toString(16);

            // BigInteger drops leading zero bytes, so zeros are prepended to reach 32 characters.
            // For example, a digest starting 0x0a gives 31 characters and gains one 0.
            while (h.length() < 32) {

                h = "0" + h;

            }

            return h;

        }

        catch (NoSuchAlgorithmException e) {

        }

        // Reached only when MD5 is unavailable; callers then get null.
        return null;

    }

    /**
     * Entry point of the flow; ConfirmPaymentRunnable and onRequestPermissionsResult also call it
     * to restart. It stores the collaborators, resets save-me, shows loading and requests the open
     * charge card instance, then draws the disabled form at once.
     */
    public void show(CreditCardFlowData flowData, View view, BaseActivityAnalytics activity,
                     CreditCardActions actions) {
        setFlowData(flowData);
        setView(view);
        setActivity(activity);
        setActions(actions);
        // Each run starts with save-me off, so a restart does not keep an earlier choice.
        getFlowData().setSaveMe(false);
        FullScreenDialogLoading.getInstance(activity, getClass().getSimpleName()).show();
        // A business id on the flow data selects the card instance for that business; otherwise
        // the default request is used.
        if (getFlowData().getBusinessId()!=null){
            CardProvider.getInstance().getOpenChargeCardInstance(getFlowData().getBusinessId(), activity, new LoadCard(),
                    new DefaultServerExceptionRunnable(activity, null, false,
                            CreditCardViewLogic.class.getSimpleName()));
        }
        else {
            CardProvider.getInstance().getOpenChargeCardInstance(activity, new LoadCard(),
                    new DefaultServerExceptionRunnable(activity, null, false,
                            CreditCardViewLogic.class.getSimpleName()));
        }

        // The form is drawn immediately with fields disabled; LoadCard and the steps after it
        // enable them once the server replies.
        onLayoutInit(false);
    }

    private void setActions(CreditCardActions actions) {
        this.actions = actions;
    }

    private void setActivity(BaseActivityAnalytics activity) {
        this.activity = activity;
    }


    /**
     * Hides the footer and the settings and back controls in the header while this screen is
     * shown.
     */
    public void onAppear() {
        GuiUtils.HideFooter(activity);
        GuiUtils.HideSettingsAndBack(activity, R.id.header_ref);
    }


    /**
     * Clears the permission-denied flag before handing the back event to the caller.
     */
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        getFlowData().setPermissionDeny(false);
        if (actions!=null) {
            actions.onBackPressed();
        }
    }

    /**
     * Only the read-phone-state request is handled; other request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            case PermissionsManager.PERMISSION_READ_PHONE_STATE_CODE : {
                PermissionDialogST.getInstance().hidePermissionDialog(requestCode, activity);
                // An empty result array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getFlowData().setPermissionDeny(false);
                } else {
                    getFlowData().setPermissionDeny(true);
                }
                // Restarts the flow with the same collaborators whatever the user chose; only the
                // recorded permission flag differs.
                show(getFlowData(), getView(), activity, actions);
                return;
            }
        }
    }
}
