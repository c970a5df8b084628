/*
 * Fetches a business's Facebook feed from the social access service as a list of FacebookMessage
 * objects, logging the raw reply first.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.FacebookMessage;

import java.util.ArrayList;
import java.util.List;

public class SocialAccessBackend {

    static final String baseSocialAccessServiceUrl = NetworkTools.baseUrl + "/SocialAccessService";

    public static List<FacebookMessage> getFacebookFeedForBusiness(String businessId) throws ServerException, UserSessionNotValidException {
        String json = NetworkTools.issueHttpRequest(baseSocialAccessServiceUrl + "/getFacebookFeedForBusiness/businessId=" + businessId, true);
        Tools.Log("MessagesService","GetMessagesForUserBybusiness:" + json);
        // ret stays null when the reply is empty, so callers receive null rather than an empty
        // list; only a non-empty reply is parsed as a JSON array.
        ArrayList<FacebookMessage> ret = null;
        if (!Tools.isStringEmpty(json)) {
            ret = NetworkTools.Json.getArrayFromJson(json, FacebookMessage.class);
        }
        return ret;
    }

}
