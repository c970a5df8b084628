/*
 * How one menu item is set up for an order: chosen serving options, components and ingredients,
 * plus an image kept only in memory. The two list getters create their list on first call and keep
 * it, so callers can add to the returned list and the change stays in this object.
 */
package com.evdeto.model.menu;

import android.graphics.drawable.Drawable;

import com.evdeto.model.order.OrderItemComponent;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuItemOrderData implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private String menuItemId;
	@Expose
	private String itemName;
	@Expose
	private MenuItemServingOptions menuItemServingOptions;
	@Expose
	private List<OrderItemComponent> orderItemComponents;
	@Expose
	private List<Ingredient> ingredients;
	/**
	 * transient drops the image from Java serialization and from Gson by default, so it is null
	 * after deserializing until setImage is called.
	 */
	@Expose
	private transient Drawable image;

	public String getMenuItemId() {
		return menuItemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public MenuItemServingOptions getMenuItemServingOptions() {
		return menuItemServingOptions;
	}

	public void setMenuItemServingOptions(MenuItemServingOptions menuItemServingOptions) {
		this.menuItemServingOptions = menuItemServingOptions;
	}

	/**
	 * Never null: a missing list is replaced by an empty one.
	 */
	public List<OrderItemComponent> getOrderItemComponents() {
		// Gson leaves a list absent from the JSON as null. Creating it here means a caller adding
		// a component to an item that had none edits the stored list, not a copy that is thrown
		// away.
		if (orderItemComponents == null)
			orderItemComponents = new ArrayList<OrderItemComponent>();
		return orderItemComponents;
	}

	/**
	 * Never null: a missing list is replaced by an empty one.
	 */
	public List<Ingredient> getIngredients() {
		if (ingredients == null)
			ingredients = new ArrayList<Ingredient>();
		return ingredients;
	}

	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}
}
