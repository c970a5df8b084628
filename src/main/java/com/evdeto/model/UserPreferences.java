/*
 * Keeps a user's per-business preferences as a list of name/value tags. updateTagToValue writes a
 * value, getTagValueData reads it as text and getTagValueBoolean reads it as a flag, and all three
 * match names without regard to case.
 */
package com.evdeto.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserPreferences implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose
	private String id;
	@Expose
	private String userId;
	@Expose
	private List<Tag> userPreferenceTags;
	@Expose
	private String businessId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<Tag> getUserPreferenceTags() {
		return userPreferenceTags;
	}

	public void setUserPreferenceTags(List<Tag> userPreferenceTags) {
		this.userPreferenceTags = userPreferenceTags;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	/**
	 * Creates the list on first use, then overwrites only the first tag whose name matches
	 * ignoring case, keeping that tag's stored spelling. With no match a new tag is appended, so
	 * updating "Sound" and then "sound" still leaves one tag.
	 */
	public void updateTagToValue(String tagName, String tagValue) {
		if (getUserPreferenceTags() == null) {
			setUserPreferenceTags(new ArrayList<Tag>());
		}
		for (Tag curTag : getUserPreferenceTags()) {
			if (curTag.getTagName().equalsIgnoreCase(tagName)) {
				curTag.setTagValue(tagValue);
				return;
			}
		}
		getUserPreferenceTags().add(new Tag(tagName, tagValue));
	}

	/**
	 * Returns null both when the list was never created and when no name matches.
	 */
	public String getTagValueData(String tagName) {
		if (getUserPreferenceTags() != null) {
			for (Tag curTag : getUserPreferenceTags()) {
				if (curTag.getTagName().equalsIgnoreCase(tagName)) {
					return curTag.getTagValue();
				}
			}
		}
		return null;
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any case, so a missing tag, "yes" or "1" all
	 * read as false.
	 */
	public boolean getTagValueBoolean(String tagName) {
		String ans = getTagValueData(tagName);
		if (ans != null) {
			return Boolean.valueOf(ans);
		}
		return false;
	}

}
