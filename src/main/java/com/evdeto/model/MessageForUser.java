package com.evdeto.model;

import android.graphics.drawable.Drawable;

/**
 * A news message as one user sees it: read, saved and removed flags, and its image once loaded.
 */
public class MessageForUser {

	private String id;
	private Message message;
	private Boolean isRead;
	private Boolean wasSaved;
	private Boolean wasRemoved;
	/**
	 * Loaded on the device; transient, so it is never sent back to the server.
	 */
	private transient Drawable drawable;

	public String getId() {
		return id;
	}

	public Message getMessage() {
		return message;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public Boolean getWasSaved() {
		return wasSaved;
	}

	public void setWasSaved(Boolean wasSaved) {
		this.wasSaved = wasSaved;
	}

	public Boolean getWasRemoved() {
		return wasRemoved;
	}

	public void setWasRemoved(Boolean wasRemoved) {
		this.wasRemoved = wasRemoved;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
