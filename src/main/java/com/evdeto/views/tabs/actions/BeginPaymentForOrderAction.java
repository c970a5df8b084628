/*
 * Performs only the begin-payment step for an order as a background task. The returned order, or
 * null after a session or server error, goes to a callback on the UI thread. After the callback,
 * it records orderId as the order to check in AppWrapper and resets the order tab's inner view to
 * 0. It sends no approval request and does not update the shared order data.
 */
package com.evdeto.views.tabs.actions;

import android.os.AsyncTask;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.order.Order;
import com.evdeto.model.payments.ConfirmPaymentRequest;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;

public class BeginPaymentForOrderAction implements Runnable {

	private final String orderId;
	
	private final Integer couponBatchIndex;

	private final ConfirmPaymentRequest confirmPaymentRequest;
	
	private final boolean oneTimePaymentOrder;
	
	private final BeginPaymentForOrderActionResponse beginPaymentForOrderActionResponse;
	
	private final BaseActivityAnalytics activity;
	
	public BeginPaymentForOrderAction(String orderId,
			Integer couponBatchIndex,
			boolean oneTimePaymentOrder,
			ConfirmPaymentRequest confirmPaymentRequest,
			BeginPaymentForOrderActionResponse beginPaymentForOrderActionResponse,
			BaseActivityAnalytics activity) {
		this.orderId = orderId;
		this.couponBatchIndex = couponBatchIndex;
		this.oneTimePaymentOrder = oneTimePaymentOrder;
		this.confirmPaymentRequest = confirmPaymentRequest;
		this.beginPaymentForOrderActionResponse = beginPaymentForOrderActionResponse;
		this.activity=activity;
	}

	
	class ApproveOrderTask extends AsyncTask<Void, Void, Order> {

		@Override
		protected Order doInBackground(Void... params) {
			
			android.os.Process.setThreadPriority(9);
			
			Order order = null;
			try {
				// Both failures are only printed and leave the result null; unlike the approval
				// action, an invalid session is not passed to the activity's handler.
				order = OrderBackend.beginPaymentForOrder(orderId, Tools.getUserId());
			} catch (UserSessionNotValidException e) {
				e.printStackTrace();
			} catch (ServerException e) {
				e.printStackTrace();
			}
			
			return order;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Order result) {
			super.onPostExecute(result);
			// Without a callback, the order id is not recorded and the tab is not reset. The
			// activity must be a HomeActivity for the tab update.
			if(beginPaymentForOrderActionResponse != null) {
				beginPaymentForOrderActionResponse.onBeginPaymentForOrderActionResponse(result, activity);
				AppWrapper.getAppWrapper().setOrderIdToCheck(orderId);
				((HomeActivity)activity).updateTabToInner(TabType.ORDER, 0);
			}
		}
	}
	
	
	public void run() {
		// A null orderId starts no task; otherwise the task runs on the app's cached thread pool.
		if(orderId != null) {
			new ApproveOrderTask().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
		}
	}
	
	
	public interface BeginPaymentForOrderActionResponse {
		/**
		 * Called on the UI thread; order is null when the backend call failed.
		 */
		public void onBeginPaymentForOrderActionResponse(Order order, BaseActivityAnalytics activity);
	}
}
