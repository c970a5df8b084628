/*
 * Base type for the per-type push handlers. It holds the application context, the service that
 * received the push, and the activity class a tap should open. GcmIntentService sets that class
 * before calling handleNotification.
 */
package com.evdeto.push.notificationhandle;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;

public abstract class INotificationHandle {

	protected Service caller = null;
	protected Context context = null;
	protected Class<?> activityClassToPendingEvent = null;

	public INotificationHandle(Context context, Service caller) {
		this.context = context;
		this.caller = caller;
	}

	public Class<?> getActivityClassToPendingEvent() {
		return activityClassToPendingEvent;
	}

	public void setActivityClassToPendingEvent(Class<?> activityClassToPendingEvent) {
		this.activityClassToPendingEvent = activityClassToPendingEvent;
	}

	public Service getCaller() {
		return caller;
	}

	public void setCaller(Service caller) {
		this.caller = caller;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Receives the raw push extras; each implementation reads its own keys from them and posts a
	 * notification.
	 */
	public abstract void handleNotification(Bundle b);

}
