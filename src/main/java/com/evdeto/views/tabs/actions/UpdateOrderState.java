/*
 * Fetches one order for the current user in the background and, when started from HomeActivity,
 * shows a message that matches the order's status. doInBackground returns null on a null id or a
 * backend error, and onPostExecute then changes nothing.
 */
package com.evdeto.views.tabs.actions;

import android.os.AsyncTask;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderStatus;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class UpdateOrderState extends AsyncTask<String, Void, Order> {
	private final BaseActivityAnalytics activity;

	public UpdateOrderState(BaseActivityAnalytics activity){
		this.activity = activity;
	}

	@Override
	protected Order doInBackground(String... params) {
		android.os.Process.setThreadPriority(9);
		// Only the first parameter, the order id, is read; a null id skips the fetch.
		if(params!=null && params[0]!=null)
			try {
				Order result;
				Tools.Log("UpdateOrderState",params[0]);
				result = OrderBackend.getOrder(params[0], Tools.getUserId());
				return result;
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				// A session error is passed to the shared handler with this activity before the
				// task returns null.
				UserSessionNotValidException.Handle(activity);
				e.printStackTrace();
			}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Order result) {
		super.onPostExecute(result);
		Tools.Log("UpdateOrderState",""+result);
		// Only a HomeActivity can show the message, and a missing status leaves it unchanged.
		if(activity!=null && activity instanceof HomeActivity && result != null && result.getStatus() != null) {
			Tools.Log("UpdateOrderState","" + result.getStatus());
			// Several statuses share one message: CREATED, BEGIN_PAYMENT and PROCESSING_PAYMENT
			// show the pending text, and ORDER_READY, STARTED_DELIVERY and DELIVERED show the same
			// delivered text. A status without a case leaves the message as it is.
			switch (OrderStatus.fromInt(result.getStatus())) {
			case CREATED:
			case BEGIN_PAYMENT:
			case PROCESSING_PAYMENT:
				((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_w_norification_pending));
				break;

			// PAID_BY_USER uses a different delivered string from the one used by the delivery
			// statuses below.
			case PAID_BY_USER:
				((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_w_norification_delivered));
				break;

			case SENT_TO_POS:
			case SEEN_BY_POS:
				((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_wo_norification_sent));
				break;

			case ORDER_READY:
			case STARTED_DELIVERY:
				((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_wo_norification_delivered));
				break;
			case DELIVERED:
			((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_wo_norification_delivered));
				break;
				case CANCELED_BY_POS:
					((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_cancelled_by_pos));
					break;
				case DELIVERY_ERROR:
					((HomeActivity) activity).updateOrderMessage(activity.getResources().getString(R.string.order_faild_to_order));
					break;
			}
		}
	}
}
