/*
 * Manages one selectable option of an order item component inside a list dialog, keeping the
 * component's list of chosen option IDs within its limits and telling the adapter how the row
 * should look. onItemClick changes that shared list according to one of three selection modes,
 * picked from the minimum, included and maximum counts; isChecked, isOverMax and the price methods
 * then read the same list back. The row and header renderers call getStringToDisplay,
 * updateHeaderView, the price methods and the colour methods. The adapter is notified after every
 * click so it redraws with the new state.
 */
package com.evdeto.StringListing;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.logic.menu.OrderItemComponentOptionLogic;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class OrderComponentOption_StringListing implements IStringListing {

	/**
	 * Notified with the clicked position after every click, so the rows re-query their state.
	 */
	private StringToObjectAdapter<?> adapter;
	/**
	 * Holds the chosen-ID list, the count limits and the additional price that every selection and
	 * price rule reads; listings built on the same component see each other's clicks through this
	 * list.
	 */
	private OrderItemComponent itemComponent;
	private OrderItemComponentOption itemComponentOption;
	/**
	 * May be null; it is cancelled after a click only in single-choice mode when no checkbox is
	 * shown.
	 */
	private Dialog dialog = null;
	/**
	 * Passed to OrderItemComponentOptionLogic when getPrice works out the option's price.
	 */
	private String posInnerMenuId;
	

	public OrderComponentOption_StringListing(OrderItemComponent comp, OrderItemComponentOption option,
			StringToObjectAdapter<?> adapter, Dialog dialog, String posInnerMenuId) {
		this.itemComponent = comp;
		this.itemComponentOption = option;
		this.adapter = adapter;
		this.dialog = dialog;
		this.posInnerMenuId = posInnerMenuId;
		
	}

	public StringToObjectAdapter<?> getAdapter() {
		return adapter;
	}

	public OrderItemComponent getItemComponent() {
		return itemComponent;
	}

	public void setItemComponent(OrderItemComponent itemComponent) {
		this.itemComponent = itemComponent;
	}

	public OrderItemComponentOption getItemComponentOption() {
		return itemComponentOption;
	}

	public void setItemComponentOption(OrderItemComponentOption itemComponentOption) {
		this.itemComponentOption = itemComponentOption;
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

	public void setAdapter(StringToObjectAdapter<?> adapter) {
		this.adapter = adapter;
	}

	@Override
	public String getStringToDisplay() {
		return itemComponentOption != null ? itemComponentOption.getTitle() : null;
	}

	@Override
	public void onItemClick(int position) {
		// With no component the click changes nothing and only triggers the redraw at the end.
		if (itemComponent != null) {
			// Creates the list on first use, so the contains, add and remove calls below always
			// have a list to work on.
			if (itemComponent.getChosenOrderItemComponentOptions() == null) {
				itemComponent.setChosenOrderItemComponentOptions(new ArrayList<String>());
			}
			
			// If its 1 to 1 then it select it as one of the options, if there are more then one selected,
			// reset the other options and select the one clicked
			if (itemComponent.getMaxNumOfMarkedOptionsIncluded() == 1 && (itemComponent.getMaxNumOfMarkedOptions() == null 
					|| itemComponent.getMaxNumOfMarkedOptions() <= itemComponent.getMaxNumOfMarkedOptionsIncluded())) {
				// A new option replaces whatever was chosen. Clicking the already chosen option
				// clears it only when the minimum is null or below 1; otherwise it stays chosen,
				// so one option always remains.
				if (!itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId())) {
					
					itemComponent.getChosenOrderItemComponentOptions().clear();
					itemComponent.getChosenOrderItemComponentOptions().add(itemComponentOption.getId());
				} else if (itemComponent.getMinNumOfMakredComponentOptions() == null || itemComponent.getMinNumOfMakredComponentOptions() < 1) {
					itemComponent.getChosenOrderItemComponentOptions().clear();
				}
				
				// Close the dialog only when no checkbox is shown.
				if (dialog != null && dialog.isShowing() && ! showCheckbox()) {
					// Reached only when showCheckbox is false, which also needs a non-null
					// maximum; with a null maximum this branch still runs but the dialog stays
					// open.
					dialog.cancel();
				}
			} else if (itemComponent.getMaxNumOfMarkedOptions() != null && itemComponent.getMaxNumOfMarkedOptions() > itemComponent.getMaxNumOfMarkedOptionsIncluded()) {
				// Mode where the maximum is above the included count: the click toggles the
				// option, and on a full list the oldest choice (index 0) is dropped first. With
				// max 3 and chosen [a, b, c], clicking d gives [b, c, d].
				if (itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId())) {
					itemComponent.getChosenOrderItemComponentOptions().remove(itemComponentOption.getId());
				} else if (itemComponent.getChosenOrderItemComponentOptions().size() < itemComponent.getMaxNumOfMarkedOptions()) {
					itemComponent.getChosenOrderItemComponentOptions().add(itemComponentOption.getId());
				} else if (itemComponent.getChosenOrderItemComponentOptions().size() >= itemComponent.getMaxNumOfMarkedOptions()) {
					itemComponent.getChosenOrderItemComponentOptions().remove(0);
					itemComponent.getChosenOrderItemComponentOptions().add(itemComponentOption.getId());
				}
			} else {
				// Fallback mode limited by the included count, where -1 means no limit. A click on
				// an unchosen option while the list is full is ignored.
				if (itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId())) {
					itemComponent.getChosenOrderItemComponentOptions().remove(itemComponentOption.getId());
				} 
				else if (itemComponent.getChosenOrderItemComponentOptions().size() < itemComponent.getMaxNumOfMarkedOptionsIncluded()
						|| itemComponent.getMaxNumOfMarkedOptionsIncluded() == -1) {
					itemComponent.getChosenOrderItemComponentOptions().add(itemComponentOption.getId());
				}
			}
		}
		// Runs on every click, including when the component is null.
		adapter.notifyDataSetChanged(position);
	}

	@Override
	public boolean showCheckbox() {
		// Defaults to showing a checkbox when there is no component.
		boolean result = true;
		if (itemComponent != null) {
			boolean minNumNoCheckBox = itemComponent.getMinNumOfMakredComponentOptions() != null && itemComponent.getMinNumOfMakredComponentOptions() == 1;
			boolean maxNumNoCheckBox = itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() == 1;
			boolean maxWithinIncluded = itemComponent.getMaxNumOfMarkedOptions() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptions() <= itemComponent.getMaxNumOfMarkedOptionsIncluded();
			// The checkbox is hidden only when minimum and included are both 1 and the maximum is
			// set and no more than the included count. With min 1, included 1, max 1 it returns
			// false; with max 2 it returns true.
			result = !(minNumNoCheckBox && maxNumNoCheckBox && maxWithinIncluded);
		}

		return result;
	}

	@Override
	public boolean isChecked() {
		return itemComponent != null && itemComponentOption != null && itemComponent.getChosenOrderItemComponentOptions() != null
				&& itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId());
	}

	@Override
	public void updateHeaderView(View headerView) {
		// Fills the header with the component title and a summary of what is chosen.
		TextViewFont title = (TextViewFont) headerView.findViewById(R.id.och_title);
		title.setText(itemComponent.getTitle());

		String contentString = getContentStrginFromChosenOne(itemComponent.getChosenOrderItemComponentOptions(), itemComponent
				.getComponentOptions());

		TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);
		content.setText(contentString);
	}

	/**
	 * Builds the header summary from the chosen IDs, or falls back to a prompt when nothing is
	 * chosen.
	 */
	private String getContentStrginFromChosenOne(List<String> chosenOrderItemComponentOptions, List<OrderItemComponentOption> componentOptions) {
		String ret = "";
		if (chosenOrderItemComponentOptions != null) {

			// Titles follow the order of the chosen list, not the option list. Chosen IDs with no
			// matching option add nothing. For chosen [x, y] with titles "Cheese" and "Onion" the
			// result is "Cheese, Onion".
			for (String it : chosenOrderItemComponentOptions) {
				for (OrderItemComponentOption it_com : componentOptions) {
					if (it_com.getId().equals(it)) {
						String sep = ", ";
						if (ret.equals(""))
							sep = "";
						ret += sep + it_com.getTitle();
					}
				}
			}
		}

		// An empty summary becomes the order_max_quantity text filled with the included count,
		// e.g. 2, but only when that count is above zero.
		if (Tools.isStringEmpty(ret) && itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() > 0) {
			ret = String.format(AppWrapper.getAppWrapper().getResources().getString(R.string.order_max_quantity), itemComponent.getMaxNumOfMarkedOptionsIncluded());
		}

		return ret;
	}

	@Override
	public boolean showAdditionalPrice() {
		// Shown only when the list has reached the included count or the maximum, extras are
		// allowed (max above included), and this option is either unchosen or sits past the
		// included slots. With included 2, max 4 and chosen [a, b], options a and b are not
		// flagged but c is.
		if (itemComponent.getChosenOrderItemComponentOptions() != null && itemComponent.getMaxNumOfMarkedOptions() != null
				&& (itemComponent.getChosenOrderItemComponentOptions().size() == itemComponent.getMaxNumOfMarkedOptionsIncluded() 
				|| itemComponent.getChosenOrderItemComponentOptions().size() == itemComponent.getMaxNumOfMarkedOptions())
				&& itemComponent.getMaxNumOfMarkedOptions() > itemComponent.getMaxNumOfMarkedOptionsIncluded()
				&& itemComponent.getPriceAdditional() != null
				&& (itemComponent.getChosenOrderItemComponentOptions() == null
						|| itemComponent.getChosenOrderItemComponentOptions().indexOf(itemComponentOption.getId()) > itemComponent
								.getMaxNumOfMarkedOptionsIncluded() - 1 || !itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId()))) {
			
			// Check if the combined additional price is a positive number
			Double addPrice = itemComponent.getPriceAdditional() + (itemComponentOption.getPrice() != null ? itemComponentOption.getPrice() : 0.0);
			// The small threshold keeps near-zero floating sums from counting as a positive price.
			if (addPrice > 0.0001)
				return true;
		}

		return false;
	}

	@Override
	public String getPriceAddional() {
		// Sums the additional price and the option's own price (0 when null) to two decimals in
		// the default locale; 1.5 plus 0.5 gives "2.00".
		return String.format("%2.2f", itemComponent.getPriceAdditional() + (itemComponentOption.getPrice() != null ? itemComponentOption.getPrice() : 0.0));
	}

	@Override
	public boolean showPrice() {
		int numOfOptionsSelected = 0;
		boolean showPriceAdd = false;

		if (itemComponent.getChosenOrderItemComponentOptions() != null) {
			numOfOptionsSelected = itemComponent.getChosenOrderItemComponentOptions().size();
		}

		// The additional price starts to apply once the chosen count reaches the included count.
		if (numOfOptionsSelected >= itemComponent.getMaxNumOfMarkedOptionsIncluded() && itemComponent.getPriceAdditional() != null) {
			showPriceAdd = true;
		}

		// Check if the option price or the additional price is a positive number
		return ((itemComponentOption.getPrice() != null && itemComponentOption.getPrice() > 0.0001) || (showPriceAdd && itemComponent.getPriceAdditional() != null
				&& itemComponent.getPriceAdditional() > 0.0001));
	}

	@Override
	public String getPrice() {
		int numOfOptionsSelected = 0;
		Double addPrice = 0.0;

		if (itemComponent.getChosenOrderItemComponentOptions() != null) {
			numOfOptionsSelected = itemComponent.getChosenOrderItemComponentOptions().size();
		}

		if (numOfOptionsSelected >= itemComponent.getMaxNumOfMarkedOptionsIncluded() && itemComponent.getPriceAdditional() != null) {
			addPrice = itemComponent.getPriceAdditional();
		}

		// With included 1, one option chosen, an additional price of 2.0 and a logic price of 1.0,
		// the result is "3.00".
		return String.format("%2.2f", OrderItemComponentOptionLogic.getInstance().getPrice(itemComponentOption, posInnerMenuId, false) + addPrice);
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

		// True only for an unchosen option while the list is full. Full means the size equals the
		// maximum, or, when the maximum is null or no more than the included count, the size
		// equals the included count. With included 2, no maximum and chosen [a, b], c is over and
		// a is not.
		boolean ret = false;
		if (itemComponent.getChosenOrderItemComponentOptions() != null) {

			if (itemComponent.getMaxNumOfMarkedOptions() != null && itemComponent.getChosenOrderItemComponentOptions().size() == itemComponent.getMaxNumOfMarkedOptions()||
					(itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && (itemComponent.getMaxNumOfMarkedOptions() == null ||  
							(itemComponent.getMaxNumOfMarkedOptions()!= null && itemComponent.getMaxNumOfMarkedOptions() <= itemComponent.getMaxNumOfMarkedOptionsIncluded())) && itemComponent.getChosenOrderItemComponentOptions().size() == itemComponent
							.getMaxNumOfMarkedOptionsIncluded())) {
				if (!itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId())) {					
					// Logs the limits and the current count that led to the verdict.
					Tools.Log("isOverMax", "itemComponent.getMaxNumOfMarkedOptions():" + itemComponent.getMaxNumOfMarkedOptions()
							+ "\nitemComponent.getChosenOrderItemComponentOptions().size():" + itemComponent.getChosenOrderItemComponentOptions().size()
							+ "\nitemComponent.getMaxNumOfMarkedOptionsIncluded():" + itemComponent.getMaxNumOfMarkedOptionsIncluded()
							+ "\nitemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId()):"
							+ itemComponent.getChosenOrderItemComponentOptions().contains(itemComponentOption.getId()));
					
					ret = true;
				}
			}
		}

		return ret;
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
	public int getBgColor() {
		// Highlights the chosen row only in single-choice mode without checkboxes; every other row
		// uses the light grey background.
		return !showCheckbox() && isChecked() && itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() == 1
				&& itemComponent.getMinNumOfMakredComponentOptions() != null && itemComponent.getMinNumOfMakredComponentOptions() == 1 ? AppWrapper.getAppWrapper()
				.getResources().getColor(R.color.OrderOptionSelected) : AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey);
	}

	@Override
	public boolean isBold() {
		return false;
	}

	@Override
	public int getTextColor() {
		// Uses white text on the highlighted row and dark grey otherwise, matching getBgColor.
		return !showCheckbox() && isChecked() && itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() == 1
				&& itemComponent.getMinNumOfMakredComponentOptions() != null && itemComponent.getMinNumOfMakredComponentOptions() == 1 ? Color.WHITE : AppWrapper
				.getAppWrapper().getResources().getColor(R.color.DarkGrey);
	}

	@Override
	public boolean isShowButtons() {
		boolean result = true;
		if (itemComponent != null) {
			boolean minNumNoCheckBox = itemComponent.getMinNumOfMakredComponentOptions() != null && itemComponent.getMinNumOfMakredComponentOptions() == 1;
			boolean maxNumNoCheckBox = itemComponent.getMaxNumOfMarkedOptionsIncluded() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() == 1;
			boolean hasMaxLimit = itemComponent.getMaxNumOfMarkedOptions() != null && itemComponent.getMaxNumOfMarkedOptionsIncluded() != null;
			// Unlike showCheckbox, buttons are hidden whenever both limits are set, whatever their
			// relation; with min 1, included 1 and max 3 this returns false while showCheckbox
			// returns true.
			result = !(minNumNoCheckBox && maxNumNoCheckBox && hasMaxLimit);
		}

		return result;
	}

	@Override
	public boolean setColors() {
		return true;
	}
}
