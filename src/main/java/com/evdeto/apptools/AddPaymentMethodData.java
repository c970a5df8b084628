/*
 * Pairs an email with the payment library's add-payment-method response, in a plain holder with
 * getters and setters and no checks.
 */
package com.evdeto.apptools;

import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;

public class AddPaymentMethodData 
{
	private String email;
	private AddPaymentMethodResponse zoozAddResponse;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public AddPaymentMethodResponse getZoozAddResponse() {
		return zoozAddResponse;
	}

	public void setZoozAddResponse(AddPaymentMethodResponse zoozAddResponse) {
		this.zoozAddResponse = zoozAddResponse;
	}	
	
}
