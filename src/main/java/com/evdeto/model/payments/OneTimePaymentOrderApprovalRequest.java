/*
 * Extends the order approval request with a nested ConfirmPaymentRequest, so a single
 * Gson-serialized object carries both the order approval fields and the payment confirmation.
 */
package com.evdeto.model.payments;

import com.evdeto.model.order.OrderApprovalRequest;
import com.google.gson.annotations.Expose;

public class OneTimePaymentOrderApprovalRequest extends OrderApprovalRequest{
	
	
	private static final long serialVersionUID = 1L;
	
	@Expose
	private ConfirmPaymentRequest confirmPaymentRequest;

	public ConfirmPaymentRequest getConfirmPaymentRequest() {
		return confirmPaymentRequest;
	}

	public void setConfirmPaymentRequest(
			ConfirmPaymentRequest confirmPaymentRequest) {
		this.confirmPaymentRequest = confirmPaymentRequest;
	}
	

}
