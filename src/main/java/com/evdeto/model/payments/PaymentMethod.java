/*
 * Filled from GetPaymentMethodsResponse. All fields are read-only except the two default flags,
 * which the app can change after loading.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A saved payment card as the payment provider describes it.
 */
public class PaymentMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String token;
	@Expose
	private String displayString;
	@Expose
	private String fullName;
	@Expose
	private String email;
	@Expose
	private String expirationMonth;
	@Expose
	private String expirationYear;
	/**
	 * Boxed Booleans: null when the provider omits them, which callers must not unbox directly.
	 */
	@Expose
	private Boolean cvvMandatory;
	@Expose
	private Boolean passwordProtected;
	@Expose
	private String hashMethod;
	/**
	 * defaultToUse and isDefault are primitive booleans, so missing values read false. Each has a
	 * setter for changing it after loading.
	 */
	@Expose
	private boolean defaultToUse;
	/**
	 * The field is named isDefault, so Gson reads and writes the JSON key isDefault. Its setter is
	 * setDefault, and there is no getter.
	 */
	@Expose
	private boolean isDefault;

	public String getToken() {
		return token;
	}

	public String getDisplayString() {
		return displayString;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public String getExpirationMonth() {
		return expirationMonth;
	}

	public String getExpirationYear() {
		return expirationYear;
	}

	public Boolean getCvvMandatory() {
		return cvvMandatory;
	}

	public Boolean getPasswordProtected() {
		return passwordProtected;
	}

	public String getHashMethod() {
		return hashMethod;
	}

	public boolean isDefaultToUse() {
		return defaultToUse;
	}

	public void setDefaultToUse(boolean defaultToUse) {
		this.defaultToUse = defaultToUse;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
