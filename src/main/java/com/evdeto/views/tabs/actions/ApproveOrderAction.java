/*
 * Runs an order approval as a background task. It first sends the order held in AppWrapper's order
 * tab data to the backend, then begins payment for orderId, then sends either a one-time-payment
 * or a regular approval request; the result goes to a callback on the UI thread. That shared order
 * is read, replaced by the order returned from beginPayment, and cleared after the work finishes.
 * The card tab is selected before the work starts, and the order tab's inner view is reset to 0
 * afterwards.
 */
package com.evdeto.views.tabs.actions;

import android.os.AsyncTask;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.payments.ConfirmPaymentRequest;
import com.evdeto.model.payments.OneTimePaymentOrderApprovalRequest;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;

public class ApproveOrderAction implements Runnable {

	private final String orderId;
	
	private final Integer couponBatchIndex;

	private final ConfirmPaymentRequest confirmPaymentRequest;
	
	private final boolean oneTimePaymentOrder;
	
	private final ApproveOrderActionResponse approveOrderActionResponse;
	
	private final BaseActivityAnalytics activity;
	
	public ApproveOrderAction(String orderId,
			Integer couponBatchIndex,
			boolean oneTimePaymentOrder,
			ConfirmPaymentRequest confirmPaymentRequest,
			ApproveOrderActionResponse approveOrderActionResponse,
			BaseActivityAnalytics activity) {
		this.orderId = orderId;
		this.couponBatchIndex = couponBatchIndex;
		this.oneTimePaymentOrder = oneTimePaymentOrder;
		this.confirmPaymentRequest = confirmPaymentRequest;
		this.approveOrderActionResponse = approveOrderActionResponse;
		this.activity=activity;
	}

	public ApproveOrderAction(String orderId,
							  Integer couponBatchIndex,
							  boolean oneTimePaymentOrder,
							  ConfirmPaymentRequest confirmPaymentRequest,
							  ApproveOrderActionResponse approveOrderActionResponse,
							  BaseActivityAnalytics activity,
							  boolean onlyBeginPayment) {
		this.orderId = orderId;
		this.couponBatchIndex = couponBatchIndex;
		this.oneTimePaymentOrder = oneTimePaymentOrder;
		this.confirmPaymentRequest = confirmPaymentRequest;
		this.approveOrderActionResponse = approveOrderActionResponse;
		this.activity=activity;
	}

	
	class ApproveOrderTask extends AsyncTask<Void, Void, OrderApprovalResult> {

		@Override
		protected OrderApprovalResult doInBackground(Void... params) {
			
			// Thread priority 9 is a niceness value where higher means lower priority, so this
			// work runs below the default of 0.
			android.os.Process.setThreadPriority(9);
			
			// Stays null unless every step succeeds. A null result therefore covers a server
			// error, an invalid session, a missing reply or reply id, a null order from
			// beginPayment, and a missing purchase event id alike.
			OrderApprovalResult orderApprovalResult = null;
			try {
				// The locally edited order is sent first; payment begins only when the reply
				// carries an order id.
				OrderCreationReply orderCreationReply = OrderBackend.updateOrder(AppWrapper.getAppWrapper().getOrderTabData().getOrder());
				if(orderCreationReply != null && orderCreationReply.getOrderId() != null) {
					// Uses the action's own orderId, not the id returned in the update reply.
					Order order = OrderBackend.beginPaymentForOrder(orderId, Tools.getUserId());
					if(order != null) {
						// The shared order is replaced with the server's copy even when no
						// approval request follows.
						AppWrapper.getAppWrapper().getOrderTabData().setOrder(order);
						// One-time payments also carry the confirmPaymentRequest; regular
						// approvals send only the coupon batch index, user id and order id.
						if(oneTimePaymentOrder) {
							OneTimePaymentOrderApprovalRequest oneTimePaymentOrderApprovalRequest = new OneTimePaymentOrderApprovalRequest();
							oneTimePaymentOrderApprovalRequest.setOrderId(orderId);
							oneTimePaymentOrderApprovalRequest.setCouponsBatchIndex(couponBatchIndex);
							oneTimePaymentOrderApprovalRequest.setUserId(Tools.getUserId());
							oneTimePaymentOrderApprovalRequest.setConfirmPaymentRequest(confirmPaymentRequest);
							// Approval is requested only when the begun order has a purchase event
							// id; otherwise the result stays null.
							if(order.getPurchaseEventId() != null) {
								orderApprovalResult = OrderBackend.approveOneTimePaymentOrder(oneTimePaymentOrderApprovalRequest);
							}
						} else {
							OrderApprovalRequest orderApprovalRequest = new OrderApprovalRequest();
							orderApprovalRequest.setCouponsBatchIndex(couponBatchIndex);
							orderApprovalRequest.setUserId(Tools.getUserId());
							orderApprovalRequest.setOrderId(orderId);
							if(order.getPurchaseEventId() != null) {
								orderApprovalResult = OrderBackend.approveOrder(orderApprovalRequest);
							}
						}
						
					}
				}
			} catch (UserSessionNotValidException e) {
				e.printStackTrace();
				// An invalid session is handed to the activity's handler as well as printed;
				// server errors are only printed.
				UserSessionNotValidException.Handle(activity);
			} catch (ServerException e) {
				e.printStackTrace();
			}
			
			return orderApprovalResult;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work. The activity must be a
			// HomeActivity, or the cast throws ClassCastException.
			AppWrapper.getAppWrapper().setOrderIdToCheck(orderId);
			((HomeActivity)activity).selectTab(TabType.CARD);
		}
		
		@Override
		protected void onPostExecute(OrderApprovalResult result) {
			super.onPostExecute(result);
			// Without a callback nothing happens after the work, including the clearing of the
			// shared order.
			if(approveOrderActionResponse != null) {
				AppWrapper.getAppWrapper().setOrderIdToCheck(orderId);
				// The shared order is cleared before the callback runs, so the callback sees the
				// outcome only through result.
				AppWrapper.getAppWrapper().getOrderTabData().cleanOrder();
				approveOrderActionResponse.onApproveOrderActionResponse(result, activity);
				((HomeActivity)activity).updateTabToInner(TabType.ORDER, 0);
			}
		}
	}
	
	
	/**
	 * Nothing starts when orderId is null. The task runs on the app's cached thread pool rather
	 * than AsyncTask's default serial executor, so it can run alongside other tasks.
	 */
	public void run() {
		if(orderId != null) {
			new ApproveOrderTask().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
		}
	}
	
	
	/**
	 * Invoked on the UI thread with the approval result, which may be null.
	 */
	public interface ApproveOrderActionResponse {
		public void onApproveOrderActionResponse(OrderApprovalResult result, BaseActivityAnalytics activity);
	}

}
