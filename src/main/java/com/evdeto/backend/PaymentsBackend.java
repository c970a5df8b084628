/*
 * Static client for the payments service: each method builds an endpoint URL under the shared base
 * URL, sends the request through NetworkTools and returns the decoded reply. The object-returning
 * calls serialize the request model to JSON, post it, log the raw reply and map it onto a response
 * class. The token-hash calls post JSON and return the service's Boolean answer. The payment-type
 * lookup puts its parameters in the path and returns the raw text. The class holds no state
 * besides the constant base URL, so it imposes no order on its calls.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.payments.ConfirmPaymentRequest;
import com.evdeto.model.payments.ConfirmPaymentResponse;
import com.evdeto.model.payments.GetPaymentMethodsRequest;
import com.evdeto.model.payments.GetPaymentMethodsResponse;
import com.evdeto.model.payments.OpenPaymentRequest;
import com.evdeto.model.payments.OpenPaymentResponse;
import com.evdeto.model.payments.PaymentMethod;
import com.evdeto.model.payments.UserTokenHash;

import java.util.List;

public class PaymentsBackend {
    
    /**
     * Every endpoint here is this prefix plus "/" and an operation name, e.g.
     * .../PaymentsService/openPayment, so changing it moves every call at once.
     */
    static final String basePaymentsServiceUrl = NetworkTools.baseUrl + "/PaymentsService";

    /**
     * Posts the serialized request to openPayment, logs the raw JSON reply under the
     * PaymentsBackend tag, then decodes that same text into an OpenPaymentResponse.
     */
    public static OpenPaymentResponse openPayment(OpenPaymentRequest request) throws ServerException, UserSessionNotValidException {
        String requestUrl = basePaymentsServiceUrl + "/openPayment";
        String json = NetworkTools.postJson(requestUrl, NetworkTools.Json.createJsonStringFromObject(request));
        Tools.Log("PaymentsBackend", "openPayment:" + json);
        OpenPaymentResponse result = NetworkTools.Json.
                getObjectFromJson(json, OpenPaymentResponse.class);
        return result;
    }

    /**
     * Same post, log and decode flow as openPayment, but the reply is decoded into a single
     * GetPaymentMethodsResponse object.
     */
    public static GetPaymentMethodsResponse getPaymentMethodsWithResponse(GetPaymentMethodsRequest request) throws ServerException, UserSessionNotValidException {
        String requestUrl = basePaymentsServiceUrl + "/getPaymentMethodsWithResponse";
        String json = NetworkTools.postJson(requestUrl, NetworkTools.Json.createJsonStringFromObject(request));
        Tools.Log("PaymentsBackend", "getPaymentMethodsWithResponse:" + json);
        GetPaymentMethodsResponse result = NetworkTools.Json.
                getObjectFromJson(json, GetPaymentMethodsResponse.class);
        return result;
    }

    /**
     * Unlike getPaymentMethodsWithResponse, this endpoint's reply is parsed as a JSON array, and
     * each element becomes one PaymentMethod in the returned list.
     */
    public static List<PaymentMethod> getPaymentMethods(GetPaymentMethodsRequest request) throws ServerException, UserSessionNotValidException {
        String requestUrl = basePaymentsServiceUrl + "/getPaymentMethods";
        String json = NetworkTools.postJson(requestUrl, NetworkTools.Json.createJsonStringFromObject(request));
        Tools.Log("PaymentsBackend", "getPaymentMethods:" + json);
        List<PaymentMethod> result = NetworkTools.Json.
                getArrayFromJson(json, PaymentMethod.class);
        return result;
    }
    
    /**
     * Posts the confirmation request and decodes the logged reply into a ConfirmPaymentResponse;
     * nothing is caught here, so ServerException and UserSessionNotValidException reach the caller
     * unchanged.
     */
    public static ConfirmPaymentResponse confirmPayment(ConfirmPaymentRequest request) throws ServerException, UserSessionNotValidException {
        String requestUrl = basePaymentsServiceUrl + "/confirmPayment";
        String json = NetworkTools.postJson(requestUrl, NetworkTools.Json.createJsonStringFromObject(request));
        Tools.Log("PaymentsBackend", "confirmPayment:" + json);
        ConfirmPaymentResponse result = NetworkTools.Json.
                getObjectFromJson(json, ConfirmPaymentResponse.class);
        return result;
    }
    
    /**
     * Parameters travel in the path as plain text, e.g. businessId b1 and userId u7 give
     * .../getBusinessPaymentType/businessId=b1&userId=u7; the reply is logged and returned as-is,
     * with no JSON decoding.
     */
    public static String getBusinessPaymentType(String businessId, String userId) throws ServerException, UserSessionNotValidException {
        String res = NetworkTools.issueHttpRequest(basePaymentsServiceUrl+"/getBusinessPaymentType/businessId="+businessId+"&userId="+userId, true);
        Tools.Log("PaymentsBackend","getBusinessPaymentType:"+res);
        
        return res;
    }
    
    /**
     * Posts the hash as JSON and returns the Boolean that NetworkTools derives from the reply;
     * unlike the calls above, nothing is logged.
     */
    public static Boolean addUserTokenHash(UserTokenHash userTokenHash) throws ServerException, UserSessionNotValidException {
        Boolean result = NetworkTools.postJsonWithBooleanResult(
                basePaymentsServiceUrl + "/addUserTokenHash", 
                NetworkTools.Json.createJsonStringFromObject(userTokenHash));
        
        return result;
    }
    
    /**
     * Mirror of addUserTokenHash against the removeUserTokenHash endpoint, sending the same
     * UserTokenHash shape to identify the entry.
     */
    public static Boolean removeUserTokenHash(UserTokenHash userTokenHash) throws ServerException, UserSessionNotValidException {
        Boolean result = NetworkTools.postJsonWithBooleanResult(
                basePaymentsServiceUrl + "/removeUserTokenHash", 
                NetworkTools.Json.createJsonStringFromObject(userTokenHash));
        
        return result;
    }
    
}
