/*
 * Handles push events that arrive while the app is in use, choosing the action by which extra the
 * intent carries. Purchase, coupon and cancel-purchase events are forwarded as a local broadcast
 * with the notification-while-running action, and their system notification is removed. Order
 * approval and order-ready events are forwarded as a local broadcast whose action is the package
 * name plus a string resource, and the latest order id is then cleared. The keys are tested in a
 * fixed order and only the first match runs, so an intent holding several keys is handled once.
 */
package com.evdeto.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class BR_AppRunning extends BroadcastReceiver {
	private String TAG = BR_AppRunning.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.Log("BR_AppRunning", "onReceive:"+intent.getExtras().toString());
		if (intent.getExtras().containsKey("purchaseEventId")){
			Tools.Log(TAG, "purchaseEvent");
			String purchaseEventId = intent.getExtras().getString("purchaseEventId");
			// When pending-purchase checking is off in the business configuration, the event is
			// dropped entirely: no broadcast is sent and the notification stays in place.
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents()) { //check for pending is active
				Tools.Log("BR_AppRunning", "purchaseEventId:"+purchaseEventId);
				Intent broadcastNotificationIntent = new Intent();
				broadcastNotificationIntent.setAction(context.getResources().getString(R.string.intent_notification_while_app_running));
				broadcastNotificationIntent.putExtra("purchaseEvenetId", purchaseEventId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastNotificationIntent);
				
				//now cancel the notification
				NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Notifications are cancelled by int id, so this removes only one posted under the
				// hash code of the same event id string; a null id skips the cancel rather than
				// calling hashCode on null.
				if (purchaseEventId != null)
					mNotificationManager.cancel(purchaseEventId.hashCode());
			}
		}
		else if (intent.getExtras().containsKey("couponInstanceId")){
			Tools.Log(TAG, "couponInstance");
			String couponInstanceId = intent.getExtras().getString("couponInstanceId");
			// Defaults to 1 when the extra is absent.
			int numUnseen = intent.getExtras().getInt("numUnseen", 1);
			// Coupons are forwarded only when the business has them enabled; otherwise the event
			// is ignored.
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCouponsEnabled()) { //are coupons enabled
				Tools.Log("BR_AppRunning", "couponInstanceId:"+couponInstanceId);
				Intent broadcastNotificationIntent = new Intent();
				broadcastNotificationIntent.setAction(context.getResources().getString(R.string.intent_notification_while_app_running));
				broadcastNotificationIntent.putExtra("couponInstanceId", couponInstanceId);
				broadcastNotificationIntent.putExtra("numUnseen", numUnseen);
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastNotificationIntent);
				
				//now cancel the notification
				NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (couponInstanceId != null)
					mNotificationManager.cancel(couponInstanceId.hashCode());
			}
		}
		else if (intent.getExtras().containsKey("cancelPurchase")) {
			Tools.Log(TAG, "cacnelPurchaseEvent");
			Intent broadcastNotificationIntent = new Intent();
			broadcastNotificationIntent.setAction(context.getResources().getString(R.string.intent_notification_while_app_running));
			broadcastNotificationIntent.putExtra("cancelPurchase", "cancelPurchase");
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastNotificationIntent);
			
			//now cancel the notification
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancel-purchase notifications use one fixed id instead of a per-event hash, so this
			// removes whichever cancel notice is showing.
			mNotificationManager.cancel(GcmIntentService.cancelPurchaseMessageId);
		}
		else if (intent.getExtras().containsKey("orderId") && intent.getExtras().containsKey("status")) { //the order was approved or rejected
			Tools.Log(TAG, "OrderApproval");
			String orderNum = intent.getExtras().getString("transactionId");
			// Prefixing the package name gives each app built from this code its own action; any
			// receiver for the approved action must build the same string.
			String resultAction = AppWrapper.getAppWrapper().getPackageName()+AppWrapper.getAppWrapper().getResources().getString(R.string.order_approved);
			Tools.Log(TAG, "send broadcast:"+resultAction);
			Intent orderApproveData = new Intent().setAction(resultAction);
			// The serving option is always sent empty from this path.
			orderApproveData.putExtra("servingOptionStr","");
			orderApproveData.putExtra("orderNumStr",orderNum);
			Tools.Log(TAG, "servingOptionStr:");
			Tools.Log(TAG, "orderNumStr:"+orderNum);
			LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(orderApproveData);
			//then clean the latest order id
			Tools.cleanLatestOrderId();
		}
		else if (intent.getExtras().containsKey("orderId")) { //The order is ready
			Tools.Log(TAG, "OrderFinish");
			// As in the approval branch, the number forwarded is the transactionId extra; orderId
			// only selects the branch.
			String orderNum = intent.getExtras().getString("transactionId");
			String resultAction = AppWrapper.getAppWrapper().getPackageName()+AppWrapper.getAppWrapper().getResources().getString(R.string.order_ready);
			Tools.Log(TAG, "send broadcast:"+resultAction);
			Intent orderApproveData = new Intent().setAction(resultAction);
			orderApproveData.putExtra("servingOptionStr","");
			orderApproveData.putExtra("orderNumStr",orderNum);
			Tools.Log(TAG, "servingOptionStr:");
			Tools.Log(TAG, "orderNumStr:"+orderNum);
			LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(orderApproveData);
			//then clean the latest order id
			Tools.cleanLatestOrderId();
		}
	}

}
