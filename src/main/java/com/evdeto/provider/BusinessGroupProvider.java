/*
 * Fetches the business group mappers for a business group id from the backend, either directly or
 * in an AsyncTask's background step. The task reads its id from the first execute argument.
 * Session and server failures are logged and the task returns null.
 */
package com.evdeto.provider;

import android.os.AsyncTask;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessGroupBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.BusinessGroupMapper;

import java.util.List;

public class BusinessGroupProvider {
	static BusinessGroupProvider instance = null;
	
	private BusinessGroupProvider() {}
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static BusinessGroupProvider getInstance() {
		if (instance == null)
			instance = new BusinessGroupProvider();
		return instance;
	}
	
	
	 /**
	  * Package-private: the id goes straight to the backend, and its exceptions pass to the
	  * caller.
	  */
	 List<BusinessGroupMapper> getBusinessGroupMappersForBusinessId(String businessGroupId) throws ServerException, UserSessionNotValidException {
		List<BusinessGroupMapper> ret = BusinessGroupBackend.getBusinessGroupMappersForBusinessGroupId(businessGroupId);
		
		return ret;
	}
	
	
	
	/**
	 * Inner class, so it is created through a provider, e.g. getInstance().new
	 * GetBusinessGroupMappersForBusinessId().
	 */
	public class GetBusinessGroupMappersForBusinessId extends AsyncTask<String, Void, List<BusinessGroupMapper>> {
		@Override
		protected List<BusinessGroupMapper> doInBackground(final String ... strings) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
					+ android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

			try {
				// Only strings[0] is read, and calling execute() with no argument throws an
				// uncaught ArrayIndexOutOfBoundsException.
				return getBusinessGroupMappersForBusinessId(strings[0]);
			} catch (UserSessionNotValidException ex) {
				Tools.Log(ex);
			} catch (ServerException ex) {
				Tools.Log(ex);
			}
			// Reached only after an exception was logged, though a backend null result also ends
			// up as null.
			return null;
		}
	}

}
