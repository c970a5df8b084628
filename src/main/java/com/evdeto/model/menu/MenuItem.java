/*
 * One dish of a menu as the server sends it: id, name, description, a regular and a take-away
 * price, and the branches where it is unavailable. It also holds an image kept only in memory.
 */
package com.evdeto.model.menu;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String description;
	/**
	 * Prices are kept as strings as received, so any arithmetic needs parsing first.
	 */
	@Expose
	private String price;
	@Expose
	private String takeAwayPrice;
	/**
	 * Unlike the lists of MenuItemOrderData, this getter does not create a list, so it is null
	 * when the JSON lacks it.
	 */
	@Expose
	private List<String> unavailableInBranches;
	@Expose
	private transient Drawable drawable;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getTakeAwayPrice() {
		return takeAwayPrice;
	}

	public List<String> getUnavailableInBranches() {
		return unavailableInBranches;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
