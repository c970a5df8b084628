/*
 * Menu descriptor read from the server: an id, a display name and a language, with @Expose fields
 * for Gson and Java serialization for passing the object around.
 */
package com.evdeto.model.menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Menu implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String language;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLanguage() {
		return language;
	}
}
