/*
 * Receives GCM messages and starts GcmIntentService under a wake lock to process them. For certain
 * message types it also echoes the message to the app as a local broadcast with the
 * app_front_notification action. The echo copies the extras each type needs, under the same keys
 * that BR_AppRunning branches on. Messages with no type or an unlisted type are only passed to the
 * service.
 */
package com.evdeto.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to {@code GcmIntentService}, while ensuring that the device does not
 * go back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.Log("GcmBroadcastReceiver", "onReceive");

		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports success to the broadcast sender right after handing off to the service.
		setResultCode(Activity.RESULT_OK);

		// setComponent above changed only the target, so the extras are still readable here.
		if (intent.getExtras().containsKey("type")) {
			String typeInIntent = intent.getExtras().getString("type");
			if ("Purchase".equals(typeInIntent)) {
				String purchaseEventId = intent.getExtras().getString(
						"purchaseEventId");
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(
								new Intent(context.getResources().getString(
										R.string.app_front_notification))
										.putExtra("purchaseEventId",
												purchaseEventId));
			} else if ("News".equals(typeInIntent)) {
				String messageId = intent.getExtras().getString(
						"messageId");
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(
								new Intent(context.getResources().getString(
										R.string.app_front_notification))
										.putExtra("messageId",
												messageId));
			} else if ("Coupons".equals(typeInIntent)) {
				String couponInstanceId = intent.getExtras().getString(
						"couponInstanceId");
				// The count arrives as a string and is parsed to an int; a missing or non-numeric
				// value makes parseInt throw NumberFormatException.
				Integer numUnseen = Integer.parseInt(intent.getExtras().getString("numUnseen"));
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(
								new Intent(context.getResources().getString(
										R.string.app_front_notification))
										.putExtra("couponInstanceId",
												couponInstanceId).putExtra("numUnseen",numUnseen));
			} else if ("CancelPurchase".equals(typeInIntent)) {
				// Carries only a marker extra; the cancel needs no id.
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(
								new Intent(context.getResources().getString(
										R.string.app_front_notification))
										.putExtra("cancelPurchase",
												"cancelPurchase"));
			} else if ("OrderApprovalResult".equals(typeInIntent)) {
				// Includes status, which sends this message into the approval handling rather than
				// the order-ready handling.
				LocalBroadcastManager.getInstance(context)
				.sendBroadcast(
						new Intent(context.getResources().getString(
								R.string.app_front_notification))
								.putExtra("orderId",
										intent.getExtras().getString("orderId"))
										.putExtra("transactionId",
												intent.getExtras().getString("transactionId"))
												.putExtra("status",
														intent.getExtras().getString("status"))
														.putExtra("message",
																intent.getExtras().getString("message")));
				
			} else if ("OrderReady".equals(typeInIntent)) {
				// There is no status extra here, so key checks that test orderId together with
				// status treat it as order ready.
				LocalBroadcastManager.getInstance(context)
				.sendBroadcast(
						new Intent(context.getResources().getString(
								R.string.app_front_notification))
								.putExtra("orderId",
										intent.getExtras().getString("orderId"))
										.putExtra("transactionId",
												intent.getExtras().getString("transactionId")));
				
			}
		}
	}
}
