package com.evdeto.model;

/**
 * Action offered by a message: actionTargetType is a CallToActionType value; actionTargetId is a
 * menu item id or a URL.
 */
public class CallToAction {

	private Integer actionTargetType;
	private String actionTargetId;

	public Integer getActionTargetType() {
		return actionTargetType;
	}

	public String getActionTargetId() {
		return actionTargetId;
	}
}
