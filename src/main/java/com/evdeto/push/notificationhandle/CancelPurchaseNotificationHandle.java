/*
 * Shows the notification for a cancelled purchase. It reads the business name, amount and currency
 * code from the push extras and fills a custom RemoteViews layout with a formatted title. It posts
 * the notification under one fixed id, so a newer cancellation replaces an older one. A tap opens
 * the configured activity with extras marking it as coming from a cancellation, and a
 * CancelPurchaseEventTimer then starts on its own thread with the same id.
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

public class CancelPurchaseNotificationHandle extends INotificationHandle {

	public static final String type = "CancelPurchase";

	/**
	 * Serves as both the notification id and the PendingIntent request code. Because it is
	 * constant, every cancellation reuses the same notification slot and PendingIntent.
	 */
	public static int cancelPurchaseMessageId = "87389jfwioej409283".hashCode();

	public CancelPurchaseNotificationHandle(Context context, Service caller) {
		super(context, caller);
	}

	@Override
	public void handleNotification(Bundle b) {

		Uri soundUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.notification);

		int notificationFlags = 22;

		// When this preference reads true, setSound receives null and the custom sound is dropped.
		boolean silent = AppPreferences.getBoolean(AppWrapper.getAppWrapper(), R.string.pref_user_sound_alarms);
		if (silent) {
			soundUri = null;
		}

		String businessName = b.getString("businessName");
		String amount = b.getString("amount");

		// The code arrives as a string under the key "curency". Integer.valueOf throws
		// NumberFormatException if the value is missing or not numeric.
		int currency = Integer.valueOf(b.getString("curency"));

		NotificationManager mNotificationManager;

		mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews contentView = new RemoteViews(getContext().getPackageName(), R.layout.notification_message);
		contentView.setTextViewText(R.id.notification_text, "");
		// The format string takes the amount with the text from Tools.getCurrency appended as its
		// first argument, and the business name as its second.
		contentView.setTextViewText(R.id.notification_title, String.format(
				getContext().getResources().getString(R.string.notification_cancel),
				(amount + Tools.getCurrency(currency)), businessName));

		// NEW_TASK is needed because the start comes from a service context. CLEAR_TASK makes the
		// activity open in a fresh task.
		PendingIntent contentIntent = PendingIntent
				.getActivity(
						getCaller(),
						cancelPurchaseMessageId,
						new Intent(getCaller(), getActivityClassToPendingEvent()).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.putExtra("fromCancel", true).putExtra("id", cancelPurchaseMessageId), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getCaller())
				.setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView)
				.setContentTitle(getContext().getResources().getString(R.string.app_name)).setOngoing(false)
				.setUsesChronometer(true).setDefaults(notificationFlags).setSound(soundUri);

		contentView.setOnClickPendingIntent(R.id.notification_message_ll, contentIntent);

		mBuilder.setContentIntent(contentIntent);
		// A SecurityException from notify is swallowed, so the timer below still starts.
		try {
			mNotificationManager.notify(cancelPurchaseMessageId, mBuilder.build());
		} catch (SecurityException e) {
		}

		Thread t = new Thread(new CancelPurchaseEventTimer(getContext(), cancelPurchaseMessageId));
		t.start();

	}

}
