package com.evdeto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;
import java.util.Locale;

import static com.evdeto.stubserver.StubServer.bool;
import static com.evdeto.stubserver.StubServer.copyAll;
import static com.evdeto.stubserver.StubServer.dbl;
import static com.evdeto.stubserver.StubServer.now;
import static com.evdeto.stubserver.StubServer.o;
import static com.evdeto.stubserver.StubServer.round2;
import static com.evdeto.stubserver.StubServer.str;

/**
 * MenuService and OrdersService of the stand-in server. Orders are priced from the menu data:
 * the chosen size's price (the branch's POS inner-menu price when it has one) plus the chosen
 * component options and the charge for options beyond those included, times the quantity; then
 * delivery and the business's discount rules; coupons come off at payment (coupon batches).
 */
class MenuOrderServices {

	/** How long the kitchen says an order takes. */
	static final int READY_MS = 15 * 60 * 1000;
	// OrderStatus values
	static final int CREATED = 0, PAID_BY_USER = 2, SENT_TO_POS = 3, BEGIN_PAYMENT = 11;
	// OrderValidationResultEnum values
	static final int OK = 0, MAX_LIMIT = 3, NO_SERVING_OPTION = 5, NOT_IN_BRANCH = 6, NO_SIZE = 7, NOT_COMPLETE = 9, MIN_LIMIT = 10,
			ADDRESS_MISSING = 20, DELIVERY_NOT_POSSIBLE = 23;

	/**
	 * Returns the array under the key, or a new empty array when the object is null, the key is
	 * missing or the value is not an array, so callers can loop without checks. An element added
	 * to that empty array is not stored in the object.
	 */
	static JsonArray list(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/**
	 * Matches elements equal to the value as a JSON string. A null value never matches, so an item
	 * list asked for with no branch hides nothing.
	 */
	static boolean has(JsonArray a, String value) {
		return value != null && a.contains(new JsonPrimitive(value));
	}

	/**
	 * The quantity of a line: a missing or null count means 1, and anything below 1 is raised to
	 * 1, so 0 or -2 give 1 while 3 stays 3.
	 */
	static int count(JsonObject oi) {
		return oi.has("count") && !oi.get("count").isJsonNull() ? Math.max(1, oi.get("count").getAsInt()) : 1;
	}

	/**
	 * A missing or JSON null isIncludedInOrder counts as included; otherwise the flag's value as
	 * read by bool decides.
	 */
	static boolean included(JsonObject oi) {
		return !oi.has("isIncludedInOrder") || oi.get("isIncludedInOrder").isJsonNull() || bool(oi, "isIncludedInOrder");
	}

	/**
	 * Walks from the item to its category by categoryId, from the category to its menu by menuId,
	 * and takes the menu's businessId.
	 */
	static String businessOfItem(StubServer s, JsonObject item) {
		return str(s.get("menus", str(s.get("categories", str(item, "categoryId")), "menuId")), "businessId");
	}

	/**
	 * Builds the list view of an item, with its price as a text range over its sizes: sizes at 30
	 * and 42 give "30.00-42.00". When min equals max, the "%2$" format prints only the second
	 * argument, so a single size at 35 gives "35.00". The take-away price shows the same text.
	 */
	static JsonObject itemOut(JsonObject item) {
		double min = Double.MAX_VALUE, max = 0;
		for (JsonElement e : list(item, "sizes")) {
			min = Math.min(min, dbl(e.getAsJsonObject(), "price"));
			max = Math.max(max, dbl(e.getAsJsonObject(), "price"));
		}
		String price = String.format(Locale.US, min == max ? "%2$.2f" : "%.2f-%.2f", min, max);
		return o("id", str(item, "id"), "name", str(item, "name"), "description", str(item, "description"), "price", price,
				"takeAwayPrice", price, "unavailableInBranches", list(item, "unavailableInBranches").deepCopy());
	}

	/** The MenuItemOrderData the app configures: serving options with sizes, components, ingredients. */
	static JsonObject orderData(StubServer s, JsonObject item) {
		// Works on deep copies, so the app's later edits never reach the menu tables.
		JsonArray sizes = list(item, "sizes").deepCopy(), serving = new JsonArray(), comps = list(item, "components").deepCopy();
		// Each size carries its menuSizes record as menuSizeRef.
		for (JsonElement e : sizes) e.getAsJsonObject().add("menuSizeRef", s.get("menuSizes", str(e.getAsJsonObject(), "menuSizeId")).deepCopy());
		// Every serving option of the item's business offers the same sizes, under a size group id
		// made from "sg-" plus the item id.
		for (JsonObject so : s.where("servingOptions", "businessId", businessOfItem(s, item))) {
			serving.add(o("servingOptionId", str(so, "id"), "servingOption", so.deepCopy(), "menuSizesGroupId", "sg-" + str(item, "id"), "sizeOptions", sizes.deepCopy()));
		}
		// Each component gets its options as id-and-price pairs, plus an empty chosen list that
		// the app fills and line later reads.
		for (JsonElement c : comps) {
			JsonArray refs = new JsonArray();
			for (JsonElement opt : list(c.getAsJsonObject(), "componentOptions")) refs.add(o("orderItemComponentOptionId", str(opt.getAsJsonObject(), "id"), "price", dbl(opt.getAsJsonObject(), "price")));
			StubServer.merge(c.getAsJsonObject(), o("orderItemComponentOptions", refs, "chosenOrderItemComponentOptions", new JsonArray()));
		}
		// The first serving option and the first size are preselected; either is null when its
		// list is empty.
		JsonObject selected = o("selectedServingOptionId", serving.size() > 0 ? str(serving.get(0).getAsJsonObject(), "servingOptionId") : null,
				"selectedMenuSizeId", sizes.size() > 0 ? str(sizes.get(0).getAsJsonObject(), "menuSizeId") : null);
		return o("menuItemId", str(item, "id"), "itemName", str(item, "name"), "orderItemComponents", comps, "ingredients", list(item, "ingredients").deepCopy(),
				"menuItemServingOptions", o("description", "How would you like it?", "servingOptions", serving, "selectedServingOption", selected));
	}

	/**
	 * Adds one validation result; itemId is null for problems that concern the whole order.
	 */
	private static void problem(JsonArray problems, int code, String text, String itemId) {
		problems.add(o("orderValidationResult", code, "orderValidationWarning", text, "itemId", itemId));
	}

	/**
	 * Returns the first object whose field, read as a string, equals the value, else null. A null
	 * value never matches, and numbers match their text, so an index of 2 matches "2".
	 */
	private static JsonObject byField(JsonArray a, String key, String value) {
		for (JsonElement e : a) {
			if (e.getAsJsonObject().get(key) != null && e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	/** Prices one order line from the menu data (setting its price) and notes what is wrong with it. */
	static double line(StubServer s, JsonObject oi, JsonObject branch, JsonArray problems) {
		JsonObject d = oi.getAsJsonObject("configuredMenuItemOrderData"), item = s.find("items", "id", str(d, "menuItemId"));
		// The price is reset first, so excluded lines and lines for unknown items are stored at 0.
		oi.addProperty("price", 0.0);
		// Excluded lines are neither checked nor priced.
		if (!included(oi)) return 0;
		// An item that is not in the items table ends the line with one NOT_COMPLETE problem.
		if (item == null) {
			problem(problems, NOT_COMPLETE, "This item is not on the menu.", str(d, "menuItemId"));
			return 0;
		}
		String id = str(item, "id"), name = str(item, "name");
		// Problems do not stop pricing: an item that is unavailable at the branch is flagged and
		// still priced.
		if (has(list(item, "unavailableInBranches"), str(branch, "id"))) problem(problems, NOT_IN_BRANCH, name + " is not available at " + str(branch, "name") + ".", id);
		JsonObject sel = d.has("menuItemServingOptions") ? d.getAsJsonObject("menuItemServingOptions").getAsJsonObject("selectedServingOption") : null;
		// The selected serving option must exist and belong to the item's business.
		if (s.find("servingOptions", "id", str(sel, "selectedServingOptionId"), "businessId", businessOfItem(s, item)) == null) {
			problem(problems, NO_SERVING_OPTION, "Choose how to get " + name + ".", id);
		}
		// The size is matched by menuSizeId. When the size's posInnerMenuSpecificPrices has an
		// entry for the branch's innerPosMenuId, that price replaces the size's own.
		JsonObject size = byField(list(item, "sizes"), "menuSizeId", str(sel, "selectedMenuSizeId"));
		JsonObject inner = byField(list(size, "posInnerMenuSpecificPrices"), "posInnerMenuId", str(branch, "innerPosMenuId"));
		if (size == null) problem(problems, NO_SIZE, "Choose a size for " + name + ".", id);
		double unit = dbl(inner != null ? inner : size, "price");
		for (JsonElement e : list(d, "orderItemComponents")) {
			// Line components are matched to the menu's components by index. A component with no
			// match is skipped, so its chosen options are neither counted nor priced.
			JsonObject comp = byField(list(item, "components"), "index", str(e.getAsJsonObject(), "index"));
			JsonArray chosen = list(e.getAsJsonObject(), "chosenOrderItemComponentOptions");
			if (comp == null) continue;
			// max is raised to at least maxInc, so a component that includes 2 but lists a lower
			// maximum still accepts 2.
			int n = chosen.size(), min = (int) dbl(comp, "minNumOfMarkedComponentOptions"), maxInc = (int) dbl(comp, "maxNumOfMarkedOptionsIncluded"),
					max = Math.max((int) dbl(comp, "maxNumOfMarkedOptions"), maxInc);
			if (n < min) problem(problems, MIN_LIMIT, "Choose at least " + min + " in " + str(comp, "title") + " for " + name + ".", id);
			if (n > max) problem(problems, MAX_LIMIT, "Choose at most " + max + " in " + str(comp, "title") + " for " + name + ".", id);
			// Options beyond the included ones cost priceAdditional each, but only when the
			// component allows more than it includes. With maxInc 2, max 4, priceAdditional 3 and
			// three options chosen, the one extra option adds 3. Each chosen option's own price is
			// added on top.
			if (max > maxInc && n > maxInc) unit += (n - maxInc) * dbl(comp, "priceAdditional");
			for (JsonElement c : chosen) {
				// Chosen entries are option ids; an id that is no longer among the component's
				// options is flagged NOT_COMPLETE.
				JsonObject opt = byField(list(comp, "componentOptions"), "id", c.getAsString());
				if (opt == null) problem(problems, NOT_COMPLETE, "An option of " + name + " is no longer offered.", id);
				unit += dbl(opt, "price");
			}
		}
		// The unit price times the quantity, rounded by round2, is both stored on the line and
		// returned: a unit of 12.5 with a count of 3 gives 37.5.
		oi.addProperty("price", round2(unit * count(oi)));
		return round2(unit * count(oi));
	}

	/** The delivery from this branch to the address for an order of this amount; null if the branch does not deliver. */
	static JsonObject deliveryOption(JsonObject branch, JsonObject address, String servingOptionId, double amount) {
		// A branch without a delivery object never delivers.
		JsonObject del = branch.getAsJsonObject("delivery");
		if (del == null) return null;
		// The cities array is serialized to JSON text, and the address's trimmed city is searched
		// for inside quotes, both lowercased. So " Oakville" matches "oakville", but "Oak" does
		// not, because the quotes require the whole name.
		boolean inRange = list(del, "cities").toString().toLowerCase(Locale.US).contains("\"" + String.valueOf(str(address, "city")).trim().toLowerCase(Locale.US) + "\"");
		Calendar open = Calendar.getInstance();
		int h = open.get(Calendar.HOUR_OF_DAY);
		// The checks run in order: out of range, then below minimumOrderAmount, then opening hours
		// compared in whole hours. With opensAt 10 and closesAt 22, delivery is AVAILABLE_NOW from
		// 10:00 to 21:59 and AVAILABLE_LATER otherwise.
		String availability = !inRange ? "OUT_OF_RANGE" : amount < dbl(del, "minimumOrderAmount") ? "AVAILABLE_AMOUNT_TOO_LOW"
				: h >= dbl(branch, "opensAt") && h < dbl(branch, "closesAt") ? "AVAILABLE_NOW" : "AVAILABLE_LATER";
		// The next opening time moves to tomorrow only after closing: at 23:00 it becomes tomorrow
		// at 10:00, while at 08:00 it stays today at 10:00.
		if (h >= dbl(branch, "closesAt")) open.add(Calendar.DAY_OF_MONTH, 1);
		open.set(Calendar.HOUR_OF_DAY, (int) dbl(branch, "opensAt"));
		open.set(Calendar.MINUTE, 0);
		// Delivery is free once the amount reaches freeDeliveryOrderAmount: with the threshold at
		// 100, an amount of 120 gives price 0 and an amount of 90 gives the branch's price.
		// availableFrom is set only for AVAILABLE_LATER.
		return o("businessId", str(branch, "businessId"), "branchId", str(branch, "id"), "servingOptionId", servingOptionId,
				"price", amount >= dbl(del, "freeDeliveryOrderAmount") ? 0.0 : dbl(del, "price"), "minimumOrderAmount", (int) dbl(del, "minimumOrderAmount"),
				"freeDeliveryOrderAmount", (int) dbl(del, "freeDeliveryOrderAmount"), "availability", availability,
				"availableFrom", availability.equals("AVAILABLE_LATER") ? (Object) open.getTimeInMillis() : null);
	}

	/** Finds the address (a street in a city): sets its geoPoint near the branch. */
	static boolean geocode(JsonObject address, JsonObject branch) {
		// No city, or a missing or blank street, gives false and leaves the address without a
		// geoPoint; updateOrder and getDeliveryOptions treat that as an address not found.
		if (str(address, "city") == null || str(address, "street") == null || str(address, "street").trim().isEmpty()) return false;
		// The offset comes from the hash of street plus number, so the same address always lands
		// on the same made-up point. It ranges from 0 to 0.0099 degrees: a remainder of 37 gives
		// 0.0037, added to the latitude and taken from the longitude.
		double off = (Math.abs((str(address, "street") + str(address, "number")).hashCode()) % 100) / 10000.0;
		address.add("geoPoint", o("latitude", dbl(branch, "latitude") + off, "longitude", dbl(branch, "longitude") - off));
		return true;
	}

	static void setStatus(StubServer s, JsonObject order, int status) {
		// The merge sets the status and its time and puts a log array in the order, either the
		// existing one or a new empty one from list. The new entry is then added to the array read
		// back from the order.
		StubServer.merge(order, o("status", status, "statusChangeDate", now(), "statusChangeLog", list(order, "statusChangeLog")));
		order.getAsJsonArray("statusChangeLog").add(o("status", status, "date", now()));
	}

	private static JsonObject ownOrder(StubServer s, String orderId, String userId) {
		JsonObject order = s.get("orders", orderId);
		// Without a userId any caller gets the order. An order owned by someone else answers 404,
		// the same as a missing order.
		if (userId != null && !userId.equals(str(order, "userId"))) throw new StubServer.Fail(404, "no such order for this user");
		return order;
	}

	private static boolean open(JsonObject order) {
		// Only CREATED and BEGIN_PAYMENT count as open; any later status closes the order to
		// changes and payment.
		return dbl(order, "status") == CREATED || dbl(order, "status") == BEGIN_PAYMENT;
	}

	/** Saves a new or changed order, priced and checked from the menu data. */
	private static JsonObject updateOrder(StubServer s, StubServer.Req r) {
		// The request body becomes the stored order: it is changed in place and replaces any saved
		// order with the same id.
		JsonObject order = r.obj(), old = s.find("orders", "id", str(order, "id"));
		// A saved order that is no longer open cannot be changed (409).
		if (old != null && !open(old)) throw new StubServer.Fail(409, "this order was already paid");
		if (str(order, "branchId") == null) throw new StubServer.Fail(400, "the order names no branch");
		JsonObject branch = s.get("branches", str(order, "branchId")), so = s.find("servingOptions", "id", str(order, "defaultServingOptionId"));
		JsonArray problems = new JsonArray(), ids = new JsonArray(), discounts = new JsonArray(), lines = list(order, "orderItems");
		double itemsTotal = 0, delivery = 0, discount = 0;
		int units = 0;
		for (JsonElement e : lines) {
			JsonObject oi = e.getAsJsonObject();
			// Lines get ids before pricing, so the discount items can name them.
			if (str(oi, "id") == null) oi.addProperty("id", s.newId("oi"));
			itemsTotal += line(s, oi, branch, problems);
			// Only included lines count toward the units and toward the ids that the discount
			// items list.
			units += included(oi) ? count(oi) : 0;
			if (included(oi)) ids.add(str(oi, "id"));
		}
		// An order with no lines, or with every line excluded, fails validation.
		if (units == 0) problem(problems, NOT_COMPLETE, "The order is empty.", null);
		// Delivery is priced only for a serving option that needs an address. The address object
		// taken from the order is geocoded in place, so its geoPoint is saved with the order.
		if (bool(so, "needsAddress")) {
			JsonObject address = order.has("deliveryAddress") ? order.getAsJsonObject("deliveryAddress") : new JsonObject();
			// A failed geocode and a branch that does not deliver both end as OUT_OF_RANGE.
			JsonObject opt = geocode(address, branch) ? deliveryOption(branch, address, str(so, "id"), itemsTotal) : null;
			String availability = opt == null ? "OUT_OF_RANGE" : str(opt, "availability");
			// The checks run in order. No geoPoint gives ADDRESS_MISSING; otherwise, out of range
			// or an items total below the minimum gives DELIVERY_NOT_POSSIBLE. Only a deliverable
			// address adds a delivery price.
			if (!address.has("geoPoint")) problem(problems, ADDRESS_MISSING, "Enter the delivery address.", null);
			else if (availability.equals("OUT_OF_RANGE")) problem(problems, DELIVERY_NOT_POSSIBLE, str(branch, "name") + " does not deliver to " + str(address, "city") + ".", null);
			else if (availability.equals("AVAILABLE_AMOUNT_TOO_LOW")) problem(problems, DELIVERY_NOT_POSSIBLE, "Delivery needs an order of at least " + str(opt, "minimumOrderAmount") + ".", null);
			else delivery = dbl(opt, "price");
		}
		// Each rule of the business whose minItems the units reach adds its percent of the items
		// total, without delivery, and the amounts are summed. A total of 80 with rules of 10 and
		// 5 percent gives 8 plus 4, a discount of 12. Each discount item names every included
		// line.
		for (JsonObject rule : s.where("discountRules", "businessId", str(branch, "businessId"))) {
			if (units < dbl(rule, "minItems")) continue;
			double amount = round2(itemsTotal * dbl(rule, "percent") / 100);
			discount += amount;
			discounts.add(o("relevantOrderMenuItemIds", ids.deepCopy(), "discountPosItemId", str(rule, "discountPosItemId"), "discountAmount", amount,
					"quantity", 1.0, "discountRuleId", str(rule, "id"), "description", str(rule, "description")));
		}
		// A new order has no saved copy, so any of these fields the app sent are dropped.
		for (String k : new String[] { "status", "statusChangeDate", "statusChangeLog", "purchaseEventId", "posTransactionId", "msToOrderReady" }) {
			order.remove(k); // the server's own fields: kept from the saved order
			if (old != null && old.has(k)) order.add(k, old.get(k));
		}
		// A changed order keeps its saved id; a new order gets a fresh id even if the app sent
		// one. The owner falls back to the session user, and the final price is items plus
		// delivery minus discounts: 80 + 15 - 12 = 83.
		StubServer.merge(order, o("id", old != null ? str(old, "id") : s.newId("o"), "userId", str(order, "userId") != null ? str(order, "userId") : r.sessionUser,
				"businessId", str(branch, "businessId"), "orderItems", lines, "discountItems", discounts, "deliveryPrice", round2(delivery),
				"finalDiscountAmount", round2(discount), "finalPrice", round2(itemsTotal + delivery - discount), "passedValidation", problems.size() == 0,
				"creationDate", old != null ? old.get("creationDate") : now()));
		if (!bool(so, "needsAddress")) order.remove("deliveryPrice"); // no delivery, no delivery line
		if (!order.has("msToOrderReady")) order.addProperty("msToOrderReady", READY_MS); // the kitchen's estimate
		// The saved copy is removed and the new one appended. The saved copy's pending purchase
		// event is marked CANCELLED_BY_POS, so purchaseEvent builds a new event with the changed
		// lines and total.
		if (old != null) {
			s.arr("orders").remove(old);
			JsonObject pe = s.find("purchaseEvents", "id", str(old, "purchaseEventId"), "status", "" + ShopServices.PENDING);
			if (pe != null) pe.addProperty("status", ShopServices.CANCELLED_BY_POS);
		}
		s.arr("orders").add(order);
		// Only a new order gets CREATED; a changed order keeps its saved status and log.
		if (old == null) setStatus(s, order, CREATED);
		// The results list is never empty: with no problems it holds a single OK.
		if (problems.size() == 0) problems.add(o("orderValidationResult", OK));
		return o("orderId", str(order, "id"), "orderValidationResults", problems);
	}

	/** The order's purchase event (made when payment begins; made again after the order changed). */
	private static JsonObject purchaseEvent(StubServer s, JsonObject order) {
		// A pending event already linked to the order is reused as it is; otherwise a new one is
		// built.
		JsonObject pe = s.find("purchaseEvents", "id", str(order, "purchaseEventId"), "status", "" + ShopServices.PENDING);
		if (pe != null) return pe;
		JsonArray items = new JsonArray();
		for (JsonElement e : list(order, "orderItems")) {
			JsonObject oi = e.getAsJsonObject();
			// Each included line becomes an item with its quantity and its line total. Delivery
			// adds an item when its price is above 0, and each discount adds an item with a
			// negative price.
			if (included(oi)) items.add(o("name", str(oi.getAsJsonObject("configuredMenuItemOrderData"), "itemName"), "amount", count(oi), "price", dbl(oi, "price")));
		}
		if (dbl(order, "deliveryPrice") > 0) items.add(o("name", "Delivery", "amount", 1, "price", dbl(order, "deliveryPrice")));
		for (JsonElement e : list(order, "discountItems")) items.add(o("name", str(e.getAsJsonObject(), "description"), "amount", 1, "price", -dbl(e.getAsJsonObject(), "discountAmount")));
		// The event is made for the order's final price, and its id is stored on the order, which
		// is how later calls find it.
		pe = ShopServices.newPurchaseEvent(s, str(order, "userId"), s.get("branches", str(order, "branchId")), dbl(order, "finalPrice"), str(order, "id"), items);
		order.addProperty("purchaseEventId", str(pe, "id"));
		return pe;
	}

	private static JsonObject result(int status, String transactionId, String message) {
		// approve answers 1 with the transaction id when the order is paid and -1 with no id when
		// it refuses.
		return o("status", status, "transactionId", transactionId, "message", message);
	}

	/** approveOrder (card balance), approveCashPaymentOrder, approveOneTimePaymentOrder (unpaid unless a test says paid). */
	private static JsonObject approve(StubServer s, StubServer.Req r, String kind) {
		// The order must belong to the userId in the body, when the body gives one.
		JsonObject q = r.obj(), order = ownOrder(s, str(q, "orderId"), str(q, "userId"));
		// An order that was already paid answers success with its transaction id again, so a
		// repeated approval pays nothing. This check comes before open, because a paid order is no
		// longer open.
		if (str(order, "posTransactionId") != null) return result(1, str(order, "posTransactionId"), "This order was already paid.");
		if (!open(order) || !bool(order, "passedValidation")) return result(-1, null, "This order cannot be paid.");
		// The coupon batch chosen by the request's index gives the coupon discount.
		JsonObject pe = purchaseEvent(s, order), batch = ShopServices.batch(s, pe, ShopServices.batchIndex(q));
		JsonObject card = kind.equals("card") ? ShopServices.card(s, str(order, "userId"), str(order, "businessId")) : null;
		double discount = dbl(batch, "totalDiscount");
		// A card must exist, and its balance must cover the event amount minus coupons: an amount
		// of 50 with 10 off needs a balance of 40.
		if (kind.equals("card") && (card == null || ShopServices.balance(card) < round2(dbl(pe, "amount") - discount))) {
			return result(-1, null, "Not enough money on your card (balance " + ShopServices.balance(card) + ").");
		}
		// Cash payment needs hasCashPayments in the business's app configuration.
		if (kind.equals("cash") && !bool(s.find("appConfigurations", "businessId", str(order, "businessId")), "hasCashPayments")) return result(-1, null, "Cash payment is not available.");
		// A one-time card payment succeeds only when StubServer.paymentsPaid is set.
		if (kind.equals("oneTime") && !StubServer.paymentsPaid) return result(-1, null, "The card payment was not confirmed.");
		// Payment happens only after every check has passed, so a refused approval pays nothing.
		ShopServices.pay(s, pe, batch, kind, card);
		// Coupons used at this step are recorded as a discount item and taken off the final price,
		// so 50 with 10 off becomes 40.
		if (discount > 0) {
			order.getAsJsonArray("discountItems").add(o("relevantOrderMenuItemIds", new JsonArray(), "discountAmount", discount, "quantity", 1.0, "discountRuleId", "coupons", "description", "Coupons"));
			StubServer.merge(order, o("finalDiscountAmount", round2(dbl(order, "finalDiscountAmount") + discount), "finalPrice", round2(dbl(order, "finalPrice") - discount)));
		}
		// The transaction id is 1000 plus the server's nextId counter: a nextId of 57 gives
		// "1057". This line does not advance the counter.
		StubServer.merge(order, o("posTransactionId", String.valueOf(1000 + s.data().get("nextId").getAsInt()), "msToOrderReady", READY_MS));
		// Cash orders go straight to SENT_TO_POS; other orders log PAID_BY_USER first.
		if (!kind.equals("cash")) setStatus(s, order, PAID_BY_USER);
		setStatus(s, order, SENT_TO_POS);
		System.out.println("Order " + str(order, "id") + " (" + str(order, "posTransactionId") + ") sent to " + str(s.get("branches", str(order, "branchId")), "name"));
		return result(1, str(order, "posTransactionId"), "Your order was sent to the branch.");
	}

	static void register(final StubServer s) {
		// Each s.on binds a service and method name to a lambda that takes the request and returns
		// its answer.
		s.on("MenuService", "getMenuItem", r -> itemOut(s.get("items", r.p("menuItemId"))));
		s.on("MenuService", "getMenuForBusiness", r -> copyAll(s.where("menus", "businessId", r.p("businessId"))));
		s.on("MenuService", "getPickupMenuForBusiness", r -> copyAll(s.where("menus", "businessId", r.p("businessId"), "forOrder", "true")));
		s.on("MenuService", "getCategoriesForMenu", r -> copyAll(s.where("categories", "menuId", r.p("menuId"))));
		// One lambda serves both item-list methods. branchId is optional, and without it no item
		// is hidden.
		StubServer.Endpoint items = r -> {
			JsonArray a = new JsonArray();
			for (JsonObject i : s.where("items", "categoryId", r.p("categoryId"))) {
				if (!has(list(i, "unavailableInBranches"), r.opt("branchId"))) a.add(itemOut(i));
			}
			return a;
		};
		s.on("MenuService", "getItemsForMenuCategory", items);
		s.on("MenuService", "getItemsForMenuCategoryForBranch", items);
		s.on("MenuService", "getItemRatesForMenuCategoryByUser", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject i : s.where("items", "categoryId", r.p("categoryId"))) {
				// Rates are kept in the rates object under "rate-", the user, "-" and the item id.
				String key = "rate-" + r.p("userId") + "-" + str(i, "id");
				a.add(o("id", key, "menuItem", itemOut(i), "rate", (int) dbl(s.obj("rates").getAsJsonObject(key), "rate")));
			}
			return a;
		});
		s.on("MenuService", "updateItemRate", r -> { // a rate the app made itself has no id yet: it is the session user's
			JsonObject in = r.obj();
			String item = str(in.getAsJsonObject("menuItem"), "id");
			// A session user u3 rating item i7 gives the key "rate-u3-i7". With no id, no session
			// user or no item, nothing is stored and the answer is "false".
			String key = str(in, "id") != null ? str(in, "id") : r.sessionUser != null && item != null ? "rate-" + r.sessionUser + "-" + item : null;
			if (key != null) s.obj("rates").add(key, o("menuItemId", item, "rate", (int) dbl(in, "rate"), "date", now()));
			return String.valueOf(key != null);
		});
		s.on("OrdersService", "getServingOptionsForBusiness", r -> copyAll(s.where("servingOptions", "businessId", r.p("businessId"))));
		// Both variants ignore the user and branch and return the plain order data.
		s.on("OrdersService", "getMenuItemOrderDataForMenuItemId", r -> orderData(s, s.get("items", r.p("menuItemId"))));
		s.on("OrdersService", "getMenuItemOrderDataForMenuItemIdUserAndBranch", r -> orderData(s, s.get("items", r.p("menuItemId"))));
		s.on("OrdersService", "getPosInnerMenuIdForBranch", r -> str(s.get("branches", r.p("branchId")), "innerPosMenuId"));
		s.on("OrdersService", "updateOrder", r -> updateOrder(s, r));
		s.on("OrdersService", "beginPaymentForOrder", r -> {
			JsonObject order = ownOrder(s, r.p("orderId"), r.opt("userId"));
			if (!open(order) || !bool(order, "passedValidation")) throw new StubServer.Fail(409, "this order cannot be paid");
			// The event amount is reset to the order's final price on each call; approve compares
			// the card balance with this amount.
			purchaseEvent(s, order).addProperty("amount", dbl(order, "finalPrice"));
			// BEGIN_PAYMENT is set only once, so repeated calls add no log entries.
			if (dbl(order, "status") != BEGIN_PAYMENT) setStatus(s, order, BEGIN_PAYMENT);
			return order;
		});
		s.on("OrdersService", "getOrder", r -> ownOrder(s, r.p("orderId"), r.opt("userId")));
		s.on("OrdersService", "approveOrder", r -> approve(s, r, "card"));
		s.on("OrdersService", "approveCashPaymentOrder", r -> approve(s, r, "cash"));
		s.on("OrdersService", "approveOneTimePaymentOrder", r -> approve(s, r, "oneTime"));
		s.on("OrdersService", "getRelevantUpsalesForOrder", r -> {
			JsonObject order = s.get("orders", r.p("orderId"));
			JsonArray a = new JsonArray(), categories = new JsonArray();
			for (JsonElement e : list(order, "orderItems")) {
				// Collects the categories of the order's items; String.valueOf turns a missing
				// category into the text "null".
				categories.add(String.valueOf(str(s.find("items", "id", str(e.getAsJsonObject().getAsJsonObject("configuredMenuItemOrderData"), "menuItemId")), "categoryId")));
			}
			for (JsonObject up : s.where("upsales", "businessId", str(order, "businessId"))) {
				JsonArray add = new JsonArray();
				add.add(orderData(s, s.get("items", str(up, "menuItemId"))));
				// An upsale is offered unless the order already has an item in its
				// unlessCategoryId. Each offer adds one item's order data.
				if (!has(categories, str(up, "unlessCategoryId"))) a.add(o("discountDealId", str(up, "discountDealId"), "itemsToAdd", add, "additionalPrice", dbl(up, "additionalPrice")));
			}
			return a;
		});
		s.on("OrdersService", "getDeliveryOptions", r -> {
			JsonObject q = r.obj(), address = q.has("deliveryAddress") ? q.getAsJsonObject("deliveryAddress") : new JsonObject();
			JsonArray options = new JsonArray();
			for (JsonObject b : s.where("branches", "businessId", str(q, "businessId"))) {
				// Each branch of the business, or only the named branch, that has delivery and can
				// geocode the address gives an option. geocode runs once per branch, so the
				// returned address carries the point near the last such branch.
				JsonObject opt = (str(q, "branchId") == null || str(q, "branchId").equals(str(b, "id"))) && b.has("delivery") && geocode(address, b)
						? deliveryOption(b, address, str(q, "servingOptionId"), dbl(q, "orderAmount")) : null;
				// Only out-of-range options are dropped; options with too low an amount or later
				// availability stay.
				if (opt != null && !str(opt, "availability").equals("OUT_OF_RANGE")) options.add(opt);
			}
			// An address is reported as not found whenever no geoPoint was set, which also happens
			// when no branch was geocoded at all.
			String warning = !address.has("geoPoint") ? "We could not find this address." : options.size() == 0 ? "We do not deliver to " + str(address, "city") + " yet." : null;
			return o("deliveryAddress", q.has("deliveryAddress") ? address : null, "deliveryOptions", options, "warning", warning); // no address asked, none found
		});
		StubServer.Endpoint delayed = r -> { // pickup times every 15 minutes while the branch is open today
			JsonObject branch = s.get("branches", r.p("branchId")), map = new JsonObject();
			// When an orderId is given, the order must belong to the caller, or the call answers
			// 404.
			if (r.opt("orderId") != null) ownOrder(s, r.opt("orderId"), r.opt("userId"));
			for (JsonObject so : s.where("servingOptions", "businessId", str(branch, "businessId"), "offersPickupTime", "true")) {
				JsonArray times = new JsonArray();
				Calendar c = Calendar.getInstance();
				// The first time is a quarter hour 16 to 30 minutes ahead: 10:00 and 10:07 give
				// 10:30, 10:14 gives 10:30, and 10:15 gives 10:45.
				c.add(Calendar.MINUTE, 30 - c.get(Calendar.MINUTE) % 15);
				// Offers at most 12 times (three hours) and none past midnight, keeping only those
				// within opening hours. Every option with offersPickupTime gets the same list.
				for (int i = 0, today = c.get(Calendar.DAY_OF_YEAR); i < 12 && c.get(Calendar.DAY_OF_YEAR) == today; i++, c.add(Calendar.MINUTE, 15)) {
					int h = c.get(Calendar.HOUR_OF_DAY);
					if (h >= dbl(branch, "opensAt") && h < dbl(branch, "closesAt")) times.add(o("time", o("day", c.get(Calendar.DAY_OF_WEEK), "hour", h, "minute", c.get(Calendar.MINUTE))));
				}
				map.add(str(so, "id"), times);
			}
			return o("servingOptionIdToDelayedServingTimes", map);
		};
		s.on("OrdersService", "getDelayedServingOptionsForBranch", delayed);
		s.on("OrdersService", "getDelayedServingOptionsForBranchForOrder", delayed);
	}
}
