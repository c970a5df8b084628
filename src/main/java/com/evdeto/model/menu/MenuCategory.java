/*
 * Menu category with an id, a name and a flag for whether rating is active. It also holds an image
 * that lives only in memory and is set after loading.
 */
package com.evdeto.model.menu;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MenuCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private boolean rateIsActive;
	@Expose
	private transient Drawable drawable;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRateIsActive() {
		return rateIsActive;
	}

	public void setRateIsActive(boolean rateIsActive) {
		this.rateIsActive = rateIsActive;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
