/*
 * Server reply to a payment confirmation. wasConfirmed is boxed, so null means the field was
 * absent, not false.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ConfirmPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private Boolean wasConfirmed;

	public Boolean getWasConfirmed() {
		return wasConfirmed;
	}
}
