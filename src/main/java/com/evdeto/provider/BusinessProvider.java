/*
 * Runs backend calls for branches, a business, charities, branch and charity images, and feedback,
 * off the UI thread, and hands the results back to an activity. Each loader starts a new Thread
 * whose runnable calls a private helper. It then stores the result in the given DataRunnable with
 * setData and posts it with the activity's runOnUiThread. A ServerException reaches the
 * ExceptionRunnable the same way, and an invalid session goes to
 * UserSessionNotValidException.Handle. The branch list is cached in the singleton under a
 * business/user key.
 */
package com.evdeto.provider;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.model.Business;
import com.evdeto.model.Charity;

import java.util.ArrayList;
import java.util.List;

public class BusinessProvider {
	/**
	 * Tag passed to Tools.Log in this class.
	 */
	private static String TAG = BusinessProvider.class.getSimpleName();
	static BusinessProvider instance = null;
	
	/**
	 * Result of the last successful branch fetch, valid only for mBranchesKey; read and written
	 * only inside the synchronized loadBranches().
	 */
	private ProviderData<ArrayList<Branch>> mBranches = null;
	/**
	 * "businessId/userId" the cached branches belong to, e.g. "b7/u3"; a change in either id
	 * forces a new fetch.
	 */
	private String mBranchesKey = null;
	
	private BusinessProvider() {
		mBranches = null;
	}
	
	/**
	 * Creates the shared instance on first use, so the branch cache lives as long as this object
	 * does.
	 */
	public static BusinessProvider getInstance(){
		if (instance == null)
			instance = new BusinessProvider();
		return instance;
	}
	
	/**
	 * Synchronized on the provider, so it waits behind a running branch load or image load; it has
	 * no cache and hits the backend on every call.
	 */
	private synchronized ProviderData<Branch> getBranch(String branchId) throws ServerException, UserSessionNotValidException
	{
		return new ProviderData<Branch>(BusinessBackend.getBranch(branchId));
		
	}
	
	
	/**
	 * Returns at once; the branch arrives later on the UI thread through runnable, or the error
	 * through exceptionRunnable.
	 */
	public void getBranch(final AppCompatActivity caller, final DataRunnable<Branch> runnable, final String branchId, final ExceptionRunnable<ServerException> exceptionRunnable)
	{
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// THREAD_PRIORITY_BACKGROUND (10) plus THREAD_PRIORITY_MORE_FAVORABLE (-1) gives
				// 9, a little above plain background priority.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
				try{
					ProviderData<Branch> branches = getBranch(branchId);
					// If the activity or callback is null, the fetched data is dropped without
					// notice.
					if (runnable != null && caller != null)
					{
						runnable.setData(branches.getData());
						// The data is set on the worker thread before the runnable is queued, so
						// it is in place when the UI thread runs it.
						caller.runOnUiThread(runnable);
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "loadBranches");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} catch (UserSessionNotValidException e) {
					// Session failures skip exceptionRunnable entirely, and caller is passed on
					// even when it is null.
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		new Thread(r).start();
		
	}
	
	
	/**
	 * Synchronized so that concurrent loads cannot both fetch and interleave their writes to
	 * mBranches and mBranchesKey.
	 */
	private synchronized ProviderData<ArrayList<Branch>> loadBranches()
			throws ServerException, UserSessionNotValidException {
		Tools.Log(TAG, "loadBranches()");
		// fetch the branches once per business and user and reuse them afterwards
		String key = Tools.getBusinessId() + "/" + Tools.getUserId();
		// Refetches when nothing is cached, the last fetch held null data, or the key changed;
		// e.g. a cache for "b7/u3" is reused for "b7/u3" but replaced for "b7/u4".
		if (mBranches == null || mBranches.getData() == null || !key.equals(mBranchesKey)) {
			// If the backend throws, both fields keep their old values, so the key still
			// mismatches and the next call retries.
			mBranches = new ProviderData<ArrayList<Branch>>(BusinessBackend.getBranchesForUser(Tools.getBusinessId(), Tools.getUserId()));
			mBranchesKey = key;
		}

		// Returns the cached ProviderData itself, shared by every caller until the key changes.
		return mBranches;
	}

	
	
	/**
	 * Starts a worker thread per call; after the first success for the same business and user
	 * the cached list is delivered without a network call.
	 */
	public void loadBranches(final AppCompatActivity caller, final DataRunnable<List<Branch>> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				Tools.Log(TAG, "loadBranches:onRun()");
		
				try{
					// Concurrent calls queue on the synchronized helper, so once one succeeds the
					// others for the same key reuse its list.
					ProviderData<ArrayList<Branch>> branches = loadBranches();
					if (runnable != null && caller != null)
					{
						runnable.setData(branches.getData());
						caller.runOnUiThread(runnable);
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "loadBranches");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};

		new Thread(r).start();
	}
	
	/**
	 * Not synchronized, unlike the branch helpers, so business fetches do not wait on them.
	 */
	private ProviderData<Business> getBusiness(String businessId) throws ServerException, UserSessionNotValidException {
		// load business.
		return new ProviderData<Business>(BusinessBackend.getBusiness(businessId));
	}
	
	/**
	 * Follows the same thread and callback flow as getBranch, fetching one business by id with no
	 * caching.
	 */
	public void getBusiness(final AppCompatActivity caller, final DataRunnable<Business> runnable, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable)
	{
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
				try{
					ProviderData<Business> business = getBusiness(businessId);
					if (runnable != null && caller != null)
					{
						runnable.setData(business.getData());
						caller.runOnUiThread(runnable);
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getBusiness");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Attaches the fetched drawable to the passed branch and wraps that same object, so the
	 * callback gets the caller's own Branch instance back.
	 */
	private synchronized ProviderData<Branch> loadImageForBranch(Branch branch) throws ServerException
	{
		Tools.Log(TAG,"loadImageForBranch()");
		Drawable drawable = MediaBackend.GetBranchDrawable(branch.getId());
		branch.setDrawable(drawable);
		
		return new ProviderData<Branch>(branch);
		
	}
	/**
	 * The helper throws only ServerException, so there is no session branch; for a null branch
	 * nothing is fetched and no callback runs.
	 */
	public void loadImageForBranch(final AppCompatActivity caller, final DataRunnable<Branch> runnable, final Branch branch, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
				try{
					if (branch != null) {
						ProviderData<Branch> data = loadImageForBranch(branch);
						if (runnable != null && caller != null)
						{
							runnable.setData(data.getData());
							caller.runOnUiThread(runnable);
						}
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "loadImageForBranch");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} 
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Passes the id straight to the backend, with no caching or synchronization.
	 */
	private ProviderData<List<Charity>> getCharitiesForBusiness(String businessId) throws ServerException, UserSessionNotValidException {
		
		return new ProviderData<List<Charity>>(BusinessBackend.getCharitiesForBusiness(businessId));		
	} 
	
	public void getCharitiesForBusiness(final AppCompatActivity caller, final DataRunnable<List<Charity>> runnable, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable)
	{
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
				try{
					ProviderData<List<Charity>> charities = getCharitiesForBusiness(businessId);
					if (runnable != null && caller != null)
					{
						runnable.setData(charities.getData());
						caller.runOnUiThread(runnable);
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getCharitiesForBusiness");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		new Thread(r).start();
	}
	/**
	 * Sets the fetched drawable on the given charity and wraps that same object for the callback.
	 */
	private synchronized ProviderData<Charity> loadImageForCharity(Charity charity) throws ServerException
	{
		Tools.Log(TAG,"loadImageForCharity()");
		Drawable drawable = MediaBackend.GetCharityDrawable(charity.getId());
		charity.setDrawable(drawable);
		
		return new ProviderData<Charity>(charity);
		
	}
	/**
	 * Delivers the caller's own Charity object, now with its drawable set, to runnable on the UI
	 * thread.
	 */
	public void loadImageForCharity(final AppCompatActivity caller, final DataRunnable<Charity> runnable, final Charity charity, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + 
						android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
				try{
					ProviderData<Charity> data = loadImageForCharity(charity);
					if (runnable != null && caller != null)
					{
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				}
				catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "loadImageForCharity");
					if (caller != null && exceptionRunnable != null)
					{
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}

				} 
			}
		};
		new Thread(r).start();
	}
	
	

	/**
	 * Works on a fire-and-forget basis: no callback and default thread priority, and any
	 * exception, including a session failure, is only logged.
	 */
	public void sendFeedbackToBusiness(final String msg) {
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					BusinessBackend.sendFeedbackToBusiness(msg);
				} catch (Exception e) {
					Tools.Log(e);
				} 
			}
		};
		new Thread(r).start();
		
	}

	
}
