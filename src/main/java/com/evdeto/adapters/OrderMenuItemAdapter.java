/*
 * Binds the order-summary list. It shows one row per ordered item and, when delivery is switched
 * on, one extra delivery-fee row after them. Each row gets its count and name, a formatted price
 * and a cancel control. The row is then checked against two error sources in turn, the local
 * LogicValidation list and the validation results in the OrderCreationReply, both matched by menu
 * item id. A match clears the price, recolours the name and shows a reason in the 'na' text. Reply
 * results are applied after local validators, so when both match a row, the reply's styling and
 * text are what remain.
 */
package com.evdeto.adapters;

import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.OrderMenuItemLogic;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.OrderValidationResult;
import com.evdeto.model.order.OrderValidationResultEnum;
import com.evdeto.whitelabel.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderMenuItemAdapter extends ArrayAdapter<OrderMenuItem> {
	private final AppCompatActivity context;
	private List<OrderMenuItem> orderMenuItems;
	private ConcurrentHashMap<String,MenuItem> items;
	private String branchId;
	/**
	 * Delivery state: isDelivery adds the fee row through getCount, and deliveryPrice is the
	 * amount shown on that row. A null price leaves the price text blank.
	 */
	private Double deliveryPrice;
	private boolean isDelivery;
	
	/**
	 * Server reply whose validation results mark rows as failed; when it is null, that styling
	 * pass is skipped.
	 */
	private OrderCreationReply ocr;
	/**
	 * Local validation outcomes, matched to rows by item id; when the list is null, that pass is
	 * skipped.
	 */
	private ArrayList<LogicValidation> validators;
	
	/**
	 * One listener is shared by every item row's cancel control; the control's tag carries that
	 * row's position.
	 */
	OnClickListener cancelClickListener;
	
	public ConcurrentHashMap<String,MenuItem> getItems() {
		return items;
	}

	public void setItems(ConcurrentHashMap<String,MenuItem> items) {
		this.items = items;
	}

	/**
	 * Replaces the delivery flag and fee and redraws the list, which is needed because getCount
	 * changes by one when the flag flips.
	 */
	public void setDeliveryData(boolean isDelivery, Double deliveryPrice) {
		this.isDelivery=isDelivery;
		this.deliveryPrice=deliveryPrice;
		notifyDataSetChanged();
	}

	/**
	 * Delivery starts off, so no fee row shows until setDeliveryData turns it on.
	 */
	public OrderMenuItemAdapter(AppCompatActivity context, List<OrderMenuItem> objects,
			ConcurrentHashMap<String,MenuItem> menuItemIdToMenuItem, OrderCreationReply ocr, ArrayList<LogicValidation> validators) {
		super(context, R.layout.order_overview_item, objects);
		this.context = context;
		this.orderMenuItems = objects;
		this.items = menuItemIdToMenuItem;
		this.ocr=ocr;
		this.validators=validators;
		this.isDelivery=false;
	}
	
	/**
	 * Example: three ordered items with delivery on gives 3 + 1 = 4 rows, and the fourth (position
	 * 3) is the fee row.
	 */
	@Override
	public int getCount() {
		return super.getCount()+(isDelivery ? 1 : 0);
	}


	
	/**
	 * Fills a new or recycled row in three passes: base content chosen by position, then local
	 * validator errors, then reply errors. Each later pass may overwrite what an earlier one set
	 * for the same row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// reuse views
		View rowView = convertView;
		ViewHolder holder;
		// A new row inflates the layout once and caches its child views in a ViewHolder kept as
		// the row's tag, so recycled rows skip the view lookups.
		if (rowView == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.order_overview_item, parent, false);
			
			// configure view holder
			holder = new ViewHolder();
			holder.cancelB = (View) rowView.findViewById(R.id.order_overview_item_cancel);
			holder.cancelB.setTag(position);
			holder.name = (TextViewFont) rowView.findViewById(R.id.order_overview_item_name);
			holder.price = (TextViewFont) rowView.findViewById(R.id.order_overview_item_price);
			holder.na = (TextViewFont) rowView.findViewById(R.id.order_overview_item_na);
			// Keeps the layout's original 'na' size in pixels, so a row shrunk for a long warning
			// can be restored when it is reused.
			holder.naTextSize = holder.na.getTextSize();
			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// Recycled rows may still show another row's state, so background, colours, 'na'
		// visibility and 'na' size are reset on every bind before any error styling.
		rowView.setBackgroundColor(rowView.getResources().getColor(
				R.color.MenuSubHeaderExpandBG));
		
		// deliveryHolder marks the fee row for the delivery-only error pass. menuItemId is the key
		// both error passes compare against, and it stays empty if the row is neither an item nor
		// the fee.
		boolean deliveryHolder=false;
		String menuItemId="";
		if (position<orderMenuItems.size()) {
			holder.name.setText(orderMenuItems.get(position).getCount()+" "+orderMenuItems.get(position).getConfiguredMenuItemOrderData().getItemName());
			// Price is formatted with two decimals and a trailing '.00' is removed: 12.0 becomes
			// '12.00' and then '12', while 12.5 stays '12.50'.
			holder.price.setText(new DecimalFormat("0.00").format(OrderMenuItemLogic.getInstance().getPrice(orderMenuItems.get(position), null, false)).replaceAll("\\.00", ""));
			holder.cancelB.setOnClickListener(cancelClickListener);
			// The tag is refreshed on each bind because a recycled control would otherwise keep
			// the position of the row it was first made for.
			holder.cancelB.setTag(position);
			// Made visible again because a recycled fee row hides it.
			holder.cancelB.setVisibility(View.VISIBLE);
			menuItemId=orderMenuItems.get(position).getConfiguredMenuItemOrderData().getMenuItemId();
		}
		else if (isDelivery) {
			holder.name.setText(getContext().getResources().getString(R.string.order_delivery_fee));
			holder.price.setText(deliveryPrice!=null ? new DecimalFormat("0.00").format(deliveryPrice).replaceAll("\\.00", "") : "");
			holder.cancelB.setVisibility(View.INVISIBLE);
			deliveryHolder=true;
			// Sentinel id, so a local validator carrying '<delivery_fee>' as its item id styles
			// the fee row through the same matching loop.
			menuItemId="<delivery_fee>";
		}
		
		holder.name.setTextColor(getContext().getResources().getColor(
				R.color.MenuHeaderText));
		holder.price.setTextColor(getContext().getResources().getColor(
				R.color.MenuHeaderText));
		holder.na.setVisibility(View.INVISIBLE);
		// getTextSize returns pixels, so the saved size is restored in pixel units; restoring it
		// in the default scaled unit would scale it a second time.
		holder.na.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.naTextSize);
		if (validators!=null) {
			// Every matching validator is applied in list order, so the last match for a row
			// decides its message. Statuses with no case leave the row as it is.
			for (LogicValidation lv : validators) {
				//go through all errors
				if (lv.getItemId()!=null && lv.getItemId().equals(menuItemId)) {
					switch (lv.getStatus()) {
					case ITEM_NOT_AVAILABLE_AT_BRANCH:
						holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
						holder.price.setText("");
						holder.na.setVisibility(View.VISIBLE);
						holder.na.setText(getContext().getResources().getString(R.string.order_not_available_branch));
						holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
						break;
					case NOT_ENOUGH_OPTION_MARKED:
						holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
						holder.price.setText("");
						holder.na.setVisibility(View.VISIBLE);
						holder.na.setText(getContext().getResources().getString(R.string.order_not_available_option_under_minimum));
						holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
						break;
					case TOO_MANY_OPTION_MARKED:
						holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
						holder.price.setText("");
						holder.na.setVisibility(View.VISIBLE);
						holder.na.setText(getContext().getResources().getString(R.string.order_not_available_option_over_max));
						holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
						break;
					case SERVING_OPTION_INVALID:
						holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
						holder.price.setText("");
						holder.na.setVisibility(View.VISIBLE);
						holder.na.setText(getContext().getResources().getString(R.string.order_not_available_serving_option_na));
						holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
						break;
					case SIZE_OPTION_INVALID:
						holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
						holder.price.setText("");
						holder.na.setVisibility(View.VISIBLE);
						holder.na.setText(getContext().getResources().getString(R.string.order_not_available_serving_option_na));
						holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
						break;
					}
				}
			}
		}
		// Only results with a non-null code other than OK are used. A result whose item id equals
		// this row's id gets item styling, while one with no item id is applied only to the fee
		// row.
		if (ocr!=null ) {
			for (OrderValidationResult ovr : ocr.getOrderValidationResults()) {
				Integer ovrVal=ovr.getOrderValidationResult(); 
				if (ovrVal!=null && ovrVal!=OrderValidationResultEnum.OK.getValue()) {
					//go through all errors
					if (ovr.getItemId()!=null && (ovr.getItemId().equals(menuItemId))) {
						String msg=null;
						// A non-empty server warning replaces each case's default string. Over 20
						// characters it shrinks 'na' to 12 in the default unit; for example, a
						// 25-character warning is drawn at 12, and the size is restored on the
						// next bind.
						if (!Tools.isStringEmpty(ovr.getOrderValidationWarning())) {
							msg=ovr.getOrderValidationWarning();
							if (!Tools.isStringEmpty(msg) && msg.length()>20)
								holder.na.setTextSize(12);
						}

						// Each code picks a default reason string. Codes not listed, including
						// UNKNOWN_ERROR_CODE, fall through to the generic unknown-error text.
						switch (OrderValidationResultEnum.fromInt(ovrVal)) {
						//ORDER
						case UNAVAILABLE_ITEM_FOR_BRANCH:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_branch) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case UNDER_ITEM_OPTION_MINIMUM_LIMIT:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_option_under_minimum) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case PASSED_ITEM_OPTION_MAXIMUM_LIMIT:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_option_over_max) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case UNAVAILABLE_OPTION_IN_BRANCH:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_option_in_branch) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case ITEM_NOT_COMPLETE:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_item_ic) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case PASSED_PURCHASE_EVENT_AMOUNT_LIMIT:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_serving_option_na) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case UNAVAILABLE_SIZE_FOR_ITEM:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_size_na) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						case UNAVAILABLE_SERVING_OPTION_FOR_ITEM:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_serving_option_na) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
							
						//UNKNOWN
						case UNKNOWN_ERROR_CODE:
						default:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(Tools.isStringEmpty(msg) ? getContext().getResources().getString(R.string.order_not_available_unknown_error) : msg);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.Grey));
							break;
						}
					}
					//DELIVERY: results without an item id apply to the delivery row
					else if (deliveryHolder && (ovrVal!=null && ovrVal!=OrderValidationResultEnum.OK.getValue()) && ovr.getItemId()==null) {
						switch (OrderValidationResultEnum.fromInt(ovrVal)) {
						case DELIVERY_NOT_POSSIBLE:
							String txt = getContext().getResources().getString(R.string.order_not_available_null);
							// A delivery availability object, when present, supplies its own text,
							// resolved against the context, in place of the generic string.
							if (ovr.getDeliveryAvailability() != null)
								txt=ovr.getDeliveryAvailability().getResourceString(getContext());
							holder.name.setTextColor(getContext().getResources().getColor(R.color.Grey));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(txt);
							holder.na.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							break;
						case DELIVERY_NO_OPTIONS_FOR_BRANCH:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.Grey));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(getContext().getResources().getString(R.string.order_delivery_no_options_for_branch));
							holder.na.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							break;
						case DELIVERY_ADDRESS_GEOCODING_FAILED:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.Grey));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(getContext().getResources().getString(R.string.order_delivery_address_geocoding_failed));
							holder.na.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							break;
						case DELIVERY_ADDRESS_MISSING:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.Grey));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(getContext().getResources().getString(R.string.order_delivery_address_missing));
							holder.na.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							break;
						case UNKNOWN_ERROR_CODE:
							holder.name.setTextColor(getContext().getResources().getColor(R.color.Grey));
							holder.price.setText("");
							holder.na.setVisibility(View.VISIBLE);
							holder.na.setText(getContext().getResources().getString(R.string.order_not_available_unknown_error));
							holder.na.setTextColor(getContext().getResources().getColor(R.color.SettingsHistoryRefund));
							break;
						}
					}
				}
			}
		}
		
		return rowView;
	}	

	/**
	 * Per-row cache of the child views and the 'na' view's original pixel size, stored as the
	 * row's tag.
	 */
	class ViewHolder {
		View cancelB;
		TextViewFont name;
		TextViewFont price;
		TextViewFont na;
		float naTextSize;
	}

	/**
	 * Rows already bound keep the listener that was set when they were bound, so set this before
	 * the list is shown or redraw afterwards.
	 */
	public void setCancelItemClick(OnClickListener cancelClickListener) {
		this.cancelClickListener=cancelClickListener;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
}
