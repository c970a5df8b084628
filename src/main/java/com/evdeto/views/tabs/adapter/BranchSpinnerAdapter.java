/*
 * Feeds a Spinner that lists branches behind an extra empty row at position 0, so adapter position
 * p maps to branch p-1. Each row shows the branch name plus a subtitle. In delivery mode the
 * subtitle comes from per-branch delivery options; otherwise it comes from open state and
 * distance. Mode flags and delivery options decide the order: delivery-capable branches first, or
 * BranchComparator order. Every reorder rebuilds the list and moves the spinner selection so the
 * same branch stays selected. updateDeliveryOptions does not reorder by itself, so callers call
 * reSortBranches afterwards for new options to affect the order.
 */
package com.evdeto.views.tabs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.data.BranchComparator;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.Branch;
import com.evdeto.model.order.DeliveryOption;
import com.evdeto.whitelabel.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchSpinnerAdapter extends ArrayAdapter<Branch> {

	private int gravity;
	private Activity context;
	private int layoutId;
	/**
	 * Current order of branches; it is replaced by a new list on each re-sort.
	 */
	private List<Branch> branches;

	private boolean inDeliveryMode;
	private boolean hasDeliveryLocation;
	/**
	 * Options deduplicated by branch id, first occurrence kept, in input order; null means no
	 * options loaded.
	 */
	private List<DeliveryOption> deliveryOptionsReduced;
	/**
	 * Same options keyed by branch id, used for O(1) lookup while binding rows.
	 */
	private Map<String, DeliveryOption> deliveryOptionsMap;

	/**
	 * Needed to read and restore the selected position across re-sorts.
	 */
	private final Spinner spinner;

	public BranchSpinnerAdapter(Activity context, int layoutId,
			List<Branch> data, int gravity, Spinner spinner) {
		super(context, layoutId, data);
		this.gravity = gravity;
		this.context = context;
		this.layoutId = layoutId;
		this.spinner = spinner;
		this.branches = data;
		this.inDeliveryMode = false;
		this.hasDeliveryLocation = false;
		this.deliveryOptionsReduced = null;
		this.deliveryOptionsMap = null;
	}

	public List<Branch> getBranches() {
		return this.branches;
	}

	public void setInDeliveryMode(boolean inDeliveryMode) {
		this.inDeliveryMode = inDeliveryMode;
		reSortBranches();
	}

	public void setHasDeliveryLocation(boolean hasDeliveryLocation) {
		this.hasDeliveryLocation = hasDeliveryLocation;
		reSortBranches();
	}

	/**
	 * Only the first option per branch id is kept. For input [A1, B1, A2], the map is {A→A1, B→B1}
	 * and the list is [A1, B1]. A null input clears both back to null.
	 */
	public void updateDeliveryOptions(List<DeliveryOption> options) {
		Map<String, DeliveryOption> newMap = null;
		List<DeliveryOption> newReduced = null;
		if (options != null) {
			newMap = new HashMap<String, DeliveryOption>();
			newReduced = new ArrayList<DeliveryOption>();
			for (DeliveryOption o : options) {
				final String branchId = o.getBranchId();
				if (!newMap.containsKey(branchId)) {
					newMap.put(branchId, o);
					newReduced.add(o);
				}
			}
		}
		this.deliveryOptionsMap = newMap;
		this.deliveryOptionsReduced = newReduced;
	}

	/**
	 * Delivery ordering applies only when both flags are true; any other combination falls back to
	 * visit ordering.
	 */
	public void reSortBranches() {
		if (this.inDeliveryMode && this.hasDeliveryLocation)
			sortBranchesByDeliveryAvailability();
		else
			sortBranchesByVisitAvailability();
	}

	/**
	 * Branches with a delivery option come first in their existing relative order, then all
	 * others. With no options loaded, the list and the selection are left untouched.
	 */
	public void sortBranchesByDeliveryAvailability() {
		if (this.deliveryOptionsReduced != null) {
			List<Branch> newBranches = new ArrayList<>();
			for (Branch b : this.branches) {
				for (DeliveryOption option : this.deliveryOptionsReduced) {
					final String branchId = option.getBranchId();
					if (b.getId().equals(branchId)) {
						newBranches.add(b);
						break;
					}
				}
			}
			for (Branch b : this.branches) {
				// Membership is decided by Branch.equals, while the first pass matched on id.
				if (!newBranches.contains(b))
					newBranches.add(b);
			}
			replaceInnerBranchesList(newBranches);
		}
	}

	public void sortBranchesByVisitAvailability() {
		// The sort runs on a copy, so the old list stays readable by replaceInnerBranchesList when
		// it looks up the selected branch.
		final List<Branch> newBranches = new ArrayList<Branch>(this.branches);
		Collections.sort(newBranches, new BranchComparator());
		replaceInnerBranchesList(newBranches);
	}

	private void replaceInnerBranchesList(List<Branch> newBranches) {
		// Read before clear(), because the old position must be resolved against the old item
		// list.
		final int position = this.spinner.getSelectedItemPosition();
		// i starts at 1 because of the placeholder row. For example, if the selection is at 3 (old
		// branch index 2) and that branch sits at index 0 in the new list, the new position is 1.
		// A branch that is not found, or no selection, yields 0, the placeholder.
		int i = 1;
		int newPosition = 0;
		if (position > 0 && newBranches != null) {
			Branch selectedBranch = getItem(position - 1);
			for (Branch b : newBranches) {
				if (selectedBranch == null
						|| Tools.isStringEmpty(selectedBranch.getId())
						|| !selectedBranch.getId().equals(b.getId())) {
					i++;
					continue;
				}
				newPosition = i;
				break;
			}
		}
		clear();
		this.addAll(newBranches);
		// The field must point at the same list the adapter holds so later sorts start from the
		// displayed order.
		this.branches = newBranches;
		notifyDataSetChanged();
		this.spinner.setSelection(newPosition);
	}

	/**
	 * A price of 12.5 is formatted as "12.50" and kept; 12.0 becomes "12.00", which the ".00"
	 * strip turns into "12". The minimum-order suffix follows either the fee or the free label.
	 */
	private String buildPricingString(DeliveryOption option) {
		if (option == null)
			return "";

		final StringBuilder sb = new StringBuilder();
		String minimumOrderStr = "";
		if (option.getMinimumOrderAmount() != null
				&& option.getMinimumOrderAmount() > 0) {
			minimumOrderStr = String
					.format(" (%s %s%d)",
							getContext()
									.getResources()
									.getString(
											R.string.order_minimum_amount),
							Tools.getCurrency(),
							option.getMinimumOrderAmount());
		}
		// A null or zero price is treated as free delivery, and the free-over threshold is then
		// skipped.
		if (option.getPrice() != null && option.getPrice() != 0d) {
			sb.append(String
					.format("%s%s %s",
							Tools.getCurrency(),
							new DecimalFormat("0.00").format(option.getPrice())
									.replaceAll("\\.00", ""),
							getContext().getResources().getString(
									R.string.order_delivery_fee)));
			sb.append(minimumOrderStr);
			if (option.getFreeDeliveryOrderAmount() != null
					&& option.getFreeDeliveryOrderAmount() > 0) {
				sb.append(String
						.format(", %s %s%d",
								getContext()
										.getResources()
										.getString(
												R.string.order_delivery_free_over),
								Tools.getCurrency(),
								option.getFreeDeliveryOrderAmount()));
			}
		} else {
			sb.append(getContext().getResources().getString(
					R.string.order_delivery_free));
			sb.append(minimumOrderStr);
		}
		return sb.toString();
	}

	private void fillBranchAvailabilityDesc(Branch branch, TextViewFont lbl) {
		String txt = "";
		// A null open flag counts as closed. When open, a distance below 100 shows the "here"
		// text; a distance below the branch radius shows "open"; anything else shows "faraway". An
		// unknown distance shows the no-GPS text.
		if (branch.getIsOpen() != null && branch.getIsOpen()) {
			if (branch.getDistanceToBranch() == null)
				txt = getContext().getResources().getString(
						R.string.order_distance_no_gps);
			else if (branch.getDistanceToBranch() < 100d)
				txt = getContext().getResources().getString(
						R.string.order_distance_here);
			else if (branch.getDistanceToBranch() < branch.getRadiusInMeters())
				txt = getContext().getResources().getString(
						R.string.order_distance_open);
			else
				txt = getContext().getResources().getString(
						R.string.order_distance_faraway);
		} else {
			txt = getContext().getResources().getString(
					R.string.order_distance_closed);
		}
		lbl.setText(txt);
	}

	private void fillDeliveryOptionDesc(Branch branch, TextViewFont lbl) {
		// With no options loaded, the subtitle is blanked rather than left with text from the
		// inflated layout.
		if (this.deliveryOptionsMap != null) {
			final DeliveryOption option = this.deliveryOptionsMap.get(branch
					.getId());
			if (option == null || option.getAvailability() == null) {
				lbl.setText(getContext().getResources().getString(
						R.string.order_delivery_no_options_for_branch));
				return;
			}

			switch (option.getAvailability()) {
			case AVAILABLE_NOW:
				String txt = buildPricingString(option);
				lbl.setText(txt);
				break;
			case AVAILABLE_AMOUNT_TOO_LOW:
				txt = String.format("%s %d %s", getContext().getResources()
						.getString(
								R.string.order_delivery_minimum_order_amount),
						option.getMinimumOrderAmount(), Tools.getCurrency());
				lbl.setText(txt);
				break;
			case AVAILABLE_LATER:
				lbl.setText(Tools.generateDestinationDateString(getContext(),
						option.getAvailableFrom(),
						R.string.order_delivery_available_from));
				break;
			case TEMPORARILY_UNAVAILABLE:
				lbl.setText(getContext().getResources().getString(
						R.string.order_delivery_temporarily_unavailable));
				break;
			case OUT_OF_RANGE:
				lbl.setText(getContext().getResources().getString(
						R.string.order_delivery_out_of_range));
				break;
			}
		} else {
			lbl.setText("");
		}
	}

	@SuppressWarnings("deprecation")
	private void fillBranchWarningIfNeeded(Branch branch, TextViewFont lbl) {
		String txt = null;
		// Visibility is reset first because only the AVAILABLE_NOW case and the no-warning visit
		// case hide the label again.
		lbl.setVisibility(View.VISIBLE);
		if (this.inDeliveryMode) {
			if (this.deliveryOptionsMap != null) {
				final DeliveryOption option = this.deliveryOptionsMap
						.get(branch.getId());
				if (option == null || option.getAvailability() == null) {
					txt = getContext().getResources().getString(
							R.string.order_delivery_not_available_choose_another_branch);
					lbl.setText(txt);
					lbl.setTextColor(context.getResources().getColor(
							R.color.SettingsHistoryRefund));
					return;
				}

				switch (option.getAvailability()) {
				case AVAILABLE_NOW:
					lbl.setVisibility(View.GONE);
					break;
				case AVAILABLE_AMOUNT_TOO_LOW:
					txt = String.format("%s %d %s", getContext()
							.getResources().getString(
									R.string.order_delivery_minimum_order_amount),
							option.getMinimumOrderAmount(), Tools.getCurrency());
					lbl.setText(txt);
					// Low-amount warnings get a distinct hard-coded color, while unavailable cases
					// use the refund color resource.
					lbl.setTextColor(0xFFFF7700);
					break;
				case AVAILABLE_LATER:
				case TEMPORARILY_UNAVAILABLE:
				case OUT_OF_RANGE:
					lbl.setText(getContext().getResources().getString(
							R.string.order_delivery_not_available_choose_another_branch));
					lbl.setTextColor(context.getResources().getColor(
							R.color.SettingsHistoryRefund));
					break;
				}
			} else {
				lbl.setText("");
			}

		} else {
			// In visit mode, a warning appears only when the branch is closed or its known
			// distance exceeds the radius; an open branch with unknown distance gets none.
			if (branch.getIsOpen() != null && branch.getIsOpen()) {
				if (branch.getDistanceToBranch() != null) {
					if (branch.getDistanceToBranch() > branch
							.getRadiusInMeters())
						txt = getContext().getResources().getString(
								R.string.order_distance_faraway);
				}
			} else {
				txt = getContext().getResources().getString(
						R.string.order_distance_closed);
			}
			if (txt != null) {
				lbl.setText(txt);
				lbl.setTextColor(context.getResources().getColor(
						R.color.SettingsHistoryRefund));
			} else {
				lbl.setVisibility(View.GONE);
			}
		}
	}

	// Position 0 is an empty placeholder row; branches start at position 1.
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	/**
	 * Builds the collapsed spinner face: the same row as the drop-down plus an arrow and a warning
	 * subtitle.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = getCustomView(position, convertView, parent);
		final TextViewFont label = (TextViewFont) row
				.findViewById(R.id.spinner_item_tv);
		final TextViewFont sub = (TextViewFont) row
				.findViewById(R.id.spinner_item_sub_tv);

		int lang = AppPreferences.getInteger(getContext(),
				R.string.pref_user_langaugh);
		// -1 means no language preference is stored, so the resource default is used. Language 0
		// places the arrow on the left; any other value places it on the right.
		if (lang == -1) {
			lang = getContext().getResources().getInteger(
					R.integer.default_language);
		}
		int leftDrawable = 0;
		int rightDrawable = 0;
		if (lang == 0) {
			leftDrawable = R.drawable.down_arrow_android;
		} else {
			rightDrawable = R.drawable.down_arrow_android;
		}
		label.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0,
				rightDrawable, 0);
		label.setGravity(gravity);
		if (position > 0) {
			fillBranchWarningIfNeeded(getItem(position - 1), sub);
		} else {
			sub.setVisibility(View.GONE);
		}
		return row;
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			final ViewGroup parent) {
		View v = null;
		// The placeholder is a zero-height, hidden view so it does not appear as an entry in the
		// open list.
		if (position == 0) {
			v = new TextView(getContext());
			((TextView) v).setHeight(0);
			v.setVisibility(View.GONE);
		} else {
			v = getCustomView(position, convertView, parent);
			// Drop-down positions and spinner positions share the placeholder offset, so they can
			// be compared directly.
			if (position == this.spinner.getSelectedItemPosition())
				v.setBackgroundColor(getContext().getResources().getColor(
						R.color.DarkGrey));
		}
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}

	/**
	 * A fresh row is inflated on every call and convertView is not reused. Position 0 returns the
	 * row with its texts as inflated.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View row = inflater.inflate(this.layoutId, parent, false);

		TextViewFont main = (TextViewFont) row
				.findViewById(R.id.spinner_item_tv);
		TextViewFont sub = (TextViewFont) row
				.findViewById(R.id.spinner_item_sub_tv);

		if (position > 0) {
			final Branch branch = getItem(position - 1);
			main.setText(branch.getName());
			if (this.inDeliveryMode)
				fillDeliveryOptionDesc(branch, sub);
			else
				fillBranchAvailabilityDesc(branch, sub);
		}
		return row;
	}

}
