/*
 * Serving options for a menu item: a description, the available serving options, and the user's
 * current selection. The static helper reads the selected serving option id and size id, then
 * walks the options and their size options to find the display name of the chosen size.
 */
package com.evdeto.model.menu;

import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.model.order.SizeOption;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class MenuItemServingOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose private String description;
	@Expose private List<OrderItemServingOption> servingOptions;
	@Expose private SelectedMenuItemServingOption selectedServingOption;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<OrderItemServingOption> getServingOptions() {
		return servingOptions;
	}

	public void setServingOptions(List<OrderItemServingOption> servingOptions) {
		this.servingOptions = servingOptions;
	}

	/**
	 * Creates the selection lazily and stores it, so this never returns null and later calls get
	 * the same object.
	 */
	public SelectedMenuItemServingOption getSelectedServingOption() {

		if (selectedServingOption == null)
			selectedServingOption = new SelectedMenuItemServingOption();

		return selectedServingOption;
	}

	public void setSelectedServingOption(SelectedMenuItemServingOption selectedServingOption) {
		this.selectedServingOption = selectedServingOption;
	}

	/**
	 * Resolves the selected size's name by first matching the serving option id, then the size id
	 * within that option's sizes.
	 */
	public static String getSelectedSizeOptions(MenuItemServingOptions data){
    	 
    	String sizeOptionId = data.getSelectedServingOption().getSelectedMenuSizeId();
    	String servingOptionId = data.getSelectedServingOption().getSelectedServingOptionId();

    	// Both ids must be set; otherwise no search runs and the result is "".
    	if (sizeOptionId != null && servingOptionId != null){
    		    		
    		// Returns the first match in list order. For example, serving option "A" with sizes
    		// "S" and "L", and selection A/L, yields the name of size L's menu size reference.
    		for (OrderItemServingOption so : data.getServingOptions()){
    			if (so.getServingOptionId().equals(servingOptionId)){
    				for(SizeOption sso : so.getSizeOptions()){
    					if (sso.getMenuSizeId().equals(sizeOptionId)){
    						return sso.getMenuSizeRef().getName();
    					}
    				}
    			}
    		}
    	}

    	// Also returned when the ids are set but no serving option or size matches them.
    	return "";
    }
}
