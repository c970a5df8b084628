/*
 * Copies fields of the user data into app preferences: name, email, birthday, approval status, the
 * approved-email flag and phone number. Each one is written under its own preference key.
 */
package com.evdeto.data;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.model.User;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class UserRunnable extends DataRunnable<User> {
    @Override
    public void onRun() {
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_name, getData().getName());
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_email, getData().getEmail());
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_birthday, getData().getBirthday());
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_isapproved, getData().getIsApproved());
        AppPreferences.setBoolean(AppWrapper.getAppWrapper(), R.string.pref_user_email_isapproved, getData().getHasApprovedEmailAddress());
        AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_phone, getData().getPhoneNumber());

    }

    @Override
    public void onRunNull() {

    }
}
