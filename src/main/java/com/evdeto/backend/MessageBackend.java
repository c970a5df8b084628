/*
 * Reads, marks and updates a user's messages through the backend's MessagesService. Reads and the
 * mark-as-read call put IDs into the URL path and go through NetworkTools.issueHttpRequest.
 * Message updates and shared identifiers are posted as JSON with NetworkTools.postJson, and their
 * results are not used.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.MessageForUser;

import java.util.ArrayList;
import java.util.List;

public class MessageBackend {
    private static final String messagesServiceBaseUrl = NetworkTools.baseUrl + "/MessagesService";

    public static ArrayList<MessageForUser> GetMessagesForUserBybusiness(String userId, String businessId) throws ServerException, UserSessionNotValidException
    {
    	String resp = NetworkTools.issueHttpRequest(messagesServiceBaseUrl + "/getMessagesForUserAndBusiness/userId=" + userId + "&businessId=" + businessId, true);
    	Tools.Log("MessagesService", "GetMessagesForUserBybusiness:" + resp);
    	ArrayList<MessageForUser> ret = null;
    	// When Tools.isStringEmpty reports the response empty, parsing is skipped and null is
    	// returned, so callers get null rather than an empty list.
    	if (!Tools.isStringEmpty(resp))
    		ret = NetworkTools.Json.getArrayFromJson(resp, MessageForUser.class);
    	
    	return ret;
    }

    public static void MarkMessageAsRead(String messageId, String userId) throws ServerException, UserSessionNotValidException
    {
    	// The response is only logged, under the tag MessageBackend rather than MessagesService as
    	// above; nothing tells the caller whether the mark succeeded.
    	String resp = NetworkTools.issueHttpRequest(messagesServiceBaseUrl + "/markMessageAsRead/messageId=" + messageId + "&userId=" + userId, true);
    	Tools.Log("MessageBackend", "MarkMessageAsRead:" + resp);

    }

    /**
     * Posts the updated message for user to the backend.
    */
    public static void updateMessageForUser(MessageForUser messageForUser) throws ServerException, UserSessionNotValidException
    {
    	String obj = NetworkTools.Json.createJsonStringFromObject(messageForUser);
    	
        NetworkTools.postJson(messagesServiceBaseUrl + "/updateMessageForUser", obj);
        
     
    }
    
    public static void sharedMessageUserIdentifers(String userId, String messageId, List<String> sharedMessageUserIdentifers) throws ServerException, UserSessionNotValidException
    {
    	// Both IDs go in the path, while the identifier list is serialised to JSON and posted as
    	// the body.
    	NetworkTools.postJson(messagesServiceBaseUrl + "/saveSharedMessageUserIdentifiers/userId=" + userId + "&messageId=" + messageId, NetworkTools.Json.createJsonStringFromObject(sharedMessageUserIdentifers));
    }
    
}
