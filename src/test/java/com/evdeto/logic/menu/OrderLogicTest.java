/*
 * Runs the menu and order logic singletons on models parsed from JSON constants, without the
 * Robolectric runner: serving-option and component checks, their prices with and without an inner
 * POS menu id, and the order total with delivery, discounts and items left out of the order. The
 * item builder reuses SERVING and COMPONENT for every order line, so the worked prices in the
 * order tests follow from the numbers in those two constants. Validation results are reduced to
 * their status lists so whole lists compare at once, including the empty list a check returns when
 * it adds no entry.
 */
package com.evdeto.logic.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evdeto.backend.NetworkTools;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderItemComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** The order rules of logic/menu on models built from the JSON the server sends. */
public class OrderLogicTest {

	/**
	 * Tolerance for price comparisons, since the prices are sums of doubles.
	 */
	private static final double E = 1e-9;

	/** Parses JSON written with ' for " as the app parses the server's replies. */
	static <T> T json(String json, Class<T> type) {
		// Parses through the app's own JSON helper, so the models are filled as they would be from
		// a server reply.
		return NetworkTools.Json.getObjectFromJson(json.replace('\'', '"'), type);
	}

	/** Two serving options; size s has an inner-menu price at pm-air. */
	private static final String SERVING = "{'servingOptions':["
			+ "{'servingOptionId':'pickup','sizeOptions':[{'menuSizeId':'s','price':2.5,'posInnerMenuSpecificPrices':[{'posInnerMenuId':'pm-air','price':3.2}]},{'menuSizeId':'m','price':3.0}]},"
			+ "{'servingOptionId':'sitin','sizeOptions':[{'menuSizeId':'m','price':3.5}]}],"
			+ "'selectedServingOption':{'selectedServingOptionId':'pickup','selectedMenuSizeId':'s'}}";

	/** At least 1 and at most 3 options, 1 included; each more costs 1.0 (1.5 at pm-air). */
	private static final String COMPONENT = "{'minNumOfMarkedComponentOptions':1,'maxNumOfMarkedOptions':3,'maxNumOfMarkedOptionsIncluded':1,"
			+ "'priceAdditional':1.0,'posInnerMenuSpecificPrices':[{'posInnerMenuId':'pm-air','price':1.5}],'componentOptions':["
			+ "{'id':'a','price':0.5,'posInnerMenuSpecificPrices':[{'posInnerMenuId':'pm-air','price':0.7}]},{'id':'b'},{'id':'c','price':2.0}]}";

	/**
	 * Parses a fresh component on each call and puts the chosen ids in a mutable list, so a test
	 * may change limits or choices without affecting another; ids may repeat.
	 */
	private static OrderItemComponent component(String... chosen) {
		OrderItemComponent c = json(COMPONENT, OrderItemComponent.class);
		c.setChosenOrderItemComponentOptions(new ArrayList<String>(Arrays.asList(chosen)));
		return c;
	}

	/**
	 * Keeps only each entry's status, in order, so expected lists compare with equals.
	 */
	private static List<ILogicStatus> statuses(List<LogicValidation> list) {
		List<ILogicStatus> ret = new ArrayList<ILogicStatus>();
		for (LogicValidation lv : list) {
			ret.add(lv.getStatus());
		}
		return ret;
	}

	/**
	 * No branches and no item map are passed to the component check.
	 */
	private static List<ILogicStatus> approve(OrderItemComponent c) {
		return statuses(OrderItemComponentLogic.getInstance().isApproved(c, null, null));
	}

	/**
	 * Writes the selection into the given object before checking it, so the change stays for any
	 * later call on the same s.
	 */
	private static List<ILogicStatus> approve(MenuItemServingOptions s, String option, String size) {
		s.getSelectedServingOption().setSelectedServingOptionId(option);
		s.getSelectedServingOption().setSelectedMenuSizeId(size);
		return statuses(MenuItemServingOptionLogic.getInstance().isApproved(s, null, null));
	}

	private static List<ILogicStatus> list(ILogicStatus... s) {
		return Arrays.asList(s);
	}

	@Test
	public void aComponentNeedsItsMinimumAndKeepsToItsMaximum() {
		// With none chosen against a minimum of 1, the single entry points back at this same
		// component and reports the minimum 1.
		OrderItemComponent none = component();
		List<LogicValidation> tooFew = OrderItemComponentLogic.getInstance().isApproved(none, null, null);
		assertEquals(list(ILogicStatus.NOT_ENOUGH_OPTION_MARKED), statuses(tooFew));
		assertSame(none, tooFew.get(0).getOrderItemComponent());
		assertEquals(Integer.valueOf(1), tooFew.get(0).getMinChosenAmount());
		// within the add-on maximum: no entry at all; above it: too many
		assertEquals(list(), approve(component("a", "b", "c")));
		// Four ids, with a chosen twice, exceed the add-on maximum of 3, so repeats are counted.
		assertEquals(list(ILogicStatus.TOO_MANY_OPTION_MARKED), approve(component("a", "b", "c", "a")));
		// without an add-on maximum the included maximum limits
		OrderItemComponent noAddOns = component("a", "b");
		// With no add-on maximum, two chosen exceed the included maximum of 1; with one chosen the
		// check returns an explicit OK entry rather than the empty list seen above.
		noAddOns.setMaxNumOfMarkedOptions(null);
		assertEquals(list(ILogicStatus.TOO_MANY_OPTION_MARKED), approve(noAddOns));
		noAddOns.setChosenOrderItemComponentOptions(Arrays.asList("a"));
		assertEquals(list(ILogicStatus.OK), approve(noAddOns));
		// no limits at all
		OrderItemComponent free = component();
		free.setMinNumOfMarkedComponentOptions(null);
		free.setMaxNumOfMarkedOptions(null);
		free.setMaxNumOfMarkedOptionsIncluded(null);
		List<LogicValidation> ok = OrderItemComponentLogic.getInstance().isApproved(free, null, null);
		assertEquals(list(ILogicStatus.OK), statuses(ok));
		// The OK entry carries no minimum when none is set, and a null component reports NULL_DATA
		// instead of throwing.
		assertNull(ok.get(0).getMinChosenAmount());
		assertEquals(list(ILogicStatus.NULL_DATA), approve((OrderItemComponent) null));
	}

	@Test
	public void theSelectedServingOptionAndSizeMustExist() {
		// pickup offers sizes s and m, sitin only m: pickup/s passes with no entry, sitin/s fails
		// on size, an unknown option fails on the option alone, and nulls fail on both.
		MenuItemServingOptions s = json(SERVING, MenuItemServingOptions.class);
		assertEquals(list(), approve(s, "pickup", "s"));
		assertEquals(list(ILogicStatus.SIZE_OPTION_INVALID), approve(s, "sitin", "s"));
		assertEquals(list(ILogicStatus.SERVING_OPTION_INVALID), approve(s, "delivery", "s"));
		assertEquals(list(ILogicStatus.SERVING_OPTION_INVALID, ILogicStatus.SIZE_OPTION_INVALID), approve(s, null, null));
	}

	@Test
	public void theSizePriceTakesTheInnerMenuPrice() {
		MenuItemServingOptions s = json(SERVING, MenuItemServingOptions.class);
		MenuItemServingOptionLogic logic = MenuItemServingOptionLogic.getInstance();
		// pickup/s costs 2.5; pm-air has its own 3.2, while pm-other, with no specific price,
		// falls back to 2.5.
		assertEquals(2.5, logic.getPrice(s, null, false), E);
		assertEquals(3.2, logic.getPrice(s, "pm-air", false), E);
		assertEquals(2.5, logic.getPrice(s, "pm-other", false), E);
		// SERVING holds a pm-air price, and the options are expected to report a price change for
		// a branch.
		assertTrue(logic.isPriceChangeForBranch(s));
		s.getSelectedServingOption().setSelectedServingOptionId("sitin");
		s.getSelectedServingOption().setSelectedMenuSizeId("m");
		// sitin/m has no pm-air price, so its base 3.5 stays.
		assertEquals(3.5, logic.getPrice(s, "pm-air", false), E);
		// no option chosen: the first option's size is priced
		s.getSelectedServingOption().setSelectedServingOptionId(null);
		// With no option set, pickup's size m is priced at 3.0.
		assertEquals(3.0, logic.getPrice(s, "pm-air", false), E);
		s.getSelectedServingOption().setSelectedMenuSizeId("xl");
		// An unknown size xl is priced at 0 instead of throwing.
		assertEquals(0.0, logic.getPrice(s, null, false), E);
	}

	@Test
	public void optionsBeyondTheIncludedOnesCostTheAdditionalPrice() {
		OrderItemComponentLogic logic = OrderItemComponentLogic.getInstance();
		// two options beyond the one included, plus the chosen options' own prices
		assertEquals(2 * 1.0 + 0.5 + 0 + 2.0, logic.getPrice(component("a", "b", "c"), null, false), E);
		// At pm-air both the additional price (1.5) and option a's price (0.7) switch, while c
		// with no pm-air price keeps 2.0: 2 × 1.5 + 0.7 + 0 + 2.0 = 5.7.
		assertEquals(2 * 1.5 + 0.7 + 0 + 2.0, logic.getPrice(component("a", "b", "c"), "pm-air", false), E);
		// A single option fits within the one included, so only its own 0.7 is charged.
		assertEquals(0.7, logic.getPrice(component("a"), "pm-air", false), E);
		// an add-on maximum not above the included count adds no charge
		OrderItemComponent c = component("a", "c");
		c.setMaxNumOfMarkedOptions(1);
		// The add-on maximum 1 equals the included 1, so a (0.5) and c (2.0) cost just their own
		// 2.5.
		assertEquals(2.5, logic.getPrice(c, null, false), E);
		// with no included limit every chosen option is an extra
		OrderItemComponent noneIncluded = component("a", "b");
		noneIncluded.setMaxNumOfMarkedOptionsIncluded(null);
		// Both chosen count as extras: 2 × 1.0 plus a's 0.5 and b's 0 = 2.5.
		assertEquals(2 * 1.0 + 0.5 + 0, logic.getPrice(noneIncluded, null, false), E);
	}

	/**
	 * Builds one order line's JSON: its count, its inclusion flag and a configured item using
	 * SERVING and a COMPONENT whose chosen list is spliced in before componentOptions by string
	 * replacement; chosen must already be quoted, as in "'a','c'".
	 */
	private static String item(String id, int count, boolean included, String chosen) {
		return "{'count':" + count + ",'isIncludedInOrder':" + included + ",'configuredMenuItemOrderData':{'menuItemId':'" + id
				+ "','menuItemServingOptions':" + SERVING + ",'orderItemComponents':[" + COMPONENT.replace("'componentOptions'",
						"'chosenOrderItemComponentOptions':[" + chosen + "],'componentOptions'") + "]}}";
	}

	@Test
	public void theOrderTotalAddsDeliveryAndSubtractsDiscounts() {
		// Delivery 5.0 is added once and the two discounts, 1.5 + 0.5 = 2.0, are subtracted once.
		Order order = json("{'branchId':'br1','deliveryPrice':5.0,'discountItems':[{'discountAmount':1.5},{'discountAmount':0.5}],'orderItems':["
				+ item("mi-1", 2, true, "'a','c'") + "," + item("mi-2", 1, false, "'b'") + "]}", Order.class);
		// item 1: size 2.5 + one extra 1.0 + options 0.5 + 2.0 = 6.0, twice; item 2 is not included
		double total = 2 * 6.0 + 5.0 - 2.0;
		// getPrice is expected to store the total on the order and each line's price on its line;
		// the line not included stores 0.
		assertEquals(total, OrderLogic.getInstance().getPrice(order, null, false), E);
		assertEquals(total, order.getFinalPrice(), E);
		assertEquals(12.0, order.getOrderItems().get(0).getPrice(), E);
		assertEquals(0.0, order.getOrderItems().get(1).getPrice(), E);
		// ignoring inclusion prices item 2 too (size 3.2, option b 0), at pm-air
		assertEquals(2 * (3.2 + 1.5 + 0.7 + 2.0) + 3.2 + 5.0 - 2.0, OrderLogic.getInstance().getPrice(order, "pm-air", true), E);
		// The pm-air prices inside SERVING make the order report a price change for a branch.
		assertTrue(OrderLogic.getInstance().isPriceChangeForBranch(order));
	}

	@Test
	public void anItemUnavailableAtTheOrdersBranchFailsTheOrder() {
		// Item availability is looked up in this map by menu item id; mi-1 is unavailable at br3,
		// the order's branch.
		ConcurrentHashMap<String, MenuItem> items = new ConcurrentHashMap<String, MenuItem>();
		items.put("mi-1", json("{'id':'mi-1','unavailableInBranches':['br3']}", MenuItem.class));
		Order order = json("{'branchId':'br3','orderItems':[" + item("mi-1", 1, true, "'a'") + "]}", Order.class);
		// The failure entry carries the item id mi-1 so the caller can tell which line failed.
		List<LogicValidation> result = OrderLogic.getInstance().isApproved(order, null, items);
		assertEquals(list(ILogicStatus.ITEM_NOT_AVAILABLE_AT_BRANCH), statuses(result));
		assertEquals("mi-1", result.get(0).getItemId());

		// Moving the order to br1 clears the availability failure and leaves a single OK entry.
		order.setBranchId("br1");
		assertEquals(list(ILogicStatus.OK), statuses(OrderLogic.getInstance().isApproved(order, null, items)));
		// a component below its minimum fails the order, stamped with the item's id
		order.getOrderItems().get(0).getConfiguredMenuItemOrderData().getOrderItemComponents().get(0)
				.setChosenOrderItemComponentOptions(new ArrayList<String>());
		// Emptying the chosen list in place, through the order's own line, brings the component
		// below its minimum of 1.
		result = OrderLogic.getInstance().isApproved(order, null, items);
		assertEquals(list(ILogicStatus.NOT_ENOUGH_OPTION_MARKED), statuses(result));
		assertEquals("mi-1", result.get(0).getItemId());
		// An empty validation list counts as all OK.
		assertTrue(LogicValidation.isAllOk(new ArrayList<LogicValidation>()));
	}
}
