/*
 * Shows a notification for a newly issued coupon. It first reports to the user provider that a
 * coupon push was received, then asks the media backend to fetch the coupon image. It builds a
 * RemoteViews layout with the app name, the coupon title and, when a local file for the coupon
 * exists, its image. The notification and its tap PendingIntent are both keyed by the hash of the
 * coupon instance id. Each instance therefore gets its own notification, and a repeat of the same
 * instance replaces the earlier one.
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
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CouponsNotificationHandle extends INotificationHandle {

	public static final String type = "Coupons";

	public CouponsNotificationHandle(Context context, Service caller) {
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

		// All values arrive as strings. A missing "couponInstanceId" makes the hashCode calls
		// below throw, and "numUnseen" must parse as an integer or parseInt throws here.
		String couponModelCouponInstanceId = b.getString("couponInstanceId");
		String couponModelId = b.getString("couponId");
		String couponModelTitle = b.getString("couponTitle");
		b.getString("couponDescription");
		Integer numUnseen = Integer.parseInt(b.getString("numUnseen"));

		// The acceptance report carries the label "Coupon" and the instance id as its single
		// parameter, stamped with the current time.
		UserPushNotificationAcceptReport report = new UserPushNotificationAcceptReport();
		report.setBusinessId(Tools.getBusinessId());
		report.setUserId(Tools.getUserId());
		report.setPushNotificationDate(Calendar.getInstance().getTime());
		report.setPushNotificationType("Coupon");
		List<String> parmas = new ArrayList<String>();
		parmas.add(couponModelCouponInstanceId);
		report.setPushNotificationParams(parmas);
		UserProvider.getInstance().updateUserPushNotificationAccepted(report);

		// A server failure is only printed, and the notification is still posted, just without an
		// image.
		try {
			// Fetches the coupon image so the file below is available
			MediaBackend.getCouponDrawable(couponModelId);

		} catch (ServerException e) {
			e.printStackTrace();
		}

		NotificationManager mNotificationManager;

		mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_message);
		contentView.setTextViewText(R.id.notification_title, context.getResources().getString(R.string.app_name));
		contentView.setTextViewText(R.id.notification_text, couponModelTitle);

		// The image is set only when a local coupon file exists, for example after the fetch above
		// succeeded; otherwise the layout keeps whatever its image view holds.
		if (MediaBackend.GetCouponFile(couponModelId) != null)
			contentView.setImageViewBitmap(R.id.notification_image,
					BitmapFactory.decodeFile(MediaBackend.GetCouponFile(couponModelId).getAbsolutePath()));

		// Each instance id gives its own request code, so each PendingIntent keeps its own extras.
		// The opened activity receives the instance id, a boolean extra keyed by the id itself,
		// and numUnseen.
		PendingIntent contentIntent = PendingIntent
				.getActivity(
						getCaller(),
						couponModelCouponInstanceId.hashCode(),
						new Intent(getCaller(), getActivityClassToPendingEvent())
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.putExtra("fromCouponNotification", true)
								.putExtra("couponInstanceId", couponModelCouponInstanceId)
								.putExtra(couponModelCouponInstanceId, true).putExtra("numUnseen", numUnseen), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getCaller())
				.setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView)
				.setContentTitle(getContext().getResources().getString(R.string.app_name)).setOngoing(false)
				.setUsesChronometer(true).setDefaults(notificationFlags).setSound(soundUri);

		contentView.setOnClickPendingIntent(R.id.notification_message_ll, contentIntent);

		mBuilder.setContentIntent(contentIntent);
		// A SecurityException from notify is swallowed and the method simply ends.
		try {
			mNotificationManager.notify(couponModelCouponInstanceId.hashCode(), mBuilder.build());
		} catch (SecurityException e) {
		}

	}
}
