package com.evdeto.data;

/**
 * State of the login flow (phone number / user details, then SMS verification).
 */
public class LoginFlowData extends FlowData {

	private String phoneNumber;
	private String name;
	private String email;
	private String verificationCode;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}
}
