/*
 * Server reply with the user's saved payment cards and the card number prefixes that are not
 * accepted.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class GetPaymentMethodsResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private List<PaymentMethod> paymentMethods;
	/**
	 * Both lists are plain fields with no default, so each is null when the JSON omits it.
	 */
	@Expose
	private List<String> unacceptedCardPrefixes;

	public List<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public List<String> getUnacceptedCardPrefixes() {
		return unacceptedCardPrefixes;
	}
}
