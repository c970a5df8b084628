/*
 * Takes a push-notification identifier as data and saves each approval flag to the app
 * preferences, counting null as approved. It then fills the identifier with the current business
 * and user ids, the resolved flags and os "android", and sends it to the server through
 * UserProvider with a default error handler. A null payload does nothing.
 */
package com.evdeto.data;

import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.PushNotificationIdentifier;
import com.evdeto.provider.UserProvider;
import com.evdeto.whitelabel.R;

public class GetPushSettingsRunnable extends DataRunnable<PushNotificationIdentifier> {

    private AppCompatActivity context;

    public GetPushSettingsRunnable(AppCompatActivity context) {
        this.context = context;
    }

    @Override
    public void onRun() {
        PushNotificationIdentifier pni = getData();

        // Both null tests read the same getter, so this reduces to: null gives true, otherwise the
        // stored value; for example, null becomes true and false stays false.
        boolean buy = (pni.getIsApprovedPushNotificationsForPurchase() == null ? true
                : (pni.getIsApprovedPushNotificationsForPurchase() == null ? true : pni
                        .getIsApprovedPushNotificationsForPurchase()));

        boolean news = (pni.getIsApprovedPushNotificationsForNews() == null ? true
                : (pni.getIsApprovedPushNotificationsForNews() == null ? true : pni
                        .getIsApprovedPushNotificationsForNews()));

        AppPreferences.setBoolean(context, R.string.pref_user_buy_notification, buy);

        AppPreferences.setBoolean(context, R.string.pref_user_news_notification, news);
        pni.setBusinessId(Tools.getBusinessId());
        pni.setUserId(Tools.getUserId());
        pni.setIsApprovedPushNotificationsForNews(news);
        pni.setIsApprovedPushNotificationsForPurchase(buy);
        pni.setOs("android");

        UserProvider.getInstance().addUserPushNotificationIdentifier(context, null, pni,
                new DefaultServerExceptionRunnable(context, null, false, "GetPushSettingsRunnable"));
    }

    @Override
    public void onRunNull() {

    }
}
