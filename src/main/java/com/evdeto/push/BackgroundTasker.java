/*
 * Runs purchase-event approval or rejection requested from notification buttons off the caller's
 * thread, by wrapping the backend call in a Runnable handed to Task.run. Approval inspects the
 * backend's result code. On success it posts a thank-you notification and starts a
 * CancelPurchaseEventTimer thread that removes it later. When the user lacks funds it opens
 * LoginActivity carrying the event id. Rejection sends the request and ignores its result, and
 * both paths only log server and session errors, so the caller never learns of a failure.
 */
package com.evdeto.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Task;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.PointOfSaleBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.PurchaseEventApprovalErrorCode;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.LoginActivity;
import com.evdeto.whitelabel.R;

// helper used to execute actions triggered from the notification bar
public class BackgroundTasker {
    /**
     * Fixed id for the thank-you notification: a later success replaces one still on screen, and
     * the timer cancels by this same id.
     */
    public static final int thanks_msg_id = 57238;

    public synchronized static void ApprovePurchaseEventFromNotification(final Context context, final String userId, final String id) {
        Task.run(new Runnable() {
            @Override
            public void run() {
                Tools.Log("ApprovePurchaseEventFromNotification", "purchaseEventId:" + id);
                PurchaseEventApprovalRequest pear = new PurchaseEventApprovalRequest();
                pear.setPurchaseEventId(id);
                pear.setUserId(userId);

                try {
                    int ret = PointOfSaleBackend.approvePurchaseEvent(pear);
                    // The two result checks are separate ifs on distinct codes; any other code
                    // falls through with nothing shown to the user.
                    if (ret == PurchaseEventApprovalErrorCode.SUCCESSFUL.getValue()) {
                        Tools.Log("ApprovePurchaseEventFromNotification", "SUCCESSFUL");
                        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
                        // When this preference is true the custom sound is dropped, so
                        // setSound(null) leaves only the default lights and vibration.
                        if (AppPreferences.getBoolean(AppWrapper.getAppWrapper(), R.string.pref_user_sound_alarms))
                            soundUri = null;

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_thank);
                        // The product name fills the format placeholder of the thank-you template.
                        contentView.setTextViewText(R.id.notification_text, String.format(context.getResources().getString(R.string.notification_thank), context.getResources().getString(R.string.product_name)));
                        // Tapping the notice opens LoginActivity in a fresh task with
                        // fromOkNotification set.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("fromOkNotification", true), 0);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView).setContentTitle(context.getResources().getString(R.string.app_name)).setOngoing(false).setUsesChronometer(true).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setSound(soundUri);
                        mBuilder.setContentIntent(contentIntent);
                        try {
                            mNotificationManager.notify(thanks_msg_id, mBuilder.build());
                        } catch (SecurityException se) {
                            // not allowed to post notifications, ignore
                        }
                        // This sits after the try, so the two-minute removal is scheduled even
                        // when posting was refused; cancelling an id with no notification has no
                        // effect.
                        new Thread(new CancelPurchaseEventTimer(context, thanks_msg_id)).start();
                    }

                    if (ret == PurchaseEventApprovalErrorCode.NOT_ENOUGH_MONEY.getValue()) { // no money, go to login screen
                        Tools.Log("ApprovePurchaseEventFromNotification", "NOT_ENOUGH_MONEY");
                        // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from
                        // a plain Context rather than an Activity.
                        context.startActivity(new Intent(context, LoginActivity.class).putExtra("fromNotification", true).putExtra("purchaseEventId", id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }

                } catch (ServerException ex) {
                    Tools.Log(ex);
                } catch (UserSessionNotValidException e) {
                    Tools.Log(e);
                }
            }
        });
    }

    /**
     * The backend's answer is not read, so the user gets no confirmation or follow-up either way.
     */
    public synchronized static void RejectPurchaseEventFromNotification(final Context context, final String userId, final String id) {
        Task.run(new Runnable() {
            @Override
            public void run() {
                PurchaseEventApprovalRequest pear = new PurchaseEventApprovalRequest();
                pear.setPurchaseEventId(id);
                pear.setUserId(userId);

                try {
                    PointOfSaleBackend.rejectPurchaseEvent(pear);
                } catch (ServerException ex) {
                    Tools.Log(ex);
                } catch (UserSessionNotValidException e) {
                    Tools.Log(e);
                }
            }
        });
    }
}
