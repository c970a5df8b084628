/*
 * Lists ingredients in a scrolling dialog whose height is capped by the inherited VerifyMaxHeight
 * listener. Each Ingredient is wrapped in an Ingredient_StringListing that also receives the whole
 * list. Every wrapper is then given the shared StringToObjectAdapter, which also handles item
 * clicks. The first wrapper decides whether the confirm button row is shown, and that button only
 * cancels the dialog.
 */
package com.evdeto.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.evdeto.StringListing.Ingredient_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.model.menu.Ingredient;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class IngredientDialog extends DialogEx {

	View headerView;
	View contentView;
	List<Ingredient> ingredients;
	
	StringToObjectAdapter<Ingredient_StringListing> listingAdapter;

	public IngredientDialog(AppCompatActivity context, int theme,
			List<Ingredient> ingredients){
		
		// Passing the list id lets VerifyMaxHeight, registered below, shrink this list.
		super(context, theme, R.id.order_component_dialog_lv);
		this.ingredients = ingredients;
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setContentView(R.layout.order_compenent_dialog);
		
		contentView = findViewById(R.id.order_component_dialog_main);
		contentView.addOnLayoutChangeListener(new VerifyMaxHeight());
	
		
		ListView lv = (ListView)findViewById(R.id.order_component_dialog_lv);
		

		
		ArrayList<Ingredient_StringListing> oco = new ArrayList<Ingredient_StringListing>();

	for (Ingredient it : ingredients) {
		oco.add(new Ingredient_StringListing(ingredients, it , null ));
	}
		
		listingAdapter = new StringToObjectAdapter<Ingredient_StringListing>(context, R.layout.order_component_wcb_line, oco, lv, null);
		// The adapter exists only after all wrappers are built, so they are linked to it in a
		// second pass.
		for (Ingredient_StringListing oco_sl : oco) {
			oco_sl.setAdapter(listingAdapter);
		}
		
		headerView = findViewById(R.id.order_component_dialog_title);
		
		listingAdapter.setHeaderView(headerView);
		lv.setAdapter(listingAdapter);
		lv.setOnItemClickListener(listingAdapter);
		listingAdapter.notifyDataSetChanged(0);
		
		
		headerView.bringToFront();
		
		View buttonsView = findViewById(R.id.order_component_dialog_buttons);
		// Requires at least one ingredient, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		if (oco.get(0).isShowButtons())
		{
			
			buttonsView.setVisibility(View.VISIBLE);
			
			View pos = buttonsView.findViewById(R.id.order_component_dialog_psoitive); 
			pos.setOnClickListener(new PositiveClick());
		}
		else
		{
			// GONE rather than INVISIBLE, so the hidden row takes no space.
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
