/*
 * Callbacks that a credit card flow reports to its host: going back, and payment finished.
 */
package com.evdeto.views.creditcard;

public interface CreditCardActions {
	public void onBackPressed();

	public void onPaymentComplete();
}
