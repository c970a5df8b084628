/*
 * Posts a local notification for an order-ready push message, using a custom layout with a fixed
 * text and a tap action that opens the pending-event activity for the order. When ordering is
 * disabled in the business configuration, the method returns before doing anything else. The order
 * id from the extras keys everything: its hash is both the notification id and the PendingIntent
 * request code, and the id itself is the intent action and an extra key. After the notification is
 * posted, a CancelPurchaseEventTimer is started on its own thread with that same id.
 */
package com.evdeto.push.notificationhandle;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.push.CancelPurchaseEventTimer;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class OrderDoneNotificationHandle extends INotificationHandle {

	private static final String TAG = OrderDoneNotificationHandle.class
			.getSimpleName();

	public static final String type = "OrderReady";

	public OrderDoneNotificationHandle(Context context, Service caller) {
		super(context, caller);
	}

	@Override
	public void handleNotification(Bundle extras) {
		String soundPath = "android.resource://" + getContext().getPackageName()
				+ "/" + R.raw.notification;
		Uri soundUri = Uri.parse(soundPath);
		int notificationDefault = 22;

		// When this preference is true, setSound later receives null instead of the bundled
		// notification sound.
		if (AppPreferences.getBoolean(AppWrapper.getAppWrapper(),
				R.string.pref_user_sound_alarms)) {
			soundUri = null;
		}
		if (!AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getOrderingEnabled())
			return;
		boolean isExistPendingPurchaseEvent = false;
		if (!isExistPendingPurchaseEvent) {
			Tools.Log(TAG, "sendNotification");
			Tools.setLanguageNoReset(getCaller());
			// Get relevant info from extras
			String orderId = extras.getString("orderId");
			String transactionId = extras.getString("transactionId");

			NotificationManager mNotificationManager = (NotificationManager) getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Tools.Log(TAG, "orderId:" + orderId);
			Tools.Log(TAG, "transactionId:" + transactionId);
			RemoteViews contentView = new RemoteViews(getContext()
					.getPackageName(), R.layout.notification_thank);
			contentView.setTextViewText(
					R.id.notification_text,
					getContext().getResources().getString(
							R.string.order_w_norification_ready));

			// Setting the action to the order id makes intents for different orders differ under
			// intent matching, and with flags 0 an existing matching PendingIntent is reused as it
			// is. A missing orderId throws NullPointerException at hashCode.
			PendingIntent contentIntent = PendingIntent.getActivity(
					getContext(),
					orderId.hashCode(),
					new Intent(getContext(), getActivityClassToPendingEvent())
							.setAction(orderId)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK)
							.putExtra("fromNotification", true)
							.putExtra("orderId", orderId)
							.putExtra(orderId, true), 0);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					getContext()).setSmallIcon(R.drawable.ic_stat_card_icon)
					.setContent(contentView)
					.setContentTitle(
							getContext().getResources().getString(
									R.string.app_name)).setOngoing(false)
					.setUsesChronometer(true).setDefaults(notificationDefault)
					.setSound(soundUri);

			mBuilder.setContentIntent(contentIntent);
			try {
				// If notify throws SecurityException, the exception is swallowed and the timer
				// thread is never started.
				mNotificationManager.notify(orderId.hashCode(),
						mBuilder.build());
				(new Thread(new CancelPurchaseEventTimer(getContext(),
						orderId.hashCode()))).start();
			} catch (SecurityException se) {

			}
		}
	}
}
