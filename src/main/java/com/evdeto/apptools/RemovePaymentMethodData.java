/*
 * Wraps the payment library's remove-payment-method response in a plain holder with a getter and a
 * setter.
 */
package com.evdeto.apptools;

import com.zooz.common.client.ecomm.beans.responses.RemovePaymentMethodResponse;

public class RemovePaymentMethodData {

	private RemovePaymentMethodResponse zoozRemoveResponse;

	public RemovePaymentMethodResponse getZoozRemoveResponse() {
		return zoozRemoveResponse;
	}

	public void setZoozRemoveResponse(RemovePaymentMethodResponse zoozRemoveResponse) {
		this.zoozRemoveResponse = zoozRemoveResponse;
	}
	
}
