/*
 * Shows the phone-number entry step of login and sends the entered number to UserProvider to start
 * SMS verification. show fills the texts first, then wires the listeners, and skips straight to
 * the next view when a stored preference says an SMS was already sent. A tap on the login button
 * checks the length and legality of the number, asks for confirmation in a dialog, and on approval
 * saves the number and calls addNewUser with a callback. That callback closes the progress dialog
 * and either marks the SMS phase in preferences and advances the container or shows the
 * no-connection popup. Back must be pressed twice within the base class's interval to close the
 * activity.
 */
package com.evdeto.views.login;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.LoginFlowData;
import com.evdeto.dialog.ProgressDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.provider.UserProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class LoginPhoneNumberView extends BaseView<LoginFlowData> {
	private static String TAG = LoginPhoneNumberView.class
			.getSimpleName();

	/**
	 * Picks the layout from the design flags in priority order tabs, then NewDesign, then the
	 * minimal layout.
	 */
	public LoginPhoneNumberView(BaseFlipperView<LoginFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);

		if (context.getResources().getBoolean(R.bool.UseTabsDesign)) {
			init(R.layout.login_phase1_tabs);
		} else if (context.getResources().getBoolean(R.bool.NewDesign)) {
			init(R.layout.login_phase1_new);
		} else {
			init(R.layout.login_phase1_min);
		}
	}

	@Override
	public void onAppear() {
		super.onAppear();

		GuiUtils.hideKeyboard(getContext());
		
		if (getResources().getBoolean(R.bool.UseTabsDesign)) {
			GuiUtils.hideHeader(getContext(), R.id.login_header);
			GuiUtils.hideHeaderIcon(getContext(), R.id.login_header);
		} else {
			GuiUtils.showHeader(getContext(), R.id.login_header);			
		}
		
		GuiUtils.HideSettingsAndBack(getContext(), R.id.login_header);

		// Checked apart from the design flags, so it can hide the header icon in any layout.
		if (getCurrent().getResources().getBoolean(R.bool.HideHeaderIconOnCard)) {
			GuiUtils.hideHeaderIcon(getContext(), R.id.login_header);
		}
	}

	/**
	 * Runs after onLayoutInit and attaches listeners to the views of the layout chosen in the
	 * constructor.
	 */
	public void onLayoutReady() {

		RelativeLayout rl = (RelativeLayout) getCurrent();
		RelativeLayout rlButton = (RelativeLayout) rl
				.findViewById(R.id.login_button);
		rlButton.setActivated(true);
		rlButton.setOnClickListener(new InsertPhoneClick());
		
		// A tap on the disclaimer text ends this step through the container's finishWork, the same
		// as a finished login.
		rl.findViewById(R.id.login_tv_disclaimer_text).setOnClickListener(new TOUClick());
		
		((TextView) rl
				.findViewById(R.id.login_tv_disclaimer_text))
				.setText(Html.fromHtml(getCurrent().getResources().getString(
						R.string.disclaimer_text)));
		
		((TextView) rl
				.findViewById(R.id.login_tv_disclaimer_text))
				.setTextColor(getCurrent().getResources().getColor(
						R.color.LoginDisclaimerText));

		GuiUtils.HideSettingsAndBack(getContext(), R.id.login_header);

		if (getContext().getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeaderBG(getContext(), R.id.login_header);
		}
		
		final EditText etNumber = (EditText) rl.findViewById(R.id.login_et_number);

		// An empty field uses the MenuTitle style and any typed text switches to Title, so
		// clearing the field restores the first look.
		etNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				etNumber.setCursorVisible(true);
				
				if (s.length() == 0)
				{
					etNumber.setTextAppearance(getContext(), R.style.MenuTitle);
				} else 
				{
					etNumber.setTextAppearance(getContext(), R.style.Title);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		
		// The cursor is shown only while the field has focus, though typing also turns it back on.
		etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            	if (hasFocus)
                {
                	etNumber.setCursorVisible(true);
                } else {
                	etNumber.setCursorVisible(false);
                }
            }
        });
	}

	public void onLayoutInit() {
		RelativeLayout rl = (RelativeLayout) getCurrent();
		TextView tvTitle = (TextView) rl.findViewById(R.id.login_title)
				.findViewById(R.id.title_tv_text);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getCurrent().getResources().getString(R.string.welcome));
		tvTitle.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginTitleText));
		rl.findViewById(R.id.login_title).findViewById(R.id.title_view_right)
				.setBackgroundColor(
						getCurrent().getResources().getColor(
								R.color.LoginTitleLine));
		rl.findViewById(R.id.login_title).findViewById(R.id.title_view_left)
				.setBackgroundColor(
						getCurrent().getResources().getColor(
								R.color.LoginTitleLine));

		TextView tvButton = (TextView) rl.findViewById(R.id.login_button)
				.findViewById(R.id.button_line1_tv_title);

		TextView tvDesc = (TextView) (TextView) rl
				.findViewById(R.id.login_tv_helper_text);

		// The product name fills the placeholder in the enter_phone_number string.
		tvDesc.setText(String.format(getCurrent().getResources().getString(
				R.string.enter_phone_number), getCurrent().getResources()
				.getString(R.string.product_name)));
		tvDesc.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginExplainText));

		tvButton.setText(getCurrent().getResources().getString(
				R.string.login_button));
		tvButton.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginButtonText));

		// Hides the settings button in the activity-level header, not inside this view's layout.
		getContext().findViewById(R.id.login_header)
				.findViewById(R.id.header_ib_set).setVisibility(View.INVISIBLE);
	}

	/**
	 * Order matters: flow data is set, then texts, then listeners, and only then may the view jump
	 * forward.
	 */
	@Override
	public void show(LoginFlowData data) {
		super.show(data);
		setFlowData(data);
		onLayoutInit();
		onLayoutReady();

		boolean isSmsSended = AppPreferences.getBoolean(getContext(),
				R.string.pref_login_phase);

		Tools.Log(TAG, "isSmsSended:" + isSmsSended);

		// A stored login phase means an SMS was already requested, so the saved phone number is
		// restored and the user goes straight to the next view.
		if (isSmsSended == true) {
			this.getFlowData().setPhoneNumber(
					AppPreferences.getString(getContext(),
							R.string.pref_user_phone));
			getContainer().showNext(this.getFlowData());
		}
	}

	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		// A second press before mBackPressed plus TIME_INTERVAL has passed finishes the activity;
		// otherwise a toast appears and the time of this press becomes the new reference.
		if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
			getContext().finish();

		} else {
			Toast.makeText(AppWrapper.getAppWrapper(),
					"Press back again to leave", Toast.LENGTH_SHORT).show();

			mBackPressed = System.currentTimeMillis();
		}
	}

	class InsertPhoneClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			getContext()
					.analyticsEvent("Login-LoginView", "Login", "LoginView",
							"Sign In Pressed", 0L);
			EditText etNumber = (EditText) getCurrent().findViewById(
					R.id.login_et_number);

			String numberString = etNumber.getText().toString();

			// Under six characters nothing is sent and the keyboard is reopened for more input.
			if (numberString.length() < 6) {
				GuiUtils.showKeyboard(getContext(), etNumber);
			} else {
				GuiUtils.hideKeyboard(getContext());

				// An illegal number gets no dialog; only the length is logged.
				if (GuiUtils.CheckNumberIsLegal(numberString)) {
					WLDialog d = new WLDialog(getContext(),
							R.style.PauseDialog);

					d.setTitle("");
					// Shows the number split after three digits, so 0541234567 appears as
					// 054-1234567.
					d.setMessage(String.format(getContext().getResources()
							.getString(R.string.login_phone_number_validation),
							numberString.substring(0, 3) + "-"
									+ numberString.substring(3, numberString.length())));
					// Approval sends the number and closes the dialog; refusal only closes it.
					d.setButton(DialogInterface.BUTTON_POSITIVE,
							R.string.ok,
									new PositiveClickListener(numberString,d));
					d.setButton(
									DialogInterface.BUTTON_NEGATIVE,
									R.string.no, new NegativeClickListener(d));
					
					d.show();

					Tools.Log("GuiUtils", "Number is legal");
				}

				Tools.Log("GuiUtils", numberString + " lenght:"
						+ numberString.length());
			}
		}

		class PositiveClickListener implements View.OnClickListener
		{
			private String number = null;
			private WLDialog dialog = null;
			
			public PositiveClickListener(String number,WLDialog dialog)
			{
				this.number = number;
				this.dialog = dialog;
			}
			
			@Override
			public void onClick(View v) {
				getContext().analyticsEvent(
						"Login-SMSCodeApprovalView", "Login",
						"SMSCodeApprovalView", "Sign In Pressed", 0L);
				sendSMSAuthToPhone(number);
				dialog.cancel();
			}
			
			
		}
		
		/**
		 * The progress dialog cannot be cancelled by the user, so it stays until the
		 * NewUserRunnable callback closes it. The number is saved to flow data and preferences
		 * before the request.
		 */
		public void sendSMSAuthToPhone(String numberString)
		{
			ProgressDialogLoading d = new ProgressDialogLoading(getContext());

			d.setTitle("");
			d.setMessage(getCurrent().getResources().getString(
					R.string.connect));
			d.setCancelable(false);
			
			d.show();

			getFlowData().setPhoneNumber(numberString);
			AppPreferences.setString(getContext(), R.string.pref_user_phone,
					numberString);
			UserProvider.getInstance().addNewUser(getContext(),
					new NewUserRunnable(d), numberString);
		}
		
		class NegativeClickListener implements View.OnClickListener
		{
			private WLDialog dialog = null;
			
			public NegativeClickListener(WLDialog dialog)
			{
				this.dialog = dialog;
			}
			
			@Override
			public void onClick(View v) {
				getContext().analyticsEvent(
						"Login-SMSCodeApprovalView", "Login",
						"SMSCodeApprovalView", "BACK Button Pressed", 0L);
				dialog.cancel();
			}
			
			
		}
		
		class NewUserRunnable extends DataRunnable<Boolean> {
			private ProgressDialogLoading dialog = null;

			public NewUserRunnable(ProgressDialogLoading dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onRun() {
				// Only a non-null Boolean TRUE counts as success; a null or FALSE result is
				// treated like a failed connection.
				boolean res = (getData() != null && (Boolean) getData()) ? true
						: false;

				dialog.cancel();
				Tools.Log(TAG, "onRun res:" + res);

				// Setting the login phase lets a later show skip this step and go straight to
				// verification.
				if (res) {
					AppPreferences.setBoolean(LoginPhoneNumberView.this.getContext(),
							R.string.pref_login_phase, true);
					getContainer().showNext(getFlowData());
				} else {
					NoConnectionPopup.getInstance().showNoConnectionPopup(
							LoginPhoneNumberView.this.getContext(), TAG);
				}
			}

			@Override
			public void onRunNull() {
				dialog.cancel();
				NoConnectionPopup.getInstance().showNoConnectionPopup(
						LoginPhoneNumberView.this.getContext(), TAG);
			}
		}
	}	
	
	/**
	 * Handles taps on the disclaimer text by ending the login step.
	 */
	class TOUClick implements View.OnClickListener
	{ 
		@Override
		public void onClick(View v) 
		{  
			getContainer().finishWork();
		}
	}
}
