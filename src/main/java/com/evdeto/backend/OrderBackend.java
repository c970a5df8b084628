/*
 * Wraps the orders endpoints of the backend as blocking static calls that each build one URL, send
 * the request through NetworkTools and turn the reply into a model object with NetworkTools.Json.
 * Lookups put their ids in the path as "name=value" pairs joined by '&', while order saves,
 * approvals and delivery queries post a JSON body. The class keeps no state of its own. The one
 * side effect is in updateOrder, which records the returned order id through
 * Tools.setLatestOrderId.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.CashPaymentOrderApprovalRequest;
import com.evdeto.model.order.DelayedServingOptions;
import com.evdeto.model.order.DeliveryOptionsRequest;
import com.evdeto.model.order.DeliveryOptionsResponse;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.ServingOption;
import com.evdeto.model.order.Upsale;
import com.evdeto.model.payments.OneTimePaymentOrderApprovalRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Static wrappers over the OrdersService endpoints. Ids travel in the path, request objects as a
 * JSON body.
 */
public class OrderBackend {

	/**
	 * Log tag used by updateOrder and approve, the only methods here that log their raw replies.
	 */
	private static final String TAG = "OrderBackend";
	/**
	 * Built once, when the class is initialized. Every method appends "/methodName" and, for
	 * lookups, the id pairs to it.
	 */
	private static final String baseOrdersServiceUrl = NetworkTools.baseUrl + "/OrdersService";

	/**
	 * Saves the order (new or changed) and returns the id the server keeps it under.
	 */
	public static OrderCreationReply updateOrder(Order order) throws ServerException, UserSessionNotValidException {
		// The order is serialized to JSON and posted. The raw reply is logged before it is parsed,
		// so a reply that fails to parse can still be seen in the log.
		String json = NetworkTools.postJson(baseOrdersServiceUrl + "/updateOrder",
				NetworkTools.Json.createJsonStringFromObject(order));
		Tools.Log(TAG, "updateOrder:" + json);
		OrderCreationReply reply = NetworkTools.Json.getObjectFromJson(json, OrderCreationReply.class);
		// Remembered until the order is paid (Tools.cleanLatestOrderId), so the menu can reopen it.
		if (reply != null && !Tools.isStringEmpty(reply.getOrderId())) {
			Tools.setLatestOrderId(reply.getOrderId());
		}
		// The reply is returned even when it is null or carries no order id, and in that case the
		// latest order id is left as it was. Callers must check the reply themselves.
		return reply;
	}

	/**
	 * Opens the payment of a saved order; the returned order carries its purchase event id.
	 */
	public static Order beginPaymentForOrder(String orderId, String userId) throws ServerException, UserSessionNotValidException {
		// Both ids go into the path, for example orderId A1 and userId U2 give
		// ".../beginPaymentForOrder/orderId=A1&userId=U2". They are inserted as given, with no
		// encoding step here.
		String url = String.format("%s/beginPaymentForOrder/orderId=%s&userId=%s", baseOrdersServiceUrl, orderId, userId);
		// The request is a POST with an empty text/plain body, since all of its input is already
		// in the path.
		String json = NetworkTools.issueHttpPostRequest(url, "", "text/plain");
		return NetworkTools.Json.getObjectFromJson(json, Order.class);
	}

	/**
	 * Fetches a saved order using the same path layout as beginPaymentForOrder, and parses the
	 * reply into an Order.
	 */
	public static Order getOrder(String orderId, String userId) throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/getOrder/orderId=%s&userId=%s", baseOrdersServiceUrl, orderId, userId);
		String json = NetworkTools.issueHttpRequest(url, true);
		return NetworkTools.Json.getObjectFromJson(json, Order.class);
	}

	/**
	 * Pays the order from the user's prepaid card.
	 */
	public static OrderApprovalResult approveOrder(OrderApprovalRequest request) throws ServerException, UserSessionNotValidException {
		// All three approval methods share approve(). They differ only in the endpoint name and in
		// the request type that is serialized as the body.
		return approve("/approveOrder", NetworkTools.Json.createJsonStringFromObject(request));
	}

	/**
	 * Same flow as approveOrder, for a OneTimePaymentOrderApprovalRequest posted to
	 * /approveOneTimePaymentOrder.
	 */
	public static OrderApprovalResult approveOneTimePaymentOrder(OneTimePaymentOrderApprovalRequest request)
			throws ServerException, UserSessionNotValidException {
		return approve("/approveOneTimePaymentOrder", NetworkTools.Json.createJsonStringFromObject(request));
	}

	/**
	 * Same flow as approveOrder, for a CashPaymentOrderApprovalRequest posted to
	 * /approveCashPaymentOrder.
	 */
	public static OrderApprovalResult approveCashPaymentOrder(CashPaymentOrderApprovalRequest request)
			throws ServerException, UserSessionNotValidException {
		return approve("/approveCashPaymentOrder", NetworkTools.Json.createJsonStringFromObject(request));
	}

	/**
	 * method is appended directly to the base URL, so it must start with "/". It also prefixes the
	 * log line, for example "/approveOrder:{...}".
	 */
	private static OrderApprovalResult approve(String method, String body) throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.postJson(baseOrdersServiceUrl + method, body);
		Tools.Log(TAG, method + ":" + json);
		return NetworkTools.Json.getObjectFromJson(json, OrderApprovalResult.class);
	}

	/**
	 * The reply is parsed as a JSON array of ServingOption for the whole business.
	 */
	public static ArrayList<ServingOption> getServingOptionsForBusiness(String businessId)
			throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.issueHttpRequest(
				baseOrdersServiceUrl + "/getServingOptionsForBusiness/businessId=" + businessId, true);
		return NetworkTools.Json.getArrayFromJson(json, ServingOption.class);
	}

	/**
	 * Looks the item up by its id alone. Compare the UserAndBranch variant below, which also sends
	 * the user and branch.
	 */
	public static MenuItemOrderData loadMenuItemOrderDataForMenuItemId(String menuItemId)
			throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.issueHttpRequest(
				baseOrdersServiceUrl + "/getMenuItemOrderDataForMenuItemId/menuItemId=" + menuItemId, true);
		return NetworkTools.Json.getObjectFromJson(json, MenuItemOrderData.class);
	}

	/**
	 * Like loadMenuItemOrderDataForMenuItemId, for the current user at one branch (the user id
	 * comes from Tools.getUserId()).
	 */
	public static MenuItemOrderData loadMenuItemOrderDataForMenuItemIdUserAndBranch(String menuItemId, String branchId)
			throws ServerException, UserSessionNotValidException {
		// Tools.getUserId() is read at call time, so the request uses whichever user is current
		// when the method runs.
		String url = String.format("%s/getMenuItemOrderDataForMenuItemIdUserAndBranch/menuItemId=%s&userId=%s&branchId=%s",
				baseOrdersServiceUrl, menuItemId, Tools.getUserId(), branchId);
		String json = NetworkTools.issueHttpRequest(url, true);
		return NetworkTools.Json.getObjectFromJson(json, MenuItemOrderData.class);
	}

	/**
	 * Parsed as an array of Upsale for the given order id.
	 */
	public static List<Upsale> getRelevantUpsalesForOrder(String orderId) throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.issueHttpRequest(
				baseOrdersServiceUrl + "/getRelevantUpsalesForOrder/orderId=" + orderId, true);
		return NetworkTools.Json.getArrayFromJson(json, Upsale.class);
	}

	/**
	 * Unlike the other lookups, this one posts its query as a JSON body instead of putting ids in
	 * the path.
	 */
	public static DeliveryOptionsResponse getDeliveryOptions(DeliveryOptionsRequest request)
			throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.postJson(baseOrdersServiceUrl + "/getDeliveryOptions",
				NetworkTools.Json.createJsonStringFromObject(request));
		return NetworkTools.Json.getObjectFromJson(json, DeliveryOptionsResponse.class);
	}

	/**
	 * The reply is the menu id as plain text, returned unparsed.
	 */
	public static String getPosInnerMenuIdForBranch(String branchId) throws ServerException, UserSessionNotValidException {
		// The reply text is returned exactly as issueHttpRequest gives it, with no JSON parsing.
		return NetworkTools.issueHttpRequest(
				baseOrdersServiceUrl + "/getPosInnerMenuIdForBranch/branchId=" + branchId, true);
	}

	/**
	 * All three ids go into the path in the order userId, businessId, branchId.
	 */
	public static DelayedServingOptions getDelayedServingOptionsForBranch(String userId, String businessId, String branchId)
			throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/getDelayedServingOptionsForBranch/userId=%s&businessId=%s&branchId=%s",
				baseOrdersServiceUrl, userId, businessId, branchId);
		String json = NetworkTools.issueHttpRequest(url, true);
		return NetworkTools.Json.getObjectFromJson(json, DelayedServingOptions.class);
	}

	/**
	 * Same as getDelayedServingOptionsForBranch with orderId added as a fourth path pair, so the
	 * server can answer for that order.
	 */
	public static DelayedServingOptions getDelayedServingOptionsForBranchForOrder(String userId, String businessId,
			String branchId, String orderId) throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/getDelayedServingOptionsForBranchForOrder/userId=%s&businessId=%s&branchId=%s&orderId=%s",
				baseOrdersServiceUrl, userId, businessId, branchId, orderId);
		String json = NetworkTools.issueHttpRequest(url, true);
		return NetworkTools.Json.getObjectFromJson(json, DelayedServingOptions.class);
	}
}
