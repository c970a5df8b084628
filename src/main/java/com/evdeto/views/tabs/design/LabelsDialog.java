/*
 * Shows a full-screen list of labels that the user toggles on or off, each with an optional price.
 * The constructor wires the save and close buttons, stores the lists, and sets a LabelsAdapter
 * whose rows render from labels, prices and chosenLabels. Each tap edits chosenLabels in place,
 * redraws the list and refreshes the save button's total. Callers read getChosenLabels and
 * isDismissedByAction after the dialog closes to tell a save from a close.
 */
package com.evdeto.views.tabs.design;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.whitelabel.R;

import java.util.List;

public class LabelsDialog extends Dialog {
	/**
	 * labels and prices are matched by index: prices.get(i) is the price of labels.get(i), and a
	 * null price counts as zero.
	 */
	private List<String> labels;
	private List<Double> prices;

	private final boolean showPrice;
	/**
	 * This is the caller's list itself, not a copy, so selections made in the dialog appear in it
	 * even if the dialog is closed without saving.
	 */
	private List<String> chosenLabels;

	/**
	 * Set true by the save button and false by the close button.
	 */
	private boolean dismissedByAction;

	public LabelsDialog(Context context, List<String> labels,
			List<String> chosenLabels, final List<String> mandatories,
			String title, List<Double> prices,
			OrderItemComponent orderItemComponent, boolean showPrice) {
		super(context, R.style.PauseDialog);
		setContentView(R.layout.order_tab_item_ingredient_dialog);
		getWindow().setLayout(-1, -1);

		// At this first call showPrice has not been assigned yet and reads false, so the plain
		// save label is set. The call after the fields are stored shows the real total.
		updateButton();

		findViewById(R.id.order_tab_item_ingredient_dialog_card_save)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissedByAction = true;
						LabelsDialog.this.dismiss();
					}
				});

		findViewById(R.id.order_tab_item_ingredient_dialog_close)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissedByAction = false;
						LabelsDialog.this.cancel();
					}
				});

		// labels must be set before the adapter is built below, because LabelsAdapter hands the
		// labels field to ArrayAdapter as its backing list.
		setLabels(labels);
		setChosenLabels(chosenLabels);
		setTitle(title);
		this.prices = prices;
		this.orderItemComponent = orderItemComponent;
		this.showPrice = showPrice;
		updateButton();

		ListView lv = (ListView) findViewById(R.id.order_tab_item_ingredient_dialog_lv);
		lv.setAdapter(new LabelsAdapter(context,
				R.layout.order_tab_item_ingredient_dialog_item));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The limit comes from getMaxNumOfMarkedOptions, unless that is null or -1 while
				// an included count exists; in that case getMaxNumOfMarkedOptionsIncluded is used.
				// A limit of -1 means no limit. For example, max -1 and included 2 give maxItems
				// 2.
				int maxItems = Integer.MAX_VALUE;

				if (orderItemComponent != null) {
					if ((orderItemComponent.getMaxNumOfMarkedOptions() != null && orderItemComponent
							.getMaxNumOfMarkedOptions() != -1)
							|| (orderItemComponent
									.getMaxNumOfMarkedOptionsIncluded() == null)) {
						maxItems = orderItemComponent.getMaxNumOfMarkedOptions() != null ? orderItemComponent
								.getMaxNumOfMarkedOptions()
								: maxItems;
					} else
						maxItems = orderItemComponent
								.getMaxNumOfMarkedOptionsIncluded();

				}

				if (maxItems == -1)
					maxItems = Integer.MAX_VALUE;

				if (mandatories != null
						&& mandatories.contains(labels.get(position))) // non
																		// optional
																		// label
					return;

				// With a single-choice limit and one label already chosen, a tap swaps the choice
				// instead of toggling it, so tapping the chosen label keeps it chosen.
				if (chosenLabels.size() == 1 && maxItems == 1) {
					chosenLabels.clear();
					chosenLabels.add(labels.get(position));
				} else {
					if (chosenLabels.contains(labels.get(position)))
						chosenLabels.remove(labels.get(position));
					else {
						// With maxItems 3 and 3 labels chosen, 4 > 3, so a snackbar is shown and
						// nothing is added.
						boolean reachMax = (chosenLabels.size() + 1) > maxItems;
						if (reachMax) {
							Snackbar
									.make(
											findViewById(R.id.order_tab_item_ingredient_dialog_parent),
											R.string.reach_max_number,
											Snackbar.LENGTH_LONG).show();
						} else {
							chosenLabels.add(labels.get(position));
						}
					}
				}

				((LabelsAdapter) parent.getAdapter()).notifyDataSetChanged();
				updateButton();
			}

		});
	}

	private void updateButton() {
		if (showPrice) {
			double totalPrice = getPrice();
			// A tolerance is used instead of an exact zero test. "%2.2f" prints two decimals, so a
			// total of 3.5 shows as 3.50.
			if (Math.abs(totalPrice) > 0.0001) {
				((TextViewFont) findViewById(R.id.order_tab_item_ingredient_dialog_save))
						.setText(getContext().getResources().getString(
								R.string.label_dialog_save)
								+ String.format(
										getContext()
												.getResources()
												.getString(
														R.string.label_dialog_save_extra),
										Tools.getCurrency()
												+ String.format("%2.2f",
														totalPrice)));
			} else
				((TextViewFont) findViewById(R.id.order_tab_item_ingredient_dialog_save))
						.setText(R.string.label_dialog_save);
		} else
			((TextViewFont) findViewById(R.id.order_tab_item_ingredient_dialog_save))
					.setText(R.string.label_dialog_save);
	}

	private double getPrice() {
		double totalPrice = 0;
		if (prices != null) {
			// Each chosen label's price is found through its position in labels, and null prices
			// add nothing.
			for (String l : chosenLabels)
				if (prices.get(labels.indexOf(l)) != null)
					totalPrice += prices.get(labels.indexOf(l));
		}
		return totalPrice;
	}

	public void setTitle(String title) {
		((TextViewFont) findViewById(R.id.order_tab_item_ingredient_dialog_title))
				.setText(title);
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public void setChosenLabels(List<String> labels) {
		chosenLabels = labels;
	}

	public List<String> getChosenLabels() {
		return chosenLabels;
	}

	private OrderItemComponent orderItemComponent;

	class LabelsAdapter extends ArrayAdapter<String> {

		public LabelsAdapter(Context context, int resource) {
			super(context, resource, labels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(
					R.layout.order_tab_item_ingredient_dialog_item, parent,
					false);

			((TextViewFont) view
					.findViewById(R.id.order_tab_item_ingredient_dialog_item_label))
					.setText(" " + getItem(position) + " ");

			// A price is shown only when prices is non-null and either the row's own price or the
			// component's extra price is non-zero.
			if (prices != null
					&& ((prices.get(position) != null && Math.abs(prices
							.get(position)) > 0.0001) || (orderItemComponent != null
							&& orderItemComponent
							.getPriceAdditional() != null && Math
							.abs(orderItemComponent.getPriceAdditional()) > 0.0001))) {
				double price = 0;
				if (prices.get(position) != null)
					price = prices.get(position);
				// The extra price is added to every row once more labels are chosen than are
				// included. With 2 included, 3 chosen, a row price of 0 and an extra of 1.5, the
				// row shows 1.50, with a leading + when showPrice is set.
				if (orderItemComponent != null
						&& orderItemComponent.getMaxNumOfMarkedOptionsIncluded() != null
						&& orderItemComponent
								.getMaxNumOfMarkedOptionsIncluded() < chosenLabels
									.size()
						&& orderItemComponent.getPriceAdditional() != null
						&& Math.abs(orderItemComponent.getPriceAdditional()) > 0.0001) {
					price += orderItemComponent.getPriceAdditional();
				}
				if (showPrice)
					((TextViewFont) view
							.findViewById(R.id.order_tab_item_ingredient_dialog_item_price))
							.setText(String.format("+" + Tools.getCurrency()
									+ "%2.2f", price));
				else
					((TextViewFont) view
							.findViewById(R.id.order_tab_item_ingredient_dialog_item_price))
							.setText(String.format(Tools.getCurrency()
									+ "%2.2f", price));
				view.findViewById(
						R.id.order_tab_item_ingredient_dialog_item_price)
						.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(
						R.id.order_tab_item_ingredient_dialog_item_price)
						.setVisibility(View.INVISIBLE);
			}

			// Chosen rows get the add tag frame and a visible check mark. Other rows get the
			// regular frame and an invisible mark that still keeps its space.
			if (chosenLabels.contains(getItem(position))) {
				((TextViewTag) view
						.findViewById(R.id.order_tab_item_ingredient_dialog_item_label))
						.setTagFrameType(TextViewTag.TagFrameType.TAG_FRAME_TYPE_ADD);
				view.findViewById(
						R.id.order_tab_item_ingredient_dialog_item_checked)
						.setVisibility(View.VISIBLE);
			} else {
				((TextViewTag) view
						.findViewById(R.id.order_tab_item_ingredient_dialog_item_label))
						.setTagFrameType(TextViewTag.TagFrameType.TAG_FRAME_TYPE_REGULAR);
				view.findViewById(
						R.id.order_tab_item_ingredient_dialog_item_checked)
						.setVisibility(View.INVISIBLE);
			}

			return view;
		}

	}

	public boolean isDismissedByAction() {
		return dismissedByAction;
	}

}
