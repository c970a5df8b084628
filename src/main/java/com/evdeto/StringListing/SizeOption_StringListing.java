/*
 * Presents one size option of a menu item as a row in a string-listing list. It is backed by a
 * shared MenuItemServingOptions whose selected serving option holds the chosen size id. Clicking a
 * row writes this option's size id there, asks the adapter to redraw, and closes the hosting
 * dialog if it is open. The checked state and the row colours come from comparing that stored id
 * with this option's own id, and the header shows the name of whichever size is currently chosen.
 */
package com.evdeto.StringListing;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.design.TextViewFont;
import com.evdeto.logic.menu.SizeOptionLogic;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

public class SizeOption_StringListing implements IStringListing {

	/**
	 * The size this row stands for: its reference supplies the displayed name, and its menu size
	 * id is the value stored when the row is selected.
	 */
	private SizeOption sizeOption = null;
	private MenuItemServingOptions menuItemServingOptions;
	/**
	 * Passed to the price lookup together with the size option.
	 */
	private String posInnerMenuId;
	private Dialog dialog;
	private StringToObjectAdapter<?> adapter;
	
	public MenuItemServingOptions getMenuItemServingOptions() {
		return menuItemServingOptions;
	}

	public void setMenuItemServingOptions(
			MenuItemServingOptions menuItemServingOptions) {
		this.menuItemServingOptions = menuItemServingOptions;
	}

	public SizeOption getSizeOption() {
		return sizeOption;
	}

	public void setSizeOption(SizeOption sizeOption) {
		this.sizeOption = sizeOption;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	public String getPosInnerMenuId() {
		return posInnerMenuId;
	}

	public void setPosInnerMenuId(String posInnerMenuId) {
		this.posInnerMenuId = posInnerMenuId;
	}

	public SizeOption_StringListing(MenuItemServingOptions menuItemServingOptions, SizeOption sizeOption, StringToObjectAdapter<?> adapter, Dialog dialog, String posInnerMenuId){
		this.adapter = adapter;
		this.sizeOption = sizeOption;
		this.menuItemServingOptions = menuItemServingOptions;
		this.dialog = dialog;
		this.posInnerMenuId = posInnerMenuId;
	}
	
	@Override
	public String getStringToDisplay() {
		return sizeOption.getMenuSizeRef().getName();
	}

	@Override
	public void onItemClick(int position) {
		// The id is stored before the adapter is notified so the redraw sees the new selection
		// through isChecked and the colour getters.
		menuItemServingOptions.getSelectedServingOption().setSelectedMenuSizeId(sizeOption.getMenuSizeId());		
		adapter.notifyDataSetChanged(position);
		// The dialog is cancelled only when one is present and showing, so the row also works
		// without a dialog.
		if (dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
	}

	@Override
	public void updateHeaderView(View headerView) {
		TextViewFont title = (TextViewFont) headerView.findViewById(R.id.och_title);
		title.setText(R.string.order_size);
		String contentString = getChosenSizeString();
		TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);
		content.setText(contentString);
	}

	@Override
	public boolean showCheckbox() {
		return false;
	}

	@Override
	public boolean isChecked() {
		// Any null along the chain counts as unchecked; otherwise the row is checked only when the
		// stored id equals this option's menu size id.
		if (menuItemServingOptions != null && menuItemServingOptions.getSelectedServingOption() != null && menuItemServingOptions.getSelectedServingOption().getSelectedMenuSizeId() != null && menuItemServingOptions.getSelectedServingOption().getSelectedMenuSizeId().equals(sizeOption.getMenuSizeId())){
			return true;
		}
		return false;
	}
	
	/**
	 * Yields the chosen size's name, or an empty string when no serving option is selected.
	 */
	private String getChosenSizeString() {
		String ret = "";
		if (menuItemServingOptions != null && menuItemServingOptions.getSelectedServingOption() != null){
			ret = getSizeStringById(menuItemServingOptions.getSelectedServingOption().getSelectedMenuSizeId(), menuItemServingOptions.getServingOptions());
		}
		else{
			menuItemServingOptions.getServingOptions().get(0);
		}
		return ret;
	}
	
	/**
	 * Scans every size option of every serving option and keeps the name of the last one whose
	 * size reference id matches. With no match, or with a null argument, the result is an empty
	 * string.
	 */
	public String getSizeStringById(String selectedMenuSizeId, List<OrderItemServingOption> servingOptions){
		String ret = "";
		if (servingOptions != null && selectedMenuSizeId != null){
			for (OrderItemServingOption oiso : servingOptions){
				for (SizeOption so : oiso.getSizeOptions()){
					if (selectedMenuSizeId.equals(so.getMenuSizeRef().getId())){
						ret = so.getMenuSizeRef().getName();
					}
				}
			}
		}
		return ret;
	}

	public StringToObjectAdapter<?> getAdapter() {
		return adapter;
	}

	public void setAdapter(StringToObjectAdapter<?> adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean showPrice() {
		return true;
	}

	@Override
	public String getPrice() {
		// Formats the looked-up price with two decimals, so 12.5 becomes "12.50"; the width of 2
		// is only a minimum.
		return String.format("%2.2f", SizeOptionLogic.getInstance().getPrice(sizeOption, posInnerMenuId, false));
	}

	@Override
	public boolean showAdditionalPrice() {
		return false;
	}

	@Override
	public String getPriceAddional() {
			return null;
	}
	


	@Override
	public boolean isShowButtons() {
		return false;
	}

	@Override
	public int getBgColor() {
		// Because showCheckbox is false here, the selected colour is used exactly when isChecked
		// is true, and LightGrey otherwise.
		return (!showCheckbox() && isChecked()?AppWrapper.getAppWrapper().getResources().getColor(R.color.OrderOptionSelected):AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey));
	}

	@Override
	public int getTextColor() {
		// White text pairs with the selected background; unselected rows use DarkGrey.
		return (!showCheckbox() && isChecked()?Color.WHITE:AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey));
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public boolean checkBoxGone() {
		return false;
	}

	@Override
	public boolean priceGone() {
		return false;
	}

	@Override
	public boolean showExtra() {
		return false;
	}

	@Override
	public String getExtra() {
		return null;
	}

	@Override
	public boolean isOverMax() {
		return false;
	}

	@Override
	public boolean setColors() {
		return true;
	}

	

}
