/*
 * Represents one serving option in a selection dialog for a whole order. A click writes the
 * option's ID to every order item and to the order default, redraws the list and closes the
 * dialog. isChecked reads the order default back, so the highlighted row follows the latest click.
 * Checkboxes, prices and buttons are always off.
 */
package com.evdeto.StringListing;

import android.graphics.Color;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.DialogEx;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.ServingOption;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class ServingOption_StringListing implements IStringListing {

	/**
	 * Used as the log tag for clicks.
	 */
	private static String TAG = Branch_StringListing.class.getSimpleName();
	private StringToObjectAdapter<?> adapter;
	private Order order;
	/**
	 * Closed after a click; its getUseTitle setting decides whether updateHeaderView fills the
	 * header.
	 */
	private DialogEx dialog;

	public StringToObjectAdapter<?> getAdapter() {
		return adapter;
	}

	public void setAdapter(StringToObjectAdapter<?> adapter) {
		this.adapter = adapter;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public ServingOption getSo() {
		return so;
	}

	public void setSo(ServingOption so) {
		this.so = so;
	}

	public DialogEx getDialog() {
		return dialog;
	}

	public void setDialog(DialogEx dialog) {
		this.dialog = dialog;
	}

	private ServingOption so;

	public ServingOption_StringListing(Order order, ServingOption so, StringToObjectAdapter<?> adapter, DialogEx dialog) {
		this.order = order;
		this.adapter = adapter;
		this.so = so;
		this.dialog = dialog;
	}

	@Override
	public String getStringToDisplay() {
		return so != null ? so.getServingOptionTag() : null;
	}

	@Override
	public void onItemClick(int position) {
		Tools.Log(TAG, "position:" + position);
		// With a null option the order is left unchanged, but the list is still redrawn and the
		// dialog still closed.
		if (so != null) {
			// Apply the chosen serving option to every item in the order
			for (OrderMenuItem omi : order.getOrderItems()) {
				// Each order item must carry configured data with a selected serving option,
				// because this chain of calls is not null-checked.
				omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().setSelectedServingOptionId(so.getId());
			}
			// isChecked compares against this default, so it decides which row is highlighted.
			order.setDefaultServingOptionId(so.getId());

		}

		adapter.notifyDataSetChanged(position);
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	@Override
	public boolean showCheckbox() {
		return false;
	}

	@Override
	public boolean isChecked() {
		return order.getDefaultServingOptionId() != null && order.getDefaultServingOptionId().equals(so.getId());
	}

	@Override
	public void updateHeaderView(View headerView) {

		// Only a titled dialog gets its header filled; the title shows this option's tag and the
		// content line is hidden.
		if (dialog != null && dialog.getUseTitle()) {
			TextViewFont title = (TextViewFont) headerView.findViewById(R.id.och_title);
			title.setText(so.getServingOptionTag());

			TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);
			content.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean showPrice() {
		return false;
	}

	@Override
	public String getPrice() {
		return null;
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
	public boolean showAdditionalPrice() {
		return false;
	}

	@Override
	public String getPriceAddional() {
		return null;
	}

	@Override
	public boolean isOverMax() {
		return false;
	}

	@Override
	public boolean checkBoxGone() {
		return true;
	}

	@Override
	public boolean priceGone() {
		return true;
	}

	@Override
	public int getBgColor() {
		// Because showCheckbox is always false, the highlight depends only on whether this option
		// is the order's default.
		return !showCheckbox() && isChecked() ? AppWrapper.getAppWrapper().getResources().getColor(R.color.OrderOptionSelected) : AppWrapper.getAppWrapper().getResources()
				.getColor(R.color.LightGrey);
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public int getTextColor() {
		return !showCheckbox() && isChecked() ? Color.WHITE : AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey);
	}

	@Override
	public boolean isShowButtons() {
		return false;
	}
	
	@Override
	public boolean setColors() {
		return true;
	}
}
