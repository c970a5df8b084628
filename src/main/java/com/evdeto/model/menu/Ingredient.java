/*
 * Menu ingredient with a name, a mandatory flag and a selection flag. A static helper joins the
 * names of the selected ingredients into one display string, falling back to a localized resource
 * text when none are selected.
 */
package com.evdeto.model.menu;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class Ingredient implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose private String name;
	@Expose private Boolean isMandatory;
	/**
	 * Defaults to true, so a newly built ingredient counts as chosen until deselected.
	 */
	@Expose private Boolean isSelected = true ;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Boolean getIsMandatory() {
		return isMandatory;
	}
	
	public void setIsMandatory(Boolean isMandatory) {
		this.isMandatory = isMandatory;
	}
	
	public Boolean getIsSelected() {
		return isSelected;
	}
	
	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Joins the names of selected ingredients with ", " in list order; a null list is treated like
	 * an empty one.
	 */
	public static String getContentStrginFromChosenOne(List<Ingredient> ingredients) {
		
		String ret = "";
		
		if (ingredients != null) {
		
			for (Ingredient it : ingredients) {
				
				// A null flag counts as selected, matching the field's default of true.
				if (it.getIsSelected() == null || it.getIsSelected()) {
					String sep = ", ";

					// Leaves out the separator before the first appended name. For example, Tomato
					// selected, Onion false and Cheese null give "Tomato, Cheese".
					if (ret.equals(""))
						sep = "";
					
					ret += sep + it.getName();
				}
			}
		}
		
		// Reached with an empty result when the list is null, empty or has nothing selected, and
		// the text is replaced by the app's "no ingredients" string.
		if (Tools.isStringEmpty(ret))
			ret = AppWrapper.getAppWrapper().getResources().getString(R.string.no_ingredients);

		return ret;
	}
}
