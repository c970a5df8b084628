/*
 * Carries a secret GUID and a user id as a serializable bean; both fields are marked with Gson's
 * @Expose, so a Gson instance that skips unannotated fields still maps them.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ApproveNewUserCodeResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@Expose
	private String secretGUID;
	@Expose
	private String userId;
	
	public String getSecretGUID() {
		return secretGUID;
	}
	public void setSecretGUID(String secretGUID) {
		this.secretGUID = secretGUID;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	
	

}
