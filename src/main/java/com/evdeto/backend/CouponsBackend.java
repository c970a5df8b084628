/*
 * Wraps the backend's CouponsService as static calls that each build a URL under
 * baseCouponsServiceUrl and turn the response into model objects, numbers or a success flag. Most
 * calls put their arguments into the path as name=value pairs joined by &, send it through
 * NetworkTools.issueHttpRequest, and parse the JSON with NetworkTools.Json. The donation and share
 * calls instead serialise a model object to JSON and post it with
 * NetworkTools.postJsonWithBooleanResult. The class holds only two constants, so calls need no
 * particular order, and server or session errors reach the caller as the declared checked
 * exceptions.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.coupons.CouponBatchesResponse;
import com.evdeto.model.coupons.CouponDonation;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.model.coupons.CouponShare;
import com.evdeto.model.menu.MenuItemOrderData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Consumes service for querying coupons from the backend
 */
public class CouponsBackend {

    /**
     * Shared prefix; each method appends only its own endpoint path and query.
     */
    static final String baseCouponsServiceUrl = NetworkTools.baseUrl + "/CouponsService";

    /**
     * Log tag used by every Tools.Log call in this class.
     */
    static final String TAG = "CouponsBackend";

    /**
     * Gets all Coupon Instances for this business and user.
     * 
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    public static List<CouponInstance> getMyCouponInstances(String businessId, String userId) throws ServerException,
            UserSessionNotValidException {
        List<CouponInstance> couponList = null;
        Tools.Log(TAG, "getMyCouponInstances businessId: " + businessId + "userId: " + userId);
        // String.format inserts the IDs as given, so a null ID becomes the literal text null; for
        // businessId b1 and userId u1 the path is /getMyCouponInstances/businessId=b1&userId=u1.
        String serviceUrl = String.format("/getMyCouponInstances/businessId=%s&userId=%s", businessId, userId);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        // Each element of the JSON array is mapped to a CouponInstance; the list goes back as
        // NetworkTools returns it, so a null from the parser reaches the caller.
        couponList = NetworkTools.Json.getArrayFromJson(resp, CouponInstance.class);

        return couponList;
    }

    /**
     * Gets number of unseen coupon instances by user.
     */
    public static Integer getNumMyUnseenCouponInstances(String businessId, String userId) throws ServerException,
            UserSessionNotValidException {
        Integer numUnseen = null;
        Tools.Log(TAG, "getNumMyUnseenCouponInstances businessId: " + businessId + "userId: " + userId);
        String serviceUrl = String.format("/getNumMyUnseenCouponInstances/businessId=%s&userId=%s", businessId, userId);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        // The body is read as a bare JSON number, and the boxed result is returned unchecked, so a
        // null parse result is not turned into 0.
        numUnseen = NetworkTools.Json.getObjectFromJson(resp, Integer.class);

        return numUnseen;
    }

    /**
     * Gets information about the Coupon Batches and Coupon Batch Types associated with purchase Event.
     */
    public static CouponBatchesResponse getCouponBatchesForPurchaseEvent(String purchaseEventId) throws ServerException,
            UserSessionNotValidException {
        CouponBatchesResponse couponBatchesResponse = null;
        Tools.Log(TAG, "getCouponBatchesForPurchaseEvent purchaseEventId: " + purchaseEventId);
        String serviceUrl = String
                .format("/getCouponBatchesForPurchaseEvent/purchaseEventId=%s", purchaseEventId);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        couponBatchesResponse = NetworkTools.Json.getObjectFromJson(resp, CouponBatchesResponse.class);

        return couponBatchesResponse;
    }

    /**
     * Sets a coupon instance to first seen
     */
    public static boolean setCouponInstanceFirstSeen(String couponInstanceId) throws ServerException,
            UserSessionNotValidException {
        boolean ans = false;
        Tools.Log(TAG, "setCouponInstanceFirstSeen couponInstanceId: " + couponInstanceId);
        String serviceUrl = String.format("/setCouponInstanceFirstSeen/couponInstanceId=%s",
                couponInstanceId);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        // The body is expected to be a single JSON boolean.
        Boolean success = NetworkTools.Json.getObjectFromJson(resp, boolean.class);
        // A null parse result counts as failure, so this method, unlike donateCouponInstance,
        // never returns null: a response parsed to null yields false.
        ans = success != null ? success : false;

        return ans;
    }

    /**
     * Element type for the JSON array read by getMenuItemOrderDatasForCouponInstance; each array
     * element carries one posItemId and its MenuItemOrderData, and the enclosing method reads the
     * private fields directly.
     */
    private class MenuItemOrderDataPair implements Serializable {
        private static final long serialVersionUID = 1L;
        private String posItemId;
        private MenuItemOrderData menuItemOrderData;
    }

    /**
     * Returns a map of posItemid to MenuItemOrderData for a coupon instance
     */
    public static Map<String, MenuItemOrderData> getMenuItemOrderDatasForCouponInstance(String couponInstanceId)
            throws ServerException, UserSessionNotValidException {
        Map<String, MenuItemOrderData> map = null;
        Tools.Log(TAG, "getMenuItemOrderDatasForCouponInstance couponInstanceId: " + couponInstanceId);
        String serviceUrl = String.format("/getMenuItemOrderDatasForCouponInstance/couponInstanceId=%s",
                couponInstanceId);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        List<MenuItemOrderDataPair> list = NetworkTools.Json.getArrayFromJson(resp, MenuItemOrderDataPair.class);
        // A null list is only logged and the method returns null, while an empty array yields an
        // empty map, so callers can tell failure from no items.
        if (list == null) {
            Tools.Log(TAG, "getMenuItemOrderDatasForCouponInstance - Failed!!   couponInstanceId: "
                    + couponInstanceId);
        } else {
            map = new HashMap<String, MenuItemOrderData>();
            // Duplicate posItemIds keep the last pair: elements (A, d1) then (A, d2) give the map
            // {A=d2}.
            for (MenuItemOrderDataPair pair : list) {
                map.put(pair.posItemId, pair.menuItemOrderData);
            }
        }
        return map;
    }

    /**
     * Donate a coupon instance to a charity.
     */
    public static Boolean donateCouponInstance(CouponDonation donation) throws ServerException,
            UserSessionNotValidException {
        Boolean ans = null;
        // A null donation sends no request and returns null, which differs from a false result
        // from the server.
        if (donation != null) {
            Tools.Log(TAG, "donateCouponInstance couponInstanceId: " + donation.getCouponInstanceId());
            String serviceUrl = baseCouponsServiceUrl + "/donateCouponInstance";
            // The donation travels as a JSON body rather than in the path, and the Boolean from
            // postJsonWithBooleanResult is returned unchanged.
            String json = NetworkTools.Json.createJsonStringFromObject(donation);
            ans = NetworkTools.postJsonWithBooleanResult(serviceUrl, json);
        }
        return ans;
    }

    /**
     * gets number of donations this user made to charities
     * 
     * @param userId
     * @return total number
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    public static Integer getNumberOfDonationsMadeByUser(String userId) throws ServerException,
            UserSessionNotValidException {
        Integer num = null;
        Tools.Log(TAG, "getNumberOfDonationsMadeByUser userId: " + userId);
        // The business comes from Tools.getBusinessId() rather than a parameter, so the count is
        // scoped to whatever that returns; here userId precedes businessId in the query.
        String serviceUrl = String.format("/getNumberOfDonationsMadeByUser/userId=%s&businessId=%s", userId,
                Tools.getBusinessId());
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        num = NetworkTools.Json.getObjectFromJson(resp, Integer.class);

        return num;
    }

    /**
     * gets number of donations all users made to a charity
     * 
     * @param charityId
     * @return total number
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    static public Integer getNumberOfDonationsToCharity(String charityId) throws ServerException,
            UserSessionNotValidException {
        Integer num = null;
        Tools.Log(TAG, "getNumberOfDonationsToCharity charityId: " + charityId);
        // expectedStatus is fixed at 0 and formatted with %d; for charityId c1 and business b1 the
        // path ends charityId=c1&businessId=b1&expectedStatus=0.
        String serviceUrl = String.format(
                "/getNumberOfDonationsToCharity/charityId=%s&businessId=%s&expectedStatus=%d", charityId,
                Tools.getBusinessId(), 0);
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        num = NetworkTools.Json.getObjectFromJson(resp, Integer.class);

        return num;
    }

    /**
     * gets number of shares this user had made
     * 
     * @param userId
     * @return total number
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    public static Integer getNumberOfSharesMadeByUser(String userId) throws ServerException,
            UserSessionNotValidException {
        Integer num = null;
        Tools.Log(TAG, "getNumberOfSharesMadeByUser userId: " + userId);
        // Same query shape as getNumberOfDonationsMadeByUser, with the business again taken from
        // Tools.getBusinessId().
        String serviceUrl = String.format("/getNumberOfSharesMadeByUser/userId=%s&businessId=%s", userId,
                Tools.getBusinessId());
        String resp = NetworkTools.issueHttpRequest(baseCouponsServiceUrl + serviceUrl, true);
        num = NetworkTools.Json.getObjectFromJson(resp, Integer.class);

        return num;
    }

    /**
     * Share a coupon instance with a contact.
     */
    public static Boolean shareCouponWithContact(CouponShare shareInfo) throws ServerException,
            UserSessionNotValidException {
        Boolean ans = null;
        // As with donations, a null shareInfo sends nothing and returns null.
        if (shareInfo != null) {
            Tools.Log(TAG, "shareCouponWithContact couponInstanceId: " + shareInfo.getCouponInstanceId());
            String serviceUrl = baseCouponsServiceUrl + "/shareCouponInstance";
            String json = NetworkTools.Json.createJsonStringFromObject(shareInfo);
            // Posts to the shareCouponInstance endpoint and returns its Boolean as given, with no
            // null-to-false mapping.
            ans = NetworkTools.postJsonWithBooleanResult(serviceUrl, json);
        }
        return ans;
    }
}
