/*
 * Shows a full-screen dialog listing order menu items to pick from. The constructor wraps each
 * item in a listing row, binds the rows to a StringToObjectAdapter with the title as header, and
 * hides the button bar and the header's icon area. A layout listener caps the content height at
 * 60% of the display. show and cancel do nothing once the owning activity is finishing or
 * destroyed. The chosen item is reported through the DataRunnable passed in, which each row
 * receives.
 */
package com.evdeto.views.tabs.design;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdeto.StringListing.ChooseOrderMenuItem_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.DataRunnable;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseOrderMenuItemDialog extends Dialog {

	StringToObjectAdapter<ChooseOrderMenuItem_StringListing> listingAdapter;
	BaseActivityAnalytics context;
	List<OrderMenuItem> itemsList;

	View contentView, headerView;

	DataRunnable<OrderMenuItem> onChooseRunnable;
	
	public ChooseOrderMenuItemDialog(BaseActivityAnalytics context, int theme,
			List<OrderMenuItem> itemsList, boolean isFreeItem, DataRunnable<OrderMenuItem> onChoose,String menuPosInnerId) {
		super(context, theme);
		this.context = context;
		this.itemsList = itemsList;
		this.onChooseRunnable = onChoose;
		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);
		setContentView(R.layout.order_compenent_dialog);

		contentView = findViewById(R.id.order_component_dialog_main);
		contentView.addOnLayoutChangeListener(new VerifyMaxHeight());

		ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);
		ArrayList<ChooseOrderMenuItem_StringListing> comiSLs = new ArrayList<ChooseOrderMenuItem_StringListing>();
		for (OrderMenuItem omi : itemsList) {
			// listingAdapter is still null at this point, so each row is given the real adapter in
			// the loop below once it exists.
			comiSLs.add(new ChooseOrderMenuItem_StringListing(omi, isFreeItem, listingAdapter, this, onChooseRunnable,menuPosInnerId));
		}
		
		listingAdapter = new StringToObjectAdapter<ChooseOrderMenuItem_StringListing>(
				context, R.layout.order_component_wcb_line, comiSLs, lv, null,
				true);

		for (ChooseOrderMenuItem_StringListing ocoSL : comiSLs)
			ocoSL.setAdapter(listingAdapter);

		headerView = findViewById(R.id.order_component_dialog_title);

		View och_iv = findViewById(R.id.och_iv);
		View och_content = findViewById(R.id.och_content);
		View och_title = findViewById(R.id.och_title);
		if (och_iv != null && och_content != null) {
			och_iv.setVisibility(View.GONE);
			och_content.setVisibility(View.GONE);
			och_title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		listingAdapter.setHeaderView(headerView);
		lv.setAdapter(listingAdapter);
		lv.setOnItemClickListener(listingAdapter);

		listingAdapter.notifyDataSetChanged(0);

		headerView.bringToFront();

		// Hide buttons
		findViewById(R.id.order_component_dialog_buttons).setVisibility(
				View.GONE);

	}

	@SuppressLint("NewApi")
	public void show() {
		/* Do not build the dialog if the activity is being destroyed */
		if (context.isFinishing())
			return;
		if ((Build.VERSION.SDK_INT >= 17) && (context.isDestroyed()))
			return;
		super.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void cancel() {
		// Cancelling is skipped when the dialog is not showing or its activity is finishing or
		// destroyed. isDestroyed only exists from API 17, hence the version check.
		if (!isShowing())
			return;		
		if (context.isFinishing())
			return;
		if ((Build.VERSION.SDK_INT >= 17) && (context.isDestroyed()))
			return;
		super.cancel();
	}

	class VerifyMaxHeight implements View.OnLayoutChangeListener {

		@SuppressLint("NewApi")
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

			int height = v.getHeight();
			int contentHeight = contentView.getHeight();
			Display display = context.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			int h;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
				h = size.y;
			} else {
				h = display.getHeight(); // deprecated
			}

			// The listener is attached to contentView, so v and contentView are the same view. If
			// that view is taller than 60% of the display, it is shrunk by the excess. With a
			// 1920-pixel display the limit is 1152, so a 1400-pixel view gets needHeight 248 and a
			// new height of 1152.
			int needHeight = height - (h * 6 / 10);
			if (needHeight > 0) {
				ViewGroup.LayoutParams lp = contentView.getLayoutParams();
				lp.height = contentHeight - needHeight;
				contentView.setLayoutParams(lp);
			}

		}
	}

}
