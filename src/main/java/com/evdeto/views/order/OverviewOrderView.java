/*
 * Drives the order review screen of the order flow. It lists the items of the shared OrderFlowData
 * order, with a branch and serving-option header on top and a coupons strip and price sum below,
 * and it leads the user from approval to the payment view. Every header callback and item removal
 * changes the order in place, revalidates, reprices and redraws it locally, then sends it to the
 * server through updateOrderInServerAndRefresh, whose replies may replace the order and refresh
 * coupons. Approval runs local checks first. Orders that are not delivery then wait for one
 * location fix to judge the branch distance, while delivery orders check the server's delivery
 * problems. Both paths end in UpdateOrderFinal and PaymentOrder before the next view is shown.
 */
package com.evdeto.views.order;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evdeto.adapters.OrderMenuItemAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.CouponsBatchView;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.ServingOptionsDialog;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.logic.menu.OrderLogic;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.DeliveryOption;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.OrderValidationResult;
import com.evdeto.model.order.OrderValidationResultEnum;
import com.evdeto.model.order.ServingOption;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.MenuProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.tabs.design.OrderHeader;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Iterator;

public class OverviewOrderView extends BaseView<OrderFlowData> {
	/**
	 * Log tag, also used as the prefix of UpdateOrderFinal's own tag.
	 */
	private static String TAG = OverviewOrderView.class.getSimpleName();

	private OrderMenuItemAdapter adapter;
	private View sumView;
	private OrderHeader orderHeader;
	/**
	 * True while show() sets the screen up. While it is true, updateOrderInServerAndRefresh only
	 * refreshes locally and never calls the server, so applying the header's initial serving
	 * option causes no request before the single full refresh at the end of show().
	 */
	private boolean duringInit = true;

	private CouponsBatchView couponsBatchView;
	/**
	 * Coupon batch state, null when no batch is selected. It is written only by
	 * MyCouponsBatchSelectedCallback and copied into the flow data by its updatePage.
	 */
	private Integer couponsBatchIndex;
	private Double priceUpdatedByCoupons;
	private Double receiptPriceUpdatedByCoupons;

	/**
	 * Get the order price that should be paid (that has to be paid at peCard) The order price is the final order price after coupons discount
	 */
	private Double getPriceForOrderAfterCouponsDiscount() {
		// Falls back to the order's own final price when no coupon batch is selected, so callers
		// get the reduced price only after onCouponsBatchSelected has run.
		return priceUpdatedByCoupons != null ? priceUpdatedByCoupons : getFlowData().getOrder().getFinalPrice();
	}

	/**
	 * Returns true, after showing a warning dialog, only when all of these hold: a coupon batch is
	 * selected, the order is a delivery, the full final price had a delivery option, and the
	 * reduced price has none. Example: the final price 50 has an option but the coupon price 30
	 * gets null from getBestDeliveryOptionForAmount, so the warning shows and ApproveOrder stops.
	 * In every other case it returns false without a dialog.
	 */
	private boolean isAmountTooLowForDeliveryDueToCoupons() {
		boolean result = false;
		if ((priceUpdatedByCoupons != null) && getFlowData().isDelivery()) {
			DeliveryOption deliveryOptionForOrderPrice = orderHeader.getBestDeliveryOptionForAmount(getFlowData().getOrder().getFinalPrice());
			if (deliveryOptionForOrderPrice == null) {
				result = false; // no delivery option for the order price in the first place
			} else {
				DeliveryOption deliveryOptionForReducedPrice = orderHeader.getBestDeliveryOptionForAmount(priceUpdatedByCoupons);
				if (deliveryOptionForReducedPrice == null) {
					result = true;
					// user was able to select delivery before, but now not, so inform him
					WLDialog errorMessageDialog = new WLDialog(getContext(), R.style.PauseDialog);
					errorMessageDialog.setTitle(R.string.order_warning_validation_title);
					errorMessageDialog.setMessage(getResources().getString(R.string.order_delivery_impossible_due_to_coupon_discount));
					errorMessageDialog.setCancelable(true);
					errorMessageDialog.setCanceledOnTouchOutside(true);
					errorMessageDialog.show();
				} else {
					// user selected delivery before, and still now, so return false (all is normal)
					result = false;
				}
			}
		}
		return result;
	}


	/**
	 * Inflates the overview layout once. The list's header, footers and adapter are added later by
	 * show() and updateOrderView.
	 */
	public OverviewOrderView(BaseFlipperView<OrderFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.order_overview_main);
	}

	@Override
	public void onAppear() {
		// Hides the shared header and footer each time the view appears. With the NewDesign flag
		// set, the main background also gets the menu color.
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.hideHeader(getContext(), R.id.header_ref);
		GuiUtils.HideFooter(getContext());

		if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeader(getContext(), R.id.header_ref);
			GuiUtils.setColorBGToMain(getContext(), R.id.main_rl, R.color.MenuBG);
		}
	}

	@Override
	public void show(OrderFlowData fd) {
		// This loading dialog stays up until the refresh at the end of show() cancels it.
		FullScreenDialogLoading.getInstance(getContext(), "").show();
		super.show(fd);
		getContext().analyticsEvent("Order", "Overview", "show", "", 0);

		setFlowData(fd);
		getFlowData().setLatestIdxScreeneHisrtory(2);
		// Must be set before the header is built and the initial serving option applied, so those
		// steps refresh only locally.
		duringInit = true;
		// The header and coupon views are created and added to the ListView only on the first
		// show. Later shows reuse them and their callbacks, so the list never gets a second header
		// or footer.
		if (orderHeader == null) {
			orderHeader = new OrderHeader(getContext());
			// initialize from fd
			orderHeader.initWithData(getFlowData().getOrderHeaderData());
			// save data at fd after initilization - get selected branch etc.
			getFlowData().setOrderHeaderData(orderHeader.getHeaderData());
			// set delivery address at order after initialization (if order has saved address is at fd headerData - it should be there if
			// everything was initialized ok)
			setOrderDeliveryAddress(orderHeader.getDeliveryAddress());
			// These callbacks are registered after initWithData and after the header data and
			// delivery address are copied, so initialization itself never reaches
			// onBranchSelected, onServingOptionSelected or the address handler.
			orderHeader.setDeliveryAddressChangedCallback(new OnDeliveryAddressChangedRunnable());
			orderHeader.setBranchSelectedCallback(new DataRunnable<Branch>() {

				@Override
				public void onRun() {
					onBranchSelected(getData());
				}

				@Override
				public void onRunNull() {
					onBranchSelected(null);
				}
			});
			orderHeader.setServingOptionSelectedCallback(new DataRunnable<ServingOption>() {

				@Override
				public void onRun() {
					onServingOptionSelected(getData());
				}

				@Override
				public void onRunNull() {
					onServingOptionSelected(null);
				}
			});
			orderHeader.hideCart();
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
			orderHeader.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

			ListView lv = (ListView) getCurrent().findViewById(R.id.order_overview_main_lv);

			// The header becomes list position 0, which is why OnOrderItemClick subtracts the
			// header count from the clicked position.
			lv.addHeaderView(orderHeader);
		}
		if (couponsBatchView == null) {
			couponsBatchView = new CouponsBatchView(getContext());
			couponsBatchView.setSpacer((int) getResources().getDimension(R.dimen.coupon_batch_view_default_spacer));
			// Converts 120 dip to pixels for the current screen density. At density 2.0 the
			// coupons footer is 240 px tall.
			couponsBatchView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
					getResources().getDisplayMetrics())));
			ListView lv = (ListView) getCurrent().findViewById(R.id.order_overview_main_lv);

			lv.addFooterView(couponsBatchView);
		}


		// after everything is set up - set initial serving option
		if (orderHeader.getSelectedServingOption() != null) { // a serving option may not have been selected yet
			onServingOptionSelected(orderHeader.getSelectedServingOption());
		}
		// From here on, updates reach the server. The next call sends the order and also reloads
		// coupons.
		duringInit = false;
		// Clears any reply from an earlier visit. A delivery approval then first waits for a fresh
		// server reply instead of checking stale delivery problems.
		getFlowData().setOrderCreationReply(null);
		updateOrderInServerAndRefresh(true);

		((TextViewFont) getCurrent().findViewById(R.id.order_header_back_tv)).setText(getCurrent().getResources()
				.getString(R.string.back_button));
		// The back arrow and the back text both return to the previous flipper view, while
		// order_header_go_to_menu jumps to view 0.
		getCurrent().findViewById(R.id.order_header_back_iv).setOnClickListener(new GoBack());
		getCurrent().findViewById(R.id.order_header_back_tv).setOnClickListener(new GoBack());
		getCurrent().findViewById(R.id.order_header_go_to_menu).setOnClickListener(new GoToMenu());

	}

	private void setOrderDeliveryAddress(DeliveryAddress deliveryAddress) {
		getFlowData().getOrder().setDeliveryAddress(deliveryAddress);
	}

	/**
	 * Copies the branch id and its inner POS menu id into the order and flow data, and points the
	 * adapter at the new branch so the items redraw for it. A null branch only clears the order's
	 * branch id. Either way the order is revalidated and sent, and coupons are reloaded.
	 */
	private void onBranchSelected(Branch selectedBranch) {
		if (selectedBranch != null) {
			getFlowData().getOrder().setBranchId(selectedBranch.getId());
			getFlowData().setMenuPosInnerId(selectedBranch.getInnerPosMenuId());
			if (adapter != null) {
				adapter.setBranchId(selectedBranch.getId());
				adapter.notifyDataSetChanged();
			}
		} else {
			getFlowData().getOrder().setBranchId(null);
		}
		updateOrderInServerAndRefresh(true);
	}

	/**
	 * Applies the option to every order item and as the order default. The header's delivery
	 * address is attached only when the option needs an address, with a null needsAddress counting
	 * as no; otherwise the address is removed. A null option clears only the default and leaves
	 * the items unchanged. Coupons are not reloaded.
	 */
	private void onServingOptionSelected(ServingOption so) {
		Order order = getFlowData().getOrder();
		if (so != null) {
			for (OrderMenuItem omi : order.getOrderItems()) {
				omi.getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption()
						.setSelectedServingOptionId(so.getId());
			}
			order.setDefaultServingOptionId(so.getId());
			if ((so.getNeedsAddress() != null) && so.getNeedsAddress()) {
				setOrderDeliveryAddress(orderHeader.getDeliveryAddress());
			} else {
				setOrderDeliveryAddress(null);
			}

		} else {
			order.setDefaultServingOptionId(null);
		}
		updateOrderInServerAndRefresh(false); // not updating coupons
	}

	/**
	 * The adapter's delivery row follows the flow data's current serving option, not the header.
	 * With an address-requiring option it shows the order's delivery price; otherwise delivery is
	 * turned off. Does nothing before the first adapter exists.
	 */
	private void updateDeliveryFooter() {
		if (adapter != null) {
			ServingOption currentSO = getFlowData().getServingOption();
			if ((currentSO != null) && (currentSO.getNeedsAddress() != null) && currentSO.getNeedsAddress()) {
				adapter.setDeliveryData(true, getFlowData().getOrder().getDeliveryPrice());
			} else {
				adapter.setDeliveryData(false, null);
			}
		}
	}

	/**
	 * Updates the order sum footer and the approve button according to the final order price
	 */
	private void updateFinalOrderSum() {
		// Runs only after updateOrderView has looked up sumView. Before that, coupon callbacks
		// have nothing to redraw.
		if (sumView != null) {

			boolean isExceedPEAmount = false;
			// The price may not exceed the room left on the charge card, which is its max load
			// amount minus its price amount. Example: a max of 1000 and an amount of 900 leave
			// 100, so a price of 120 disables approval and shows the not-available text, while 100
			// still passes.
			if ((getPriceForOrderAfterCouponsDiscount() != null)
					&& (getPriceForOrderAfterCouponsDiscount() > (getFlowData().getCardInstance().getChargeCard().getMaxLoadAmount()
							- getFlowData().getCardInstance().getChargeCard().getPrice().getAmount()))) {
				isExceedPEAmount = true;
			}

			ButtonWText butt = (ButtonWText) getCurrent().findViewById(R.id.order_overview_approve);

			if (isExceedPEAmount) {
				// act as if max budget reached.
				sumView.findViewById(R.id.order_item_sum_na).setVisibility(View.VISIBLE);
				((TextViewFont) sumView.findViewById(R.id.order_item_sum_na)).setText(getContext().getResources().getString(
						R.string.order_not_available_over_amount));
				((TextViewFont) sumView.findViewById(R.id.order_item_sum_na)).setTextColor(getContext().getResources().getColor(
						R.color.SettingsHistoryRefund));
				butt.setBackgroundColor(R.color.Grey);
				butt.setOnClickListener(null);
				butt.bringToFront();
			} else {
				// INVISIBLE keeps the row's space. Approval is re-enabled with a fresh
				// ApproveOrder listener on each refresh.
				sumView.findViewById(R.id.order_item_sum_na).setVisibility(View.INVISIBLE);
				butt.setToXmlBackgroundColor();
				butt.setOnClickListener(new ApproveOrder());
				butt.bringToFront();
			}
			// show order final price
			((TextViewFont) sumView.findViewById(R.id.order_item_sum_sum)).setText(String.format("%2.2f",
					getPriceForOrderAfterCouponsDiscount()));
			((TextViewFont) sumView.findViewById(R.id.order_item_sum_title)).setText(getCurrent().getResources().getString(
					R.string.order_sum));
			((TextViewFont) sumView.findViewById(R.id.order_item_sum_sum)).setTextColor(getResources().getColor(
					R.color.MenuHeaderText));
			((TextViewFont) sumView.findViewById(R.id.order_item_sum_title)).setTextColor(getResources().getColor(
					R.color.MenuHeaderText));
			((TextViewFont) sumView.findViewById(R.id.order_item_sum_cs)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
			sumView.bringToFront();
		}
	}

	/**
	 * Redraws the list from the shared order. Each call builds a new adapter from the given
	 * validations and the latest creation reply, returns to the menu when the order is empty, and
	 * asks the server for definitions of items missing from the id-to-item map.
	 * updateOrderInServerAndRefresh calls it both before and after the server round trip.
	 */
	private void updateOrderView(ArrayList<LogicValidation> states) {

		initCurrencySign();

		ListView lv = (ListView) getCurrent().findViewById(R.id.order_overview_main_lv);
		// The sum view sits in the layout outside the list. On first use, an invisible,
		// non-selectable copy of the same layout is added as a list footer, so the list ends with
		// blank space of that height.
		if (sumView == null) {
			sumView = getCurrent().findViewById(R.id.order_item_sum);
			sumView.setBackgroundColor(getResources().getColor(R.color.MenuSubHeaderExpandBG));
			View v = getContext().getLayoutInflater().inflate(R.layout.order_item_sum, lv, false);

			v.setVisibility(View.INVISIBLE);
			lv.addFooterView(v, null, false);
		}

		updateFinalOrderSum();

		adapter = new OrderMenuItemAdapter(getContext(), getFlowData().getOrder().getOrderItems(), getFlowData()
				.getMenuItemIdToMenuItem(), getFlowData().getOrderCreationReply(), states);
		adapter.setCancelItemClick(new CancelItemClick());
		updateDeliveryFooter();

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnOrderItemClick());
		Tools.HideLoading(getCurrent());
		getCurrent().findViewById(R.id.order_overview_approve_ll).bringToFront();
		// if no order items go to menu
		if (((getFlowData().getOrder() != null) && (getFlowData().getOrder().getFinalPrice() < 0.0001))
				&& ((getFlowData().getOrder().getOrderItems() == null) || (getFlowData().getOrder().getOrderItems().size() == 0))) {
			// Both conditions are needed. A price under 0.0001 with no items, for example after
			// CancelItemClick removed the last item, sends the user to menu view 0.
			GoToMenu gtm = new GoToMenu();
			gtm.onClick(null);
		}
		// check for items that we don't have their definition ( a must for order view)

		boolean reloadMenuItems = false;
		// Collects the ids whose MenuItem is absent from the map. ReloadItemsForOrder later puts
		// the fetched items into that same map.
		ArrayList<String> menuItemIdToReload = new ArrayList<String>();
		for (OrderMenuItem omi : getFlowData().getOrder().getOrderItems()) {
			if (!getFlowData().getMenuItemIdToMenuItem().containsKey(omi.getConfiguredMenuItemOrderData().getMenuItemId())) {
				reloadMenuItems = true;
				menuItemIdToReload.add(omi.getConfiguredMenuItemOrderData().getMenuItemId());
			}
		}

		if (reloadMenuItems) {
			MenuProvider.getInstance().getMenuItems(getContext(), new ReloadItemsForOrder(), menuItemIdToReload,
					new DefaultServerExceptionRunnable(getContext(), null, false, ""));
		}
		sumView.bringToFront();

	}

	// validate that all items are valid with new branch selection, and update validation and price with new data
	private ArrayList<LogicValidation> validateOrderItems() {
		ArrayList<LogicValidation> ret;
		ret = OrderLogic.getInstance().isApproved(getFlowData().getOrder(), getFlowData().getBranches(),
				getFlowData().getMenuItemIdToMenuItem());
		// The returned validations come from isApproved alone; getPrice's return value is ignored.
		OrderLogic.getInstance().getPrice(getFlowData().getOrder(), getFlowData().getMenuPosInnerId(), false);
		return ret;
	}

	class OnOrderItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions count the header view, so with the one order header, position 1 is item 0.
			// Clicks on the header or on the footers fall outside the range and are ignored.
			int i = position - ((ListView) parent).getHeaderViewsCount();
			if ((i >= 0) && (i < getFlowData().getOrder().getOrderItems().size())) {
				getFlowData().setCurrentMenuItemOrderDataIndex(i);
				getContext().analyticsEvent("Order", "Item", "updateItem",
						getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemId(), 0);
				// The chosen index tells the previous flipper view which item to edit.
				getContainer().showPrevious(getFlowData());
			}
		}

	}

	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		// Returns to the previous flipper view with the same flow data, both from the system back
		// key and through GoBack.
		getContainer().showPrevious(getFlowData());
	}

	class GoBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	class GoToMenu implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			getContext().analyticsEvent("Order", "Overview", "GoToMenu", "", 0);
			// Index 0 of the flipper container. Used by the menu button, by an emptied order and
			// by cancelled error dialogs.
			getContainer().showSpecificView(0, getFlowData());
		}
	}

	class CancelItemClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The clicked view's tag holds the index of the item to remove.
			Integer position = (Integer) v.getTag();
			getContext().analyticsEvent("Order", "Item", "removeItem",
					getFlowData().getOrder().getOrderItems().get(position).getConfiguredMenuItemOrderData().getMenuItemId(), 0);
			// intValue() selects List.remove(int), so the item at that index is removed rather
			// than an element equal to the Integer.
			getFlowData().getOrder().getOrderItems().remove(position.intValue());
			updateOrderInServerAndRefresh(true);
		}

	}

	/**
	 * Revalidates, reprices and redraws locally at once. Outside show()'s setup it then sends the
	 * order to the server and stores the reply as the creation reply. With reloadCoupons, a
	 * payment start fetches the server's order and refreshes the coupon batch view. When both a
	 * default serving option and a branch are set, the order is fetched again and redrawn.
	 */
	private void updateOrderInServerAndRefresh(final boolean reloadCoupons) {
		FullScreenDialogLoading.getInstance(getContext(), "").show();
		updateOrderView(validateOrderItems()); // update view for easy using even before update order finished
		if (duringInit) {
			FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
		} else {
			// checkOrder drops null or unconfigured items from the shared order before it is sent.
			OrderProvider.getInstance().updateOrder(getContext(), new DataRunnable<OrderCreationReply>() {

				@Override
				public void onRun() {
					getFlowData().setOrderCreationReply(getData());
					if (reloadCoupons) {
						FullScreenDialogLoading.getInstance(getContext(), "").show();

						OrderProvider.getInstance().beginPaymentforOrder(getContext(), new DataRunnable<Order>() {

							@Override
							public void onRun() { // actually order was updated (but named differently on server and local)

								// The server's order replaces the local one. A delivery address
								// present before but missing from the reply is restored from the
								// header, so a delivery order keeps its address.
								boolean prevOrderHadDeliveryAddress = getFlowData().getOrder().getDeliveryAddress() != null;

								getFlowData().setOrder(getData());
								if (prevOrderHadDeliveryAddress && (getData().getDeliveryAddress() == null)) {
									getFlowData().getOrder().setDeliveryAddress(orderHeader.getDeliveryAddress());
								}

								// Coupons are loaded only when the returned order has a purchase
								// event id. The batch view reports the choice through
								// MyCouponsBatchSelectedCallback, whose updatePage cancels the
								// loading dialog shown here.
								if (getData().getPurchaseEventId() != null && couponsBatchView != null) {
									// order has been updated with right coupons
									FullScreenDialogLoading.getInstance(getContext(), "").show();
									couponsBatchView.initializeFromPurchaseEvent(getData().getPurchaseEventId(),
											new MyCouponsBatchSelectedCallback(), getContext());

								}

								FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
							}

							@Override
							public void onRunNull() {
								FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
								NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
							}
						}, getData().getOrderId(), Tools.getUserId(), new DefaultServerExceptionRunnable(getContext(), null, false, TAG));
					}

					// Fetches the order again only when both a default serving option and a branch
					// are set. It then redraws with validations from isApproved, without a local
					// getPrice.
					if ((getFlowData().getOrder().getDefaultServingOptionId() != null)
							&& (getFlowData().getOrder().getBranchId() != null)) {
						FullScreenDialogLoading.getInstance(getContext(), "").show();

						OrderProvider.getInstance().getOrder(getContext(), new DataRunnable<Order>() {

							@Override
							public void onRun() {

								// Same address carry-over as in the payment reply above.
								boolean prevOrderHadDeliveryAddress = getFlowData().getOrder().getDeliveryAddress() != null;
								getFlowData().setOrder(getData());
								if (prevOrderHadDeliveryAddress && (getData().getDeliveryAddress() == null)) {
									getFlowData().getOrder().setDeliveryAddress(orderHeader.getDeliveryAddress());
								}

								updateOrderView(OrderLogic.getInstance().isApproved(getFlowData().getOrder(), getFlowData().getBranches(),
										getFlowData().getMenuItemIdToMenuItem())); // update view for easy using even for data
																					// online
								FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
							}

							@Override
							public void onRunNull() {
								FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
								NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
							}
						}, getData().getOrderId(), new DefaultServerExceptionRunnable(getContext(), null, false, TAG
								+ " updateOrderInServerAndRefresh:onRun:getOrderId"));
					}
					FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
				}

				@Override
				public void onRunNull() {
					FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
					NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
				}
			}, checkOrder(getFlowData().getOrder()), new DefaultServerExceptionRunnable(getContext(), null, false, TAG
					+ " updateOrderInServerAndRefresh"));
		}
	}

	/**
	 * Removes null items and items without configured data in place through the iterator, which
	 * avoids the ConcurrentModificationException that removing inside a for-each would raise. It
	 * returns the same order object, and null or empty orders pass through unchanged.
	 */
	private Order checkOrder(Order o) {
		if ((o != null) && (o.getOrderItems() != null) && (o.getOrderItems().size() > 0)) {
			Iterator<OrderMenuItem> iter = o.getOrderItems().iterator();
			while (iter.hasNext()) {
				OrderMenuItem curr = iter.next();
				if ((curr == null) || (curr.getConfiguredMenuItemOrderData() == null)) {
					iter.remove();
				}
			}
		}
		return o;
	}

	/**
	 * Adds each non-null fetched MenuItem to the flow data's id map under its id, replacing any
	 * entry with the same id. A null or empty list adds nothing, and a null reply does nothing at
	 * all.
	 */
	class ReloadItemsForOrder extends DataRunnable<ArrayList<MenuItem>> {

		@Override
		public void onRun() {
			ArrayList<MenuItem> items = getData();
			if ((items != null) && (items.size() > 0)) {
				for (MenuItem mi : items) {
					if (mi != null) {
						getFlowData().getMenuItemIdToMenuItem().put(mi.getId(), mi);
					}
				}
			}
			FullScreenDialogLoading.getInstance(getContext(), "").cancel();
		}

		@Override
		public void onRunNull() {

		}
	}

	/**
	 * A new address and a cleared one are both stored on the order and sent without reloading
	 * coupons.
	 */
	class OnDeliveryAddressChangedRunnable extends DataRunnable<DeliveryAddress> {

		@Override
		public void onRun() {
			setOrderDeliveryAddress(getData());
			updateOrderInServerAndRefresh(false);
		}

		@Override
		public void onRunNull() {
			setOrderDeliveryAddress(null);
			updateOrderInServerAndRefresh(false);
		}

	}

	/**
	 * Handles the server reply to the final update sent by ApproveOrder or LocationForOrder. It
	 * stores the reply and stops on any non-OK validation result or on a missing delivery address;
	 * otherwise it starts payment with PaymentOrder.
	 */
	class UpdateOrderFinal extends DataRunnable<OrderCreationReply> {

		private final String TAG = OverviewOrderView.TAG + UpdateOrderFinal.class.getSimpleName();

		@Override
		public void onRun() {
			OrderCreationReply ocr = getData();
			getFlowData().setOrderCreationReply(ocr);
			Tools.Log(TAG, "UpdateOrderFinal " + ocr.getOrderId());
			String msg = null;
			boolean orderErorState = false;
			// Every result is logged. When several are not OK, the warning of the last one is
			// shown, and an empty warning falls back to the generic validation text.
			for (OrderValidationResult ovr : ocr.getOrderValidationResults()) {
				Tools.Log(TAG, "warning" + ovr.getOrderValidationWarning());
				Tools.Log(TAG, "warning" + ovr.getOrderValidationResult());
				if (ovr.getOrderValidationResult() != OrderValidationResultEnum.OK.getValue()) {
					msg = ovr.getOrderValidationWarning();
					orderErorState = true;
				}
			}

			if (orderErorState) {
				FullScreenDialogLoading.getInstance(getContext(), "").cancel();
				WLDialog errorMessageDialog = new WLDialog(getContext(), R.style.PauseDialog);
				errorMessageDialog.setTitle(R.string.order_error_validation_title);
				if (Tools.isStringEmpty(msg)) {
					msg = getResources().getString(R.string.order_error_validation_content);
				}
				errorMessageDialog.setMessage(msg);
				errorMessageDialog.setCancelable(true);
				errorMessageDialog.setCanceledOnTouchOutside(true);
				// Cancelling this error sends the user back to the menu.
				errorMessageDialog.setOnCancelListener(new ErrorCancelDialog());
				errorMessageDialog.show();
				return;
			}

			// case of not selecting address yet
			if ((getFlowData().getServingOption().getNeedsAddress() != null) && getFlowData().getServingOption().getNeedsAddress()
					&& (getFlowData().getOrder().getDeliveryAddress() == null)) {
				WLDialog errorMessageDialog = new WLDialog(getContext(), R.style.PauseDialog);
				errorMessageDialog.setTitle(R.string.order_warning_validation_title);
				errorMessageDialog.setMessage(R.string.order_delivery_address_missing);
				errorMessageDialog.setCancelable(true);
				errorMessageDialog.setCanceledOnTouchOutside(true);
				errorMessageDialog.setOnCancelListener(new ErrorCancelDialog());
				errorMessageDialog.show();
				return;
			}
			// The order id comes from this reply, so payment starts for the order the server has
			// just validated.
			OrderProvider.getInstance().beginPaymentforOrder(getContext(), new PaymentOrder(), getData().getOrderId(), Tools.getUserId(),
					new DefaultServerExceptionRunnable(getContext(), null, false, TAG));

		}

		@Override
		public void onRunNull() {
			FullScreenDialogLoading.getInstance(getContext(), "").cancel();
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	}

	/**
	 * Replaces the flow data's order with the one returned when payment begins. It moves to the
	 * next flipper view only if that order has a branch id; otherwise it only logs and the user
	 * stays here. A null reply does nothing.
	 */
	class PaymentOrder extends DataRunnable<Order> {

		@Override
		public void onRun() {
			getFlowData().setOrder(getData());
			Tools.Log(TAG, "final discount amount " + getFlowData().getOrder().getFinalDiscountAmount());
			Tools.Log(TAG, " amount " + getFlowData().getOrder().getFinalPrice());
			FullScreenDialogLoading.getInstance(getContext(), "").cancel();
			if (getData().getBranchId() == null) {
				Tools.Log(TAG, " PaymentOrder: branchId is null! not moving to next (payment) screen!");
			} else {
				getContainer().showNext(getFlowData());
			}
		}

		@Override
		public void onRunNull() {

		}

	}

	/**
	 * Used by both UpdateOrderFinal dialogs. Cancelling either one, by back or by touching
	 * outside, sends the user to the menu.
	 */
	class ErrorCancelDialog implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			new GoToMenu().onClick(null);
		}

	}

	/**
	 * Runs the approval checks in order, each stopping with a dialog or prompt: a serving option
	 * must be chosen, the branch must be found, the coupon price must still allow delivery, and
	 * every item must pass isApproved. Delivery orders then need a server reply without delivery
	 * problems before UpdateOrderFinal is sent. Other orders must have an open branch and a
	 * location fix, and LocationForOrder sends the update.
	 */
	class ApproveOrder implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			getContext().analyticsEvent("Order", "Item", "approveOrder", "", 0);
			ServingOption servingOption = getFlowData().getServingOption();

			if (servingOption == null) {

				ServingOptionsDialog servingOptionsDialog = new ServingOptionsDialog(getContext(), R.style.PauseDialog, getFlowData()
						.getServingOptions(), getFlowData().getOrder(), 400, true, null);

				Tools.setDimToDialog(servingOptionsDialog);
				servingOptionsDialog.setCanceledOnTouchOutside(true);
				// if the user canceled serving option selection, restore the header selection to the order's default serving option
				servingOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						orderHeader.setSelectedServingOption(getFlowData().getOrder().getDefaultServingOptionId());
					}
				});
				servingOptionsDialog.show();

				return;
			}

			Branch branch = Tools.getBranchFromList(getFlowData().getOrder().getBranchId(), getFlowData().getBranches());
			if (branch == null) { // shouldn't happen actually to reach approveOrder without selecting branch, but incase - check.
				orderHeader.openBranchSpinner();
				return;
			}

			if (isAmountTooLowForDeliveryDueToCoupons()) {
				return;
			}

			ArrayList<LogicValidation> orderValidations = OrderLogic.getInstance().isApproved(getFlowData().getOrder(),
					getFlowData().getBranches(), getFlowData().getMenuItemIdToMenuItem());
			// Only the first non-OK validation is shown. Statuses without their own text get the
			// generic not-available message.
			for (LogicValidation ov : orderValidations) {
				if (ov.getStatus() != ILogicStatus.OK) {
					String titleForWarning = getResources().getString(R.string.order_not_available_title);
					String messageForWarning;
					switch (ov.getStatus()) {
					case SIZE_OPTION_INVALID:
						messageForWarning = getResources().getString(R.string.order_not_available_size_na);
						break;
					case ITEM_NOT_AVAILABLE_AT_BRANCH:
						messageForWarning = getResources().getString(R.string.order_not_available_item_ic);
						break;
					case TOO_MANY_OPTION_MARKED:
						messageForWarning = getResources().getString(R.string.order_not_available_option_over_max);
						break;
					case NOT_ENOUGH_OPTION_MARKED:
						messageForWarning = getResources().getString(R.string.order_not_available_option_under_minimum);
						break;
					case SERVING_OPTION_INVALID:
						messageForWarning = getResources().getString(R.string.order_not_available_serving_option_na);
						break;
					default:
						messageForWarning = getResources().getString(R.string.order_not_available_null);
						break;
					}

					WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
					dialog.setTitle(titleForWarning);
					dialog.setMessage(messageForWarning);
					Tools.setDimToDialog(dialog);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					return;
				}
			}

			// Location is checked only for orders that are not delivery; for delivery orders, the
			// server's delivery checks take its place.
			boolean checkLocationForOrder = !getFlowData().isDelivery();
			if (!checkLocationForOrder) {
				OrderCreationReply ocr = getFlowData().getOrderCreationReply();
				// With no reply yet, for example right after show() cleared it, this only resends
				// the order, and the user must approve again once the reply arrives.
				if (ocr == null) {
					updateOrderInServerAndRefresh(false);
					return;
				}
				for (OrderValidationResult ovr : ocr.getOrderValidationResults()) {
					if (ovr.isDeliveryRelatedProblem()) {
						WLDialog d = new WLDialog(getContext(), R.style.PauseDialog);
						d.setTitle(R.string.order_not_available_title);
						d.setMessage(ovr.getDeliveryResourceString(getContext()));
						Tools.setDimToDialog(d);
						d.setCancelable(true);
						d.setCanceledOnTouchOutside(true);
						d.show();
						return;
					}
				}
			} else {
				// try getting an updated currentLocation and then getting distance from it
				FullScreenDialogLoading.getInstance(getContext(), "").show();

				// A null isOpen counts as open.
				if ((branch.getIsOpen() != null) && (!branch.getIsOpen())) {// check if branch is open
					FullScreenDialogLoading.getInstance(getContext(), "").cancel();
					WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
					dialog.setTitle("");
					dialog.setMessage(getCurrent().getResources().getString(R.string.order_branch_not_valid_close_content));
					Tools.setDimToDialog(dialog);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					return;
				}

				if (PermissionsManager.getInstance().isPermissionGranted(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

					if (lm != null) {
						// allow the next location update to be handled
						synchronized (objToSync) {
							first = true;
						}
						// Both available providers are asked for a single update. The null Looper
						// makes the callbacks run on this thread's looper.
						if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
							gpsLocationListener = new LocationForOrder();
							// Only the GPS listener is kept in a field, so the first fix from
							// either provider can remove it.
							lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsLocationListener, null);
						}
						if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
							lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationForOrder(), null);
						}
					}
				} else {
					// Without the permission, the loading dialog is closed, an explanation dialog
					// is shown and the order is not sent.
					FullScreenDialogLoading.getInstance(getContext(), "").cancel();
					PermissionDialogST.getInstance().displayPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION, getContext(),
							getCurrent(), R.string.permission_explain_gps_order);
				}
			}

			// Reached for delivery orders that passed the checks above; other orders are sent from
			// LocationForOrder.
			if (!checkLocationForOrder) {
				FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName()).show();
				OrderProvider.getInstance().updateOrder(getContext(), new UpdateOrderFinal(), checkOrder(getFlowData().getOrder()),
						new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " show"));
			}

		}
	}

	/**
	 * objToSync is static, so the lock is shared by all instances, while first belongs to this
	 * view. first is set true before each location request and cleared by the first fix handled.
	 */
	final static Object objToSync = new Object();
	boolean first = true;
	private LocationForOrder gpsLocationListener;

	class LocationForOrder implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// only the first location update (from any provider) is handled
			synchronized (objToSync) {
				if (!first) {
					return;
				} else {
					first = false;
				}
			}
			// Removing the GPS listener stops a pending GPS update after a network fix is handled
			// first.
			LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			if ((lm != null) && (gpsLocationListener != null)) {
				lm.removeUpdates(gpsLocationListener);
			}
			// The branch is judged against the fix just received. A valid branch sends the order
			// with UpdateOrderFinal; an invalid one shows the distance dialog and sends nothing.
			Branch branch = Tools.getBranchFromList(getFlowData().getOrder().getBranchId(), getFlowData().getBranches());
			try {
				// When Tools.isBranchIsValidToOrder throws BranchLocationNullException, the
				// order is not sent and an error message is shown.
				if (!Tools.isBranchIsValidToOrder((getContext()), branch, location)) {
					FullScreenDialogLoading.getInstance(getContext(), "").cancel();
					WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
					dialog.setTitle(R.string.order_branch_not_valid_title);
					dialog.setMessage(getCurrent().getResources().getString(R.string.order_branch_not_valid_distance_content));
					Tools.setDimToDialog(dialog);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					return;
				} else {// branch is valid to order from the current location
					FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName()).show();
					OrderProvider.getInstance().updateOrder(getContext(), new UpdateOrderFinal(), checkOrder(getFlowData().getOrder()),
							new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " show"));
				}
			} catch (BranchLocationNullException e) {
				// Keeps the order unsent: the loading dialog is closed and the generic validation
				// error is shown under the branch title.
				e.printStackTrace();
				FullScreenDialogLoading.getInstance(getContext(), "").cancel();
				WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
				dialog.setTitle(R.string.order_branch_not_valid_title);
				dialog.setMessage(getResources().getString(R.string.order_error_validation_content));
				Tools.setDimToDialog(dialog);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}

		}

		/**
		 * Provider state changes are ignored; only the single fix is used.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	@Override
	public boolean isSettingsActive() {
		// This view never reports settings as active.
		return false;
	}

	/**
	 * Receives coupon batch choices from couponsBatchView. A choice stores its prices and no
	 * choice clears them; either way, updatePage copies the state into the flow data and redraws
	 * the sum and the approve button.
	 */
	private class MyCouponsBatchSelectedCallback implements CouponsBatchView.CouponsBatchSelectionCallback {
		@Override
		public void onNoCouponsBatchSelected() {
			Tools.Log("MyCouponsBatchSelectedCallback", "onNoCouponsBatchSelected");
			couponsBatchIndex = null;
			priceUpdatedByCoupons = null;
			receiptPriceUpdatedByCoupons = null;
			updatePage();
		}

		@Override
		public void onCouponsBatchSelected(int batchIndex, double priceAfterDiscount, double realPriceAfterDiscount) {
			/*
			 * If price is less than one cent, treat it as 0
			 */
			if ((int) (priceAfterDiscount * 100) <= 0) {
				priceAfterDiscount = 0;
			}
			if ((int) (realPriceAfterDiscount * 100) <= 0) {
				realPriceAfterDiscount = 0;
			}

			Tools.Log("MyCouponsBatchSelectedCallback", String.format(
					"onCouponsBatchSelected: batchIndex %d, priceAfterDiscount %.2f, realPriceAfterDiscount %.2f", batchIndex,
					priceAfterDiscount, realPriceAfterDiscount));
			couponsBatchIndex = batchIndex;
			priceUpdatedByCoupons = priceAfterDiscount;
			receiptPriceUpdatedByCoupons = realPriceAfterDiscount;
			updatePage();
		}

		private void updatePage() {
			// Copies the coupon state into the shared flow data before updateFinalOrderSum reruns
			// its card-limit check with the new price.
			getFlowData().setCouponBatchIndex(couponsBatchIndex);
			getFlowData().setPriceUpdatedByCoupons(priceUpdatedByCoupons);
			getFlowData().setReceiptPriceUpdatedByCoupons(receiptPriceUpdatedByCoupons);
			updateFinalOrderSum();
			// Closes the loading dialog shown when the batch view was initialized in
			// updateOrderInServerAndRefresh.
			FullScreenDialogLoading.getInstance(getContext(), "").smartCancel();
		}
	}
}
