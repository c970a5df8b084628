/*
 * Lists the serving options for an order in a dialog pinned to the top of the screen at a given
 * vertical offset. The constructor wraps each option in a listing that shares one adapter. It
 * optionally adds a header titled with the selected option's tag or a default string, and it
 * toggles the button row from the first listing. show sizes the window to the full display width
 * and places it offsetFromY pixels from the top before showing, skipping activities that are
 * finishing or destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ListView;

import com.evdeto.StringListing.ServingOption_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.ServingOption;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ServingOptionsDialog extends DialogEx {

	AppCompatActivity context;
	/**
	 * Vertical offset in pixels from the top edge, applied in show.
	 */
	private int offsetFromY;
	/**
	 * Read through getUseTitle; whether a header exists is decided only in the constructor.
	 */
	private boolean useTitle;
	@Override
	public boolean getUseTitle() {
		return useTitle;
	}
	
	public ServingOptionsDialog(final AppCompatActivity context, int theme, List<ServingOption> options, Order order, int offsetFromY, boolean useTitle, ServingOption selectedSo) {
		super(context, theme, R.id.order_component_dialog_lv);
		this.context = context;
		this.offsetFromY = offsetFromY;
		this.useTitle = useTitle;
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.order_compenent_dialog);
		ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);
		ArrayList<ServingOption_StringListing> oco = new ArrayList<ServingOption_StringListing>();
		for (ServingOption so : options) {
			oco.add(new ServingOption_StringListing(order, so, null, this)); 
		}
		StringToObjectAdapter<ServingOption_StringListing> listingAdapter = new StringToObjectAdapter<ServingOption_StringListing>(context, R.layout.order_component_wcb_line, oco, lv, null);
		for (ServingOption_StringListing so_sl : oco) {
			so_sl.setAdapter(listingAdapter);
		}
		if (useTitle) {
			View headerView = findViewById(R.id.order_component_dialog_title);
			TextViewFont title = (TextViewFont) headerView.findViewById(R.id.och_title);
			if (selectedSo != null) {
				title.setText(selectedSo.getServingOptionTag());
			} else {
				title.setText(R.string.order_servingoption);
			}
			TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);
			// The header keeps only the title line; its content line is hidden.
			content.setVisibility(View.GONE);
			listingAdapter.setHeaderView(headerView);
		}
		lv.setAdapter(listingAdapter);
		lv.setOnItemClickListener(listingAdapter);
		
		View buttonsView = findViewById(R.id.order_component_dialog_buttons);
		if(oco.size() > 0) {
			if(oco.get(0).isShowButtons()){
				buttonsView.setVisibility(View.VISIBLE);
			}else{
				buttonsView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Changes only what getUseTitle returns; a header already added or left out in the constructor
	 * stays as it was.
	 */
	public void useTitle(boolean useTitle) {
		this.useTitle = useTitle;
	}

	@SuppressLint("NewApi")
	@Override
	public void show() {

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP | Gravity.CENTER;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		Point size = new Point();
		int width = 0;
		// Display.getSize needs API 13; older versions use the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		wmlp.width = width;
		// With TOP gravity, y is measured down from the top edge, so e.g. 120 places the dialog
		// 120 pixels below it.
		wmlp.y = offsetFromY;
		if (!isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ 
	            super.show(); 
	        }   
	    }
	}
}
