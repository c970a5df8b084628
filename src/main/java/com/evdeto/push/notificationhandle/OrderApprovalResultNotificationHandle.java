/*
 * Builds the notification for an order approval result, but only when ordering is enabled in the
 * business configuration. It reads the status, order id and transaction id from the extras and
 * fetches the order from the backend. The order's own status code and the
 * UseOrderApprovalNotification flag then pick the text shown in a RemoteViews layout. The
 * notification is posted only when the pushed status equals 1, under the hash of the order id,
 * after which a CancelPurchaseEventTimer starts with the same id. Unlike the other handlers, this
 * one builds the PendingIntent and the builder from the stored context rather than the caller
 * service.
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
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.order.Order;
import com.evdeto.push.CancelPurchaseEventTimer;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class OrderApprovalResultNotificationHandle extends INotificationHandle {

	private static final String TAG = OrderApprovalResultNotificationHandle.class.getSimpleName();

	public static final String type = "OrderApprovalResult";

	public OrderApprovalResultNotificationHandle(Context context, Service caller) {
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

		// When ordering is disabled, this method does nothing beyond computing the sound.
		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled()) {

			boolean skipNotification = false;

			if (!skipNotification) {

				Tools.Log(TAG, "sendNotification");
				Tools.setLanguageNoReset(this.getCaller());

				// The pushed status only decides whether to post; the shown text comes from the
				// fetched order's status. A missing or non-numeric value throws
				// NumberFormatException here.
				Integer status = Integer.valueOf(b.getString("status"));

				String mes = b.getString("message");
				String orderId = b.getString("orderId");
				String transactionId = b.getString("transactionId");

				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Tools.Log(TAG, "orderId:" + orderId);
				Tools.Log(TAG, "message:" + mes);
				Tools.Log(TAG, "transactionId:" + transactionId);
				Tools.Log(TAG, "status:" + status);

				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_thank);

				Order orderModel = null;

				// A backend or session failure leaves orderModel null. The text is then left
				// unset, but the notification is still built.
				try {
					orderModel = OrderBackend.getOrder(orderId, Tools.getUserId());
				} catch (ServerException e) {
					Tools.Log(e);
				} catch (UserSessionNotValidException e) {
					Tools.Log(e);
				}

				if (orderModel != null) {

					boolean useOrderApprovalNotification = context.getResources().getBoolean(
							R.bool.UseOrderApprovalNotification);

					// Codes 0 to 2 share the delivered text. Codes 3–4 give a "sent" text, 5–6 a
					// "ready" text and 7 a "delivered" text, each in a with- or without-approval
					// variant chosen by the flag. Codes 9 and 10 have fixed texts, and 8 or any
					// other code leaves the text unset. For example, code 4 with the flag false
					// shows order_wo_norification_sent.
					switch (orderModel.getStatus()) {
					case 0:
					case 1:
					case 2:

						contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
								R.string.order_w_norification_delivered));

						break;
					case 3:
					case 4:

						if (useOrderApprovalNotification) {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_w_norification_sent));
						} else {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_wo_norification_sent));

						}

						break;

					case 5:
					case 6:

						if (useOrderApprovalNotification) {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_w_norification_ready));
						} else {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_wo_norification_ready));

						}

						break;

					case 7:

						if (useOrderApprovalNotification) {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_w_norification_delivered));
						} else {

							contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
									R.string.order_wo_norification_delivered));

						}

						break;
					case 9:

						contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
								R.string.order_cancelled_by_pos));

						break;
					case 10:

						contentView.setTextViewText(R.id.notification_text, context.getResources().getString(
								R.string.order_faild_to_order));

						break;
					default:
						break;
					}
				}

				// setAction(orderId) makes each order's intent distinct, and the request code is
				// the order id's hash, so each order keeps its own PendingIntent and extras.
				// orderId must be non-null.
				PendingIntent contentIntent = PendingIntent
						.getActivity(
								context,
								orderId.hashCode(),
								new Intent(context, getActivityClassToPendingEvent()).setAction(orderId).addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
										.putExtra("fromNotification", true).putExtra("orderId", orderId)
										.putExtra(orderId, true), 0);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView)
						.setContentTitle(context.getResources().getString(R.string.app_name)).setOngoing(false)
						.setUsesChronometer(true).setDefaults(notificationFlags).setSound(soundUri);

				mBuilder.setContentIntent(contentIntent);

				try {
					// Compares the unboxed Integer with 1. For any other status, the built
					// notification is discarded and no timer starts.
					if (status == 1) {
						mNotificationManager.notify(orderId.hashCode(), mBuilder.build());
						// The timer receives the same hash that was used as the notification id.
						Thread t = new Thread(new CancelPurchaseEventTimer(context, orderId.hashCode()));
						t.start();
					}
				} catch (SecurityException e) {
				}
			}
		}
	}

}
