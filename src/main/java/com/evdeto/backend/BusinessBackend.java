/*
 * Static wrappers over the server's business endpoints. Each builds a URL by appending the ids to
 * the service path, issues the request through NetworkTools and maps the JSON reply to a model
 * object or list. Most of the readers return null when the reply is empty instead of parsing it.
 * Calls that need the current user or business read them from Tools at call time. Every method may
 * throw ServerException or UserSessionNotValidException from the network layer.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.model.Business;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.Charity;

import java.util.ArrayList;
import java.util.List;

public class BusinessBackend {
	
	static final String baseBusinessServiceUrl= NetworkTools.baseUrl+"/BusinessService";

	/**
	 * Parses the reply with no emptiness check, unlike the other readers here, so what an empty
	 * reply yields is up to NetworkTools.Json.
	 */
	public static Branch getBranch(String branchId) throws ServerException, UserSessionNotValidException {
		Tools.Log(BusinessBackend.class.getSimpleName(), "getBranch branchId:"+branchId);
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getBranch/branchId="+branchId,true);
		Branch branch=NetworkTools.Json.getObjectFromJson(json,Branch.class);
		return branch;
	}
	
	/**
	 * Returns null, not an empty list, when the server sends an empty reply, so callers must check
	 * for null before iterating.
	 */
	public static ArrayList<Branch> getBranchesForUser(String businessId,String userId) throws ServerException, UserSessionNotValidException {
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getBranchesForUser/businessId="+businessId+"&userId="+userId,true);
		ArrayList<Branch> branches = null;
		if(!Tools.isStringEmpty(json))
			branches = NetworkTools.Json.getArrayFromJson(json, Branch.class);
		return branches;
	}
	
	/**
	 * Same pattern as the list readers: an empty reply gives null instead of a Business.
	 */
	public static Business getBusiness(String businessId) throws ServerException, UserSessionNotValidException{
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getBusiness/businessId="+businessId,true);
		Business business = null;
		if(!Tools.isStringEmpty(json))
			business=NetworkTools.Json.getObjectFromJson(json, Business.class);
		return business;
	
	}
	
	/**
	 * The business id goes straight into the path, and an empty reply gives a null list.
	 */
	public static List<Charity> getCharitiesForBusiness(String businessId) throws ServerException, UserSessionNotValidException{
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getCharitiesForBusiness/businessId="+businessId,true);
		List<Charity> charities = null;
		if(!Tools.isStringEmpty(json))
			charities= NetworkTools.Json.getArrayFromJson(json, Charity.class);
		return charities;
	}
	
	/**
	 * Sends msg as the JSON body with the business and user ids taken from Tools, and the reply is
	 * not read.
	 */
	public static void sendFeedbackToBusiness(String msg) throws ServerException, UserSessionNotValidException{
		NetworkTools.postJson(NetworkTools.baseUrl+"/BusinessService/sendFeedbackToBusiness/businessId="+Tools.getBusinessId()+"&userId="+Tools.getUserId(), msg);
	}
	
	/**
	 * Uses the business held in Tools, while the overload below takes the business id from the
	 * caller. Both always send os=android and return null on an empty reply.
	 */
	public static BusinessAppConfiguration getBusinessAppConfiguration() throws ServerException, UserSessionNotValidException{
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getBusinessAppConfiguration/userId="+Tools.getUserId()+"&businessId="+Tools.getBusinessId()+"&os=android",true);
		BusinessAppConfiguration ret=null;
		if(!Tools.isStringEmpty(json)){
			ret=NetworkTools.Json.getObjectFromJson(json,BusinessAppConfiguration.class);
		}
		return ret;
	}

	public static BusinessAppConfiguration getBusinessAppConfiguration(String businessId) throws ServerException, UserSessionNotValidException{
		String json=NetworkTools.issueHttpRequest(NetworkTools.baseUrl+"/BusinessService/getBusinessAppConfiguration/userId="+Tools.getUserId()+"&businessId="+businessId+"&os=android",true);
		BusinessAppConfiguration ret=null;
		if(!Tools.isStringEmpty(json)){
			ret=NetworkTools.Json.getObjectFromJson(json,BusinessAppConfiguration.class);
		}
		return ret;
	}
	
}
