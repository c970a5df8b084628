/*
 * Holds one preference name with its value. The name is fixed at construction, and only the value
 * can change.
 */
package com.evdeto.model;

import java.io.Serializable;

/**
 * A name/value pair of the user preferences.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tagName;
	private String tagValue;

	/**
	 * Neither argument is checked, so both may be null.
	 */
	public Tag(String tagName, String tagValue) {
		this.tagName = tagName;
		this.tagValue = tagValue;
	}

	public String getTagName() {
		return tagName;
	}

	public String getTagValue() {
		return tagValue;
	}

	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
}
