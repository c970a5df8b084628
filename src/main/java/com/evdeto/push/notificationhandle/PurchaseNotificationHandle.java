/*
 * Handles a purchase push message: unless a purchase event saved in preferences is still pending
 * on the server, it reports receipt of the push and posts a notification asking the user to
 * confirm or cancel the payment. When the business configuration turns off checking for pending
 * purchase events, the method returns before doing anything else. The purchase event id from the
 * extras keys everything: its hash is the notification id and the request code of all three
 * PendingIntents, which target BR_Ok, BR_Cancel and the pending-event activity. A
 * CancelPurchaseEventTimer thread is started with the same id after posting.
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
import android.view.View;
import android.widget.RemoteViews;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.PointOfSaleBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventStatus;
import com.evdeto.model.UserPushNotificationAcceptReport;
import com.evdeto.provider.UserProvider;
import com.evdeto.push.BR_Cancel;
import com.evdeto.push.BR_Ok;
import com.evdeto.push.CancelPurchaseEventTimer;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchaseNotificationHandle extends INotificationHandle {

	private static final String TAG = PurchaseNotificationHandle.class
			.getSimpleName();

	public static final String type = "Purchase";

	public PurchaseNotificationHandle(Context context, Service caller) {
		super(context, caller);
	}

	@Override
	public void handleNotification(Bundle extras) {
		String soundPath = "android.resource://" + getContext().getPackageName()
				+ "/" + R.raw.notification;
		Uri soundUri = Uri.parse(soundPath);
		int notificationDefault = 22;

		// A true value here makes setSound receive null rather than the bundled sound.
		if (AppPreferences.getBoolean(AppWrapper.getAppWrapper(),
				R.string.pref_user_sound_alarms)) {
			soundUri = null;
		}
		if (!AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getCheckForPendingPurchaseEvents())
			return;
		boolean isExistPendingPurchaseEvent = false;
		String purchaseEventId = AppPreferences.getString(
				AppWrapper.getAppWrapper(), R.string.pref_payment);

		// A non-empty saved id is looked up on the backend, and only a PENDING status blocks the
		// new notification. Server and session errors are logged and treated as no pending event,
		// so the notification still goes out.
		if (!Tools.isStringEmpty(purchaseEventId)) {
			try {
				PurchaseEvent pe = PointOfSaleBackend
						.getPurchaseEvent(purchaseEventId);

				if (pe.getId() != null) {
					if (pe.getStatus() == PurchaseEventStatus.PENDING
							.getValue()) {
						isExistPendingPurchaseEvent = true;
					}
				}

			} catch (ServerException e) {
				Tools.Log(e);
			} catch (UserSessionNotValidException e) {
				Tools.Log(e);
			}
		}
		if (!isExistPendingPurchaseEvent) {
			Tools.Log(TAG, "sendNotification");
			Tools.setLanguageNoReset(getCaller());
			// Get relevant info from extras
			boolean isEnoughMoney = Boolean.valueOf(extras
					.getString("isEnoughMoneyInCard")); // (boolean)
			// A missing or non-numeric amount or currency makes the valueOf calls throw, ending
			// the method before anything is reported or posted.
			float amount = Float.valueOf(extras.getString("amount")); // (float)
			String branch = extras.getString("branch"); // (String)
			String business = extras.getString("business");
			// The id from the extras replaces the one read from preferences, and only the pushed
			// id is used from here on.
			purchaseEventId = extras.getString("purchaseEventId");
			int currency = Integer.valueOf(extras.getString("currency"));

			// With no id in the extras, only a log line is written and no report or notification
			// is produced.
			if (Tools.isStringEmpty(purchaseEventId)) {
				Tools.Log("GcmIntentService", "isStringEmpty" + purchaseEventId);
			} else {
				// The acceptance report, stamped with the current time and carrying the id as its
				// only parameter, is handed to UserProvider before the notification is built.
				UserPushNotificationAcceptReport userPushNotificationAcceptReport = new UserPushNotificationAcceptReport();
				userPushNotificationAcceptReport.setBusinessId(Tools
						.getBusinessId());
				userPushNotificationAcceptReport.setUserId(Tools.getUserId());
				userPushNotificationAcceptReport.setPushNotificationDate(Calendar
						.getInstance().getTime());
				userPushNotificationAcceptReport
						.setPushNotificationType("PurchaseEvent");
				List<String> parmas = new ArrayList<String>();
				parmas.add(purchaseEventId);
				userPushNotificationAcceptReport.setPushNotificationParams(parmas);
				UserProvider.getInstance().updateUserPushNotificationAccepted(
						userPushNotificationAcceptReport);
				NotificationManager mNotificationManager = (NotificationManager) getContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Both broadcast intents share the request code but name different receiver
				// classes, so they remain distinct PendingIntents; with flags 0 an existing match
				// keeps its old extras.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						getContext(),
						purchaseEventId.hashCode(),
						new Intent(getContext(), BR_Ok.class)
								.putExtra("amount", amount)
								.putExtra("branch", branch)
								.putExtra("business", business)
								.putExtra("purchaseEventId", purchaseEventId)
								.putExtra(purchaseEventId, true), 0);

				PendingIntent cancelIntent = PendingIntent.getBroadcast(
						getContext(),
						purchaseEventId.hashCode(),
						new Intent(getContext(), BR_Cancel.class)
								.putExtra("amount", amount)
								.putExtra("branch", branch)
								.putExtra("business", business)
								.putExtra("purchaseEventId", purchaseEventId)
								.putExtra(purchaseEventId, true), 0);

				PendingIntent contentIntent = PendingIntent.getActivity(
						getContext(),
						purchaseEventId.hashCode(),
						new Intent(getContext(), getActivityClassToPendingEvent())
								.setAction(purchaseEventId)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.putExtra("fromNotification", true)
								.putExtra("purchaseEventId", purchaseEventId)
								.putExtra(purchaseEventId, true), 0);

				Tools.Log(TAG, "isEnoughMoney" + isEnoughMoney);
				RemoteViews contentView = null;
				if (isEnoughMoney) {
					contentView = new RemoteViews(getContext()
							.getPackageName(), R.layout.notification);

					contentView.setOnClickPendingIntent(R.id.notification_ok,
							pendingIntent);
					contentView.setOnClickPendingIntent(
							R.id.notification_cancel, cancelIntent);

					// Example: amount 12.5 formats as 12.50 followed by the currency string, since
					// %1$2.2f gives two decimals and width 2 adds no padding; the decimal
					// separator follows the default locale.
					String msg = String.format(getContext().getResources()
							.getString(R.string.notification_msg),
							String.format("%1$2.2f%2$s", amount,
									Tools.getCurrency(currency)), branch);
					contentView.setTextViewText(R.id.notification_text, msg);
					contentView.setViewVisibility(R.id.notification_ok,
							View.VISIBLE);
					contentView.setViewVisibility(R.id.notification_cancel,
							View.VISIBLE);
				} else {// not enough money: hide the action buttons
					// The buttons still get their click intents, but hiding them with GONE leaves
					// only the text and the content intent usable.
					contentView = new RemoteViews(getContext()
							.getPackageName(), R.layout.notification);

					contentView.setOnClickPendingIntent(R.id.notification_ok,
							pendingIntent);
					contentView.setOnClickPendingIntent(
							R.id.notification_cancel, cancelIntent);

					String msg = String.format(getContext().getResources()
							.getString(R.string.notification_nem),
							String.format("%1$2.2f%2$s", amount,
									Tools.getCurrency(currency)), branch);
					contentView.setTextViewText(R.id.notification_text, msg);
					contentView.setViewVisibility(R.id.notification_ok,
							View.GONE);
					contentView.setViewVisibility(R.id.notification_cancel,
							View.GONE);
				}

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getContext())
						.setSmallIcon(R.drawable.ic_stat_card_icon)
						.setContent(contentView)
						.setContentTitle(
								getContext().getResources().getString(
										R.string.app_name)).setOngoing(false)
						.setUsesChronometer(true)
						.setDefaults(notificationDefault).setSound(soundUri);

				mBuilder.setContentIntent(contentIntent);
				try {
					// Unlike the order-ready handler, the timer thread starts even when notify
					// throws SecurityException.
					mNotificationManager.notify(purchaseEventId.hashCode(),
							mBuilder.build());
				} catch (SecurityException se) {

				}
				(new Thread(new CancelPurchaseEventTimer(getContext(),
						purchaseEventId.hashCode()))).start();
			}
		}
	}

}
