/*
 * Collects the user's phone number, email and name on the login sign-up form and registers them
 * with the server. show() fills the form's texts through onLayoutInit and wires its listeners
 * through onLayoutReady. Sign In opens a confirmation dialog, and confirming calls
 * sendSMSAuthToPhone, which stores the values and sends a User to UserProvider. NewUserRunnable
 * receives the result. On success it sets pref_login_phase and advances the container. Because
 * show() checks that flag, a user who already registered skips this form on later visits.
 */
package com.evdeto.views.login;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.evdeto.model.User;
import com.evdeto.provider.UserProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class UserDetailsView extends BaseView<LoginFlowData> {
	private static String TAG = LoginPhoneNumberView.class.getSimpleName();

	/**
	 * The layout is picked once, from UseTabsDesign. Both layouts must hold every view id looked
	 * up below, and their root must be a ScrollView, because getCurrentLL casts to one.
	 */
	public UserDetailsView(BaseFlipperView<LoginFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);
		if(getContext().getResources().getBoolean(R.bool.UseTabsDesign))
			init(R.layout.login_details_tabs);
		else
			init(R.layout.login_details);
	}

	@Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.hideKeyboard(getContext());
		// The tabs design hides the header and its icon, while the other designs show the header.
		// Settings and back are hidden in both cases.
		if (getResources().getBoolean(R.bool.UseTabsDesign)) {
			GuiUtils.hideHeader(getContext(), R.id.login_header);
			GuiUtils.hideHeaderIcon(getContext(), R.id.login_header);
		} else
			GuiUtils.showHeader(getContext(), R.id.login_header);
		GuiUtils.HideSettingsAndBack(getContext(), R.id.login_header);
		// This flag hides the header icon whatever the design, so it also applies when the header
		// is shown.
		if(getCurrent().getResources().getBoolean(R.bool.HideHeaderIconOnCard)) {
	   		GuiUtils.hideHeaderIcon(getContext(), R.id.login_header);
	   	}
	}

	/**
	 * Runs from show() right after onLayoutInit. It attaches all click, text and focus listeners
	 * to the current layout.
	 */
	public void onLayoutReady() {
		ScrollView rl = getCurrentLL();
		RelativeLayout rlButton = (RelativeLayout) rl
				.findViewById(R.id.login_button);
		rlButton.setActivated(true);
		rlButton.setOnClickListener(new InsertPhoneClick());
		// Tapping the disclaimer runs TOUClick, which hands control to the container's finishWork.
		rl.findViewById(R.id.login_tv_disclaimer_text).setOnClickListener(
				new TOUClick());
		((TextView) rl.findViewById(R.id.login_tv_disclaimer_text))
				.setText(Html.fromHtml(getCurrent().getResources().getString(
						R.string.disclaimer_text)));
		((TextView) rl.findViewById(R.id.login_tv_disclaimer_text))
				.setTextColor(getCurrent().getResources().getColor(
						R.color.LoginDisclaimerText));
		GuiUtils.HideSettingsAndBack(getContext(), R.id.login_header);
		if (getContext().getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeaderBG(getContext(), R.id.login_header);
		}
		
		final EditText etNumber = (EditText)rl.findViewById(R.id.login_et_number);
		// Each edit switches the field's style. An empty field uses MenuTitle and a non-empty one
		// uses Title, so deleting the last character reverts the field to MenuTitle.
		etNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etNumber.setCursorVisible(true);
				if(s.length()==0) {
						// setTextAppearance(int) exists only from API 23 (M). Older devices need
						// the overload that also takes a Context.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		                	etNumber.setTextAppearance(R.style.MenuTitle);
		                else 
		                	etNumber.setTextAppearance(getContext(), R.style.MenuTitle);
		            } 
				else {
	                	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	                		etNumber.setTextAppearance(R.style.Title);
	                else 
	                	etNumber.setTextAppearance(getContext(), R.style.Title);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Works together with the text watcher: typing shows the cursor, and losing focus hides it
		// again.
		etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	         public void onFocusChange(View v, boolean hasFocus) {
	             if (hasFocus) {
	            	 etNumber.setCursorVisible(true);
	             } else {
	                 etNumber.setCursorVisible(false);
	             }
	         }
		 });
		
		// Same style and cursor handling as the number field, applied to the email field.
		final EditText etEmail = (EditText)rl.findViewById(R.id.login_et_email);
		etEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etEmail.setCursorVisible(true);
				if(s.length()==0) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		                	etEmail.setTextAppearance(R.style.MenuTitle);
		                else 
		                	etEmail.setTextAppearance(getContext(), R.style.MenuTitle);
		            } 
				else {
	                	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	                		etEmail.setTextAppearance(R.style.Title);
	                else 
	                	etEmail.setTextAppearance(getContext(), R.style.Title);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	         public void onFocusChange(View v, boolean hasFocus) {
	             if (hasFocus) {
	            	 etEmail.setCursorVisible(true);
	             } else {
	                 etEmail.setCursorVisible(false);
	             }
	         }
		 });
		
		// Same style and cursor handling again, applied to the name field.
		final EditText etName = (EditText)rl.findViewById(R.id.login_et_name);
		etName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				etName.setCursorVisible(true);
				if(s.length()==0) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		                	etName.setTextAppearance(R.style.MenuTitle);
		                else 
		                	etName.setTextAppearance(getContext(), R.style.MenuTitle);
		            } 
				else {
	                	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	                		etName.setTextAppearance(R.style.Title);
	                else 
	                	etName.setTextAppearance(getContext(), R.style.Title);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	         public void onFocusChange(View v, boolean hasFocus) {
	             if (hasFocus) {
	            	 etName.setCursorVisible(true);
	             } else {
	                 etName.setCursorVisible(false);
	             }
	         }
		 });
	}

	/**
	 * Handles Sign In. It reads all three fields, validates only the phone number, and asks the
	 * user to confirm it before anything is sent.
	 */
	class InsertPhoneClick implements View.OnClickListener {
		public void onClick(View v) {
			getContext().analyticsEvent("Login-LoginView", "Login",
					"LoginView", "Sign In Pressed", 0);
			EditText etNumber = ((EditText) getCurrent().findViewById(
					R.id.login_et_number));
			EditText etEmail = ((EditText) getCurrent().findViewById(
					R.id.login_et_email));
			EditText etName = ((EditText) getCurrent().findViewById(
					R.id.login_et_name));
			String numberString = etNumber.getText().toString();
			String emailString = etEmail.getText().toString();
			String nameString = etName.getText().toString();
			// A number under 6 characters only reopens the keyboard on the number field. For
			// example, "12345" goes no further. The length check also ensures substring(0, 3)
			// below is in range.
			if (numberString.length() < 6) {
				GuiUtils.showKeyboard(getContext(), etNumber);
			} else {
				GuiUtils.hideKeyboard(getContext());
				// If CheckNumberIsLegal rejects the number, no dialog appears. The keyboard has
				// already been hidden and only the log line runs.
				if (GuiUtils.CheckNumberIsLegal(numberString)) {
					WLDialog d = new WLDialog(getContext(), R.style.PauseDialog);
					d.setTitle("");
					// The number is shown split after its third character. For example,
					// "0521234567" is displayed as "052-1234567" inside the
					// login_phone_number_validation text.
					d.setMessage(String
							.format(getContext().getResources().getString(
									R.string.login_phone_number_validation),
									numberString.substring(0, 3)
											+ "-"
											+ numberString.substring(3,
													numberString.length())));
					// Button -1 carries the confirm listener, which receives the three strings as
					// they were at this click. Button -2 only closes the dialog.
					d.setButton(-1, R.string.ok, new PositiveClickListener(
							numberString, emailString, nameString, d));
					d.setButton(-2, R.string.no, new NegativeClickListener(d));
					d.show();
					Tools.Log("GuiUtils", "Number is legal");
				}
				// This log runs for every number of 6 or more characters, legal or not.
				Tools.Log("GuiUtils", numberString + " lenght:"
						+ numberString.length());
			}
		}

		/**
		 * Keeps the values read when Sign In was pressed, so edits made while the dialog is open
		 * are not sent.
		 */
		class PositiveClickListener implements View.OnClickListener {
			private String name = null;
			private String email = null;
			private String number = null;
			private WLDialog dialog = null;

			public PositiveClickListener(String number, String email,
					String name, WLDialog dialog) {
				this.number = number;
				this.email = email;
				this.name = name;
				this.dialog = dialog;
			}

			public void onClick(View v) {
				getContext().analyticsEvent("Login-SMSCodeApprovalView",
						"Login", "SMSCodeApprovalView", "Sign In Pressed", 0);
				// The request is started before the confirmation dialog closes, so the progress
				// dialog from sendSMSAuthToPhone is already showing.
				sendSMSAuthToPhone(number, email, name);
				dialog.cancel();
			}
		}

		/**
		 * Declining only closes the dialog and leaves the form filled in for correction.
		 */
		class NegativeClickListener implements View.OnClickListener {
			private WLDialog dialog = null;

			public NegativeClickListener(WLDialog dialog) {
				this.dialog = dialog;
			}

			public void onClick(View v) {
				getContext().analyticsEvent("Login-SMSCodeApprovalView",
						"Login", "SMSCodeApprovalView", "BACK Button Pressed",
						0);
				dialog.cancel();
			}
		}

		public void sendSMSAuthToPhone(String numberString, String emailString,
				String nameString) {
			// The progress dialog cannot be cancelled, so the form cannot be submitted again while
			// the request is pending. NewUserRunnable.onRun or onRunNull closes it.
			ProgressDialogLoading d = new ProgressDialogLoading(getContext());
			d.setTitle("");
			d.setMessage(getCurrent().getResources().getString(R.string.connect));
			d.setCancelable(false);
			d.show();
			// The values go into the flow data and preferences before the request, so they stay
			// stored even if it fails. show() later reads pref_user_phone back when skipping this
			// view.
			getFlowData().setPhoneNumber(numberString);
			getFlowData().setName(nameString);
			getFlowData().setEmail(emailString);
			AppPreferences.setString(getContext(), R.string.pref_user_phone,
					numberString);
			AppPreferences.setString(getContext(), R.string.pref_user_email,
					emailString);
			AppPreferences.setString(getContext(), R.string.pref_user_name,
					nameString);
			// Besides the form values, the User carries the app_name_to_new_user resource, the
			// value from Tools.getMacAddress() and the fixed OS string "android".
			User user = new User();
			user.setPhoneNumber(numberString);
			user.setEmail(emailString);
			user.setName(nameString);
			user.setAppName(getResources().getString(
					R.string.app_name_to_new_user));
			user.setMacAddress(Tools.getMacAddress());
			user.setOs("android");
			// The result arrives in NewUserRunnable, which also owns closing the progress dialog.
			UserProvider.getInstance().addNewUser(getContext(),
					new NewUserRunnable(d), user);
		}

		/**
		 * Receives the registration result. A null result and a false result are both treated as
		 * failure.
		 */
		class NewUserRunnable extends DataRunnable<Boolean> {
			private ProgressDialogLoading dialog = null;

			public NewUserRunnable(ProgressDialogLoading dialog) {
				this.dialog = dialog;
			}

			public void onRun() {
				boolean res = false;
				if (getData() != null && getData().booleanValue()) {
					res = true;
				}
				// The progress dialog closes on both outcomes before branching.
				dialog.cancel();
				Tools.Log(TAG, "onRun res:" + res);
				if (res) {
					// Setting this flag makes the next show() on this view jump straight to the
					// following step.
					AppPreferences.setBoolean(getContext(),
							R.string.pref_login_phase, true);
					// Passes the flow data filled in by sendSMSAuthToPhone to the next view.
					getContainer().showNext(getFlowData());
				} else {
					NoConnectionPopup.getInstance().showNoConnectionPopup(
							getContext(), TAG);
				}

			}

			/**
			 * Handles a call with no result. It closes the progress dialog and shows the same
			 * no-connection popup as a failed result.
			 */
			public void onRunNull() {
				dialog.cancel();
				NoConnectionPopup.getInstance().showNoConnectionPopup(
						getContext(), TAG);
			}
		}
	}

	/**
	 * Casts the current view to ScrollView, which holds only if the inflated layout's root is a
	 * ScrollView.
	 */
	public ScrollView getCurrentLL() {
		return (ScrollView) getCurrent();
	}

	/**
	 * Sets the static texts and colours of the title, the helper line and the button. It runs
	 * before onLayoutReady on each show().
	 */
	public void onLayoutInit() {
		ScrollView rl = getCurrentLL();
		View v = rl.findViewById(R.id.login_title);
		// The title text and its two side lines are looked up inside the included login_title
		// view, not the whole form.
		TextView tvTitle = (TextView) v.findViewById(R.id.title_tv_text);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(getCurrent().getResources().getString(R.string.welcome));
		tvTitle.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginTitleText));
		v.findViewById(R.id.title_view_right).setBackgroundColor(
				getCurrent().getResources().getColor(R.color.LoginTitleLine));
		v.findViewById(R.id.title_view_left).setBackgroundColor(
				getCurrent().getResources().getColor(R.color.LoginTitleLine));
		v = rl.findViewById(R.id.login_button);
		TextView tvButton = (TextView) v.findViewById(R.id.button_line1_tv_title);
		v = rl.findViewById(R.id.login_tv_helper_text);
		TextView tvDesc = (TextView) v;
		// The product_name string is inserted into enter_phone_number through String.format, so
		// that resource needs a matching format placeholder.
		tvDesc.setText(String.format(getCurrent().getResources().getString(
				R.string.enter_phone_number), getCurrent().getResources()
				.getString(R.string.product_name)));
		tvDesc.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginExplainText));
		tvButton.setText(getCurrent().getResources().getString(
				R.string.login_button));
		tvButton.setTextColor(getCurrent().getResources().getColor(
				R.color.LoginButtonText));
		
		// Hide the settings button in the header
		getContext().findViewById(R.id.login_header).findViewById(R.id.header_ib_set).setVisibility(View.INVISIBLE);
		
	}

	@Override
	public void show(LoginFlowData data) {
		super.show(data);
		setFlowData(data);
		// The layout is filled and wired before the registration flag is checked, so it is ready
		// even when the view is skipped.
		onLayoutInit();
		onLayoutReady();
		boolean isSmsSended = AppPreferences.getBoolean(getContext(),
				R.string.pref_login_phase);
		Tools.Log(TAG, "isSmsSended:" + isSmsSended);
		// When pref_login_phase is true, the stored phone number replaces whatever the flow data
		// carried, and the container moves on without showing the form.
		if (isSmsSended) {
			getFlowData().setPhoneNumber(
					AppPreferences.getString(getContext(),
							R.string.pref_user_phone));
			getContainer().showNext(getFlowData());
		}
	}

	/**
	 * A second back press within TIME_INTERVAL of the first closes the activity. Otherwise the
	 * press only shows a toast and records its time.
	 */
	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
			getContext().finish();
		else {
			Toast.makeText(AppWrapper.getAppWrapper(),
					"Press back again to leave", Toast.LENGTH_SHORT).show();
			mBackPressed = System.currentTimeMillis();
		}
	}

	/**
	 * Tapping the disclaimer gives control back to the container's finishWork instead of opening
	 * anything here.
	 */
	class TOUClick implements View.OnClickListener {
		public void onClick(View v) {
			getContainer().finishWork();
		}
	}

}
