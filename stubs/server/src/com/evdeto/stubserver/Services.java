package com.evdeto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.UUID;

import static com.evdeto.stubserver.StubServer.bool;
import static com.evdeto.stubserver.StubServer.copyAll;
import static com.evdeto.stubserver.StubServer.dbl;
import static com.evdeto.stubserver.StubServer.now;
import static com.evdeto.stubserver.StubServer.o;
import static com.evdeto.stubserver.StubServer.str;

/**
 * UsersService, BusinessService, BusinessGroupsService, CouponsService, MessagesService,
 * SocialAccessService and MediaService of the stand-in server, plus its HTML pages.
 */
class Services {

	static final long DAY = 24L * 3600 * 1000;

	static void register(final StubServer s) {
		long t = now();
		// Coupons without a creationDate are dated one day before start. Those with validDays and
		// no expireDate run from a day before start to validDays days after it, so 7 gives a week
		// from start.
		for (JsonObject c : s.where("coupons")) { // the sample coupons get dates around the start time
			JsonObject v = c.getAsJsonObject("couponValidity");
			if (!c.has("creationDate")) c.addProperty("creationDate", t - DAY);
			if (c.has("validDays") && !v.has("expireDate")) {
				v.addProperty("beginDate", t - DAY);
				v.addProperty("expireDate", t + c.get("validDays").getAsLong() * DAY);
			}
		}
		users(s);
		business(s);
		coupons(s);
		messagesAndMedia(s);
	}

	static String phoneKey(String phone) {
		// Keeps only the digits, so "050-123 4567" and "0501234567" give the same key; null gives
		// "".
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	static JsonObject userByPhone(StubServer s, String phone) {
		// Returns the first user whose phone has the same digits; a phone with no digits matches
		// nobody.
		for (JsonObject u : s.where("users")) {
			if (!phoneKey(phone).isEmpty() && phoneKey(phone).equals(phoneKey(str(u, "phoneNumber")))) return u;
		}
		return null;
	}

	static JsonObject dateStruct(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		// Calendar months start at 0, hence the +1; the fields are in the server's time zone.
		return o("day", c.get(Calendar.DAY_OF_MONTH), "month", c.get(Calendar.MONTH) + 1, "year", c.get(Calendar.YEAR));
	}

	/** The user's object in the table for this business, made from the fields given when missing. */
	static JsonObject perUser(StubServer s, String table, String userId, String businessId, Object... dflt) {
		// Returns the first entry for the user and business. When there is none, one is built from
		// the key-value pairs in dflt, stored, and then given the userId and businessId.
		JsonObject x = s.find(table, "userId", userId, "businessId", businessId);
		if (x == null) {
			s.arr(table).add(x = o(dflt));
			x.addProperty("userId", userId);
			x.addProperty("businessId", businessId);
		}
		return x;
	}

	private static String merge(JsonObject into, JsonObject from, String... skip) {
		// Copies the fields, skipping the named ones, and answers "true" for the endpoints.
		StubServer.merge(into, from, skip);
		return "true";
	}

	private static String add(StubServer s, String table, JsonObject x) {
		// The id prefix is the first two letters of the table name, so feedback ids start with
		// "fe".
		x.addProperty("id", s.newId(table.substring(0, 2)));
		s.arr(table).add(x);
		return "true";
	}

	// ---- UsersService ----

	private static void users(final StubServer s) {
		s.on("UsersService", "checkServer", r -> "true");
		s.on("UsersService", "addNewUser", r -> {
			JsonObject u = r.obj();
			String phone = str(u, "phoneNumber"), code = s.code(5);
			// A phone with fewer than 6 digits is refused before any pending user or code is
			// stored. A new sign-up for the same digits replaces the earlier pending one, and the
			// code is printed rather than sent.
			if (phoneKey(phone).length() < 6) return "false";
			u.addProperty("businessId", r.p("businessId"));
			s.obj("pendingUsers").add(phoneKey(phone), u);
			s.putSmsCode(phone, code);
			System.out.println("SMS to " + phone + ": " + code);
			return "true";
		});
		s.on("UsersService", "approveNewUsersCode", r -> {
			JsonObject u = approveCode(s, r);
			// An empty string means the code was refused.
			return u == null ? "" : str(u, "id");
		});
		s.on("UsersService", "approveNewUsersCodeWithResponse", r -> {
			JsonObject u = approveCode(s, r);
			// The session id maps to the user in sessions; a refused code gives an empty object
			// and stores no session.
			String sid = UUID.randomUUID().toString();
			if (u != null) s.obj("sessions").addProperty(sid, str(u, "id"));
			return u == null ? new JsonObject() : o("secretGUID", sid, "userId", str(u, "id"));
		});
		s.on("UsersService", "getUser", r -> s.get("users", r.p("userId")).deepCopy());
		s.on("UsersService", "updateUserForBusiness", r -> {
			JsonObject in = r.obj(), u = s.find("users", "id", str(in, "id"));
			// Only an existing user is updated, and the merge skips its id.
			return u == null ? "false" : merge(u, in, "id");
		});
		s.on("UsersService", "updateUserLocation", r -> {
			s.get("users", r.p("userId")).add("location", o("latitude", r.num("latitude"), "longitude", r.num("longitude"), "date", now()));
			return "true";
		});
		s.on("UsersService", "savePreferedLanguageForUser", r -> {
			JsonObject in = r.obj();
			return merge(perUser(s, "userInfos", str(in, "userId"), str(in, "businessId"), "id", s.newId("ui")), in, "id");
		});
		s.on("UsersService", "checkMinimumVersionForWhiteLabel", r -> str(s.data(), "minimumAppVersion"));
		s.on("UsersService", "getUserPushNotificationSettings", r -> perUser(s, "pushIdentifiers", r.p("userId"), r.p("businessId"), "os", "android",
				"isApprovedPushNotificationsForNews", true, "isApprovedPushNotificationsForPurchase", true).deepCopy());
		s.on("UsersService", "addUserPushNotificationIdentifier", r -> {
			JsonObject in = r.obj();
			merge(perUser(s, "pushIdentifiers", str(in, "userId"), str(in, "businessId")), in);
			return "true";
		});
		s.on("UsersService", "updateUserBranchNotifier", r -> add(s, "branchNotifiers", r.obj()));
		s.on("UsersService", "updateUserPushNotificationAccepted", r -> add(s, "pushAcceptReports", r.obj()));
		s.on("UsersService", "getNumberOfVisits", r -> s.where("payments", "userId", r.p("userId"), "businessId", r.p("businessId"), "canceled", "false").size());
		s.on("UsersService", "getBirthDateForUser", r -> s.get("users", r.p("userId")).get("birthDate"));
		s.on("UsersService", "saveBirthDateForUser", r -> {
			JsonObject d = r.obj(), u = s.get("users", r.p("userId"));
			u.add("birthDate", d);
			// The birthday text is day/month/year from the date object, e.g. 5/3/1990.
			u.addProperty("birthday", str(d, "day") + "/" + str(d, "month") + "/" + str(d, "year"));
			return "true";
		});
		s.on("UsersService", "getRegistrationDateForUser", r -> dateStruct(s.get("users", r.p("userId")).get("registered").getAsLong()));
		s.on("UsersService", "getPreferences", r -> { // the member's scan code (the "familyid" tag) is the user's id
			JsonArray tags = new JsonArray();
			tags.add(o("tagName", "familyid", "tagValue", r.p("userId")));
			// The tag list only seeds a new preferences entry; later calls return whatever is
			// stored.
			return perUser(s, "preferences", r.p("userId"), r.p("businessId"), "id", s.newId("pref"), "userPreferenceTags", tags).deepCopy();
		});
		s.on("UsersService", "updatePreferences", r -> {
			JsonObject in = r.obj();
			return merge(perUser(s, "preferences", str(in, "userId"), str(in, "businessId"), "id", s.newId("pref")), in, "id");
		});
	}

	/** Checks the SMS code; on success creates (or finds) the user and returns it, else null. */
	private static JsonObject approveCode(StubServer s, StubServer.Req r) {
		String phone = r.p("phoneNumber");
		// The pending sign-up is taken out first and put back on failure, so a wrong code can be
		// retried.
		JsonElement pending = s.obj("pendingUsers").remove(phoneKey(phone));
		// A wrong code and a missing pending sign-up both give null.
		if (!r.p("code").equals(s.lastSmsCode(phone)) || pending == null) {
			if (pending != null) s.obj("pendingUsers").add(phoneKey(phone), pending);
			return null;
		}
		// After use the code is cleared, and the pending sign-up is already gone, so a second
		// approval with the same code finds nothing.
		s.putSmsCode(phone, null);
		JsonObject in = pending.getAsJsonObject(), u = userByPhone(s, phone);
		if (u != null) { // a known phone number on a new device: one device per user, so the earlier device's session ends
			JsonElement id = u.get("id");
			s.obj("sessions").entrySet().removeIf(e -> e.getValue().equals(id));
			// A returning user keeps their id, name, email and birthday; the other fields of the
			// new sign-up replace the stored ones.
			merge(u, in, "id", "name", "email", "birthday");
			return u;
		}
		// A new user is a copy of the pending sign-up, with its own id, marked approved and
		// registered now.
		u = in.deepCopy();
		u.addProperty("id", s.newId("u"));
		u.addProperty("isApproved", "true");
		u.addProperty("hasApprovedEmailAddress", false);
		u.addProperty("registered", now());
		if (!u.has("name")) u.addProperty("name", "");
		s.arr("users").add(u);
		String uid = str(u, "id");
		// The new user receives the sign-up business's coupons that are marked giveOnSignUp.
		for (JsonObject c : s.where("coupons", "businessId", str(u, "businessId"))) {
			if (bool(c, "giveOnSignUp")) giveCoupon(s, c, uid);
		}
		for (JsonObject ci : s.where("couponInstances", "pendingPhone", phoneKey(phone))) { // shared before this phone signed up
			ci.addProperty("userId", uid);
			ci.remove("pendingPhone");
		}
		// Gift cards that were waiting for this phone are delivered now that it has a user.
		for (JsonObject g : s.where("giftCards", "pendingPhone", phoneKey(phone))) {
			g.remove("pendingPhone");
			ShopServices.deliverGift(s, g);
		}
		return u;
	}

	static void giveCoupon(StubServer s, JsonObject coupon, String userId) {
		// A new instance is enabled, redeemable and unredeemed, owned by the user, and carries the
		// coupon's preferred item.
		s.arr("couponInstances").add(o("id", s.newId("ci"), "couponId", str(coupon, "id"), "userId", userId, "businessId", str(coupon, "businessId"),
				"creationDate", now(), "isEnabled", true, "redeemableForUser", true, "isRedeemed", false,
				"preferredItemId", str(coupon.getAsJsonObject("couponValue"), "preferredItemId")));
	}

	// ---- BusinessService, BusinessGroupsService ----

	static JsonObject branchOut(JsonObject b) {
		// Returns a copy with isOpen computed from the current hour in whole hours: with opensAt 9
		// and closesAt 17, the branch is open at 16:59 and closed at 17:00. The stored branch is
		// not changed.
		JsonObject o = b.deepCopy();
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		o.addProperty("isOpen", h >= dbl(b, "opensAt") && h < dbl(b, "closesAt"));
		return o;
	}

	private static JsonArray branches(StubServer s, String businessId) {
		JsonArray a = new JsonArray();
		for (JsonObject b : s.where("branches", "businessId", businessId)) a.add(branchOut(b));
		return a;
	}

	private static void business(final StubServer s) {
		s.on("BusinessService", "getBranch", r -> branchOut(s.get("branches", r.p("branchId"))));
		s.on("BusinessService", "getBranchesForUser", r -> branches(s, r.p("businessId")));
		s.on("BusinessService", "getBusiness", r -> {
			JsonObject b = s.get("businesses", r.p("businessId")).deepCopy();
			// The business copy carries its branches, each with isOpen.
			b.add("branches", branches(s, r.p("businessId")));
			return b;
		});
		s.on("BusinessService", "getCharitiesForBusiness", r -> copyAll(s.where("charities", "businessId", r.p("businessId"))));
		s.on("BusinessService", "sendFeedbackToBusiness", r -> {
			System.out.println("Feedback from " + r.opt("userId") + ": " + r.body);
			return add(s, "feedback", o("businessId", r.opt("businessId"), "userId", r.opt("userId"), "message", r.body, "date", now()));
		});
		s.on("BusinessService", "getBusinessAppConfiguration", r -> s.find("appConfigurations", "businessId", r.p("businessId")));
		s.on("BusinessGroupsService", "getBusinessGroupMappersFromBusinessGroupId",
				r -> copyAll(s.where("businessGroupMappers", "businessGroupId", r.p("businessGroupId"))));
		s.on("BusinessGroupsService", "getBusinessGroupMappersFromBusinessId", r -> {
			// A business without a groupId has no mappers.
			String group = str(s.get("businesses", r.p("businessId")), "groupId");
			return group == null ? new JsonArray() : copyAll(s.where("businessGroupMappers", "businessGroupId", group));
		});
	}

	// ---- CouponsService ----

	static JsonObject instanceOut(StubServer s, JsonObject ci) {
		JsonObject o = ci.deepCopy();
		// The copy carries a copy of its coupon under "coupon".
		o.add("coupon", s.get("coupons", str(ci, "couponId")).deepCopy());
		return o;
	}

	/** The user's coupon instance that can still be used, shared or donated, else null. */
	private static JsonObject usable(StubServer s, String instanceId, String userId, String flag) {
		// The instance must match both the id and the owner and be enabled and unredeemed, and its
		// coupon must have the given flag set, such as isShareable or isDonateable.
		JsonObject ci = s.find("couponInstances", "id", instanceId, "userId", userId, "isEnabled", "true", "isRedeemed", "false");
		return ci != null && bool(s.get("coupons", str(ci, "couponId")), flag) ? ci : null;
	}

	private static void coupons(final StubServer s) {
		s.on("CouponsService", "getMyCouponInstances", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject ci : s.where("couponInstances", "userId", r.p("userId"), "businessId", r.p("businessId"))) a.add(instanceOut(s, ci));
			return a;
		});
		s.on("CouponsService", "getNumMyUnseenCouponInstances", r -> s.where("couponInstances", "userId", r.p("userId"), "businessId", r.p("businessId"),
				"isEnabled", "true", "isRedeemed", "false", "firstSeenDate", null).size());
		s.on("CouponsService", "setCouponInstanceFirstSeen", r -> {
			JsonObject ci = s.get("couponInstances", r.p("couponInstanceId"));
			// Only the first view is recorded, and a coupon with a timerDuration starts its timer
			// at that moment.
			if (!ci.has("firstSeenDate")) {
				ci.addProperty("firstSeenDate", now());
				if (dbl(s.get("coupons", str(ci, "couponId")).getAsJsonObject("couponValidity"), "timerDuration") > 0) ci.addProperty("timerStartTime", now());
			}
			return "true";
		});
		s.on("CouponsService", "getCouponBatchesForPurchaseEvent", r -> ShopServices.batchesResponse(s, s.get("purchaseEvents", r.p("purchaseEventId"))));
		s.on("CouponsService", "getMenuItemOrderDatasForCouponInstance", r -> {
			JsonObject value = s.get("coupons", str(s.get("couponInstances", r.p("couponInstanceId")), "couponId")).getAsJsonObject("couponValue");
			// The offered items and the condition's purchased items are joined on a copy, so the
			// coupon is not changed. Pairs whose posItemId matches no menu item are skipped.
			JsonArray pairs = value.getAsJsonArray("offeredItems").deepCopy(), a = new JsonArray();
			pairs.addAll(MenuOrderServices.list(value.getAsJsonObject("condition"), "purchasedItems"));
			for (JsonElement e : pairs) {
				JsonObject item = s.find("items", "posItemId", str(e.getAsJsonObject(), "posItemId"));
				if (item != null) a.add(o("posItemId", str(item, "posItemId"), "menuItemOrderData", MenuOrderServices.orderData(s, item)));
			}
			return a;
		});
		s.on("CouponsService", "donateCouponInstance", r -> {
			JsonObject d = r.obj(), ci = usable(s, str(d, "couponInstanceId"), str(d, "fromUserId"), "isDonateable");
			if (ci == null || s.find("charities", "id", str(d, "toCharityId")) == null) return "false";
			// The instance moves to the owner "charity:" plus the charity id, so it leaves the
			// donor's lists and usable no longer finds it for the donor.
			ci.addProperty("userId", "charity:" + str(d, "toCharityId"));
			d.addProperty("businessId", str(ci, "businessId"));
			d.addProperty("date", now());
			s.arr("donations").add(d);
			return "true";
		});
		s.on("CouponsService", "getNumberOfDonationsMadeByUser", r -> s.where("donations", "fromUserId", r.p("userId"), "businessId", r.p("businessId")).size());
		s.on("CouponsService", "getNumberOfDonationsToCharity", r -> s.where("donations", "toCharityId", r.p("charityId"), "businessId", r.p("businessId")).size());
		s.on("CouponsService", "getNumberOfSharesMadeByUser", r -> s.where("shares", "fromUserId", r.p("userId"), "businessId", r.p("businessId")).size());
		s.on("CouponsService", "shareCouponInstance", r -> {
			JsonObject sh = r.obj(), ci = usable(s, str(sh, "couponInstanceId"), str(sh, "fromUserId"), "isShareable");
			String phone = str(sh, "toUserPhonenumber");
			JsonObject to = userByPhone(s, phone);
			// Refused when the instance is not usable, when the phone has no digits, or when the
			// phone belongs to the instance's own owner.
			if (ci == null || phoneKey(phone).isEmpty() || to != null && str(to, "id").equals(str(ci, "userId"))) return "false";
			// A phone with no user leaves the instance unowned with pendingPhone set; approveCode
			// gives it to that phone's user at sign-up.
			ci.addProperty("userId", to == null ? null : str(to, "id"));
			if (to == null) ci.addProperty("pendingPhone", phoneKey(phone));
			// The seen and timer marks are cleared, so the recipient's first view starts them
			// afresh.
			ci.remove("firstSeenDate");
			ci.remove("timerStartTime");
			sh.addProperty("businessId", str(ci, "businessId"));
			sh.addProperty("date", now());
			s.arr("shares").add(sh);
			System.out.println("SMS to " + phone + ": " + str(sh, "fromUserName") + " sent you a coupon. " + (sh.has("personalMessage") ? str(sh, "personalMessage") : ""));
			return "true";
		});
	}

	// ---- MessagesService, SocialAccessService, MediaService ----

	private static JsonObject messageState(StubServer s, String userId, String messageId) {
		String key = userId + "-" + messageId;
		// There is one state per user and message, created unread, unsaved and not removed on
		// first use, and then stored.
		if (!s.obj("messageStates").has(key)) s.obj("messageStates").add(key, o("isRead", false, "wasSaved", false, "wasRemoved", false));
		return s.obj("messageStates").getAsJsonObject(key);
	}

	private static void image(final StubServer s, String method, final String table, final String param) {
		// The image is drawn from the table name and the record's stored id.
		s.on("MediaService", method, r -> StubServer.png(table + ":" + str(s.get(table, r.p(param)), "id")));
	}

	private static void messagesAndMedia(final StubServer s) {
		s.on("MessagesService", "getMessagesForUserAndBusiness", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject m : s.where("messages", "businessId", r.p("businessId"))) {
				JsonObject mfu = messageState(s, r.p("userId"), str(m, "id")).deepCopy();
				// The id given to the app is the same user-message key the state is stored under,
				// which is the key updateMessageForUser looks up.
				mfu.addProperty("id", r.p("userId") + "-" + str(m, "id"));
				mfu.add("message", m.deepCopy());
				if (!bool(mfu, "wasRemoved")) a.add(mfu);
			}
			return a;
		});
		s.on("MessagesService", "markMessageAsRead", r -> {
			messageState(s, r.p("userId"), str(s.get("messages", r.p("messageId")), "id")).addProperty("isRead", true);
			return "true";
		});
		s.on("MessagesService", "updateMessageForUser", r -> {
			JsonObject in = r.obj(), st = s.obj("messageStates").getAsJsonObject(String.valueOf(str(in, "id")));
			// When no state is found by that id, one can still be made for the session user if the
			// body carries the message; otherwise the call answers 404.
			if (st == null && (r.sessionUser == null || !in.has("message"))) throw new StubServer.Fail(404, "no such message for the user");
			if (st == null) st = messageState(s, r.sessionUser, str(s.get("messages", str(in.getAsJsonObject("message"), "id")), "id"));
			for (String k : new String[] { "isRead", "wasSaved", "wasRemoved" }) { // a read mark stays (markMessageAsRead sets it)
				if (in.has(k) && !(k.equals("isRead") && bool(st, k))) st.add(k, in.get(k));
			}
			return "true";
		});
		s.on("MessagesService", "saveSharedMessageUserIdentifiers",
				r -> add(s, "sharedMessages", o("userId", r.p("userId"), "messageId", r.p("messageId"), "identifiers", r.json(), "date", now())));
		s.on("SocialAccessService", "getFacebookFeedForBusiness", r -> copyAll(s.where("facebookFeed", "businessId", r.p("businessId"))));
		image(s, "getMenuItemImage", "items", "menuItemId");
		image(s, "getCategoryImage", "categories", "categoryId");
		image(s, "getCouponBackgroundImage", "coupons", "couponId");
		image(s, "getBranchLocationImage", "branches", "branchId");
		image(s, "getCharityImage", "charities", "charityId");
		image(s, "getMessagePicture", "messages", "messageId");
		s.on("MediaService", "getUserProfileImage", r -> {
			// Profile images are kept as Base64 text under the user id.
			JsonElement img = s.obj("profileImages").get(r.p("userId"));
			if (img == null) throw new StubServer.Fail(404, "no profile image");
			return Base64.getDecoder().decode(img.getAsString());
		});
		s.on("MediaService", "uploadUserProfileImage", r -> { // multipart/form-data with one file part
			// ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the
			// string search unchanged.
			String ct = String.valueOf(r.contentType), raw = new String(r.raw, StandardCharsets.ISO_8859_1);
			// The part boundary is "--" plus the boundary value from the content type, with quotes
			// removed.
			String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
			// The file starts after the blank line that follows the first boundary and ends before
			// the CRLF that precedes the next boundary.
			int start = raw.indexOf("\r\n\r\n", Math.max(0, raw.indexOf(boundary))), end = raw.indexOf("\r\n" + boundary, start + 1);
			if (!ct.contains("boundary=") || start < 0 || end < 0) throw new StubServer.Fail(400, "no file part");
			s.obj("profileImages").addProperty(r.p("userId"), Base64.getEncoder().encodeToString(raw.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1)));
			return "true";
		});
	}

	// ---- HTML pages ----

	static String esc(String t) {
		// & is replaced first, so the entities added afterwards are not escaped again.
		return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** /evdeto/coupons/couponinfo[?id=couponInstanceId&language=..], /evdeto/messages/{messageId} (the shared news link) and the terms of use. */
	static String page(StubServer s, String path, String query) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sahut</title></head><body>");
		if (path.endsWith("/docs/TermsOfUse")) return b.append(str(s.data(), "termsOfUse")).append("</body></html>").toString();
		if (path.startsWith("/evdeto/messages/")) {
			// 17 is the length of "/evdeto/messages/", so the rest of the path is the message id.
			JsonObject m = s.get("messages", path.substring(17));
			return b.append("<h1>").append(esc(str(m, "title"))).append("</h1><p>").append(esc(str(m, "message"))).append("</p></body></html>").toString();
		}
		// The regex keeps the value of the id parameter: "language=en&id=ci5" and
		// "id=ci5&language=en" both give "ci5". A query with no id parameter is left whole and
		// used as the id.
		JsonObject ci = query == null ? null : s.find("couponInstances", "id", query.replaceAll("(^|.*&)id=([^&]*).*", "$2"));
		if (ci != null) {
			JsonObject c = s.get("coupons", str(ci, "couponId")), v = c.getAsJsonObject("couponValidity");
			// The expiry is shown as Date text in the server's time zone, or as "further notice"
			// when the coupon has none.
			b.append("<h2>").append(esc(str(c, "title"))).append("</h2><p>").append(esc(str(c, "description"))).append("</p><p>Valid until ")
					.append(v.has("expireDate") ? new java.util.Date(v.get("expireDate").getAsLong()).toString() : "further notice").append(".</p>");
		}
		// The policy list ends every coupon page, whether or not a coupon was found.
		return b.append("<h1>Coupon policy</h1><ul><li>Each coupon can be redeemed once, at the branches it names (all branches when it names none).</li>")
				.append("<li>Coupons have no cash value and cannot be exchanged for money.</li>")
				.append("<li>A shared coupon moves to the friend you share it with; a donated coupon goes to the charity you choose.</li>")
				.append("<li>Timed coupons start counting when you first open them.</li></ul></body></html>").toString();
	}
}
