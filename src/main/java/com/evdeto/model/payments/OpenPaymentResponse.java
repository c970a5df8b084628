/*
 * Reply to opening a payment: a payment token, app id and payment id, or an error description. Any
 * field left out of the JSON reads as null.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OpenPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String paymentToken;
	@Expose
	private String paymentAppId;
	@Expose
	private String paymentId;
	@Expose
	private String errorDescription;

	public String getPaymentToken() {
		return paymentToken;
	}

	public String getPaymentAppId() {
		return paymentAppId;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
