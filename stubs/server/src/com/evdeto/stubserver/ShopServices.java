package com.evdeto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static com.evdeto.stubserver.StubServer.bool;
import static com.evdeto.stubserver.StubServer.dbl;
import static com.evdeto.stubserver.StubServer.now;
import static com.evdeto.stubserver.StubServer.o;
import static com.evdeto.stubserver.StubServer.round2;
import static com.evdeto.stubserver.StubServer.str;

/**
 * CardsService, PaymentsService and PointOfSaleService of the stand-in server: the prepaid card
 * (balance = loadedAmount - usedAmount), till purchase events, coupon batches, gift cards and the
 * history list (items carry "type", the app's history class name).
 */
class ShopServices {

	// PurchaseEventStatus and PurchaseEventApprovalErrorCode values
	static final int PENDING = 0, APPROVED = 1, REJECTED = 2, CANCELLED_BY_POS = 3;
	/**
	 * Approval results: approvePurchaseEvent returns these, and markResponse puts them in its
	 * errorCode.
	 */
	static final int NOT_ENOUGH_MONEY = 0, CANCELLED = 1, NOT_FINISHED = 2, SUCCESSFUL = 3;

	/**
	 * Adds the handlers of all three services to s; each handler closes over s and works on its
	 * shared arrays.
	 */
	static void register(final StubServer s) {
		cards(s);
		payments(s);
		pointOfSale(s);
	}

	// ---- card ----

	/** The user's card instance at the business, created on first use; null if the business has no card. */
	static JsonObject card(StubServer s, String userId, String businessId) {
		// Looks up both the user's existing instance and the business's card type, since a missing
		// instance is only created from a type.
		JsonObject c = s.find("cardInstances", "userId", userId, "businessId", businessId), type = s.find("chargeCards", "businessId", businessId);
		// An existing instance is returned as is; without a card type or a user id the result is
		// null, which approvePurchaseEvent reports as NOT_ENOUGH_MONEY.
		if (c != null || type == null || userId == null) return c;
		// A new instance starts with nothing loaded and nothing used, so its balance is 0.
		s.arr("cardInstances").add(c = o("id", s.newId("cc"), "chargeCardId", str(type, "id"), "userId", userId, "businessId", businessId,
				"canRefresh", true, "usedAmount", 0.0, "loadedAmount", 0.0));
		return c;
	}

	/**
	 * For example, loadedAmount 100 and usedAmount 37.5 give 62.5, passed through round2.
	 */
	static double balance(JsonObject card) {
		return round2(dbl(card, "loadedAmount") - dbl(card, "usedAmount"));
	}

	static void addTo(JsonObject x, String key, double v) {
		// A negative v lowers the field; requestRecallOfCharge uses this to give a charge back.
		x.addProperty(key, round2(dbl(x, key) + v));
	}

	static JsonObject price(StubServer s, String businessId, double amount) {
		JsonObject type = s.find("chargeCards", "businessId", businessId);
		// The currency comes from the business's card type price, and is 1 when the business has
		// no card type.
		return o("amount", round2(amount), "currency", type == null ? 1 : type.getAsJsonObject("price").get("currency").getAsInt());
	}

	/** Card credit bought by a payment: price 45 buys 50 of credit. */
	static double credit(StubServer s, String chargeCardId, double paid) {
		JsonObject t = s.get("chargeCards", chargeCardId);
		// For example, price 45 and cardAmount 50 turn a payment of 90 into 90 * 50 / 45 = 100 of
		// credit.
		double p = dbl(t.getAsJsonObject("price"), "amount"), c = dbl(t.getAsJsonObject("cardAmount"), "amount");
		// If either amount is not positive, the credit equals the sum paid.
		return round2(p > 0 && c > 0 ? paid * c / p : paid);
	}

	static void history(StubServer s, String userId, String businessId, String type, Object... kv) {
		JsonObject h = o(kv);
		// The type, user, business and date are merged into the caller's key-value object;
		// getUsersHistory sorts on this date.
		StubServer.merge(h, o("type", type, "userId", userId, "businessId", businessId, "date", now()));
		s.arr("history").add(h);
	}

	private static JsonObject markResponse(String code, double amount, int error) {
		// Failed answers pass a null code; no stamps are ever marked here.
		return o("returnCode", code, "amountToCharge", amount, "numberOfStampsToMark", 0, "errorCode", error);
	}

	/** A new 6-digit till code for the card (older codes stop working). */
	private static JsonObject newChargeCode(StubServer s, JsonObject card, double amount, String branchId) {
		// Turns off every earlier code of this card, so requestRefreshChargeCardCode, which looks
		// only for an active code, accepts just the newest one.
		for (JsonObject c : s.where("chargeCodes", "cardInstanceId", str(card, "id"))) c.addProperty("active", false);
		String code;
		// Draws again until the code matches no code ever issued, including inactive ones.
		do {
			code = s.code(6);
		} while (s.find("chargeCodes", "code", code) != null);
		s.arr("chargeCodes").add(o("code", code, "cardInstanceId", str(card, "id"), "amount", amount, "branchId", branchId, "date", now(), "active", true));
		// The card remembers its newest code, which is the value the refresh request presents.
		card.addProperty("lastCode", code);
		return markResponse(code, amount, SUCCESSFUL);
	}

	private static void cards(final StubServer s) {
		s.on("CardsService", "getOpenChargeCardInstanceForUser", r -> {
			JsonObject c = card(s, r.p("userId"), r.p("businessId"));
			// Returns a copy with the card type embedded, so changes to the answer leave the
			// stored instance alone; the first call also creates the instance.
			return c == null ? null : StubServer.merge(c.deepCopy(), o("chargeCard", s.get("chargeCards", str(c, "chargeCardId")).deepCopy()));
		});
		s.on("CardsService", "requestChargeOpenChargeCard", r -> {
			JsonObject c = s.get("cardInstances", r.p("openChargeCardInstanceId"));
			double amount = round2(r.num("amountToCharge"));
			// For example, with minimumPaymentAmount 10 a request for 5 gives NOT_FINISHED, as
			// does 0 or less.
			if (amount <= 0 || amount < dbl(s.get("chargeCards", str(c, "chargeCardId")), "minimumPaymentAmount")) return markResponse(null, amount, NOT_FINISHED);
			// With a balance of 15, a request for 20 gives NOT_ENOUGH_MONEY; issuing a code
			// changes no amount on the card.
			return balance(c) < amount ? markResponse(null, amount, NOT_ENOUGH_MONEY) : newChargeCode(s, c, amount, r.opt("branchId"));
		});
		s.on("CardsService", "requestRefreshChargeCardCode", r -> {
			// Only a code that is still active and belongs to this card instance is accepted.
			JsonObject old = s.find("chargeCodes", "code", r.p("lastCode"), "cardInstanceId", r.p("chargeCardInstanceId"), "active", "true");
			// A code that a newer one has replaced gives NOT_FINISHED; otherwise a new code is
			// issued for the old code's amount.
			return old == null ? markResponse(null, 0, NOT_FINISHED) : newChargeCode(s, s.get("cardInstances", r.p("chargeCardInstanceId")), dbl(old, "amount"), r.opt("branchId"));
		});
		s.on("CardsService", "getUsersHistory", r -> {
			List<JsonObject> l = s.where("history", "userId", r.p("userId"), "businessId", r.p("businessId"));
			// Comparing b with a sorts by date, newest first.
			Collections.sort(l, (a, b) -> Double.compare(dbl(b, "date"), dbl(a, "date")));
			return StubServer.copyAll(l);
		});
		// Gives null when the payment has no recall.
		s.on("CardsService", "getRecallRequest", r -> s.find("recalls", "openChargeCardInstancePaymentId", r.p("openChargeCardInstancePaymentId")));
		s.on("CardsService", "requestRecallOfCharge", r -> {
			// Only a card payment of this user that is not yet canceled qualifies, so recalling
			// the same payment twice gets 409.
			JsonObject p = s.find("payments", "id", r.p("openChargeCardInstancePaymentId"), "userId", r.p("userId"), "kind", "card", "canceled", "false");
			if (p == null) throw new StubServer.Fail(409, "this charge cannot be recalled");
			// the business accepts the recall at once: the charge goes back onto the card
			addTo(s.get("cardInstances", str(p, "cardInstanceId")), "usedAmount", -dbl(p, "amount"));
			p.addProperty("canceled", true);
			// Marks every history entry written for this payment as canceled.
			for (JsonObject h : s.where("history", "openChargeCardPaymentId", str(p, "id"))) h.addProperty("wasCanceled", true);
			JsonObject rr = o("id", s.newId("rc"), "openChargeCardInstancePaymentId", str(p, "id"), "userId", r.p("userId"), "status", "APPROVED", "date", now());
			s.arr("recalls").add(rr);
			return rr;
		});
		s.on("CardsService", "canLoadChargeCard", r -> {
			// The id may name a gift card or a card instance; gift cards are checked first.
			JsonObject gift = s.find("giftCards", "id", r.p("chargeCardInstanceId"));
			// A gift card can be loaded until it is paid.
			if (gift != null) return bool(gift, "paid") ? o("isApproved", false, "message", "This gift card was already paid.") : o("isApproved", true);
			JsonObject c = s.get("cardInstances", r.p("chargeCardInstanceId"));
			double max = dbl(s.get("chargeCards", str(c, "chargeCardId")), "maxLoadAmount");
			// Loading is refused once the balance reaches maxLoadAmount (for example 500 of 500);
			// the amount about to be loaded is not checked.
			return balance(c) < max ? o("isApproved", true) : o("isApproved", false, "message", "Your card already holds the maximum of " + max + ".");
		});
		s.on("CardsService", "createGiftCard", r -> {
			// The request object itself is stored as the gift card.
			JsonObject g = r.obj();
			// A missing phone number or an unknown card type is answered with 400.
			if (str(g, "toUserPhoneNumber") == null || s.find("chargeCards", "id", str(g, "chargeCardId")) == null) throw new StubServer.Fail(400, "a gift card needs a phone number and a card");
			g.addProperty("id", s.newId("gc"));
			g.addProperty("paid", false);
			s.arr("giftCards").add(g);
			return str(g, "id");
		});
		// One handler serves both verify methods; while paymentsPaid is false it answers "false"
		// and changes nothing.
		StubServer.Endpoint verify = r -> { // the payment service's answer: unpaid unless a test says paid
			JsonObject g = s.get("giftCards", r.p("giftCardId")), op = s.find("openPayments", "paymentId", r.opt("transactionId"));
			if (!StubServer.paymentsPaid) return "false";
			// Pays the gift only once: a repeated verification answers "true" without paying
			// again. The sum paid is the matching open payment's amount, or else the card type's
			// list price.
			if (!bool(g, "paid")) payGift(s, g, op != null ? dbl(op, "amount") : dbl(s.get("chargeCards", str(g, "chargeCardId")).getAsJsonObject("price"), "amount"));
			return "true";
		};
		s.on("CardsService", "verifyChargeGiftCard", verify);
		s.on("CardsService", "verifyChargeGiftCardRealServer", verify);
	}

	/**
	 * Marks the gift paid and records it in the sender's history.
	 */
	private static void payGift(StubServer s, JsonObject g, double paid) {
		JsonObject type = s.get("chargeCards", str(g, "chargeCardId"));
		g.addProperty("paid", true);
		g.addProperty("amountPaid", paid);
		history(s, str(g, "fromUserId"), str(type, "businessId"), "HistoryLoadGiftOpenChargeItem", "pricePaid", price(s, str(type, "businessId"), paid),
				"amountLoaded", price(s, str(type, "businessId"), credit(s, str(type, "id"), paid)), "toUserName", str(g, "toUserName"));
		// The text message is only printed to the console.
		System.out.println("SMS to " + str(g, "toUserPhoneNumber") + ": " + str(g, "fromUserName") + " sent you a gift card. " + str(g, "message"));
		// Loads the gift at once if a user already has the recipient's number; otherwise it keeps
		// the phone key in pendingPhone and loads nothing.
		if (Services.userByPhone(s, str(g, "toUserPhoneNumber")) != null) deliverGift(s, g);
		else g.addProperty("pendingPhone", Services.phoneKey(str(g, "toUserPhoneNumber")));
	}

	/** Loads a paid gift onto the recipient's card (the recipient has signed up). */
	static void deliverGift(StubServer s, JsonObject g) {
		// The recipient is found by phone again, and the business comes from the gift's card type.
		String to = str(Services.userByPhone(s, str(g, "toUserPhoneNumber")), "id"), bid = str(s.get("chargeCards", str(g, "chargeCardId")), "businessId");
		// Uses the same price-to-credit ratio as the sender's payment, based on amountPaid.
		double credit = credit(s, str(g, "chargeCardId"), dbl(g, "amountPaid"));
		// card() creates the recipient's card instance if there is none yet.
		addTo(card(s, to, bid), "loadedAmount", credit);
		g.addProperty("deliveredTo", to);
		// The recipient paid nothing, so pricePaid is 0.
		history(s, to, bid, "HistoryLoadReceiveGiftOpenChargeItem", "pricePaid", price(s, bid, 0), "amountLoaded", price(s, bid, credit),
				"openChargeCardInstanceLoadId", str(g, "id"), "fromUserName", str(g, "fromUserName"));
	}

	// ---- PaymentsService ----

	private static void payments(final StubServer s) {
		s.on("PaymentsService", "openPayment", r -> {
			JsonObject q = r.obj();
			double amount = dbl(q.getAsJsonObject("amount"), "amount");
			// A non-positive amount is answered with an errorDescription object rather than a
			// failure status.
			if (amount <= 0) return o("errorDescription", "The amount must be positive.");
			// The open payment stays unconfirmed until confirmPayment; the answer does not repeat
			// the amount.
			JsonObject op = o("paymentId", s.newId("op"), "paymentToken", UUID.randomUUID().toString(), "paymentAppId", "sahut-stub", "amount", amount,
					"userId", str(q, "userId"), "businessId", str(q, "businessId"), "chargeCardInstanceId", str(q, "chargeCardInstanceId"), "confirmed", false);
			s.arr("openPayments").add(op);
			return o("paymentId", str(op, "paymentId"), "paymentToken", str(op, "paymentToken"), "paymentAppId", "sahut-stub");
		});
		s.on("PaymentsService", "getPaymentMethodsWithResponse", r -> o("paymentMethods", StubServer.copyAll(s.where("paymentMethods", "userId", str(r.obj(), "userId"))),
				"unacceptedCardPrefixes", new JsonArray()));
		s.on("PaymentsService", "getPaymentMethods", r -> StubServer.copyAll(s.where("paymentMethods", "userId", str(r.obj(), "userId"))));
		s.on("PaymentsService", "confirmPayment", r -> { // the payment service's answer: unpaid unless a test says paid
			JsonObject q = r.obj(), op = s.find("openPayments", "paymentId", str(q, "paymentId"), "confirmed", "false");
			// Only an open payment that is not yet confirmed is accepted, so confirming twice
			// answers false the second time.
			if (!StubServer.paymentsPaid || op == null) return o("wasConfirmed", false);
			op.addProperty("confirmed", true);
			// An amount in the request takes the place of the stored one.
			double paid = q.has("amount") ? dbl(q.getAsJsonObject("amount"), "amount") : dbl(op, "amount");
			// The target card or gift id comes from the request if given, else from the open
			// payment.
			String target = str(q, "chargeCardInstanceId") != null ? str(q, "chargeCardInstanceId") : str(op, "chargeCardInstanceId");
			if (bool(q, "isGiftCard")) {
				// A gift card that is already paid is not paid again.
				if (!bool(s.get("giftCards", target), "paid")) payGift(s, s.get("giftCards", target), paid);
			} else {
				JsonObject c = s.get("cardInstances", target);
				// For example, paying 45 on a card type priced 45 for 50 loads 50.
				double credit = credit(s, str(c, "chargeCardId"), paid);
				addTo(c, "loadedAmount", credit);
				history(s, str(c, "userId"), str(c, "businessId"), "HistoryLoadOpenChargeItem", "pricePaid", price(s, str(c, "businessId"), paid),
						"amountLoaded", price(s, str(c, "businessId"), credit), "openChargeCardInstanceLoadId", str(op, "paymentId"));
			}
			return o("wasConfirmed", true);
		});
		// Returns the paymentType field of the server's data object.
		s.on("PaymentsService", "getBusinessPaymentType", r -> str(s.data(), "paymentType"));
		s.on("PaymentsService", "addUserTokenHash", r -> {
			JsonObject h = r.obj();
			h.addProperty("id", s.newId("th"));
			s.arr("tokenHashes").add(h);
			// Stores the hash with a new id and always answers "true".
			return "true";
		});
		s.on("PaymentsService", "removeUserTokenHash", r -> {
			JsonObject h = r.obj();
			List<JsonObject> l = s.where("tokenHashes", "userId", str(h, "userId"), "chosenPaymentMethodToken", str(h, "chosenPaymentMethodToken"));
			// Matching hashes are marked removed but kept, so later calls match them again.
			for (JsonObject x : l) StubServer.merge(x, o("wasRemoved", true, "removalDate", now()));
			// "true" when at least one hash matched.
			return String.valueOf(!l.isEmpty());
		});
	}

	// ---- PointOfSaleService ----

	static JsonObject newPurchaseEvent(StubServer s, String userId, JsonObject branch, double amount, String orderId, JsonArray items) {
		JsonObject pe = o("id", s.newId("pe"), "userId", userId, "businessId", str(branch, "businessId"), "branchId", str(branch, "id"),
				"amount", round2(amount), "discountAmount", 0.0, "status", PENDING, "date", now(), "orderId", orderId, "items", items);
		s.arr("purchaseEvents").add(pe);
		return pe;
	}

	static String createPurchaseEvent(StubServer s, String userId, String branchId, double amount) {
		JsonObject b = s.get("branches", branchId);
		JsonArray items = new JsonArray();
		// A till purchase has a single item line for the whole amount.
		items.add(o("name", "Purchase at " + str(b, "name"), "amount", 1, "price", round2(amount)));
		JsonObject pe = newPurchaseEvent(s, str(s.get("users", userId), "id"), b, amount, null, items);
		// The till's request is only printed to the console.
		System.out.println("Till at " + str(b, "name") + " asks " + userId + " to approve " + round2(amount) + " (" + str(pe, "id") + ")");
		return str(pe, "id");
	}

	/** Pays the purchase event (kind card, cash or oneTime), redeems the batch's coupons, records payment and history. */
	static void pay(StubServer s, JsonObject pe, JsonObject batch, String kind, JsonObject card) {
		// For example, an amount of 40 and a batch discount of 7.5 charge 32.5.
		double discount = batch == null ? 0 : dbl(batch, "totalDiscount"), charge = round2(dbl(pe, "amount") - discount);
		// A null batch redeems no coupons.
		for (JsonElement id : batch == null ? new JsonArray() : batch.getAsJsonArray("couponInstanceIds")) {
			StubServer.merge(s.get("couponInstances", id.getAsString()), o("isRedeemed", true, "redeemDate", now()));
		}
		// Only card payments change the card; cash and oneTime payments pass a null card.
		if (card != null) addTo(card, "usedAmount", charge);
		StubServer.merge(pe, o("status", APPROVED, "discountAmount", round2(discount)));
		String bid = str(pe, "businessId"), pid = s.newId("pay");
		s.arr("payments").add(o("id", pid, "userId", str(pe, "userId"), "businessId", bid, "branchId", str(pe, "branchId"), "purchaseEventId", str(pe, "id"),
				"orderId", str(pe, "orderId"), "amount", charge, "discount", round2(discount), "kind", kind, "cardInstanceId", str(card, "id"), "date", now(), "canceled", false));
		// The history entry shows the full amount and the discount separately, and its type
		// depends on the kind of payment.
		history(s, str(pe, "userId"), bid, kind.equals("card") ? "HistoryStampOpenChargeItem" : kind.equals("cash") ? "HistoryStampCashPaymentItem" : "HistoryStampOneTimePaymentItem",
				"amountPaid", price(s, bid, dbl(pe, "amount")), "discountAmount", price(s, bid, discount), "openChargeCardPaymentId", pid,
				"branchName", str(s.get("branches", str(pe, "branchId")), "name"), "wasCanceled", false);
	}

	static Integer batchIndex(JsonObject q) {
		// A missing or JSON-null index gives null, which batch() treats as no coupons.
		return q.has("couponsBatchIndex") && !q.get("couponsBatchIndex").isJsonNull() ? q.get("couponsBatchIndex").getAsInt() : null;
	}

	private static void pointOfSale(final StubServer s) {
		s.on("PointOfSaleService", "getPendingPurchaseEvents", r -> {
			JsonArray a = new JsonArray();
			// Lists only pending till purchases, those with a null orderId; the status is passed
			// as text.
			for (JsonObject pe : s.where("purchaseEvents", "userId", r.p("userId"), "businessId", r.p("businessId"), "status", "" + PENDING, "orderId", null)) a.add(pe.deepCopy());
			return a;
		});
		s.on("PointOfSaleService", "getPurchaseEventByCustomer", r -> s.get("purchaseEvents", r.p("purchaseEventId")));
		s.on("PointOfSaleService", "approvePurchaseEvent", r -> {
			JsonObject q = r.obj(), pe = s.get("purchaseEvents", str(q, "purchaseEventId"));
			// An event cancelled by the till gives CANCELLED before any other check.
			if (dbl(pe, "status") == CANCELLED_BY_POS) return CANCELLED;
			// An event that is no longer pending, or belongs to another user, gives NOT_FINISHED.
			if (dbl(pe, "status") != PENDING || !str(pe, "userId").equals(str(q, "userId"))) return NOT_FINISHED;
			// The batch is rebuilt from the index now, and the card is created on first use.
			JsonObject batch = batch(s, pe, batchIndex(q)), c = card(s, str(pe, "userId"), str(pe, "businessId"));
			// For example, amount 40, discount 7.5 and balance 30 give NOT_ENOUGH_MONEY, since
			// 32.5 is more than 30.
			if (c == null || balance(c) < round2(dbl(pe, "amount") - dbl(batch, "totalDiscount"))) return NOT_ENOUGH_MONEY;
			pay(s, pe, batch, "card", c);
			return SUCCESSFUL;
		});
		s.on("PointOfSaleService", "rejectPurchaseEvent", r -> {
			// Only a pending event of this user can be rejected; the answer is "true" or "false".
			JsonObject q = r.obj(), pe = s.find("purchaseEvents", "id", str(q, "purchaseEventId"), "userId", str(q, "userId"), "status", "" + PENDING);
			if (pe != null) pe.addProperty("status", REJECTED);
			return String.valueOf(pe != null);
		});
		s.on("PointOfSaleService", "getPurchaseEventItemsForPayment", r -> {
			JsonObject p = s.find("payments", "id", r.p("paymentId"), "userId", r.p("userId"));
			// A payment that belongs to another user is answered with 404, just like one that does
			// not exist.
			if (p == null) throw new StubServer.Fail(404, "no such payment for the user");
			return s.get("purchaseEvents", str(p, "purchaseEventId")).get("items");
		});
	}

	// ---- coupon batches ----

	/** Price of one unit of the item with this POS id (its first size), 0 if unknown. */
	static double posPrice(StubServer s, String posItemId) {
		JsonObject item = s.find("items", "posItemId", posItemId);
		// Uses only the first size's price.
		return item == null ? 0 : dbl(item.getAsJsonArray("sizes").get(0).getAsJsonObject(), "price");
	}

	/** Units of a POS item in the purchase event's order (0 for a till purchase). */
	private static double unitsInOrder(StubServer s, JsonObject pe, String posItemId) {
		double n = 0;
		for (JsonElement e : MenuOrderServices.list(s.find("orders", "id", str(pe, "orderId")), "orderItems")) {
			JsonObject oi = e.getAsJsonObject(), item = s.find("items", "id", str(oi.getAsJsonObject("configuredMenuItemOrderData"), "menuItemId"));
			// Counts only order items whose menu item carries this POS id and that
			// MenuOrderServices.included accepts.
			if (item != null && posItemId.equals(str(item, "posItemId")) && MenuOrderServices.included(oi)) n += MenuOrderServices.count(oi);
		}
		return n;
	}

	static boolean validNow(JsonObject coupon, JsonObject ci, String branchId) {
		JsonObject v = coupon.getAsJsonObject("couponValidity");
		// timerDuration is in seconds: 600 becomes 600000 ms, counted from the instance's
		// timerStartTime.
		long t = now(), timer = (long) dbl(v, "timerDuration") * 1000;
		// Not valid before beginDate, from expireDate on, or once its timer has run out.
		if (dbl(v, "beginDate") > t || v.has("expireDate") && dbl(v, "expireDate") <= t || timer > 0 && ci.has("timerStartTime") && dbl(ci, "timerStartTime") + timer <= t) return false;
		JsonArray branches = MenuOrderServices.list(v, "relevantBranchesIds"), frames = MenuOrderServices.list(v, "timeFrames");
		// The branch list is searched as JSON text for the quoted branch id; an empty list allows
		// every branch.
		if (branches.size() > 0 && !branches.toString().contains("\"" + branchId + "\"")) return false;
		Calendar c = Calendar.getInstance();
		// Minute of the day on the server's clock, for example 14:30 gives 870.
		int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		String day = new String[] { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" }[c.get(Calendar.DAY_OF_WEEK) - 1];
		for (JsonElement e : frames) {
			JsonObject f = e.getAsJsonObject();
			double start = dbl(f, "startHour") * 60 + dbl(f, "startMinute"), end = dbl(f, "endHour") * 60 + dbl(f, "endMinute");
			// A frame from 12:00 to 15:00 covers minutes 720 to 899 on its weekday; an end of 0
			// means up to midnight.
			if (day.equals(str(f, "weekday")) && min >= start && (min < end || end == 0)) return true;
		}
		// A coupon with no time frames is valid at any time; with frames and none matching, it is
		// not.
		return frames.size() == 0;
	}

	/** What the coupon instance takes off this purchase event now; 0 when it cannot be used. */
	private static double couponDiscount(StubServer s, JsonObject pe, JsonObject ci) {
		JsonObject coupon = s.get("coupons", str(ci, "couponId")), value = coupon.getAsJsonObject("couponValue"), cond = value.getAsJsonObject("condition");
		if (!validNow(coupon, ci, str(pe, "branchId"))) return 0;
		// MONEY_AMOUNT needs the event amount to be at least moneyAmount.
		if ("MONEY_AMOUNT".equals(str(cond, "type")) && dbl(pe, "amount") < dbl(cond, "moneyAmount")) return 0;
		for (JsonElement e : "PURCHASED_ITEMS".equals(str(cond, "type")) ? cond.getAsJsonArray("purchasedItems") : new JsonArray()) {
			// PURCHASED_ITEMS needs each listed item in the order in at least the given number of
			// units.
			if (unitsInOrder(s, pe, str(e.getAsJsonObject(), "posItemId")) < dbl(e.getAsJsonObject(), "amount")) return 0;
		}
		double d = 0;
		for (JsonElement e : value.getAsJsonArray("offeredItems")) {
			String pos = str(e.getAsJsonObject(), "posItemId");
			double units = dbl(e.getAsJsonObject(), "amount");
			// an order must hold the offered item; at the till the cashier rings it up with the purchase
			d += (str(pe, "orderId") != null ? Math.min(units, unitsInOrder(s, pe, pos)) : units) * posPrice(s, pos);
		}
		return round2(d);
	}

	/** Batch 0: the best combination of the user's usable coupons that fits the amount; then each coupon alone. */
	static List<JsonObject> batches(StubServer s, JsonObject pe, List<JsonObject> usable) {
		// Adds each enabled, unredeemed instance that gives a discount to the caller's usable
		// list, which batchesResponse reads afterwards.
		for (JsonObject ci : s.where("couponInstances", "userId", str(pe, "userId"), "businessId", str(pe, "businessId"), "isEnabled", "true", "isRedeemed", "false")) {
			if (couponDiscount(s, pe, ci) > 0) usable.add(ci);
		}
		// Sorts by discount, largest first; couponDiscount is recomputed on each comparison.
		Collections.sort(usable, (a, b) -> Double.compare(couponDiscount(s, pe, b), couponDiscount(s, pe, a)));
		List<JsonObject> out = new ArrayList<JsonObject>();
		List<String> ids = new ArrayList<String>();
		double amount = dbl(pe, "amount"), sum = 0;
		for (JsonObject ci : usable) {
			// Takes coupons largest first while the sum stays within the amount: with amount 30
			// and discounts 20, 15 and 8 it takes 20, skips 15 and takes 8, for 28.
			if (sum + couponDiscount(s, pe, ci) <= amount) {
				sum += couponDiscount(s, pe, ci);
				ids.add(str(ci, "id"));
			}
		}
		// Batch 0 exists only when at least one coupon fits.
		if (!ids.isEmpty()) out.add(batchOf(0, ids, sum, amount));
		// Single-coupon batches are added only when more than one coupon is usable; they are
		// numbered from out.size(), so in the example above 20, 15 and 8 become batches 1, 2 and
		// 3.
		for (JsonObject ci : usable.size() > 1 ? usable : new ArrayList<JsonObject>()) {
			// A coupon worth more than the amount gets no batch.
			if (couponDiscount(s, pe, ci) <= amount) out.add(batchOf(out.size(), Collections.singletonList(str(ci, "id")), couponDiscount(s, pe, ci), amount));
		}
		return out;
	}

	private static JsonObject batchOf(int index, List<String> ids, double discount, double amount) {
		// Both prices after discount are the same, and tax is always 0.
		return o("batchIndex", index, "couponInstanceIds", ids, "totalDiscount", round2(discount), "priceAfterDiscount", round2(amount - discount),
				"realPriceAfterDiscount", round2(amount - discount), "taxPercents", 0.0);
	}

	static JsonObject batchesResponse(StubServer s, JsonObject pe) {
		List<JsonObject> usable = new ArrayList<JsonObject>();
		JsonArray batches = StubServer.copyAll(batches(s, pe, usable)), instances = new JsonArray();
		// Lists, through Services.instanceOut, the usable instances that batches() collected.
		for (JsonObject ci : usable) instances.add(Services.instanceOut(s, ci));
		return o("batches", batches, "couponInstances", instances);
	}

	/** The batch with this index (null index or none = no coupons). */
	static JsonObject batch(StubServer s, JsonObject pe, Integer index) {
		// Rebuilds every batch and returns the one whose index matches; if the coupons have
		// changed since they were listed, the same index can name a different batch.
		for (JsonObject b : index == null ? new ArrayList<JsonObject>() : batches(s, pe, new ArrayList<JsonObject>())) {
			if (b.get("batchIndex").getAsInt() == index) return b;
		}
		return null;
	}
}
