package com.evdeto.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

/**
 * Handles the approve button of a purchase-event notification. The approval is only handed to a
 * background task, so the notification is removed before the result is known.
 */
public class BR_Ok extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// retrieve the pending purchase event id
		String purchaseEventId = intent.getExtras().getString("purchaseEventId");	
		
		Tools.Log("BR_Ok", "purchaseEventId:"+purchaseEventId);
		// approve the purchase event
		BackgroundTasker.ApprovePurchaseEventFromNotification(context, AppPreferences.getString(context, context.getResources().getString(R.string.pref_user_id)), purchaseEventId);

		// cancel the event notification
		if (purchaseEventId != null)
			mNotificationManager.cancel(purchaseEventId.hashCode());
		
		// close the status bar
		Intent it = new Intent();
		// Sent as a system-wide broadcast, so the system can collapse the status bar.
		it.setAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		context.sendBroadcast(it);
		
	}
}
