/*
 * Processes incoming cloud-messaging intents on the IntentService worker thread. For a data
 * message that carries a "type" extra, it reads two optional class names from the app's manifest
 * meta-data. It then obtains a NotificationHandleFactory, either the default singleton or a class
 * reached by reflection through its static getInstance, and asks it for the handle that matches
 * the type. It points that handle at an activity class and passes it the extras. Both the early
 * return on a factory failure and the normal end call GcmBroadcastReceiver.completeWakefulIntent
 * to finish the receiver's wakeful start.
 */
package com.evdeto.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.evdeto.apptools.Tools;
import com.evdeto.push.notificationhandle.INotificationHandle;
import com.evdeto.push.notificationhandle.NotificationHandleFactory;
import com.evdeto.whitelabel.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;

public class GcmIntentService extends IntentService {

    private static String TAG = GcmIntentService.class.getSimpleName();
    NotificationCompat.Builder builder;

    /**
     * Hash of a fixed string, the same expression CancelPurchaseNotificationHandle uses for its
     * id, so the two values are always equal.
     */
    public static int cancelPurchaseMessageId = "87389jfwioej409283".hashCode();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Tools.Log(TAG, "onHandleIntent");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Other message types, such as send errors or deleted-message notices, skip straight to
        // completing the wakeful intent, as do empty payloads.
        if (extras != null && !extras.isEmpty()
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  // has effect of unparcelling Bundle

            Tools.Log(TAG, "Copmpleted work @ " + SystemClock.elapsedRealtime());

            // Without a "type" extra the payload is only logged.
            if (extras.containsKey("type")) {

                String factoryClassName = null;
                String mainActivityClassName = null;

                try {
                    // If the package lookup fails, both names stay null and the defaults below
                    // apply.
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;

                    factoryClassName = bundle.getString("com.evdeto.push.notificationfactory");
                    mainActivityClassName = bundle.getString("com.evdeto.main.activity");

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                final NotificationHandleFactory factory;

                // The named class must declare a static no-argument getInstance that returns a
                // NotificationHandleFactory, which is a subclass because the base constructor is
                // protected.
                if (Tools.isStringEmpty(factoryClassName)) {
                    factory = NotificationHandleFactory.getInstance();
                } else {
                    try {

                        Class<?> cls = Class.forName(factoryClassName);

                        Method met = cls.getDeclaredMethod("getInstance");

                        if (met != null) {
                            // invoke(null) works only because getInstance is static.
                            factory = (NotificationHandleFactory) met.invoke(null);
                        } else {
                            factory = null;
                        }
                    } catch (Exception e) {
                        Tools.Log(e);
                        Tools.Log(TAG, "can't insatnce factory " + factoryClassName);
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                        return;
                    }
                }

                // An unknown type yields null from the factory, and then nothing is shown.
                INotificationHandle handle = factory.getNotificationHandleForNotificationType(extras.getString("type"), getApplicationContext(), this);

                if (handle != null) {

                    Class<?> mainActivity = MainActivity.class;

                    // A class named in the meta-data replaces MainActivity as the tap target; if
                    // it cannot be loaded, the default stays.
                    if (!Tools.isStringEmpty(mainActivityClassName)) {
                        try {
                            mainActivity = Class.forName(mainActivityClassName);
                        } catch (Exception e) {
                            Tools.Log(e);
                            mainActivity = MainActivity.class;
                        }
                    }

                    // This must be set before handleNotification, because the handles build their
                    // PendingIntent from this class.
                    handle.setActivityClassToPendingEvent(mainActivity);
                    handle.handleNotification(extras);
                }
            }

            Tools.Log(TAG, "Received: " + extras.toString());
        }

        // Must run for each delivered intent so the wakeful start made by the receiver is
        // finished.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
