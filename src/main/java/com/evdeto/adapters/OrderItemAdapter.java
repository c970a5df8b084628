/*
 * Lists the components of an order item, each row showing the component title and a summary line.
 * The summary is the component's description or, when that is empty, the titles of its chosen
 * options joined by commas. OrderItemComponentLogic then checks the component, and an option-count
 * problem replaces the summary with a warning in a distinct colour. Row views are inflated once
 * and reused through a ViewHolder.
 */
package com.evdeto.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.OrderItemComponentLogic;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class OrderItemAdapter extends ArrayAdapter<OrderItemComponent> {

	private AppCompatActivity context = null;
	private List<OrderItemComponent> groups = null;

	public OrderItemAdapter(AppCompatActivity context,
			List<OrderItemComponent> objects,
			MenuItemServingOptions servingOptions) {
		super(context, R.layout.order_item_ingredient, objects);
		this.context = context;
		this.groups = objects;
	}

	static class ViewHolder {
		TextView name;
		TextView selectedOptions;
		View bottom;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		ViewHolder holder;
		
		// RECYCLING VIEWS:
		if (rowView == null) {
			// If there are no views to reuse, we need to create a
			// new view from scratch.
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.order_item_ingredient, parent, false);
			// We also create a ViewHolder
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.order_item_ingredient_title);
			holder.selectedOptions = (TextView) rowView.findViewById(R.id.order_item_ingredient_cs);
			holder.bottom = (View) rowView.findViewById(R.id.order_item_ingresient_bootom);
			rowView.setTag(holder);
		}
		else {
			// ViewHolder pattern to avoid to findViewById 
			// every time the view is reused
			holder = (ViewHolder) rowView.getTag();
		}
		rowView.setBackgroundColor(context.getResources().getColor(R.color.MenuSubHeaderExpandBG));
		holder.bottom.setBackgroundColor(context.getResources().getColor(R.color.MenuSubHeaderLine));
		holder.name.setText(groups.get(position).getTitle());
		// Example: chosen ids [o2, o1] with options o1 "Cheese" and o2 "Bacon" give "Bacon,
		// Cheese", in the order of the chosen ids. The separator is dropped before the first
		// title, and an id with no matching option adds nothing.
		String textToDescription = "";
		if (Tools.isStringEmpty(groups.get(position).getDescription()) 
				&& groups.get(position).getChosenOrderItemComponentOptions() != null) {
			for (String optionId : groups.get(position).getChosenOrderItemComponentOptions()) {
				for (OrderItemComponentOption oico : groups.get(position).getComponentOptions()) {
					if (optionId.equals(oico.getId())) {
						String sep = ", ";
						if (textToDescription.equals(""))
							sep = "";
						textToDescription += sep +oico.getTitle();
					}
				}
			}
		} else {
			// Reached when a description exists or no options are chosen, so the summary may be an
			// empty description.
			textToDescription = groups.get(position).getDescription(); 
		}
		holder.selectedOptions.setText(textToDescription);
		// The colour is reset on every bind because a recycled row may still hold the warning
		// colour set below for another component.
		holder.selectedOptions.setTextColor(context.getResources().getColor(R.color.MenuSubHeaderLine));
		
		// Only the two option-count statuses change the row; with several results the last
		// matching one sets the text, and other statuses leave the summary as built.
		ArrayList<LogicValidation> lvs = OrderItemComponentLogic.getInstance().isApproved(groups.get(position), null, null);
		for (LogicValidation lv : lvs) {
			switch (lv.getStatus()) {
			case NOT_ENOUGH_OPTION_MARKED:
				holder.selectedOptions.setText(
						context.getResources().getString(R.string.order_not_available_option_under_minimum));
				holder.selectedOptions.setTextColor(context.getResources().getColor(R.color.SettingsHistoryRefund));
				
				break;
			case TOO_MANY_OPTION_MARKED:
				holder.selectedOptions.setText(
						context.getResources().getString(R.string.order_not_available_option_over_max));
				holder.selectedOptions.setTextColor(context.getResources().getColor(R.color.SettingsHistoryRefund));
				break;
			default:
				break;
			}
		}
		
		return rowView;
	}

}
