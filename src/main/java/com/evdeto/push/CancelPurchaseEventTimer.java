/*
 * Meant to run on its own thread: it sleeps 120000 ms (two minutes), then cancels the notification
 * with the id it was given.
 */
package com.evdeto.push;

import android.app.NotificationManager;
import android.content.Context;

import com.evdeto.apptools.Tools;

public class CancelPurchaseEventTimer implements Runnable {
	private Context context;
	private int eventIdCode = -1;
	private static String TAG =CancelPurchaseEventTimer.class.getSimpleName();
	public CancelPurchaseEventTimer(Context context,int eventIdCode) {
		this.eventIdCode = eventIdCode;
		this.context = context;
	}

	@Override
	public void run() {
		try {
			// If the sleep is interrupted, the exception is logged and the notification is
			// cancelled at once.
			Thread.sleep(120000);
		} catch (Exception ex) {
			Tools.Log(ex);
		}
		Tools.Log(TAG,"CancelPurchaseEventTimer:onRun");
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(eventIdCode);
	}
}
