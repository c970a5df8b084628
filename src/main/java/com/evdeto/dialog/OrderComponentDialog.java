/*
 * Lets the user pick among the options of one OrderItemComponent, using the same layout and height
 * cap as IngredientDialog. Each option is wrapped in an OrderComponentOption_StringListing that is
 * given the component, this dialog and the menu id. All wrappers share one StringToObjectAdapter,
 * which also receives item clicks. The first wrapper decides whether the confirm button row is
 * shown, and its button only cancels the dialog.
 */
package com.evdeto.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.evdeto.StringListing.OrderComponentOption_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class OrderComponentDialog extends DialogEx {

	View headerView;
	View contentView;
	OrderItemComponent itemComponent; 
	
	StringToObjectAdapter<OrderComponentOption_StringListing> listingAdapter;

	public OrderComponentDialog(AppCompatActivity context, int theme, OrderItemComponent itemComponent ,String posInnerMenuId){
		
		// VerifyMaxHeight, added below, shrinks the list with this id when the content grows past
		// 52% of the screen height.
		super(context, theme, R.id.order_component_dialog_lv);
		this.itemComponent = itemComponent;
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setContentView(R.layout.order_compenent_dialog);
		
		contentView = findViewById(R.id.order_component_dialog_main);
		contentView.addOnLayoutChangeListener(new VerifyMaxHeight());
	
		
		ListView lv = (ListView)findViewById(R.id.order_component_dialog_lv);
		

		
		ArrayList<OrderComponentOption_StringListing> oco = new ArrayList<OrderComponentOption_StringListing>();

	for (OrderItemComponentOption oico : itemComponent.getComponentOptions()) {
		// posInnerMenuId is only forwarded to each wrapper; this class does not read it.
		oco.add(new OrderComponentOption_StringListing(itemComponent, oico , null , this, posInnerMenuId));
	}
		
		listingAdapter = new StringToObjectAdapter<OrderComponentOption_StringListing>(context, R.layout.order_component_wcb_line, oco, lv, null);
		for (OrderComponentOption_StringListing oco_sl : oco) {
			oco_sl.setAdapter(listingAdapter);
		}
		
		headerView = findViewById(R.id.order_component_dialog_title);
		
		listingAdapter.setHeaderView(headerView);
		lv.setAdapter(listingAdapter);
		lv.setOnItemClickListener(listingAdapter);
		listingAdapter.notifyDataSetChanged(0);
		
		
		headerView.bringToFront();
		
		View buttonsView = findViewById(R.id.order_component_dialog_buttons);
		// The component needs at least one option, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		if (oco.get(0).isShowButtons())
		{
			
			buttonsView.setVisibility(View.VISIBLE);
			
			View pos = buttonsView.findViewById(R.id.order_component_dialog_psoitive); 
			pos.setOnClickListener(new PositiveClick());
		}
		else
		{
			buttonsView.setVisibility(View.GONE);
		}
		
	}
	
	class PositiveClick implements View.OnClickListener
	{
		/**
		 * Cancels the dialog
		 */
		@Override
		public void onClick(View v) {
			cancel();
		}
	} 
	
}
