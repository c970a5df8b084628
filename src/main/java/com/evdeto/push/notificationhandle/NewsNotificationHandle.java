/*
 * Shows a notification for a news message. It asks the media backend to fetch the message image,
 * records that a "Message" push was received, and posts a RemoteViews notification. The
 * notification shows the pushed title and details and, when a local image file exists, the image.
 * The notification id and the PendingIntent request code are both the hash of messageId, so
 * distinct messages appear separately and a repeated message replaces its predecessor. After
 * posting, a CancelPurchaseEventTimer starts on a new thread with that same id.
 */
package com.evdeto.push.notificationhandle;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.model.UserPushNotificationAcceptReport;
import com.evdeto.provider.UserProvider;
import com.evdeto.push.CancelPurchaseEventTimer;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewsNotificationHandle extends INotificationHandle {

	public static final String type = "News";

	public NewsNotificationHandle(Context context, Service caller) {
		super(context, caller);
	}

	@Override
	public void handleNotification(Bundle b) {

		Uri soundUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.notification);

		int notificationFlags = 22;

		boolean silent = AppPreferences.getBoolean(AppWrapper.getAppWrapper(), R.string.pref_user_sound_alarms);
		if (silent) {
			soundUri = null;
		}

		// messageId must be present, because its hashCode is taken below and a null would throw
		// there.
		String messageId = b.getString("messageId");
		String messageTitle = b.getString("messageTitle");
		String messageDetails = b.getString("messageDetails");

		// A server error is only printed, and the notification is then posted without the image.
		try {
			// Fetches the message image so the file below is available
			MediaBackend.GetMessageDrawable(messageId);
		} catch (ServerException e) {
			e.printStackTrace();
		}

		// The report is stamped with the current time and carries the label "Message" with the
		// message id as its only parameter.
		UserPushNotificationAcceptReport report = new UserPushNotificationAcceptReport();
		report.setBusinessId(Tools.getBusinessId());
		report.setUserId(Tools.getUserId());
		report.setPushNotificationDate(Calendar.getInstance().getTime());
		report.setPushNotificationType("Message");
		List<String> parmas = new ArrayList<String>();
		parmas.add(messageId);
		report.setPushNotificationParams(parmas);
		UserProvider.getInstance().updateUserPushNotificationAccepted(report);

		NotificationManager mNotificationManager;

		mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_message);
		contentView.setTextViewText(R.id.notification_text, messageDetails);
		contentView.setTextViewText(R.id.notification_title, messageTitle);
		// The image is set only when a local file exists for this message id.
		if (MediaBackend.GetMessageFile(messageId) != null)
			contentView.setImageViewBitmap(R.id.notification_image,
					BitmapFactory.decodeFile(MediaBackend.GetMessageFile(messageId).getAbsolutePath()));

		// Distinct request codes keep each message's PendingIntent and extras separate. The opened
		// activity sees "fromMessage", the id, and a boolean extra keyed by the id itself.
		PendingIntent contentIntent = PendingIntent
				.getActivity(
						getCaller(),
						messageId.hashCode(),
						new Intent(getCaller(), getActivityClassToPendingEvent())
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.putExtra("fromMessage", true).putExtra("messageId", messageId)
								.putExtra(messageId, true), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getCaller())
				.setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView)
				.setContentTitle(getContext().getResources().getString(R.string.app_name)).setOngoing(false)
				.setUsesChronometer(true).setDefaults(notificationFlags).setSound(soundUri);

		contentView.setOnClickPendingIntent(R.id.notification_message_ll, contentIntent);

		mBuilder.setContentIntent(contentIntent);

		// A SecurityException from notify is swallowed, so the timer below still starts.
		try {
			mNotificationManager.notify(messageId.hashCode(), mBuilder.build());
		} catch (SecurityException e) {
		}

		// The timer receives the same hash that was used as the notification id.
		Thread t = new Thread(new CancelPurchaseEventTimer(getContext(), messageId.hashCode()));
		t.start();

	}
}
