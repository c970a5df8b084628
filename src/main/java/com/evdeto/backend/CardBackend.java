/*
 * Static client for the server's card service. It reads a user's open charge card and history,
 * requests charges, recalls and code refreshes, checks whether a card can be loaded, creates gift
 * cards and verifies gift card charges. Reads go out through issueHttpRequest. Actions are posted
 * with an empty text/plain body and carry all their parameters in the URL path, and the JSON reply
 * is mapped to a model class. Gift card creation instead posts the event serialized as JSON.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.GiftCardPurchaseEvent;
import com.evdeto.model.MarkRequestResponse;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.OpenChargeRecallRequest;
import com.evdeto.model.history.HistoryChargeItem;

import java.util.ArrayList;
import java.util.Locale;

public class CardBackend {

	private static final String baseCardServiceUrl = NetworkTools.baseUrl + "/CardsService";

	/**
	 * Both ids are placed in the URL as given, and the raw reply is logged before it is parsed.
	 */
	public static OpenChargeCardInstance getOpenChargeCardInstanceByUserID(String userId, String buisnessId)
			throws ServerException, UserSessionNotValidException {
		String json = NetworkTools.issueHttpRequest(
				baseCardServiceUrl + "/getOpenChargeCardInstanceForUser/userId=" + userId + "&businessId=" + buisnessId,
				true);
		Tools.Log("CardService", "getOpenChargeCardInstanceByUserID:" + json);
		OpenChargeCardInstance openChargeCardInstance = NetworkTools.Json.getObjectFromJson(json,
				OpenChargeCardInstance.class);
		return openChargeCardInstance;
	}

	/**
	 * Suffix that selects the live variant of an endpoint. With true, verifyChargeGiftCard becomes
	 * verifyChargeGiftCardRealServer, and with false the name stays unchanged.
	 */
	private static String getPaymentModeString(boolean isRealPayment) {
		return isRealPayment ? "RealServer" : "";
	}



	/**
	 * Posts a charge of amount against the open charge card at branchId. The password, card id,
	 * amount and branch all travel in the URL, and the server's MarkRequestResponse is returned.
	 */
	public static MarkRequestResponse requestChargeOpenChargeCard(String openChargeCardInstanceId, String password,
			float amount, String branchId) throws ServerException, UserSessionNotValidException {

		Tools.Log("requestChargeOpenChargeCard", "openChargeCardInstanceId:" + openChargeCardInstanceId
				+ " amount:" + amount + " branchId:" + branchId);

		// %f always prints six decimals, so 12.5 is sent as 12.500000. String.format uses the
		// US locale, so the decimal separator is always a dot.
		String url = String.format(Locale.US,
				"%s/requestChargeOpenChargeCard/password=%s&openChargeCardInstanceId=%s&amountToCharge=%f&branchId=%s",
				baseCardServiceUrl, password, openChargeCardInstanceId, amount, branchId);
		String json = NetworkTools.issueHttpPostRequest(url, "", "text/plain");
		MarkRequestResponse markRequestResponse = NetworkTools.Json.getObjectFromJson(json,
				MarkRequestResponse.class);
		return markRequestResponse;

	}
	
	/**
	 * Parsing goes through HistoryChargeItem.getArrayHistoryFromJson rather than the shared Json
	 * helper.
	 */
	public static ArrayList<HistoryChargeItem> getHistoryItemsForUserByBusiness(String userId, String businessId) throws ServerException, UserSessionNotValidException {
		
		String json = NetworkTools.issueHttpRequest(baseCardServiceUrl+ "/getUsersHistory/userId=" + userId + "&businessId="+ businessId, true);
		ArrayList<HistoryChargeItem> historyItems = HistoryChargeItem.getArrayHistoryFromJson(json, HistoryChargeItem.class);
		return historyItems;
	}
	
	public static OpenChargeRecallRequest getRecallStatus(String userId, String openChargeCardInstancePaymentId) throws ServerException, UserSessionNotValidException {
		  String json=NetworkTools.issueHttpRequest(baseCardServiceUrl+"/getRecallRequest/openChargeCardInstancePaymentId="+openChargeCardInstancePaymentId,true);
		  OpenChargeRecallRequest openChargeRecallRequest=NetworkTools.Json.getObjectFromJson(json,OpenChargeRecallRequest.class);
		  return openChargeRecallRequest;
	  }
	
	/**
	 * Returns true whenever the post completes without throwing. The reply is only logged, so a
	 * refusal from the server is not reflected in the return value.
	 */
	public static Boolean requestRecall(String userId, String openChargeCardInstancePaymentId) throws ServerException, UserSessionNotValidException {
		 
		  // Formatted without a Locale, but only %s is used with strings, so the default locale
		  // cannot change the text.
		  String url = String.format("%s/requestRecallOfCharge/userId=%s&openChargeCardInstancePaymentId=%s",baseCardServiceUrl,userId,openChargeCardInstancePaymentId);
		  Tools.Log("requestRecall", url);
		  String json=NetworkTools.issueHttpPostRequest(url, "","text/plain");
		  Tools.Log("requestRecall", json);
		  
		  return true;
	  }

	/**
	 * Posts lastCode with the card and branch ids and returns the MarkRequestResponse parsed from
	 * the reply.
	 */
	public static MarkRequestResponse requestRefreshChargeCardCode(String lastCode, String chargeCardInstanceId, String branchId) throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/requestRefreshChargeCardCode/lastCode=%s&chargeCardInstanceId=%s&branchId=%s",baseCardServiceUrl, lastCode, chargeCardInstanceId, branchId);
		Tools.Log("requestChargeOpenChargeCard", url);
		String json = NetworkTools.issueHttpPostRequest(url, "", "text/plain");
		MarkRequestResponse markRequestResponse = NetworkTools.Json.getObjectFromJson(json, MarkRequestResponse.class);
		return markRequestResponse;
	}

	/**
	 * A read rather than a post, and the reply is mapped to CanLoadReply.
	 */
	public static CanLoadReply canLoadChargeCard(String chargeCardInstanceId) throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/canLoadChargeCard/chargeCardInstanceId=%s",baseCardServiceUrl,chargeCardInstanceId);
		String json = NetworkTools.issueHttpRequest(url, true);
		CanLoadReply clr = NetworkTools.Json.getObjectFromJson(json,CanLoadReply.class);
		return clr;
	}
	
	/**
	 * Returns the raw reply string without parsing it, so callers decode it themselves.
	 */
	public static String CreateGiftCard(GiftCardPurchaseEvent giftCardPurchaseEvent) throws ServerException, UserSessionNotValidException {
		String url = String.format("%s/createGiftCard", baseCardServiceUrl);
		Tools.Log("createGiftCard", url);
		String json=NetworkTools.postJson(url, NetworkTools.Json.createJsonStringFromObject(giftCardPurchaseEvent));
		return json;
		
	}
	
	/**
	 * Boolean.valueOf is true only for the text true in any letter case, and any other reply,
	 * including null, gives false. For example, a reply of TRUE gives true and a reply of 1 gives
	 * false.
	 */
	public static boolean verifyChargeGiftCard(String transactionId, String giftCardId, boolean isRealPayment)  throws ServerException, UserSessionNotValidException {
		String ret = NetworkTools.issueHttpPostRequest(String.format("%s/verifyChargeGiftCard%s/transactionId=%s&giftCardId=%s",baseCardServiceUrl,getPaymentModeString(isRealPayment),transactionId , giftCardId),"","text/plain");
		return Boolean.valueOf(ret).booleanValue();
	}

}
