/*
 * Shows the user's phone, email, name and birthday, read from app preferences, as rows of title
 * plus edit field, and sends changes to the server. The phone row is always read-only, the email
 * row becomes read-only once the email is approved, the birthday row once a birthday is stored,
 * and the name row always stays editable. When an editable field loses focus, its text is written
 * to preferences and UpdateUserDataToServer sends the stored values, and a successful update
 * reloads the user through UpdateUserRunnable. onBackPressed saves all three fields and sends once
 * more, reading the field references that onCreate sets.
 */
package com.evdeto.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.UserRunnable;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.provider.UserProvider;

public class SettingsPersonalInfoActivity extends BaseActivityAnalytics
{
	/**
	 * These three field references are set in onCreate and read by onBackPressed, which takes its
	 * values from them.
	 */
	private EditText etEmail = null;
	private EditText etName = null;
	private EditText etBirthday = null;

	/**
	 * Row click handler that focuses the row's edit field and opens the keyboard, so tapping
	 * anywhere on the row, its title included, starts editing. It is attached only to rows left
	 * editable.
	 */
	class TitleToEditClick implements View.OnClickListener
	{

		private EditText toEdit;

		public TitleToEditClick(EditText toEdit)
		{
			super();
			this.toEdit = toEdit;
		}

		public void onClick(View v)
		{
			toEdit.requestFocus();
			GuiUtils.showKeyboard(SettingsPersonalInfoActivity.this, toEdit);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tools.setLanguageNoReset(SettingsPersonalInfoActivity.this);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_info);
		EditText et = null;
		TextView tv = null;
		View rl = null;

		rl = findViewById(R.id.settings_main_title);
		tv = (TextView) rl.findViewById(R.id.title_tv_text);
		tv.setText(getResources().getString(R.string.settings_personal_info_title));
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(getResources().getColor(R.color.SettingsTitleText));
		// phone
		rl = findViewById(R.id.info_phone);
		// The phone row loads its value from preferences and turns off clicking and focus, so it
		// can't be edited, has no focus listener and is never part of the update sent to the
		// server.
		et = (EditText) rl.findViewById(R.id.settings_iten_et_details);
		tv = (TextView) rl.findViewById(R.id.settings_iten_tv_title);
		tv.setText(getResources().getString(R.string.set_pi_phone));
		tv.setTextColor(getResources().getColor(R.color.SettingsItemText));
		et.setText(AppPreferences.getString(this, R.string.pref_user_phone));
		et.setClickable(false);
		et.setCursorVisible(false);
		et.setFocusable(false);
		et.setFocusableInTouchMode(false);
		// email
		rl = findViewById(R.id.info_email);
		etEmail = et = (EditText) rl.findViewById(R.id.settings_iten_et_details);
		tv = (TextView) rl.findViewById(R.id.settings_iten_tv_title);
		tv.setText(getResources().getString(R.string.set_pi_email));
		tv.setTextColor(getResources().getColor(R.color.SettingsItemText));
		et.setText(AppPreferences.getString(this, R.string.pref_user_email));
		// An approved email is shown read-only. Otherwise the row gets the click handler, and
		// losing focus saves the text and sends the update.
		Boolean approvedEmail = AppPreferences.getBoolean(this, R.string.pref_user_email_isapproved);
		if (approvedEmail)
		{
			et.setClickable(false);
			et.setCursorVisible(false);
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
			et.setCursorVisible(false);
			et.setCursorVisible(true);
		}
		else
		{
			rl.setOnClickListener(new TitleToEditClick(et));
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Only loss of focus acts. Every update carries the name, email and birthday
					// held in preferences, so editing the email alone still resends the stored
					// name and birthday.
					if (hasFocus)
					{}
					else
					{

						AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_email, 
								((EditText) v).getEditableText().toString());
						UpdateUserDataToServer();

					}
				}
			});
		}
		et.clearFocus();
		// name

		rl = findViewById(R.id.info_name);
		// The name row gets the click handler and the focus listener with no condition, so it
		// stays editable whatever has been stored.
		etName = et = (EditText) rl.findViewById(R.id.settings_iten_et_details);
		tv = (TextView) rl.findViewById(R.id.settings_iten_tv_title);
		rl.setOnClickListener(new TitleToEditClick(et));

		tv.setText(getResources().getString(R.string.set_pi_name));
		tv.setTextColor(getResources().getColor(R.color.SettingsItemText));
		et.setText(AppPreferences.getString(this, R.string.pref_user_name));
		et.setCursorVisible(false);
		et.setCursorVisible(true);

		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{}
				else
				{
					AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_name, 
							((EditText) v).getEditableText().toString());
					UpdateUserDataToServer();
				}
			}
		});
		// birthday
		rl = findViewById(R.id.info_birthday);
		etBirthday = et = (EditText) rl.findViewById(R.id.settings_iten_et_details);
		tv = (TextView) rl.findViewById(R.id.settings_iten_tv_title);
		tv.setText(getResources().getString(R.string.set_pi_birthday));
		tv.setTextColor(getResources().getColor(R.color.SettingsItemText));
		String birthday = AppPreferences.getString(this, R.string.pref_user_birthday);
		// A non-empty stored birthday makes the row read-only. An empty one leaves it editable,
		// with the same save-on-focus-loss listener as the other rows.
		if (!Tools.isStringEmpty(birthday))
		{
			et.setText(birthday);
			et.setClickable(false);
			et.setCursorVisible(false);
			et.setFocusable(false);
			et.setFocusableInTouchMode(false);
			et.setCursorVisible(false);
			et.setCursorVisible(true);
		}
		else
		{
			rl.setOnClickListener(new TitleToEditClick(et));
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{

					}
					else
					{

						AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_birthday, 
								((EditText) v).getEditableText().toString());
						UpdateUserDataToServer();
					}
				}
			});
			// Focusability is switched off and then on again, which leaves the empty birthday
			// field focusable, also in touch mode.
			et.setFocusableInTouchMode(false);
			et.setFocusable(false);

			et.setFocusableInTouchMode(true);
			et.setFocusable(true);
		}
		et.clearFocus();
		GuiUtils.ShowBack(this, R.id.settings_header, R.color.Grey, android.R.color.transparent);
		// Hiding the keyboard here means the screen opens with no keyboard showing, even though
		// the name field is editable.
		GuiUtils.hideKeyboard(this);


		// The NewDesign resource picks the header style. The new style shows the header without
		// background or icon. The old one sets header_ref to header_general_height before showing
		// the header.
		if (getResources().getBoolean(R.bool.NewDesign))
		{
			GuiUtils.showHeader(this, R.id.settings_header);
			GuiUtils.hideHeaderBG(this, R.id.settings_header);
			GuiUtils.hideHeaderIcon(this, R.id.settings_header);

		}
		else
		{
			View view = (View) this.findViewById(R.id.header_ref);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			lp.height = this.getResources().getDimensionPixelSize(R.dimen.header_general_height);
			view.setLayoutParams(lp);
			GuiUtils.showHeader(this, R.id.settings_header);
		}
		analyticsEvent(
				"Settings", "Settings",
				"PersonalInfoView", "Start", 0);
	}

	/**
	 * Saves the current text of all three fields and sends one update before the activity
	 * finishes. Read-only fields still hold the text loaded in onCreate, so their stored values
	 * are written back as they were.
	 */
	@Override
	public void onBackPressed()
	{
		{
			AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_name, 
					etName.getEditableText().toString());
			AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_email, 
					etEmail.getEditableText().toString());
			AppPreferences.setString(SettingsPersonalInfoActivity.this, R.string.pref_user_birthday, 
					etBirthday.getEditableText().toString());
			UpdateUserDataToServer();
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.switcher, R.anim.switcher);
		analyticsEvent(
				"Settings", "Settings",
				"PersonalInfoView", "BACK Button Pressed", 0);
	}

	/**
	 * Logs an analytics event, then sends the user id, name, email and birthday from preferences
	 * together with the business id. The values come from preferences, not from the fields, so
	 * callers store the field text first, as each focus listener and onBackPressed do. Errors go
	 * to DefaultServerExceptionRunnable.
	 */
	private void UpdateUserDataToServer()
	{
		analyticsEvent(
				"Settings", "Settings",
				"InfoSaved", "", 0);
		UserProvider.getInstance().updateUser(
				SettingsPersonalInfoActivity.this,
				new UpdateUserRunnable(),
				AppPreferences.getString(this, R.string.pref_user_id),
				AppPreferences.getString(this, R.string.pref_user_name),
				AppPreferences.getString(this, R.string.pref_user_email),
				AppPreferences.getString(this, R.string.pref_user_birthday),
				Tools.getBusinessId(), new DefaultServerExceptionRunnable(
						this, null, false, TAG + " UpdateUserDataToServer"));
	}

	/**
	 * Callback for updateUser. onRun reloads the user with a new UserRunnable, using a separate
	 * exception handler tagged for this step, and onRunNull is left empty, so that outcome does
	 * nothing here.
	 */
	class UpdateUserRunnable extends DataRunnable<Boolean>
	{

		@Override
		public void onRun()
		{
			Tools.Log("SettingsPersonalInfoActivity", "finish update user");
			UserProvider.getInstance().loadUser(
					SettingsPersonalInfoActivity.this, new UserRunnable(),
					new DefaultServerExceptionRunnable(SettingsPersonalInfoActivity.this, null, false, TAG + " UpdateUserRunnable"));
		}

		@Override
		public void onRunNull()
		{

		}

	}
}
