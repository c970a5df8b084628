/*
 * Serving size of a menu, with an id and a display name, read through Gson and Java-serializable.
 */
package com.evdeto.model.menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MenuSize implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
