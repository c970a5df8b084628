package com.evdeto.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

/**
 * Handles the reject button of a purchase-event notification. It asks the backend to reject the
 * event for the stored user id, then removes the notification.
 */
public class BR_Cancel extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.Log("BR_Cancel", "onReceive");
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// retrieve the pending purchase event id
		String purchaseEventId = intent.getExtras().getString("purchaseEventId");	
		// The rejection is only handed to a background task, so the notification is cancelled
		// before the backend answers.
		Tools.Log("BR_Cancel", "purchaseEventId:"+purchaseEventId);
		
		// reject the purchase event
		BackgroundTasker.RejectPurchaseEventFromNotification(context, AppPreferences.getString(context, context.getResources().getString(R.string.pref_user_id)), purchaseEventId);

		// cancel the event notification
		if (purchaseEventId != null)
			mNotificationManager.cancel(purchaseEventId.hashCode());
		
		// close the status bar
		Intent it = new Intent();
		// Sent as a system-wide broadcast, so the status bar receives it.
		it.setAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		context.sendBroadcast(it);
		
	}
}
