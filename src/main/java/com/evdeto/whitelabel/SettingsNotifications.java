/*
 * Shows three notification toggles: purchase, news and sound alarms. init rebuilds the screen,
 * reads the three booleans from preferences into the row icons' selected state, and attaches click
 * listeners that write the opposite value and call init again. The purchase and news toggles also
 * send a PushNotificationIdentifier through UserProvider; when its addPushIdentifierRunnable
 * callback runs, it requests the user's push settings with GetPushSettingsRunnable. The purchase
 * row is hidden and gets no listener when the business configuration turns pending-purchase checks
 * off.
 */
package com.evdeto.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.GetPushSettingsRunnable;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.PushNotificationIdentifier;
import com.evdeto.provider.UserProvider;

public class SettingsNotifications extends BaseActivityAnalytics {

    boolean isHebrew = true;

    /**
     * The listeners below capture the values read in this call as finals, so each click must
     * rebuild through init; without it, a second click would write the same value again.
     */
    private void init() {
        setContentView(R.layout.settings_notification);

        View first;
        View second;
        View third;

        TextView settingNotificationFirst;
        TextView settingNotificationSecond;
        TextView settingNotificationThird;

        ImageView settingNotificationIconFirst;
        ImageView settingNotificationIconSecond;
        ImageView settingNotificationIconThird;

        // When false, the purchase row's text and icon are hidden and no listener is attached to
        // it.
        boolean useBuyNotification = AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents();

        View main = findViewById(R.id.settings_lang_main_title);
        TextView tv = (TextView) main.findViewById(R.id.title_tv_text);
        tv.setText(getResources().getString(R.string.settings_notification_title));
        tv.setVisibility(View.VISIBLE);
        tv.setTextColor(getResources().getColor(R.color.SettingsTitleText));

        // Each row reuses the language-item child ids, so its title and icon are looked up inside
        // the row view, not from the activity.
        first = findViewById(R.id.set_first);
        second = findViewById(R.id.set_second);
        third = findViewById(R.id.set_third);

        settingNotificationFirst = (TextView) first.findViewById(R.id.settings_lang_item_tv_title);
        settingNotificationSecond = (TextView) second.findViewById(R.id.settings_lang_item_tv_title);
        settingNotificationThird = (TextView) third.findViewById(R.id.settings_lang_item_tv_title);

        settingNotificationIconFirst = (ImageView) first.findViewById(R.id.settings_lang_item_cb);
        settingNotificationIconSecond = (ImageView) second.findViewById(R.id.settings_lang_item_cb);
        settingNotificationIconThird = (ImageView) third.findViewById(R.id.settings_lang_item_cb);

        // Bring data from preferences
        final boolean buyNotification = AppPreferences.getBoolean(SettingsNotifications.this, R.string.pref_user_buy_notification);
        settingNotificationIconFirst.setSelected(buyNotification);
        if(!useBuyNotification) {
            settingNotificationIconFirst.setVisibility(View.GONE);
        }

        final boolean newsNotification = AppPreferences.getBoolean(SettingsNotifications.this, R.string.pref_user_news_notification);
        settingNotificationIconSecond.setSelected(newsNotification);
        final boolean soundNotification = AppPreferences.getBoolean(SettingsNotifications.this, R.string.pref_user_sound_alarms);
        // The sound icon shows the inverse of the stored value: it is selected when
        // pref_user_sound_alarms is false.
        settingNotificationIconThird.setSelected(!soundNotification);

        // Set onClickListeners
        second.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                analyticsEvent("Settings-NotificationView", "Settings", "news notification", "", 0);
                // The preference is flipped before the server call, and init runs right away, so
                // the screen shows the new value without waiting for the response.
                AppPreferences.setBoolean(SettingsNotifications.this, R.string.pref_user_news_notification, !newsNotification);

                // Besides the business and user ids, only the news flag is set on this identifier;
                // the purchase flag is left unset.
                PushNotificationIdentifier pni = new PushNotificationIdentifier();
                pni.setBusinessId(Tools.getBusinessId());
                pni.setUserId(Tools.getUserId());
                pni.setIsApprovedPushNotificationsForNews(!newsNotification);
                UserProvider.getInstance().addUserPushNotificationIdentifier(SettingsNotifications.this,
                        new addPushIdentifierRunnable(), pni, new DefaultServerExceptionRunnable(SettingsNotifications.this, null, false, TAG + " init"));
                init();
            }
        });

        // Registered only when purchase notifications are enabled, matching the hidden row.
        if(useBuyNotification) {
            first.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    analyticsEvent("Settings-NotificationView", "Settings", "purchase notification", "", 0);
                    AppPreferences.setBoolean(SettingsNotifications.this, R.string.pref_user_buy_notification, !buyNotification);

                    PushNotificationIdentifier pni = new PushNotificationIdentifier();
                    pni.setBusinessId(Tools.getBusinessId());
                    pni.setUserId(Tools.getUserId());
                    // Same flow as the news toggle, but only the purchase flag is set.
                    pni.setIsApprovedPushNotificationsForPurchase(!buyNotification);
                    UserProvider.getInstance().addUserPushNotificationIdentifier(SettingsNotifications.this,
                            new addPushIdentifierRunnable(), pni, new DefaultServerExceptionRunnable(SettingsNotifications.this, null, false, TAG + " init"));
                    init();
                }
            });
        }

        // Sound alarms are stored locally only; no server call is made.
        third.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                analyticsEvent("Settings-NotificationView", "Settings", "sound alarms", "", 0);
                AppPreferences.setBoolean(SettingsNotifications.this, R.string.pref_user_sound_alarms, !soundNotification);
                init();
            }
        });

        settingNotificationFirst.setText(getResources().getString(R.string.set_notification_buy));
        settingNotificationFirst.setTextColor(getResources().getColor(R.color.SettingsItemText));
        // A hidden purchase row hides its title as well as its icon.
        if(!useBuyNotification) {
            settingNotificationFirst.setVisibility(View.GONE);
        }

        settingNotificationSecond.setText(getResources().getString(R.string.set_notification_news));
        settingNotificationSecond.setTextColor(getResources().getColor(R.color.SettingsItemText));

        settingNotificationThird.setText(getResources().getString(R.string.set_sound_alarms));
        settingNotificationThird.setTextColor(getResources().getColor(R.color.SettingsItemText));
        // The header setup repeats on each init because setContentView has replaced the views;
        // NewDesign picks the style as on the other settings screens.
        GuiUtils.ShowBack(this, R.id.settings_lang_header, R.color.Grey, android.R.color.transparent);
        if(getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_lang_header);
        } else {
            View v = findViewById(R.id.header_ref);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            lp.height = this.getResources().getDimensionPixelSize(R.dimen.header_general_height);
            v.setLayoutParams(lp);
            GuiUtils.showHeader(this, R.id.settings_lang_header);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguageNoReset(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
        analyticsEvent("Settings", "Settings", "NotificationView", "Start", 0);
    }

    /**
     * Callback for the identifier upload. onRun does not read the Boolean data; it follows up with
     * a fetch of the push settings for the current user and business.
     */
    class addPushIdentifierRunnable extends DataRunnable<Boolean> {

        @Override
        public void onRun()
        {
            UserProvider.getInstance().getUserPushNotificationSettings(SettingsNotifications.this, 
                    new GetPushSettingsRunnable(SettingsNotifications.this), Tools.getUserId(), Tools.getBusinessId(), new DefaultServerExceptionRunnable(SettingsNotifications.this, 
                            null, false, TAG + " addPushIdentifierRunnable"));
        }

        @Override
        public void onRunNull()
        {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.switcher, R.anim.switcher);
        analyticsEvent("Settings", "Settings", "NotificationView", "BACK Button Pressed", 0);
    }
}
