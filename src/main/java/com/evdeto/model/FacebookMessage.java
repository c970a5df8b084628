package com.evdeto.model;

/**
 * One post of the business's Facebook feed.
 */
public class FacebookMessage {

	private String message;

	public String getMessage() {
		return message;
	}
}
