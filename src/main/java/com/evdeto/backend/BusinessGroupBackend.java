/*
 * Fetches business-group mappings from the BusinessGroupsService, either for a group or for a
 * single business. The JSON reply is parsed into a list of BusinessGroupMapper, and each URL is
 * built on baseBusinessServiceUrl.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.data.BusinessGroupMapperComperator;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.BusinessGroupMapper;

import java.util.Collections;
import java.util.List;

public class BusinessGroupBackend {
	
	static final String baseBusinessServiceUrl= NetworkTools.baseUrl+"/BusinessGroupsService";


	/**
	 * Hands the reply to the parser without an emptiness check and returns the list in the order
	 * the server sent it.
	 */
	public static List<BusinessGroupMapper> getBusinessGroupMappersForBusinessGroupId(String businessGroupId) throws ServerException, UserSessionNotValidException {
		
		Tools.Log(BusinessBackend.class.getSimpleName(), "getBusinessGroupMappersForBusinessGroupId businessGroupId:"+businessGroupId);
		String json=NetworkTools.issueHttpRequest(baseBusinessServiceUrl+"/getBusinessGroupMappersFromBusinessGroupId/businessGroupId="+businessGroupId,true);
		
		return NetworkTools.Json.getArrayFromJson(json, BusinessGroupMapper.class);
		}


	public static List<BusinessGroupMapper> getBusinessGroupMappersForBusinessId(String businessId) throws ServerException, UserSessionNotValidException {

		Tools.Log(BusinessBackend.class.getSimpleName(), "getBusinessGroupMappersFromBusinessId businessId:"+businessId);
		String json=NetworkTools.issueHttpRequest(baseBusinessServiceUrl+"/getBusinessGroupMappersFromBusinessId/businessId="+businessId,true);
		
		// Only this lookup sorts, using BusinessGroupMapperComperator. The null check skips
		// sorting when parsing yields no list, and a null result is returned as is.
		List<BusinessGroupMapper> ret = NetworkTools.Json.getArrayFromJson(json, BusinessGroupMapper.class);
		if (ret != null)
			Collections.sort(ret, new BusinessGroupMapperComperator());
		return ret;
	}

	
}
