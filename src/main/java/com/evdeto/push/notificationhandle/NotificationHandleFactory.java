/*
 * Maps a push "type" string to a new handler instance, comparing without regard to case. The types
 * "Purchase", "News", "Coupons", "CancelPurchase", "OrderApprovalResult" and "OrderReady" each
 * have a handler. Any other value returns null, which GcmIntentService treats as nothing to show.
 */
package com.evdeto.push.notificationhandle;

import android.app.Service;
import android.content.Context;

public class NotificationHandleFactory {

	/**
	 * The protected constructor permits subclasses, which GcmIntentService can obtain through
	 * their own static getInstance named in the manifest meta-data.
	 */
	protected NotificationHandleFactory() {
	}

	private static NotificationHandleFactory instance = null;

	/**
	 * Created on the first call and returned on every later call.
	 */
	public static NotificationHandleFactory getInstance() {

		if (instance == null) {
			instance = new NotificationHandleFactory();
		}

		return instance;
	}

	public INotificationHandle getNotificationHandleForNotificationType(String type, Context context, Service caller) {

		// type must be non-null, since toLowerCase is called on it. For example, "NEWS" lowercases
		// to "news" and matches the News handler.
		if (type.toLowerCase().equals("Purchase".toLowerCase())) {
			return new PurchaseNotificationHandle(context, caller);
		}

		if (type.toLowerCase().equals(NewsNotificationHandle.type.toLowerCase())) {
			return new NewsNotificationHandle(context, caller);
		}

		if (type.toLowerCase().equals(CouponsNotificationHandle.type.toLowerCase())) {
			return new CouponsNotificationHandle(context, caller);
		}

		if (type.toLowerCase().equals(CancelPurchaseNotificationHandle.type.toLowerCase())) {
			return new CancelPurchaseNotificationHandle(context, caller);
		}

		if (type.toLowerCase().equals(OrderApprovalResultNotificationHandle.type.toLowerCase())) {
			return new OrderApprovalResultNotificationHandle(context, caller);
		}

		if (type.toLowerCase().equals("OrderReady".toLowerCase())) {
			return new OrderDoneNotificationHandle(context, caller);
		}

		return null;

	}

}
