/*
 * Static client for the point-of-sale service, covering pending purchase events, their approval or
 * rejection, single-event lookup and the items behind a payment. Lookups place their parameters in
 * the request path and decode the JSON reply into model objects or lists. Approval and rejection
 * serialize a PurchaseEventApprovalRequest with Gson and post it. Replies here are not logged.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.model.history.PurchaseEventItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PointOfSaleBackend {

    private static final String basePointOfSaleServiceUrl = NetworkTools.baseUrl + "/PointOfSaleService";

    /**
     * Fetches the events for one user at one business, e.g.
     * .../getPendingPurchaseEvents/userId=u1&businessId=b2, and decodes the JSON array into an
     * ArrayList.
     */
    public static ArrayList<PurchaseEvent> getPendingPurchaseEvents(
            String userId, String businessId) throws ServerException, UserSessionNotValidException {
        String json = NetworkTools.issueHttpRequest(basePointOfSaleServiceUrl
                + "/getPendingPurchaseEvents/userId=" + userId + "&businessId=" + businessId, true);
        ArrayList<PurchaseEvent> purchasesItems = NetworkTools.Json.
                getArrayFromJson(json, PurchaseEvent.class);
        return purchasesItems;
    }

    /**
     * Returns the server's response parsed as an int, or -1 if the response is empty
     *
     * @throws NumberFormatException if the response is not a number
     */
    public static int approvePurchaseEvent(
            PurchaseEventApprovalRequest request) throws ServerException, UserSessionNotValidException, NumberFormatException {

        // A fresh Gson instance serializes the request on each call; a reply of "42" returns 42.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        String ret = NetworkTools.postJson(basePointOfSaleServiceUrl + "/approvePurchaseEvent", json);
        return !Tools.isStringEmpty(ret) ? Integer.valueOf(ret) : -1;
    }

    /**
     * Takes the same request type as approvePurchaseEvent, but this endpoint's answer is reduced
     * to a Boolean rather than parsed as a number.
     */
    public static Boolean rejectPurchaseEvent(
            PurchaseEventApprovalRequest request) throws ServerException, UserSessionNotValidException {
        Gson gson = new Gson();
        String json = gson.toJson(request);
        return NetworkTools.postJsonWithBooleanResult(basePointOfSaleServiceUrl + "/rejectPurchaseEvent", json);
    }

    public static PurchaseEvent getPurchaseEvent(
            String purchaseEventId) throws ServerException, UserSessionNotValidException {
        // The lookup goes to the getPurchaseEventByCustomer endpoint, keyed only by the event id,
        // and the reply decodes into a single PurchaseEvent.
        String json = NetworkTools.issueHttpRequest(basePointOfSaleServiceUrl + "/getPurchaseEventByCustomer/purchaseEventId="
                + purchaseEventId, true);
        return NetworkTools.Json.getObjectFromJson(json, PurchaseEvent.class);
    }

    public static List<PurchaseEventItem> getPurchaseEventItemsForPayment(
            String userId, String paymentId) throws ServerException, UserSessionNotValidException {
        // Both ids go into the path, e.g. userId=u1&paymentId=p9, and the reply array is decoded
        // into PurchaseEventItem entries.
        String json = NetworkTools.issueHttpRequest(basePointOfSaleServiceUrl + "/getPurchaseEventItemsForPayment/"
                + "userId=" + userId
                + "&paymentId=" + paymentId, true);
        return NetworkTools.Json.getArrayFromJson(json, PurchaseEventItem.class);
    }

}
