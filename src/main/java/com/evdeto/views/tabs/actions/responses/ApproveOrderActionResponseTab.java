/*
 * Shows the outcome of an order-approval request as a status message on the home screen. The
 * supplied activity is cast to HomeActivity without a check, so any other activity type throws.
 */
package com.evdeto.views.tabs.actions.responses;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.views.tabs.actions.ApproveOrderAction;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

public class ApproveOrderActionResponseTab implements ApproveOrderAction.ApproveOrderActionResponse {

	@Override
	public void onApproveOrderActionResponse(OrderApprovalResult orderApprovalResult, BaseActivityAnalytics homeActivity) {
		if(orderApprovalResult != null){
			// A transaction id takes precedence: when one is present, the pending-notification
			// string is shown and any server message is ignored. A null result changes nothing.
			if(orderApprovalResult.getTransactionId() != null){
				((HomeActivity)homeActivity).updateOrderMessage(homeActivity.getResources().getString(R.string.order_w_norification_pending));
			}
			else if((orderApprovalResult.getMessage() != null)){
				((HomeActivity)homeActivity).updateOrderMessage(orderApprovalResult.getMessage());
			}
		}
		
	}

}
