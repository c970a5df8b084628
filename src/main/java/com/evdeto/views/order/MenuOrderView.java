/*
 * Drives the menu screen of an ordering flow. show() prepares the order and header, then, once the
 * fine-location permission is granted or has been declined, loads the charge card, branches and
 * serving options. Each of these is taken from the flow data or app cache when present, and from a
 * provider otherwise. The serving-options callback loads or reuses the order, and the order
 * callback builds the category list and finishes in onLoadingFinished, which starts any startup
 * buy-then-free item dialogs. Tapping a category loads and expands its items; tapping an item
 * resolves its order data, fills in serving option and size defaults, and moves to the next view.
 * The callbacks share the flow data and orderMenuAdapter, while isGroupExpand and indexToCollapse
 * tell onBackPressed whether to collapse a category first.
 */
package com.evdeto.views.order;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.evdeto.adapters.OrderMenuAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.BranchComparator;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.MenuData;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.MenuListView;
import com.evdeto.design.OrderBag;
import com.evdeto.dialog.ChooseOrderMenuItemDialog;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.MenuServerExceptionRunnable;
import com.evdeto.logic.menu.MenuItemServingOptionLogic;
import com.evdeto.logic.menu.OrderLogic;
import com.evdeto.model.Branch;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.model.order.ServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.MenuProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.tabs.design.OrderHeader;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MenuOrderView extends BaseView<OrderFlowData> {
	/**
	 * Used as the log tag and also passed as the caller label to the no-connection popup and the
	 * server exception runnables.
	 */
	private static String TAG = "MenuView";
	/**
	 * Assigned in show(). onServingOptionSelected reads the delivery address from it, and location
	 * updates notify it when it is non-null.
	 */
	private OrderHeader orderHeader;
	/**
	 * Stays null until MenuAndCategoriesRunnable builds it, so show() and onBranchSelected check
	 * it before pushing a branch change.
	 */
	private OrderMenuAdapter orderMenuAdapter;
	/**
	 * Set when a category is expanded and cleared when it is collapsed, so a back press first
	 * closes the open category instead of leaving the screen.
	 */
	private boolean isGroupExpand = false;
	private int indexToCollapse = 0;
	/**
	 * Both location listeners are kept so that a later BranchesRunnable run can remove a
	 * still-pending single-update request before it registers a new one.
	 */
	private OnLocationChanged gpsLocationListener;
	private OnLocationChanged networkLocationListener;

	public MenuOrderView(BaseFlipperView<OrderFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.ordermenu_main);
	}

	/**
	 * Computes the price only when the order exists and has a final price, and otherwise shows 0.
	 * It passes false to getPrice, whereas addItemToOrder passes true. The click listener on the
	 * bag is re-attached on every call.
	 */
	private void setOrderPrice() {
		Tools.Log(TAG, "setOrderPrice");
		initCurrencySign();
		OrderBag ob = (OrderBag) getCurrent().findViewById(
				R.id.order_tab_header_bag);
		double price = 0;
		if (getFlowData().getOrder() != null
				&& getFlowData().getOrder().getFinalPrice() != null) {
			price = OrderLogic.getInstance().getPrice(getFlowData().getOrder(),
					getFlowData().getMenuPosInnerId(), false);
		}

		// The format pads to width 2 with no decimals and rounds. For example, 12.6 shows as "13"
		// and 5.0 shows as " 5".
		ob.setAmountText(String.format("%2.0f", price));
		ob.setColorForText(Color.BLACK);
		ob.setOnClickListener(new GoToBag());
	}

	// Returns the id of the first serving option that has a size priced above zero
	public String getFirstServingOptionNoZeroPrice(
			List<OrderItemServingOption> servingOptions) {
		// Options and their sizes are scanned in list order, and sizes with a null price are
		// skipped. For options A with sizes priced 0 and null, and B with sizes priced 0 and 12,
		// B's id is returned. An empty list, or one with no positive price, gives null.
		for (OrderItemServingOption oiso : servingOptions) {
			for (SizeOption so : oiso.getSizeOptions()) {
				if (so.getPrice() != null && so.getPrice() > 0) {
					return oiso.getServingOptionId();
				}
			}
		}
		return null;
	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");

		super.onAppear();
		GuiUtils.hideHeader(getContext(), R.id.header_ref);
		GuiUtils.ShowFooter((MainActivity) getContext(),
				MainActivityTabs.MENU_TAB);

		// Under the NewDesign resource flag the header is hidden a second time and the main layout
		// is given the menu background colour.
		if (getResources().getBoolean(R.bool.NewDesign) == true) {
			GuiUtils.hideHeader(getContext(), R.id.header_ref);
			GuiUtils.setColorBGToMain(getContext(), R.id.main_rl,
					R.color.MenuBG);
		}
	}

	/**
	 * This is reached at the end of the menu-loading paths in LoadOrderFromServer and
	 * MenuAndCategoriesRunnable. Startup args are therefore handled only once the menu list is
	 * ready, and the loading overlay shown in show() is hidden here.
	 */
	private void onLoadingFinished() {
		if (getFlowData().getOrderStartupArgs() != null) {
			handleOrderStartupArgs();
		}

		Tools.HideLoading(getCurrent());
	}

	/**
	 * Buy options take priority over free options. When neither list has entries, the args are
	 * cleared so that later loads do not handle them again.
	 */
	private void handleOrderStartupArgs() {
		OrderFlowData.OrderStartupArgs startupArgs = getFlowData()
				.getOrderStartupArgs();

		if (startupArgs != null) {
			if (startupArgs.getBuyItemOptions() != null
					&& startupArgs.getBuyItemOptions().size() > 0) {
				startItemChoosingDialog(false);
			} else if (startupArgs.getFreeItemOptions() != null
					&& startupArgs.getFreeItemOptions().size() > 0) {
				startItemChoosingDialog(true);
			} else {
				cleanOrderStartupArgs();
			}
		}
	}

	/**
	 * Setting the startup args to null ends the buy/free dialog sequence, and later
	 * onLoadingFinished calls skip it.
	 */
	private void cleanOrderStartupArgs() {
		getFlowData().setOrderStartupArgs(null);
	}

	/**
	 * Switches the main stack flipper to the child index of the news tab. The cancel path of the
	 * item dialog uses this to leave the menu.
	 */
	private void returnToCouponsTab() {
		StackFlipperView stackFlipperView = (StackFlipperView) getContext()
				.findViewById(R.id.main_vsf);

		stackFlipperView.setDisplayedChild(MainActivityTabs.NEWS_TAB.getValue());
	}

	/**
	 * isFreeItem selects both the list of options and the callback. A buy choice adds the item and
	 * then opens the free dialog, while a free choice adds the item, clears the args and opens the
	 * overview view.
	 */
	private void startItemChoosingDialog(final boolean isFreeItem) {
		if (getFlowData().getOrderStartupArgs() != null) {
			List<OrderMenuItem> itemsList;

			if (isFreeItem) {
				itemsList = getFlowData().getOrderStartupArgs()
						.getFreeItemOptions();
			} else {
				itemsList = getFlowData().getOrderStartupArgs()
						.getBuyItemOptions();
			}

			// An empty or missing list opens no dialog and leaves the startup args as they are.
			if (itemsList == null || itemsList.size() == 0) {
				return;
			}

			ChooseOrderMenuItemDialog chooseItemDialog = new ChooseOrderMenuItemDialog(
					getContext(), R.style.PauseDialog, itemsList, isFreeItem,
					isFreeItem ? new OnFreeItemChosen() : new OnBuyItemChosen(),
					getFlowData());

			Tools.setDimToDialog(chooseItemDialog);
			// A touch outside the dialog cannot dismiss it, but the back key can. The back key
			// cancels the dialog, and the listener below handles that cancel.
			chooseItemDialog.setCanceledOnTouchOutside(false);
			chooseItemDialog.setCancelable(true);

			chooseItemDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (getFlowData().getOrderStartupArgs() != null) {
						final List<OrderMenuItem> buyItems = getFlowData()
								.getOrderStartupArgs().getBuyItemOptions();

						// in case cancel was called for the free item
						// and we have a buy item - we need to cancel
						// only the free item and present the buy item
						if (isFreeItem && buyItems != null
								&& buyItems.size() != 0) {
							// By this point OnBuyItemChosen has already added the buy item and
							// made it current, so the item is taken out before the buy dialog is
							// shown again. Re-choosing therefore does not add it twice.
							removeLastItemFromOrder();

							startItemChoosingDialog(false);
						} else {
							// Any other cancel, including cancelling the buy dialog itself, ends
							// the sequence and switches to the news tab.
							cleanOrderStartupArgs();
							returnToCouponsTab();
						}
					}
				}
			});

			chooseItemDialog.show();
		}
	}

	/**
	 * The item's configured order data is added to the flow data, and the order is then stamped
	 * with the business and user ids. The ready time is set to zero and the current item is marked
	 * as included. Finally the price is recalculated and the bag total is redrawn.
	 */
	private void addItemToOrder(final OrderMenuItem orderMenuItem) {
		Tools.Log(TAG, "addItemToOrder " + orderMenuItem.toString());

		if (orderMenuItem.getConfiguredMenuItemOrderData() == null
				|| orderMenuItem.getCount() == null) {
			Tools.Log(TAG, "addItemToOrder: Bad orderMenuItem!!!");
		}

		getFlowData().addMenuItemOrderDataToOrder(
				orderMenuItem.getConfiguredMenuItemOrderData());
		getFlowData().setCounterForCurrentOrderMenuItem(orderMenuItem.getCount());
		getFlowData().getOrder().setBusinessId(Tools.getBusinessId());
		getFlowData().getOrder().setUserId(Tools.getUserId());
		getFlowData().getOrder().setMsToOrderReady(0);
		getFlowData().getCurrentOrdermenuItem().setIsIncludedInOrder(true);
		// The returned price is not used here. setOrderPrice then calls getPrice again, with
		// false, to get the displayed value.
		OrderLogic.getInstance().getPrice(getFlowData().getOrder(),
				getFlowData().getMenuPosInnerId(), true);

		setOrderPrice();
	}

	/**
	 * The included flag is reset on the current item before that item is deleted from the order,
	 * and then the bag total is redrawn.
	 */
	private void removeLastItemFromOrder() {
		getFlowData().getCurrentOrdermenuItem().setIsIncludedInOrder(null);
		getFlowData().deleteCurrentItemFromOrder();

		setOrderPrice();
	}

	@Override
	public void show(final OrderFlowData data) {
		Tools.Log(TAG, "show " + data.getOrder());
		if (data.getOrder() != null) {
			Tools.Log(TAG, "show " + data.getOrder().getId());
		}
		super.show(data);

		getContext().analyticsEvent("Order", "Menu", "show", "", 0);

		// The flow data must be set and its order initialised before the header reads header data
		// from it and the branch and serving option callbacks write into the order.
		setFlowData(data);
		getFlowData().initOrder();

		orderHeader = (OrderHeader) getCurrent().findViewById(
				R.id.ordermenu_tab_header);
		orderHeader.initWithData(getFlowData().getOrderHeaderData());
		// The header's data is written back so that the flow data carries the header state into
		// later views.
		getFlowData().setOrderHeaderData(orderHeader.getHeaderData());
		orderHeader
				.setDeliveryAddressChangedCallback(new OnDeliveryAddressChangedRunnable());

		// With no permission and no earlier refusal, only the explanation dialog is shown and all
		// loading below is skipped. onRequestPermissionsResult calls show() again afterwards, and
		// a refusal sets the ignore flag so that the else branch runs.
		if (PermissionsManager.getInstance().isPermissionGranted(getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == false
				&& !getFlowData().getLocationRequestIgnore()) {
			// Explain to the user why the location permission is needed

			PermissionDialogST.getInstance().displayPermissionDialog(
					Manifest.permission.ACCESS_FINE_LOCATION, getContext(),
					getContext().findViewById(R.id.main_dl),
					R.string.permission_explain_gps_order);

		} else {

			boolean isGPSEnabled = Tools.isGPSEnabled(getContext());

			// Both dialog buttons cancel the dialog, so any choice reaches the cancel listener.
			// That listener clears popUpGpsNotAvailable, and this dialog is not shown again in the
			// flow.
			if (isGPSEnabled == false && getFlowData().isPopUpGpsNotAvailable()) {
				final WLDialog gpsNotEnabledDialog = new WLDialog(
						getContext(), R.style.PauseDialog);
				gpsNotEnabledDialog.setTitle(R.string.gps_not_available_tile);
				gpsNotEnabledDialog
						.setMessage(R.string.gps_not_available_content);
				gpsNotEnabledDialog.show();
				gpsNotEnabledDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						R.string.ok, new goToGPS(gpsNotEnabledDialog));
				gpsNotEnabledDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						R.string.no, new goToHome(gpsNotEnabledDialog));
				gpsNotEnabledDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getFlowData().setPopUpGpsNotAvailable(false);

					}
				});

			}

			getFlowData().setLatestIdxScreeneHisrtory(0);

			// The overlay stays up until onLoadingFinished, which runs only after the serving
			// option, order and menu steps have completed.
			Tools.ShowLoading(getCurrent());

			// The card load runs independently of the branch and menu chain, and its result is
			// only stored in the flow data.
			CardProvider.getInstance().getOpenChargeCardInstance(getContext(),
					new LoadCardToDataFlow(), null);

			// Branches are looked up in the flow data, then in the app cache, then on the server.
			// When a list is already at hand, BranchesRunnable runs synchronously on it, so the
			// cached path and the server path share the same handling.
			if (getFlowData().getBranches() == null) {
				getFlowData().setBranches(
						AppWrapper.getAppWrapper().getBranchesForMenu());
			}
			if (getFlowData().getBranches() == null) {
				BusinessProvider.getInstance().loadBranches(getContext(),
						new BranchesRunnable(),
						new DefaultServerExceptionRunnable(getContext(), null,
								false, ""));
			} else {
				BranchesRunnable br = new BranchesRunnable();
				br.setData(getFlowData().getBranches());
				br.run();
			}

			// Serving options follow the same lookup order as branches. ServingOptionsRunnable
			// then continues into loading the order and the menu.
			if (getFlowData().getServingOptions() == null) {
				getFlowData().setServingOptions(
						AppWrapper.getAppWrapper().getServingOptionsForMenu());
			}

			if (getFlowData().getServingOptions() == null) {

				OrderProvider.getInstance().getServingOptionsForBusiness(
						getContext(), new ServingOptionsRunnable(),
						Tools.getBusinessId(),
						new DefaultServerExceptionRunnable(getContext(), null,
								false, ""));
			} else {
				ServingOptionsRunnable sor = new ServingOptionsRunnable();
				sor.setData(getFlowData().getServingOptions());
				sor.run();

			}

			Tools.Log(TAG, "end show " + data.getOrder());
		}

		// When the view is shown again with the menu already built, the adapter is brought up to
		// date with the order's current branch. This also happens when the permission dialog
		// skipped the loading above.
		if (orderMenuAdapter != null && getFlowData().getOrder() != null
				&& getFlowData().getOrder().getBranchId() != null) {

			orderMenuAdapter.updateBranch(getFlowData().getOrder()
					.getBranchId());
		}

	}

	private void setOrderDeliveryAddress(
			final DeliveryAddress deliveryAddress) {
		getFlowData().getOrder().setDeliveryAddress(deliveryAddress);
	}

	/**
	 * The menu POS inner id stored here is what setOrderPrice passes to getPrice, so the price is
	 * redrawn after it changes. A null branch only clears the order's branch id and leaves the POS
	 * id and the displayed price as they were.
	 */
	private void onBranchSelected(final Branch selectedBranch) {
		if (selectedBranch != null) {
			getFlowData().getOrder().setBranchId(selectedBranch.getId());
			getFlowData().setMenuPosInnerId(selectedBranch.getInnerPosMenuId());
			setOrderPrice();
			if (orderMenuAdapter != null) {
				orderMenuAdapter.updateBranch(selectedBranch.getId());
			}

		} else {
			getFlowData().getOrder().setBranchId(null);
		}
	}

	/**
	 * A chosen option is copied into the selected serving option of each item already in the order
	 * and becomes the order default. Options that need an address take the header's current
	 * address, and all other options clear it. A null option only clears the default.
	 */
	private void onServingOptionSelected(final ServingOption so) {
		Order order = getFlowData().getOrder();
		if (so != null) {

			for (OrderMenuItem omi : order.getOrderItems()) {

				omi.getConfiguredMenuItemOrderData()
						.getMenuItemServingOptions().getSelectedServingOption()
						.setSelectedServingOptionId(so.getId());
			}

			order.setDefaultServingOptionId(so.getId());
			if (so.getNeedsAddress() != null && so.getNeedsAddress()) {
				setOrderDeliveryAddress(orderHeader.getDeliveryAddress());
			} else {
				setOrderDeliveryAddress(null);
			}
		} else {
			order.setDefaultServingOptionId(null);
		}
	}

	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		MenuListView elv = (MenuListView) getCurrent().findViewById(
				R.id.ordermenu_main_elv);
		// Back presses are handled in order: first collapse an open category, then close the
		// drawer, and only then count towards leaving.
		if (elv != null && isGroupExpand && indexToCollapse >= 0) {
			elv.collapseGroup(indexToCollapse);
			isGroupExpand = false;
		} else {
			DrawerLayout dl = (DrawerLayout) getContext().findViewById(
					R.id.main_dl);
			if (dl.isDrawerOpen(getResources().getInteger(
					R.integer.gravity_for_langaugh))) {

				dl.closeDrawer(getResources().getInteger(
						R.integer.gravity_for_langaugh));
			} else {
				// mBackPressed and TIME_INTERVAL are inherited fields. With an interval of 2000
				// ms, a press at t=0 shows the toast, a press at t=1500 finishes, and a press at
				// t=2500 would only show the toast again.
				if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
					getContext().finish();
					finish();
				} else {
					Toast.makeText(AppWrapper.getAppWrapper(),
							"Press back again to leave", Toast.LENGTH_SHORT)
							.show();
					mBackPressed = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);

		switch (requestCode) {
		case PermissionsManager.PERMISSION_GPS_CODE:

			PermissionDialogST.getInstance().hidePermissionDialog(requestCode,
					getContext());

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				Tools.postUserLocation(getContext());

			} else {
				getFlowData().setLocationRequestIgnore(true);
			}

			show(getFlowData());

			break;

		default:
			break;
		}
	}

	/**
	 * Handles the items of one category. It adds them to the adapter, caches each item by id in
	 * the flow data and requests each item's image. It then scrolls the group to the top and
	 * expands it after a short delay if anything is left to show.
	 */
	class ItemsForCategoryRunnableForBranch extends
			DataRunnable<ArrayList<MenuItem>> {
		private String categoryId;
		private ExpandableListView parent;
		private int groupPosition;

		public ItemsForCategoryRunnableForBranch(final String categoryId,
				final ExpandableListView parent, final int groupPosition) {

			this.categoryId = categoryId;
			this.parent = parent;
			this.groupPosition = groupPosition;
		}

		@Override
		public void onRun() {

			boolean isItemsToShow = false;
			ArrayList<MenuItem> items = getData();

			orderMenuAdapter.addItemsToCategory(categoryId, items);

			for (MenuItem mir : items) {
				Tools.Log(TAG, "MenuItem id:" + mir.getId());
				getFlowData().getMenuItemIdToMenuItem()
						.put(mir.getId(), mir);
				OrderProvider.getInstance().loadImageForMenuItem(getContext(),
						null, mir.getId(),
						new DefaultServerExceptionRunnable(getContext(), null,
								false, ""));
			}

			Tools.Log("setOnGroupClickListener", "groupPosition:"
					+ groupPosition);
			Tools.Log("setOnGroupClickListener",
					"parent.getFirstVisiblePosition():"
							+ parent.getFirstVisiblePosition());
			int diffToTop = groupPosition - parent.getFirstVisiblePosition();
			Tools.Log("setOnGroupClickListener", "diffToTop:" + diffToTop);
			parent.smoothScrollToPositionFromTop(groupPosition, 0);

			boolean isHideUnavailable = AppWrapper.getAppWrapper()
					.getResources().getBoolean(R.bool.HideUnavailableItems);
			if (items.size() > 0) {
				isItemsToShow = true;
			}

			// An item is left out of the count only when a branch is set and the item's
			// unavailable-branch list contains that branch. For example, with branch b1, an item
			// unavailable in [b1] is skipped, and with no branch every item counts. If nothing is
			// counted, the group is not expanded.
			if (isHideUnavailable) {
				int countItems = 0;
				for (MenuItem mi : items) {
					if (mi.getUnavailableInBranches() != null
							&& mi.getUnavailableInBranches().size() != 0
							&& (getFlowData().getOrder().getBranchId() == null || mi
									.getUnavailableInBranches().contains(
											getFlowData().getOrder()
													.getBranchId()))
							&& getFlowData().getOrder().getBranchId() != null)
						continue;

					countItems++;

				}

				if (countItems == 0) {
					isItemsToShow = false;
				}
			}
			if (isItemsToShow) {
				// Expansion waits 50 ms, after the scroll above has started. duringExpandable is
				// raised for the adapter while the rows animate in.
				parent.postDelayed(new Runnable() {

					@SuppressLint("NewApi")
					@Override
					public void run() {
						orderMenuAdapter.duringExpandable = true;
						// The two-argument expandGroup overload, which controls animation, exists
						// only from API 14, so older devices use the single-argument call.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							parent.expandGroup(groupPosition, false);
						} else {
							parent.expandGroup(groupPosition);
						}
						parent.smoothScrollToPositionFromTop(groupPosition, 0);

					}

				}, 50);

				// Both delays are counted from when they are posted. The flag is cleared after the
				// per-child expand time multiplied by the child count. For example, with 30 ms per
				// child and 10 children, it clears after 300 ms.
				parent.postDelayed(new Runnable() {

					@Override
					public void run() {
						orderMenuAdapter.duringExpandable = false;

					}

				}, getContext().getResources().getInteger(
						R.integer.time_to_expand_menu_item_ms)
						* orderMenuAdapter.getChildrenCount(groupPosition));

			}

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);
		}
	}

	/**
	 * The header invokes this when the address changes. The address is written to the order
	 * whatever serving option is selected, and a null address clears it.
	 */
	class OnDeliveryAddressChangedRunnable extends
			DataRunnable<DeliveryAddress> {

		@Override
		public void onRun() {
			setOrderDeliveryAddress(getData());
		}

		@Override
		public void onRunNull() {
			setOrderDeliveryAddress(null);
		}
	}



	/**
	 * After storing and displaying the options and selecting the order's default, this decides how
	 * to load the order. If a latest order id is stored and the current order has no id, the order
	 * is fetched from the server. Otherwise the current order is passed on synchronously, and both
	 * paths continue in LoadOrderFromServer.
	 */
	class ServingOptionsRunnable extends DataRunnable<List<ServingOption>> {

		@Override
		public void onRun() {
			Tools.Log(TAG, "BranchesRunnable::ServingOptionsRunnable ");
			getFlowData().setServingOptions(getData());

			OrderHeader orderHeader = (OrderHeader) getCurrent().findViewById(
					R.id.ordermenu_tab_header);

			orderHeader
					.fillServingOptions(getFlowData().getServingOptions());

			orderHeader.setServingOptionSelectedCallback(new DataRunnable<ServingOption>() {

				@Override
				public void onRun() {
					onServingOptionSelected(getData());
				}

				@Override
				public void onRunNull() {
					// The data is null in this path, so the order's default serving option is
					// cleared.
					onServingOptionSelected(getData());
				}
			});

			orderHeader.setSelectedServingOption(getFlowData().getOrder()
					.getDefaultServingOptionId());

			String latestOrderId = Tools.getLatestOrderId();
			if (latestOrderId != null && (getFlowData().getOrder() == null || getFlowData().getOrder().getId() ==null)) {
				OrderProvider.getInstance().getOrder(getContext(),
						new LoadOrderFromServer(), latestOrderId,
						new DefaultServerExceptionRunnable(getContext(), null,
								false, ""));
			} else {
				LoadOrderFromServer lofs = new LoadOrderFromServer();
				lofs.setData(getFlowData().getOrder());
				lofs.run();
			}

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);
		}
	}

	/**
	 * Each instance serves one single-update request. A fix recomputes distances on the flow
	 * data's branches and notifies the header. A branch without a location raises
	 * BranchLocationNullException, which is only printed.
	 */
	class OnLocationChanged implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// called when the listener is notified with a location update
			try {
				Tools.fillDistanceToBranches(getContext(), getFlowData()
						.getBranches(), location);
				if (orderHeader != null) {
					orderHeader.notifyOnLocationUpdate();
				}

			} catch (BranchLocationNullException e) {
				e.printStackTrace();
			}
		}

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

	/**
	 * Handles the branch list. It stores the list, starts location lookups or the permission
	 * prompt, sorts the branches, fills the header and restores the selected branch.
	 */
	class BranchesRunnable extends DataRunnable<List<Branch>> {

		@Override
		public void onRun() {
			Tools.Log(TAG, "BranchesRunnable::onRun");
			getFlowData().setBranches(getData());

			if (PermissionsManager.getInstance().isPermissionGranted(
					getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				LocationManager lm = (LocationManager) getContext()
						.getSystemService(Context.LOCATION_SERVICE);

				// Each available provider, GPS and network, gets its own single request, so a fix
				// may arrive from either or both, and each one recomputes distances. With a null
				// looper, the callbacks arrive on the calling thread's looper.
				if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
					if (gpsLocationListener != null) {
						lm.removeUpdates(gpsLocationListener);
					}
					OnLocationChanged onLoca = new OnLocationChanged();
					gpsLocationListener = onLoca;
					lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, onLoca,
							null);
				}
				if (lm.getAllProviders().contains(
						LocationManager.NETWORK_PROVIDER)) {
					if (networkLocationListener != null) {
						lm.removeUpdates(networkLocationListener);
					}
					OnLocationChanged onLocaNetwork = new OnLocationChanged();
					networkLocationListener = onLocaNetwork;
					lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
							onLocaNetwork, null);
				}
			} else if (!getFlowData().getLocationRequestIgnore()) {
				PermissionDialogST.getInstance().displayPermissionDialog(
						Manifest.permission.ACCESS_FINE_LOCATION,
						getContext(), getCurrent(),
						R.string.permission_explain_gps_order);
			}

			// The flow data's branch list is sorted in place with BranchComparator before the
			// header is filled.
			Collections.sort(getFlowData().getBranches(),
					new BranchComparator());

			OrderHeader orderHeader = (OrderHeader) getCurrent().findViewById(
					R.id.ordermenu_tab_header);
			orderHeader.fillBranches(getData());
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
			// A branch id held by the app wrapper overrides the order's branch id before the
			// header selection is set from it.
			if (!Tools.isStringEmpty(AppWrapper.getAppWrapper()
					.getBranchIdToCurrentOrder()))
				getFlowData()
						.getOrder()
						.setBranchId(
								AppWrapper.getAppWrapper()
										.getBranchIdToCurrentOrder());
			orderHeader.setSelectedBranch(getFlowData().getOrder()
					.getBranchId());

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);
		}
	}

	/**
	 * Stores the order and redraws its price. The menu_state tag keeps the menu from being loaded
	 * twice: only the first pass, with no adapter and no tag set, marks the tag and loads the menu
	 * from the cache or the server. Later passes re-attach the item click listener and finish
	 * loading.
	 */
	class LoadOrderFromServer extends DataRunnable<Order> {

		@Override
		public void onRun() {
			getFlowData().setOrder(getData());

			MenuListView elv = (MenuListView) getCurrent().findViewById(
					R.id.ordermenu_main_elv);
			Boolean state = (Boolean) elv.getTag(R.string.menu_state);

			setOrderPrice();

			Tools.Log(TAG, "show    state:" + state + " "
					+ elv.getExpandableListAdapter());

			if (elv.getExpandableListAdapter() == null
					&& (state == null || state == false)) {

				elv.setTag(R.string.menu_state, Boolean.TRUE);
				MenuData md = AppWrapper.getAppWrapper().getMenuData(
						getContext(), 4);
				if (md != null) {
					MenuAndCategoriesRunnable mac = new MenuAndCategoriesRunnable();
					mac.setData(md);
					mac.run();

				} else {
					MenuProvider.getInstance().loadMenuAndCategoriesForOrder(
							getContext(), new MenuAndCategoriesRunnable(),
							new MenuServerExceptionRunnable(getContext(), null,
									true, elv, TAG + " show"));
				}
			} else {

				// MenuOnChildClick clears this listener on each tap, so returning to the view
				// restores it here.
				elv.setOnChildClickListener(new MenuOnChildClick());
				onLoadingFinished();

			}

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);

		}
	}

	class LoadCardToDataFlow extends DataRunnable<OpenChargeCardInstance> {

		@Override
		public void onRun() {
			getFlowData().setCardInstance(getData());
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);

		}

	}

	class goToGPS implements android.view.View.OnClickListener {

		private WLDialog dialog;

		public goToGPS(final WLDialog gpsNotEnabledDialog) {
			dialog = gpsNotEnabledDialog;
		}

		@Override
		public void onClick(View v) {
			if (dialog != null) {
				// Cancelling the dialog fires its cancel listener, which clears the GPS pop-up
				// flag before the location settings screen is opened.
				dialog.cancel();
			}

			Intent gpsOptionsIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			getContext().startActivity(gpsOptionsIntent);
		}
	};

	class goToHome implements android.view.View.OnClickListener {
		private WLDialog dialog;

		public goToHome(final WLDialog gpsNotEnabledDialog) {
			dialog = gpsNotEnabledDialog;
		}

		@Override
		public void onClick(View v) {

			// Only cancels the dialog. The cancel listener set in show() then clears the GPS
			// pop-up flag.
			dialog.cancel();

		}
	};

	/**
	 * A free choice completes the startup sequence. The item is added, the args are cleared, and
	 * the container's view 2 opens, which is the same index that GoToBag opens.
	 */
	class OnFreeItemChosen extends DataRunnable<OrderMenuItem> {

		@Override
		public void onRun() {
			addItemToOrder(getData());
			cleanOrderStartupArgs();
			getContainer().showSpecificView(2, getFlowData());
		}

		@Override
		public void onRunNull() {
		}
	}

	class OnBuyItemChosen extends DataRunnable<OrderMenuItem> {

		@Override
		public void onRun() {
			// After the buy item is added, the free dialog is offered. When there are no free
			// options, no dialog opens.
			addItemToOrder(getData());
			startItemChoosingDialog(true);
		}

		@Override
		public void onRunNull() {
		}
	}

	class GoToBag implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			Tools.Log(TAG + " GoToBag", "onClick " + v);
			getContext().analyticsEvent("Order", "Menu", "GoToOverview", "", 0);

			// The overview opens only for a non-empty order whose final price is above 0.0001. A
			// total of 0.00005 leaves the tap with no effect.
			if (getFlowData().getOrder() != null
					&& getFlowData().getOrder().getOrderItems().size() > 0
					&& getFlowData().getOrder().getFinalPrice() != null
					&& getFlowData().getOrder().getFinalPrice() > 0.0001) {
				getContainer().showSpecificView(2, getFlowData());
			}
		}
	}

	/**
	 * Flattens the categories of all menus into one list. htc maps each category id to its menu's
	 * index. stp maps each menu index from 1 onward to the flat position of that menu's first
	 * category. The items map starts empty and is filled per category when groups expand.
	 */
	class MenuAndCategoriesRunnable extends DataRunnable<MenuData> {

		@Override
		public void onRun() {
			Tools.Log(TAG, "MenuAndCategoriesRunnable::onRun ");

			int countMenu = 0;

			ArrayList<MenuCategory> categories = new ArrayList<MenuCategory>();
			HashMap<String, ArrayList<MenuItem>> items = new HashMap<String, ArrayList<MenuItem>>();
			HashMap<String, Integer> htc = new HashMap<String, Integer>();
			SparseIntArray stp = new SparseIntArray();

			if (getData().menus != null && getData().menus.size() > 0) {
				for (Menu m : getData().menus) {
					Tools.Log("MenuBackend", "MenuBackend " + m.getName()
							+ " id:" + m.getId());

					// For example, with menus holding 3, 2 and 4 categories, stp becomes {1:3,
					// 2:5}. htc maps the first three categories to 0, the next two to 1 and the
					// last four to 2. A menu with no categories still takes an index.
					if (countMenu != 0) {
						stp.put(countMenu, categories.size());

					}
					if (getData().menusIdToCategories != null
							&& getData().menusIdToCategories.get(m.getId()) != null) {

						for (MenuCategory mc : getData().menusIdToCategories
								.get(m.getId())) {
							Tools.Log("MenuBackend",
									"\t Category " + mc.getName() + " id:"
											+ mc.getId());

							htc.put(mc.getId(), countMenu);
							categories.add(mc);
						}

					}

					countMenu++;

				}
			}

			MenuListView elv = (MenuListView) getCurrent().findViewById(
					R.id.ordermenu_main_elv);

			orderMenuAdapter = new OrderMenuAdapter(getContext(), categories,
					items, htc, stp, getData().menus, getFlowData().getOrder()
							.getBranchId());

			// With no menus, the adapter is built but not attached, and onLoadingFinished is not
			// reached from here.
			if (getData().menus != null && getData().menus.size() > 0) {

				elv.setAdapter(orderMenuAdapter);
				orderMenuAdapter.setElv(elv);
				MenuOnGroupClick mogc = new MenuOnGroupClick();
				elv.setOnGroupClickListener(mogc);
				elv.setOnChildClickListener(new MenuOnChildClick());

				elv.setOnScrollListener(orderMenuAdapter);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					elv.setSelectionFromTop(0, 0);
				} else {
					elv.setSelection(0);
				}
				// With transcript mode disabled, the list does not auto-scroll to the bottom when
				// the adapter's data changes.
				elv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

				onLoadingFinished();
			}

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);
		}
	}

	/**
	 * Returning true suppresses the list's own expand and collapse, so this handler does both.
	 * lastGroupSelection holds the group clicked last, so that expanding another group can
	 * collapse it.
	 */
	class MenuOnGroupClick implements ExpandableListView.OnGroupClickListener {
		int lastGroupSelection = -1;

		@Override
		public boolean onGroupClick(final ExpandableListView parent, View v,
				final int groupPosition, long id) {

			boolean shouldExpand = !parent.isGroupExpanded(groupPosition);

			final String categoryId = ((MenuCategory) parent
					.getExpandableListAdapter().getGroup(groupPosition)).getId();
			if (shouldExpand) {
				isGroupExpand = true;

				getContext().analyticsEvent("Order", "Menu", "chooseCategory",
						categoryId, 0);

				// Items come from cached menu data when it is available, and otherwise from the
				// server for this category and the order's branch. In both cases
				// ItemsForCategoryRunnableForBranch does the expanding.
				MenuData md = AppWrapper.getAppWrapper().getMenuData(
						getContext(), 8);

				if (md != null) {
					ItemsForCategoryRunnableForBranch ifc = new ItemsForCategoryRunnableForBranch(
							categoryId, parent, groupPosition);

					ifc.setData(md.categoryIdToItems.get(categoryId));
					ifc.run();
				} else {

					MenuProvider.getInstance().loadItemsForCategoryForBranch(
							getContext(),
							new ItemsForCategoryRunnableForBranch(categoryId,
									parent, groupPosition), categoryId,
							getFlowData().getOrder().getBranchId(),
							new DefaultServerExceptionRunnable(getContext(),
									null, false, TAG + " onGroupClick"));

				}

				// The order data for the category's items is requested ahead of time, so that a
				// later item tap can find it in the cached menu data.
				AppWrapper.getAppWrapper().loadMenuItemOrderDataForCategory(
						getContext(), categoryId);

				if (lastGroupSelection != -1) {
					parent.collapseGroup(lastGroupSelection);
				}
				indexToCollapse = groupPosition;

			} else {
				isGroupExpand = false;
				// The collapse is delayed by the same 50 ms that expansion waits.
				parent.postDelayed(new Runnable() {

					@Override
					public void run() {
						parent.collapseGroup(groupPosition);

					}

				}, 50);

				lastGroupSelection = -1;
			}

			// Both branches end here, so after collapsing group 3 the field still holds 3.
			// Expanding group 5 next then calls collapseGroup(3) on a group that is already
			// collapsed.
			lastGroupSelection = groupPosition;
			return true;
		}

	}

	/**
	 * Receives an item's order data, adds it to the order and fills in serving option and size
	 * defaults. It then opens the next view, or shows a toast and re-enables item taps when the
	 * item has no serving options. A missing serving-options block goes to onRunNull.
	 */
	class OrderGetMenuItem extends DataRunnable<MenuItemOrderData> {

		private FullScreenDialogLoading pdl;

		public OrderGetMenuItem(final FullScreenDialogLoading pdl) {
			this.pdl = pdl;
		}

		@Override
		public void onRun() {

			Tools.HideLoading(getCurrent());

			MenuItemOrderData miod = getData();

			miod.setItemName(getFlowData().getMenuItem().getName());
			getFlowData().addMenuItemOrderDataToOrder(miod);

			if (getFlowData().getCurrentOrdermenuItem()
					.getConfiguredMenuItemOrderData() != null
					&& getFlowData().getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions() != null) {
				// A missing selection object is created first, so the steps below can set ids on
				// it.
				if (getFlowData().getCurrentOrdermenuItem()
						.getConfiguredMenuItemOrderData()
						.getMenuItemServingOptions().getSelectedServingOption() == null) {
					getFlowData()
							.getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions()
							.setSelectedServingOption(
									new SelectedMenuItemServingOption());

				}

				// if the order is new, we may not have any
				// servingOption selected yet.
				// So we better choose one
				if (getFlowData().getCurrentOrdermenuItem()
						.getConfiguredMenuItemOrderData()
						.getMenuItemServingOptions().getSelectedServingOption()
						.getSelectedServingOptionId() == null) {

					getFlowData()
							.getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions()
							.getSelectedServingOption()
							.setSelectedServingOptionId(
									getFirstServingOptionNoZeroPrice(getFlowData()
											.getCurrentOrdermenuItem()
											.getConfiguredMenuItemOrderData()
											.getMenuItemServingOptions()
											.getServingOptions()));

				}

				// The size is taken from the first serving option's sizes, not from the option
				// selected above. Sizes priced 0, null, 8 and 12 select the size priced 8.
				if (getFlowData().getCurrentOrdermenuItem()
						.getConfiguredMenuItemOrderData()
						.getMenuItemServingOptions().getSelectedServingOption()
						.getSelectedMenuSizeId() == null
						&& !getFlowData().getCurrentOrdermenuItem()
								.getConfiguredMenuItemOrderData()
								.getMenuItemServingOptions().getServingOptions()
								.isEmpty()) {
					for (SizeOption so : getFlowData()
							.getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions().getServingOptions()
							.get(0).getSizeOptions()) {
						if (so.getPrice() != null && so.getPrice() > 0) {
							getFlowData()
									.getCurrentOrdermenuItem()
									.getConfiguredMenuItemOrderData()
									.getMenuItemServingOptions()
									.getSelectedServingOption().setSelectedMenuSizeId(so.getMenuSizeId());
							break;
						}
					}

				}

				MenuItemServingOptionLogic.getInstance().fixData(
						getFlowData().getCurrentOrdermenuItem()
								.getConfiguredMenuItemOrderData()
								.getMenuItemServingOptions());

				// This replaces the serving option id set above. It uses the order's default when
				// there is one, otherwise the first flow serving option. If neither is available,
				// the id becomes null.
				if (getFlowData().getOrder().getDefaultServingOptionId() == null
						&& getFlowData().getServingOptions() != null
						&& getFlowData().getServingOptions().size() > 0) {

					getFlowData()
							.getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions()
							.getSelectedServingOption()
							.setSelectedServingOptionId(
									getFlowData().getServingOptions().get(0)
											.getId());

				} else {
					getFlowData()
							.getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions()
							.getSelectedServingOption()
							.setSelectedServingOptionId(
									getFlowData().getOrder()
											.getDefaultServingOptionId());

				}

				pdl.cancel();

				if (getFlowData().getCurrentOrdermenuItem()
						.getConfiguredMenuItemOrderData()
						.getMenuItemServingOptions() != null
						&& getFlowData().getCurrentOrdermenuItem()
								.getConfiguredMenuItemOrderData()
								.getMenuItemServingOptions()
								.getServingOptions() != null
						&& getFlowData().getCurrentOrdermenuItem()
								.getConfiguredMenuItemOrderData()
								.getMenuItemServingOptions()
								.getServingOptions().size() > 0) {
					getContainer().showNext(getFlowData());
				} else {
					Toast.makeText(
							getContext(),
							getContext()
									.getResources()
									.getString(
											R.string.order_item_not_available_in_menu),
							Toast.LENGTH_SHORT).show();
					MenuListView elv = (MenuListView) getCurrent().findViewById(
							R.id.ordermenu_main_elv);
					if (elv != null) {
						// Tapping an item cleared the child listener, so it is restored to let the
						// user pick another item.
						elv.setOnChildClickListener(new MenuOnChildClick());
					}
				}

			} else {
				onRunNull();
			}

		}

		@Override
		public void onRunNull() {
			// Dismisses the loading dialog and re-enables item taps once the adapter exists, then
			// reports that the item is not available.
			pdl.cancel();

			MenuListView elv = (MenuListView) getCurrent().findViewById(
					R.id.ordermenu_main_elv);
			if (elv != null && orderMenuAdapter != null) {
				elv.setOnChildClickListener(new MenuOnChildClick());
			}
			Toast.makeText(
					getContext(),
					getContext()
							.getResources()
							.getString(
									R.string.order_item_not_available_in_menu),
					Toast.LENGTH_SHORT).show();
		}
	}

	class MenuOnChildClick implements ExpandableListView.OnChildClickListener {

		public MenuOnChildClick() {
		}

		@Override
		public boolean onChildClick(final ExpandableListView parent,
				final View v, final int groupPosition, final int childPosition,
				long id) {

			// The listener is removed at once so that repeated taps cannot start overlapping
			// loads. It is restored by LoadOrderFromServer and OrderGetMenuItem.
			parent.setOnChildClickListener(null);

			Tools.Log("MenuOnChildClick", "groupPosition:" + groupPosition
					+ " childPosition:" + childPosition);

			MenuItem mi = (MenuItem) orderMenuAdapter.getChild(groupPosition,
					childPosition);
			getContext().analyticsEvent("Order", "Menu", "chooseItem",
					mi.getId(), 0);

			getFlowData().setMenuItemId(mi.getId());
			getFlowData().setMenuItem(mi);

			if (getFlowData().getOrder() != null) {
				getFlowData().setCurrentMenuItemOrderDataIndexToFreeSlot();
			}

			FullScreenDialogLoading pdl = FullScreenDialogLoading.getInstance(
					getContext(), getClass().getSimpleName());

			MenuData md = AppWrapper.getAppWrapper().getMenuData(getContext(),
					8);

			// There are three paths. Cached order data is handled synchronously. A current item
			// already configured for this same menu item goes straight to the next view. Anything
			// else shows the loading dialog and fetches the data for this item and the order's
			// branch.
			if (md != null && md.isMenuItemOrderDataExist(mi.getId())) {
				OrderGetMenuItem ogmi = new OrderGetMenuItem(pdl);
				ogmi.setData(md.getMenuItemOrderDataForMenuItemId(mi.getId()));

				ogmi.run();

			} else if (getFlowData().getCurrentOrdermenuItem() != null
					&& getFlowData().getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData() != null
					&& getFlowData().getMenuItemId().equals(
							getFlowData().getCurrentOrdermenuItem()
									.getConfiguredMenuItemOrderData()
									.getMenuItemId())) {

				getContainer().showNext(getFlowData());
			}

			else {

				pdl.show();

				OrderProvider.getInstance()
						.getMenuItemOrderDataForMenuItemIdUserAndBranch(
								getContext(), new OrderGetMenuItem(pdl),
								getFlowData().getMenuItemId(),
								getFlowData().getOrder().getBranchId(),
								new DefaultServerExceptionRunnable(
										getContext(), null, false, TAG
												+ " show"));

			}

			return true;
		}
	}

}
