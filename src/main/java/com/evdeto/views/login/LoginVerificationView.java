/*
 * Runs the screen where the user enters a verification code for the phone number in the login flow
 * data. show() stores the flow data, then fills in the title and button and wires the code field's
 * cursor and text style. A tap on the button checks that the code is 5 characters long, shows a
 * progress dialog and sends the phone number and code through UserProvider with a
 * CodeVerificationRunnable callback. That callback closes the dialog and does one of two things.
 * With a non-empty user id it saves the login preferences, opens the home or main activity and
 * finishes the container; otherwise it shows an error dialog.
 */
package com.evdeto.views.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.LoginFlowData;
import com.evdeto.dialog.ProgressDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.model.payments.ApproveNewUserCodeResponse;
import com.evdeto.provider.UserProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

/**
 * Verification step of the login flow, shown inside a BaseFlipperView and typed on LoginFlowData
 * so it can read the phone number and record the entered code.
 */
public class LoginVerificationView extends BaseView<LoginFlowData> {
    /**
     * Log tag used by the click handler when it logs the entered code and its length.
     */
    private static String TAG = LoginVerificationView.class.getSimpleName();
	/**
	 * Picks the layout from resource flags: UseTabsDesign wins over NewDesign, and when both are
	 * false the minimal layout is used.
	 */
	public LoginVerificationView(BaseFlipperView<LoginFlowData> father, BaseActivityAnalytics context) {
        super(father,context);
        if(context.getResources().getBoolean(R.bool.UseTabsDesign)) {
            init(R.layout.login_phase2_tabs);
        }else if(context.getResources().getBoolean(R.bool.NewDesign)) {
            init(R.layout.login_phase2_new);
        } else {
            init(R.layout.login_phase2_min);
        }

    }

    @Override
    public void show(LoginFlowData data) {
        // The flow data must be stored before the layout is wired, because the button handler
        // later reads the phone number from it. onLayoutInit runs before onLayoutReady on every
        // show.
        super.show(data);
        setFlowData(data);
        onLayoutInit();
        onLayoutReady();
    }

    @Override
    public void onAppear() {
        // With the tabs design both the header and its icon are hidden, otherwise the header is
        // shown. NewDesign also hides the header background, and HideHeaderIconOnCard hides the
        // icon under either design.
        super.onAppear();
        GuiUtils.ShowBack(getContext(), R.id.login_header,R.color.LoginBackSettings,R.color.LoginBackBG);
        GuiUtils.showKeyboard(getContext(),getCurrent().findViewById(R.id.login_et_number));
        if(getResources().getBoolean(R.bool.UseTabsDesign)) {
            GuiUtils.hideHeader(getContext(),R.id.login_header);
            GuiUtils.hideHeaderIcon(getContext(),R.id.login_header);
        }else {
            GuiUtils.showHeader(getContext(),R.id.login_header);
        }
        if(getContext().getResources().getBoolean(R.bool.NewDesign)){
            GuiUtils.hideHeaderBG(getContext(),R.id.login_header);
        }
        if(getCurrent().getResources().getBoolean(R.bool.HideHeaderIconOnCard)) {
            GuiUtils.hideHeaderIcon(getContext(),R.id.login_header);
        }
    }
    @Override
    public void onBackPressed() {
        // Clears the login-phase preference before the base class handles the back press, so the
        // flag is already false when the view is left.
        AppPreferences.setBoolean(getContext(),R.string.pref_login_phase,false);
        super.onBackPressed();
    }
    /**
     * Sets how the code field looks while the user types; this depends on the views found by the
     * layout setup.
     */
    public void onLayoutReady()
    {
        RelativeLayout rl = (RelativeLayout) getCurrent();
        final EditText etNumber = (EditText) rl.findViewById(R.id.login_et_number);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An empty field uses the MenuTitle style and any text switches to Title. For
                // example, typing "1" switches to Title and deleting it goes back to MenuTitle.
                etNumber.setCursorVisible(true);
                if(charSequence.length() == 0)
                    etNumber.setTextAppearance(getContext(), R.style.MenuTitle);
                else
                    etNumber.setTextAppearance(getContext(), R.style.Title);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The cursor shows only while the field has focus, and a click on the field shows
                // it again.
                if(hasFocus)
                    etNumber.setCursorVisible(true);
                else
                    etNumber.setCursorVisible(false);
            }
        });
        etNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNumber.setCursorVisible(true);
            }
        });

    }
    /**
     * Fills in the title, helper text and button of the current layout, attaches the code check to
     * the button and logs the start of this step to analytics.
     */
    public void onLayoutInit() {

        RelativeLayout rl = (RelativeLayout) getCurrent();


        final EditText etNumber = (EditText) rl.findViewById(R.id.login_et_number);
        GuiUtils.showKeyboard(getContext(),etNumber);
        TextView tvTitle = (TextView) rl.findViewById(R.id.login_title).findViewById(R.id.title_tv_text);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getContext().getResources().getString(R.string.verification_title));
        tvTitle.setTextColor(getContext().getResources().getColor(R.color.LoginTitleText));
        // Only the new design colors the lines on both sides of the title.
        if(getContext().getResources().getBoolean(R.bool.NewDesign)){
            rl.findViewById(R.id.login_title).findViewById(R.id.title_view_right)
                    .setBackgroundColor(getCurrent().getResources().getColor(R.color.LoginTitleLine));
            rl.findViewById(R.id.login_title).findViewById(R.id.title_view_left)
                    .setBackgroundColor(getCurrent().getResources().getColor(R.color.LoginTitleLine));
        }

        TextView tvButton = (TextView) rl.findViewById(R.id.login_button).findViewById(R.id.button_line1_tv_title);
        rl.findViewById(R.id.login_button).setActivated(true);

        TextView tvHelperText = (TextView) rl.findViewById(R.id.login_tv_helper_text);
        tvHelperText.setTextColor(getCurrent().getResources().getColor(R.color.LoginExplainText));
        tvButton.setText(getContext().getResources().getString(R.string.apply_button));
        tvButton.setTextColor(getContext().getResources().getColor(R.color.LoginButtonText));
        RelativeLayout rlButton = (RelativeLayout) rl.findViewById(R.id.login_button);
        // The handler keeps the same EditText that this method found, so it reads whatever the
        // user has typed at the moment of the tap.
        rlButton.setOnClickListener(new CodeEnterdClick(etNumber));

        getContext().analyticsEvent("Login", "Login", "SMSView", "Start", 0L);
    }
    /**
     * Button handler that checks the typed code and starts the server approval; its nested
     * runnables handle the reply.
     */
    class CodeEnterdClick implements View.OnClickListener{
        EditText etNumber = null;

        public CodeEnterdClick(EditText etNumber) {
            this.etNumber = etNumber;
        }

        @Override
        public void onClick(View view) {

            // The length check counts every character, spaces included: "12345" passes, while
            // "1234" or "123456" gets the error dialog and no request is sent.
            String numberString = etNumber.getText().toString();
            Tools.Log(TAG,numberString + " lenght:" + numberString.length());
            // verification codes are exactly 5 characters long
            if(numberString.length() == 5) {
                GuiUtils.showKeyboard(getContext());
                ProgressDialogLoading progressDialog = new ProgressDialogLoading(getContext());
                progressDialog.setTitle("");
                progressDialog.setMessage(getContext().getResources().getString(R.string.login_validation));
                // The dialog cannot be cancelled by the user; the callback's pd.cancel() closes it
                // once the approval reply arrives.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The code is written into the flow data right after the request is started,
                // whatever its result turns out to be.
                UserProvider.getInstance().approveNewUsersCodeWithResponse(getContext(), new CodeVerificationRunnable(progressDialog),
                        getFlowData().getPhoneNumber(), numberString);
                getFlowData().setVerificationCode(numberString);
            } else {
                WLDialog dialog = new WLDialog(getContext(),R.style.PauseDialog);
                dialog.setTitle(R.string.login_error_code_title);
                dialog.setMessage(R.string.login_error_code_message);
                dialog.show();
            }
        }

        /**
         * Callback for a reply that carries only a user id string, with the same success and error
         * handling as CodeVerificationRunnable but without a session id or configuration load.
         */
        class CodeVerificationRunnableOld extends DataRunnable<String> {
            private ProgressDialogLoading pd = null;
            public CodeVerificationRunnableOld(ProgressDialogLoading pd) {
                this.pd = pd;
            }

            @Override
            public void run() {
                // run and onRunNull both go to onRun, so an empty reply ends up at the same user
                // id check.
                onRun();
            }

            @Override
            public void onRun() {
                pd.cancel();
                String  userId = getData();
                if(!Tools.isStringEmpty(userId))
                {
                    AppPreferences.setString(getContext(),R.string.pref_user_id,userId);
                    AppPreferences.setBoolean(getContext(),R.string.pref_user_registered,true);
                    if(getResources().getBoolean(R.bool.UseHomeActivity)) {
                        getContext().startActivity(new Intent(getContext(),	HomeActivity.class));
                    }else {
                        getContext().startActivity(new Intent(getContext(),	MainActivity.class));
                    }
                    getContext().overridePendingTransition(R.anim.switcher,R.anim.switcher);
                    getContainer().finish();
                }
                else {
                    WLDialog dialog = new WLDialog(getContext(),R.style.PauseDialog);
                    dialog.setTitle(R.string.login_error_code_title);
                    dialog.setMessage(R.string.login_error_code_message);
                    dialog.show();
                }
            }

            @Override
            public void onRunNull() {
                onRun();
            }
        }
	
        /**
         * Callback for the approval reply object. It reads the user id and the session value from
         * the reply.
         */
        class CodeVerificationRunnable extends DataRunnable<ApproveNewUserCodeResponse> {
            private ProgressDialogLoading pd = null;
            public CodeVerificationRunnable(ProgressDialogLoading pd) {
                this.pd = pd;
            }

            @Override
            public void run() {
                onRun();
            }

            @Override
            public void onRun() {
                // The progress dialog is closed first so that it is gone in both the success and
                // the error case.
                pd.cancel();
                String  userId = null;
                // A null reply leaves userId null instead of throwing, and the user id check below
                // then decides the outcome.
                if(getData() != null) {
                    userId = getData().getUserId();
                }
                if(!Tools.isStringEmpty(userId))
                {
                    // On success the business configuration is loaded, then the user id, the
                    // registered flag and the session id from getSecretGUID are saved.
                    AppWrapper.getAppWrapper().loadBusinessAppConfiguration();
                    AppPreferences.setString(getContext(),R.string.pref_user_id,userId);
                    AppPreferences.setBoolean(getContext(),R.string.pref_user_registered,true);
                    AppPreferences.setString(getContext(),R.string.pref_session_id, getData().getSecretGUID());

                    // UseHomeActivity chooses whether the user lands on HomeActivity or
                    // MainActivity.
                    if(getResources().getBoolean(R.bool.UseHomeActivity)) {
                        getContext().startActivity(new Intent(getContext(),	HomeActivity.class));
                    }else {
                        getContext().startActivity(new Intent(getContext(),	MainActivity.class));
                    }
                    getContext().overridePendingTransition(R.anim.switcher,R.anim.switcher);
                    // The container is finished after the next activity starts, using the switcher
                    // animation for both directions.
                    getContainer().finish();
                }
                else {
                    // This is the same error dialog as the length check, so a rejected code and a
                    // code of the wrong length look the same to the user.
                    WLDialog dialog = new WLDialog(getContext(),R.style.PauseDialog);
                    dialog.setTitle(R.string.login_error_code_title);
                    dialog.setMessage(R.string.login_error_code_message);
                    dialog.show();
                }
            }

            @Override
            public void onRunNull() {
                onRun();
            }
        }
    }
}
