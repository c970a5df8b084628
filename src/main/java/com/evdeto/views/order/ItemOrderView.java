/*
 * Shows one menu item while it is being ordered, and lets the user pick size, ingredients,
 * component options, a remark and a quantity before adding it to the order held in the shared
 * OrderFlowData. show either reuses the item already configured in the flow data or fetches its
 * order data from OrderProvider, and both paths end in afterLoading, which builds the list rows,
 * the component adapter and the counter. Each row click opens a dialog built on the configured
 * data, and that dialog's cancel listener then redraws the row's summary and the price. The add
 * button and the bag button move the flipper container to another view, passing the same flow data
 * along.
 */
package com.evdeto.views.order;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdeto.adapters.OrderItemAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.OrderBag;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TextView_CurrencySign;
import com.evdeto.dialog.IngredientDialog;
import com.evdeto.dialog.OrderComponentDialog;
import com.evdeto.dialog.OrderRemarkDialog;
import com.evdeto.dialog.OrderSizeDialog;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.logic.menu.OrderMenuItemLogic;
import com.evdeto.model.menu.Ingredient;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.SelectedMenuItemServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.List;

public class ItemOrderView extends BaseView<OrderFlowData> {
	/**
	 * Prefix for log lines and for the label given to the server error handler in show.
	 */
	public static String TAG = ItemOrderView.class.getSimpleName();

	/**
	 * List header and footer rows, inflated once and kept across show calls. Row clicks are told
	 * apart by comparing the clicked view with these references, so the instances in the list must
	 * be these same objects.
	 */
	View imageHeader = null;
	View sizeHeader = null;
	View ingredinetsHeader = null;
	View remarkOrder = null;

	/**
	 * Quantity label: cleared in show and bound only once afterLoading runs, so the plus and minus
	 * handlers are attached only after it is set.
	 */
	TextView countView = null;

	public ItemOrderView(BaseFlipperView<OrderFlowData> container, BaseActivityAnalytics context) {
		super(container, context);
		init(R.layout.order_item_main);
	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.hideHeader(getContext(), R.id.header_ref);
		GuiUtils.HideFooter(getContext());
		// With the NewDesign flag the main layout background is also switched to the menu color;
		// the hideHeader call here repeats the one above.
		if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeader(getContext(), R.id.header_ref);
			GuiUtils.setColorBGToMain(getContext(), R.id.main_rl, R.color.MenuBG);
		}

	}

	@Override
	public void show(OrderFlowData data) {
		Tools.Log(TAG, "show " + data.getMenuItemId());
		super.show(data);
		getContext().analyticsEvent("Order", "Item", "show", "", 0);
		setFlowData(data);
		// Reset so nothing refers to a previous item's counter until afterLoading binds it again.
		countView = null;
		// The spinner is hidden either in afterLoading or in OrderGetMenuItem.onRun before that
		// calls afterLoading.
		Tools.ShowLoading(getCurrent());
		
		ButtonWText butt = (ButtonWText) getCurrent().findViewById(R.id.order_item_additem);

		ImageView iv = (ImageView) getCurrent().findViewById(R.id.order_item_image);
		// The image stays hidden until showImageForItem has a drawable to put in it.
		iv.setVisibility(View.GONE);

		// Without a menu item id there is nothing to build, so the flow returns to the previous
		// view.
		if (getFlowData().getMenuItemId() == null) {
			getContainer().showPrevious(getFlowData());
		} else {
			// Reuse path: the current order item already holds order data for this same menu item
			// id, so no request is made. For example, if the flow data asks for id X and the
			// configured data also carries id X, the view goes straight to afterLoading.
			if ((getFlowData().getCurrentOrdermenuItem() != null)
					&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData() != null)
					&& (getFlowData().getMenuItemId().equals(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemId()))) {
				// update
				if ((getFlowData().getCurrentOrdermenuItem().getIsIncludedInOrder() != null) && (getFlowData().getCurrentOrdermenuItem().getIsIncludedInOrder())) {
					butt.getFirstLine().setText(getResources().getString(R.string.order_updateitem));
				}
				afterLoading();
			} else {
				// Fetch path: OrderGetMenuItem receives the data, fills in default serving choices
				// and then calls afterLoading. Errors go to DefaultServerExceptionRunnable tagged
				// with this view's name.
				OrderProvider.getInstance().getMenuItemOrderDataForMenuItemIdUserAndBranch(getContext(), new OrderGetMenuItem(), getFlowData().getMenuItemId(),
						getFlowData().getOrder().getBranchId(), new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " show"));
			}
		}

		
		
		// bottom button for adding to order
		butt.setOnClickListener(new AddItemToOrder());
		

		// header
		((TextViewFont) getCurrent().findViewById(R.id.order_header_back_tv)).setText((getCurrent().getResources().getString(R.string.back_button)));
		getCurrent().findViewById(R.id.order_header_back).setOnClickListener(new GoBack());
		// header to bag
		double price = 0.00;
		if (getFlowData().getOrder() != null && getFlowData().getOrder().getFinalPrice() != null) {
			price = getFlowData().getOrder().getFinalPrice();
		}
		((OrderBag) getCurrent().findViewById(R.id.order_go_to_bag)).setAmountText(String.format("%2.0f", price));
		getCurrent().findViewById(R.id.order_go_to_bag).setOnClickListener(new GoToBag());
	}

	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		// The container steps back first, then deleteCurrentItemFromOrder runs on the flow data.
		// The header back button also routes here through GoBack.
		getContainer().showPrevious(getFlowData());
		getFlowData().deleteCurrentItemFromOrder();
	}

	/**
	 * Puts the cached drawable into the image header. It does nothing before the header is
	 * inflated, and it expects the current item and its configured data to be set.
	 */
	private void showImageForItem() {
		if (imageHeader != null) {
			ImageView iv = (ImageView) imageHeader.findViewById(R.id.order_item_image);
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getImage());
		}
	}

	/**
	 * Builds the screen from the current item's configured data: header rows in the fixed order
	 * image, size, ingredients, then the optional remark footer, the component adapter, the title,
	 * description, price and counter. Both show paths reach this method only after the flow data
	 * holds the configured item.
	 */
	public void afterLoading() {
		Tools.HideLoading(getCurrent());
		initCurrencySign();
		// A missing image is loaded in the background and cached by getImageForMenuItemId; an
		// image that is already cached is shown at once.
		if (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getImage() == null) {
			OrderProvider.getInstance().loadImageForMenuItem(getContext(), new getImageForMenuItemId(), getFlowData().getMenuItemId(),
					new DefaultServerExceptionRunnable(getContext(), null, false, ""));
		} else {
			showImageForItem();
		}

		ListView lv = (ListView) getCurrent().findViewById(R.id.oredr_item_main_lv);
		LayoutInflater li = getContext().getLayoutInflater();

		List<SizeOption> sos = getSizeOptions(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData());

		// Screen history index for this step. AddItemToOrder compares it with 2 to choose between
		// going back and going forward.
		getFlowData().setLatestIdxScreeneHisrtory(1);

		// Header order matters: OnComponentItemClick subtracts getHeaderViewsCount from click
		// positions, so each header added here shifts the component rows.
		if (imageHeader == null) {
			imageHeader = (View) li.inflate(R.layout.order_item_image, lv, false);
		}
		lv.addHeaderView(imageHeader);

		if (sizeHeader == null) {
			sizeHeader = (View) li.inflate(R.layout.order_item_ingredient, lv, false);
		}
		// The size row appears only when the selected serving option offers at least two sizes.
		// With a single size there is nothing to choose.
		if (sos != null && sos.size() > 1) {
			sizeHeader.setBackgroundColor(getCurrent().getResources().getColor(R.color.MenuSubHeaderExpandBG));
			sizeHeader.findViewById(R.id.order_item_ingresient_bootom).setBackgroundColor(getResources().getColor(R.color.MenuSubHeaderLine));
			lv.addHeaderView(sizeHeader);
		}

		// ingredients
		if (ingredinetsHeader == null) {
			ingredinetsHeader = (View) li.inflate(R.layout.order_item_ingredient, lv, false);
			ingredinetsHeader.setBackgroundColor(getResources().getColor(R.color.MenuSubHeaderExpandBG));
			ingredinetsHeader.findViewById(R.id.order_item_ingresient_bootom).setBackgroundColor(getResources().getColor(R.color.MenuSubHeaderLine));
		}
		// The ingredients row appears only when the ingredient list is non-empty.
		if (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getIngredients() != null
				&& getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getIngredients().size() > 0) {
			lv.addHeaderView(ingredinetsHeader);
		}
		// Each of these fills its row only under the same condition that decided whether the row
		// was added, and each also refreshes the price.
		updateSize();
		updateIngredients();

		// Remark
		if (getResources().getBoolean(R.bool.UseRemarkOrder)) {
			// The remark footer is added to the list only when it is first inflated, whereas the
			// headers above are added on every call.
			if (remarkOrder == null) {
				remarkOrder = (View) li.inflate(R.layout.order_item_ingredient, lv, false);
				remarkOrder.setBackgroundColor(getCurrent().getResources().getColor(R.color.MenuSubHeaderExpandBG));
				remarkOrder.findViewById(R.id.order_item_ingresient_bootom).setBackgroundColor(getResources().getColor(R.color.MenuSubHeaderLine));

				lv.addFooterView(remarkOrder);
			}
			updateRemark();
		}

		// Components fill the rows below the headers. The same adapter goes to the click handler
		// so that a component dialog's cancel can refresh the rows.
		OrderItemAdapter oia = new OrderItemAdapter(getContext(), getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getOrderItemComponents(),
				getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions());
		lv.setAdapter(oia);
		lv.setOnItemClickListener(new OnComponentItemClick(oia));

		((TextViewFont) getCurrent().findViewById(R.id.order_item_title_title)).setTextWithCD(getFlowData().getMenuItem().getName());
		((TextViewFont) getCurrent().findViewById(R.id.order_item_title_title)).setTextColor(getCurrent().getResources().getColor(R.color.SettingsHistoryRefund));

		// An empty description hides its view rather than leaving a blank line.
		if (Tools.isStringEmpty(getFlowData().getMenuItem().getDescription())) {
			getCurrent().findViewById(R.id.order_item_title_desc).setVisibility(View.GONE);
		} else {
			getCurrent().findViewById(R.id.order_item_title_desc).setVisibility(View.VISIBLE);
			((TextViewFont) getCurrent().findViewById(R.id.order_item_title_desc)).setTextWithCD(getFlowData().getMenuItem().getDescription());
		}
		View pSign = getCurrent().findViewById(R.id.order_p_m_a_plus);
		View mSign = getCurrent().findViewById(R.id.order_p_m_a_minus);
		countView = (TextView) getCurrent().findViewById(R.id.order_p_m_a_count);

		countView.setText(String.valueOf(getFlowData().getCurrentOrdermenuItem().getCount()));
		countView.setTextColor(getResources().getColor(R.color.MenuHeaderText));

		updateItemAmount();
		// counter plus sign
		pSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counter changes go through the flow data, and then the label and price are
				// redrawn from the stored count so the display matches it.
				getFlowData().IncrementCounterForCurrentOrderMenuItem();
				countView.setText("" + getFlowData().getCurrentOrdermenuItem().getCount());
				updateItemAmount();
			}
		});

		// counter minus sign
		mSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFlowData().DecrementCounterForCurrentOrderMenuItem();
				countView.setText("" + getFlowData().getCurrentOrdermenuItem().getCount());
				updateItemAmount();
			}
		});

	}

	/**
	 * Gets the current item's price from OrderMenuItemLogic using the menu's inner POS id and
	 * shows it with two decimals, so 12.5 becomes "12.50". The amount and the currency sign both
	 * get the header text color.
	 */
	private void updateItemAmount() {
		TextViewFont itemAmount = (TextViewFont) getCurrent().findViewById(R.id.order_item_title_amount);
		double price = OrderMenuItemLogic.getInstance().getPrice(getFlowData().getCurrentOrdermenuItem(), getFlowData().getMenuPosInnerId(), true);
		itemAmount.setText(String.format("%2.2f", price));
		itemAmount.setTextColor(getResources().getColor(R.color.MenuHeaderText));
		TextView_CurrencySign cs = (TextView_CurrencySign) getCurrent().findViewById(R.id.order_item_title_cs);
		cs.setTextColor(getResources().getColor(R.color.MenuHeaderText));

	}

	/**
	 * Redraws the remark footer from the stored remark. It needs remarkOrder to be inflated, which
	 * afterLoading does before calling it.
	 */
	private void updateRemark() {
		String remark = getFlowData().getCurrentOrdermenuItem().getRemark();
		((TextView) remarkOrder.findViewById(R.id.order_item_ingredient_cs)).setText(remark);
		((TextView) remarkOrder.findViewById(R.id.order_item_ingredient_title)).setText(R.string.order_remark);
		((ImageView) remarkOrder.findViewById(R.id.order_item_ingredient_iv)).setImageResource(R.drawable.add_android);
	}

	/**
	 * Shows the chosen size name only when there are at least two sizes, the same rule
	 * afterLoading uses to add the row, then refreshes the price.
	 */
	private void updateSize() {
		List<SizeOption> sos = getSizeOptions(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData());
		if (sos != null && sos.size() > 1) {
			String chosenSizeString = getChosenSizeString(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData());
			((TextView) sizeHeader.findViewById(R.id.order_item_ingredient_cs)).setText(chosenSizeString);
			((TextView) sizeHeader.findViewById(R.id.order_item_ingredient_title)).setText(R.string.order_size);
			((TextViewFont) sizeHeader.findViewById(R.id.order_item_ingredient_cs)).setTextColor(getResources().getColor(R.color.MenuSubHeaderLine));

		}
		updateItemAmount();
	}

	/**
	 * Shows the joined ingredient names only for a non-empty list, matching the rule afterLoading
	 * uses to add the row, then refreshes the price.
	 */
	private void updateIngredients() {
		List<Ingredient> ingredients = getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getIngredients();
		if (ingredients != null && ingredients.size() > 0) {
			String chosenSizeString = getChosenIngredientsString(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData());
			((TextViewFont) ingredinetsHeader.findViewById(R.id.order_item_ingredient_cs)).setText(chosenSizeString);
			((TextViewFont) ingredinetsHeader.findViewById(R.id.order_item_ingredient_title)).setText(R.string.order_ingredients_title);

		}
		updateItemAmount();
	}

	/**
	 * Looks up a size id's display name across every serving option's size list. Sizes without an
	 * id or reference are skipped, and if several match, the last one wins. An empty string comes
	 * back when the id is null, the list is null or nothing matches.
	 */
	public String getSizeStringById(String selectedMenuSizeId, List<OrderItemServingOption> servingOptions) {
		String ret = "";

		if (servingOptions != null && selectedMenuSizeId != null) {
			for (OrderItemServingOption oiso : servingOptions) {
				for (SizeOption so : oiso.getSizeOptions()) {
					if ((so.getMenuSizeId() != null) && (so.getMenuSizeRef() != null) && (selectedMenuSizeId.equals(so.getMenuSizeId()))) {
						ret = so.getMenuSizeRef().getName();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the size list of the serving option whose id equals the selected serving option id.
	 * It returns null when the serving data, the selection, the option list or the selected size
	 * id is missing, or when no id matches. For example, with options A and B and A selected, it
	 * returns A's sizes.
	 */
	private List<SizeOption> getSizeOptions(MenuItemOrderData menuItemOrderData) {
		if (menuItemOrderData.getMenuItemServingOptions() != null && menuItemOrderData.getMenuItemServingOptions().getSelectedServingOption() != null
				&& menuItemOrderData.getMenuItemServingOptions().getServingOptions() != null && menuItemOrderData.getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId() != null) {
			for (OrderItemServingOption oiso : menuItemOrderData.getMenuItemServingOptions().getServingOptions()) {
				if (oiso.getServingOptionId().equals(menuItemOrderData.getMenuItemServingOptions().getSelectedServingOption().getSelectedServingOptionId())) {
					return oiso.getSizeOptions();
				}
			}
		}
		return null;
	}

	/**
	 * With a selected serving option, the name is looked up by the selected size id; otherwise the
	 * first size of the first serving option is used.
	 */
	private String getChosenSizeString(MenuItemOrderData menuItemOrderData) {
		String ret;
		if (menuItemOrderData.getMenuItemServingOptions() != null && (menuItemOrderData.getMenuItemServingOptions().getSelectedServingOption() != null)) {
			ret = getSizeStringById(menuItemOrderData.getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId(), menuItemOrderData.getMenuItemServingOptions().getServingOptions());
		} else {
			ret = menuItemOrderData.getMenuItemServingOptions().getServingOptions().get(0).getSizeOptions().get(0).getMenuSizeRef().getName();
		}

		return ret;
	}

	/**
	 * Joins the names of ingredients that are selected or mandatory, keeping list order. For
	 * example, Tomato (selected), Onion (not selected) and Salt (mandatory) give "Tomato, Salt".
	 */
	private String getChosenIngredientsString(MenuItemOrderData menuItemOrderData) {
		String sep;
		String ret = "";
		List<Ingredient> ingredients = menuItemOrderData.getIngredients();
		if (ingredients != null) {
			for (Ingredient it : ingredients)
				if (it.getIsSelected() || (it.getIsMandatory() != null && it.getIsMandatory())) {
					sep = ", ";
					// The separator is left out before the first name so the text has no leading
					// comma.
					if (ret.equals("")) {
						sep = "";
					}
					ret += sep + it.getName();
				}
		}
		// When nothing is selected or mandatory, the no_ingredients string is shown instead of an
		// empty row.
		if (Tools.isStringEmpty(ret)) {
			ret = AppWrapper.getAppWrapper().getString(R.string.no_ingredients);
		}
		return ret;
	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}

	/**
	 * Runs when the size dialog is cancelled. The dialog was given the serving options object
	 * itself, and this listener only redraws the size row and the price from it.
	 */
	class SizeCancel implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			updateSize();

		}

	}

	/**
	 * Copies the dialog's text into the current item as its remark, then redraws the footer. The
	 * remark dialog is set non-cancelable, so this runs only when cancel is called on the dialog
	 * directly.
	 */
	class OrderRemarkDialogCancel implements DialogInterface.OnCancelListener {

		OrderRemarkDialog ord = null;

		public OrderRemarkDialogCancel(OrderRemarkDialog ord) {

			this.ord = ord;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			getFlowData().getCurrentOrdermenuItem().setRemark(ord.getTextFromUser());
			updateRemark();
		}

	}

	/**
	 * Redraws the ingredients summary and the price when the ingredient dialog is cancelled.
	 */
	class IngredietnsDialogCancel implements DialogInterface.OnCancelListener {
		IngredientDialog ord = null;

		public IngredietnsDialogCancel(IngredientDialog ord) {

			this.ord = ord;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			updateIngredients();
		}
	}

	/**
	 * Redraws the component rows through the adapter, and the price, after a component dialog is
	 * cancelled.
	 */
	class OptionDialogCancel implements DialogInterface.OnCancelListener {
		private OrderItemAdapter adapter;

		public OptionDialogCancel(OrderItemAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			adapter.notifyDataSetChanged();
			updateItemAmount();
		}
	}

	/**
	 * Routes a list click by view identity: the size, ingredients and remark rows open their own
	 * dialogs, and any other row is treated as a component.
	 */
	class OnComponentItemClick implements AdapterView.OnItemClickListener {
		private OrderItemAdapter adapter;

		public OnComponentItemClick(OrderItemAdapter oia) {
			super();
			this.adapter = oia;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (view != null) {
				// open the dialog matching the clicked row
				if (view == sizeHeader) {
					OrderSizeDialog osd = new OrderSizeDialog(getContext(), R.style.PauseDialog, getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData()
							.getMenuItemServingOptions(), getFlowData().getMenuPosInnerId());
					Tools.setDimToDialog(osd);
					osd.setCanceledOnTouchOutside(true);
					osd.setCancelable(true);
					osd.setOnCancelListener(new SizeCancel());
					osd.show();
					getContext().analyticsEvent("Order", "Item", "size", "", 0);
				} else if (view == ingredinetsHeader) {
					IngredientDialog ingredientsDialog = new IngredientDialog(getContext(), R.style.PauseDialog, getFlowData().getCurrentOrdermenuItem()
							.getConfiguredMenuItemOrderData().getIngredients());
					Tools.setDimToDialog(ingredientsDialog);
					ingredientsDialog.setOnCancelListener(new IngredietnsDialogCancel(ingredientsDialog));
					ingredientsDialog.setCanceledOnTouchOutside(true);
					ingredientsDialog.setCancelable(true);
					ingredientsDialog.show();
					getContext().analyticsEvent("Order", "Item", "remark", "", 0);
				} else if (view == remarkOrder) {
					OrderRemarkDialog ord = new OrderRemarkDialog(getContext(), R.style.PauseDialog, getFlowData().getCurrentOrdermenuItem().getRemark());
					Tools.setDimToDialog(ord);
					ord.setOnCancelListener(new OrderRemarkDialogCancel(ord));
					ord.setCanceledOnTouchOutside(false);
					ord.setCancelable(false);
					ord.show();
					getContext().analyticsEvent("Order", "Item", "remark", "", 0);
				} else {
					ListView lv = (ListView) getCurrent().findViewById(R.id.oredr_item_main_lv);
					// Header positions come first, so the component index is the position minus
					// the header count. With image, size and ingredients headers the count is 3,
					// so position 4 maps to component 1, while the image header's position 0 gives
					// -3 and is skipped.
					int fixPosition = position - lv.getHeaderViewsCount();
					// A component dialog opens only when the component exists and has at least one
					// option.
					if (fixPosition >= 0 && (getFlowData().getCurrentOrdermenuItem() != null) && (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData() != null)
							&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getOrderItemComponents() != null)
							&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getOrderItemComponents().get(fixPosition) != null)
							&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getOrderItemComponents().get(fixPosition).getComponentOptions() != null)
							&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getOrderItemComponents().get(fixPosition).getComponentOptions().size() > 0)) {
						OrderComponentDialog ocd = new OrderComponentDialog(getContext(), R.style.PauseDialog, getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData()
								.getOrderItemComponents().get(fixPosition), getFlowData().getMenuPosInnerId());
						Tools.setDimToDialog(ocd);
						ocd.setOnCancelListener(new OptionDialogCancel(adapter));
						ocd.setCanceledOnTouchOutside(true);
						ocd.setCancelable(true);
						ocd.show();
						getContext().analyticsEvent("Order", "Item", "component", "", 0);

					}
				}
			}
		}
	}

	/**
	 * Stamps the order with the business and user ids, sets the ready time to 0 and marks the
	 * current item as included. It then moves back when the history index is 2 and forward
	 * otherwise.
	 */
	class AddItemToOrder implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			getContext().analyticsEvent("Order", "Item", "addItemToOrder", "", 0);
			Tools.Log(TAG, "AddItemToOrder:onClick");

			getFlowData().getOrder().setBusinessId(Tools.getBusinessId());
			getFlowData().getOrder().setUserId(Tools.getUserId());
			getFlowData().getOrder().setMsToOrderReady(0);
			getFlowData().getCurrentOrdermenuItem().setIsIncludedInOrder(true);
			if ((getFlowData().getLatestIdxScreeneHisrtory() == 2)) {
				getContainer().showPrevious(getFlowData());
			} else {
				getContainer().showNext(getFlowData());
			}
		}
	};

	/**
	 * Server callback for the fetch path: it names the data after the menu item, stores it in the
	 * flow data through addMenuItemOrderDataToOrder, fills any missing serving choices and then
	 * builds the screen.
	 */
	class OrderGetMenuItem extends DataRunnable<MenuItemOrderData> {

		@Override
		public void onRun() {
			Tools.HideLoading(getCurrent());
			MenuItemOrderData miod = (MenuItemOrderData) getData();
			miod.setItemName(getFlowData().getMenuItem().getName());
			getFlowData().addMenuItemOrderDataToOrder(miod);
			if ((getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData() != null)
					&& (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions() != null)) {
				// Missing choices are filled from first entries: the first serving option's id and
				// the first size of the first serving option. For example, options A (sizes S, M)
				// and B with nothing chosen give option A and size S.
				if (getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption() == null) {
					getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().setSelectedServingOption(new SelectedMenuItemServingOption());
				}
				if ((getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().getSelectedServingOptionId()) == null) {
					getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption()
							.setSelectedServingOptionId(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getServingOptions().get(0).getServingOptionId());
				}
				if ((getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().getSelectedMenuSizeId()) == null) {
					getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption()
							.setSelectedMenuSizeId(getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getServingOptions().get(0).getSizeOptions()
									.get(0).getMenuSizeId());
				}
				// The order's default serving option id then replaces the selected option id
				// whenever the two differ, including an id just defaulted above.
				if (!getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption().getSelectedServingOptionId()
						.equals(getFlowData().getOrder().getDefaultServingOptionId())) {
					getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemServingOptions().getSelectedServingOption()
							.setSelectedServingOptionId(getFlowData().getOrder().getDefaultServingOptionId());
				}
			}
			afterLoading();

		}

		@Override
		public void onRunNull() {
			// A null result is reported with the no-connection popup.
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	}

	/**
	 * Image callback: it caches the drawable on the configured data so later afterLoading calls
	 * reuse it, then shows it. The update is skipped when the current item or its configured data
	 * is null by then.
	 */
	class getImageForMenuItemId extends DataRunnable<Drawable> {

		@Override
		public void onRun() {
			if (getFlowData().getCurrentOrdermenuItem() != null && getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData() != null) {
				getFlowData().getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().setImage((Drawable) getData());
				showImageForItem();
			}
		}

		@Override
		public void onRunNull() {
			// A missing image is not treated as an error; the image is simply not shown.
			; // OK
		}
	}

	/**
	 * Header back button; it has the same effect as the system back key through onBackPressed.
	 */
	class GoBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	/**
	 * Opens the view at container index 2 only when the order has items and a final price above
	 * 0.0001. deleteCurrentItemFromOrder runs on the flow data before the switch.
	 */
	class GoToBag implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Tools.Log(TAG + " GoToBag", "onClick " + v);
			getContext().analyticsEvent("Order", "Item", "GoToOverview", "", 0);
			if (getFlowData().getOrder() != null && getFlowData().getOrder().getOrderItems().size() > 0) {
				if (getFlowData().getOrder().getFinalPrice() != null) {
					// The small threshold means a total of 0, or any amount at or below 0.0001,
					// leaves the view where it is.
					if (getFlowData().getOrder().getFinalPrice() > 0.0001) {
						getFlowData().deleteCurrentItemFromOrder();
						getContainer().showSpecificView(2, getFlowData());
					}
				}
			}
		}
	}

}
