/*
 * Server record pairing a rating id with the rated menu item and its rate value.
 */
package com.evdeto.model.menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A user's rate of a menu item: 1 like, -1 dislike, 0 unrated.
 */
public class MenuItemRate implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private MenuItem menuItem;
	/**
	 * A primitive int, so a rate missing from the JSON reads as 0. setRate changes it locally
	 * only.
	 */
	@Expose
	private int rate;

	public String getId() {
		return id;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}
}
