/*
 * Receives the response to starting payment for an order; the handler reads the order's purchase
 * event id and takes no further action.
 */
package com.evdeto.views.tabs.actions.responses;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.model.order.Order;
import com.evdeto.views.tabs.actions.BeginPaymentForOrderAction;

public class BeginPaymentForOrderResponseTab implements BeginPaymentForOrderAction.BeginPaymentForOrderActionResponse {

	@Override
	public void onBeginPaymentForOrderActionResponse(
			Order order, BaseActivityAnalytics context) {
		// The order is dereferenced directly, so a null order throws here.
		if(order.getPurchaseEventId() != null){
		}	
	}
}
