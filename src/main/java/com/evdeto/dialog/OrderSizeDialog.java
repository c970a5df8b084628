/*
 * Shows a list dialog of the size choices for a menu item's currently selected serving option and
 * marks the size already chosen. The constructor builds one listing per size, shares a single
 * adapter between those listings and the ListView, then searches the serving options for the index
 * of the selected size and passes it to the adapter. getSelectedSizeOptions supplies the sizes and
 * reads itemServingOption, so that field must be set before it runs. The button row is shown or
 * hidden based on the first listing.
 */
package com.evdeto.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.evdeto.StringListing.SizeOption_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class OrderSizeDialog extends DialogEx {

	private MenuItemServingOptions itemServingOption;

	public OrderSizeDialog(final AppCompatActivity context, int theme, final MenuItemServingOptions itemServingOption, String posInnerMenuId) {
		super(context, theme, R.id.order_component_dialog_lv);
		// Assigned before getSelectedSizeOptions is called below, since that method reads this
		// field.
		this.itemServingOption = itemServingOption;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.order_compenent_dialog);
		ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);
		ArrayList<SizeOption_StringListing> oco = new ArrayList<SizeOption_StringListing>();		
		List<SizeOption> selectedSizeOptions =  getSelectedSizeOptions();
		for (SizeOption so : selectedSizeOptions) {
			oco.add(new SizeOption_StringListing(itemServingOption, so, null, this, posInnerMenuId)); 
		}
		StringToObjectAdapter<SizeOption_StringListing> listingAdapter = new StringToObjectAdapter<SizeOption_StringListing>(context, R.layout.order_component_wcb_line, oco, lv, null);
		// Each listing gets the adapter only after the adapter has been built from the complete
		// list.
		for (SizeOption_StringListing so_sl : oco) {
			so_sl.setAdapter(listingAdapter);
		}
		View headerView = findViewById(R.id.order_component_dialog_title);
		listingAdapter.setHeaderView(headerView);
		lv.setAdapter(listingAdapter);
		lv.setOnItemClickListener(listingAdapter);
		
		String sizeOptionId = itemServingOption.getSelectedServingOption().getSelectedMenuSizeId();
		String servingOptionId = itemServingOption.getSelectedServingOption().getSelectedServingOptionId();
		int idxToChosen = 0;
		
		// Find the position of the currently selected size within the selected serving option
		if (sizeOptionId != null && servingOptionId != null) {
			for (OrderItemServingOption so : itemServingOption.getServingOptions()) {
				if (so.getServingOptionId().equals(servingOptionId)) {
					// Restarts the count for the matching serving option; e.g. sizes S, M, L with
					// M selected stops at 1. If no size id matches, the count ends at the number
					// of sizes.
					idxToChosen = 0;
					for (SizeOption sso : so.getSizeOptions()) {
						if (sso.getMenuSizeId().equals(sizeOptionId)) {
							break;
						} else {
							idxToChosen++;
						}
					}
				}
			}
		}
		listingAdapter.notifyDataSetChanged(idxToChosen);
		View buttonsView = findViewById(R.id.order_component_dialog_buttons);
		// With no sizes the button row keeps the visibility set in its layout.
		if(oco.size() > 0) {
			if(oco.get(0).isShowButtons()){
				buttonsView.setVisibility(View.VISIBLE);
			}else{
				buttonsView.setVisibility(View.GONE);
			}
		}
	}
	
	private List<SizeOption> getSelectedSizeOptions(){
		 String servingOptionId = itemServingOption.getSelectedServingOption().getSelectedServingOptionId();
		 
		 // A null id means no serving option is selected yet, so the first option's sizes are
		 // used; an id that matches no option yields an empty list.
		 if(servingOptionId != null){
			 for(OrderItemServingOption oiso : itemServingOption.getServingOptions()){
				 if(servingOptionId.equals(oiso.getServingOptionId())){
					 return oiso.getSizeOptions();
				 }
			 }
		 }else{
			 return itemServingOption.getServingOptions().get(0).getSizeOptions();
		 }
		 
		 return new ArrayList<SizeOption>();
	}

}
