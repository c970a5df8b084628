/*
 * Runs coupon requests against CouponsBackend, and image loads against MediaBackend, on background
 * threads so activity code never blocks. Each public method wraps a private worker of the same
 * name in a Runnable and starts it on a new Thread. The worker wraps the backend result in
 * ProviderData, and the result is posted back through the caller's DataRunnable with
 * runOnUiThread. A ServerException goes to the ExceptionRunnable on the UI thread instead, and a
 * UserSessionNotValidException is passed to UserSessionNotValidException.Handle with the caller.
 * Most workers are synchronized on the provider instance, so those backend calls from different
 * threads run one after another.
 */
package com.evdeto.provider;

import android.graphics.drawable.Drawable;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.CouponsBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.coupons.CouponBatchesResponse;
import com.evdeto.model.coupons.CouponDonation;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.model.coupons.CouponShare;
import com.evdeto.model.menu.MenuItemOrderData;

import java.util.List;
import java.util.Map;

public class CouponsProvider {

	/**
	 * Log tag passed to Tools.Log by the workers and error paths.
	 */
	private static String TAG = CouponsProvider.class.getSimpleName();
	
	/**
	 * Holds the object handed out by getInstance; it stays null until the first getInstance call.
	 */
	static CouponsProvider instance = null;
	
	private CouponsProvider() {
	}
	
	/**
	 * Creates the provider on first use and returns that same object on later calls, so every
	 * caller shares the monitor that the synchronized workers lock on.
	 */
	public static CouponsProvider getInstance() {
		if(instance == null) {
			instance = new CouponsProvider();
		}
		
		return instance;
	}

	
	/**
	 * Business id and user id are read from Tools when the background thread runs, not when the
	 * public method was called. The list therefore belongs to whichever user is current at that
	 * moment.
	 */
	private synchronized ProviderData<List<CouponInstance>> getMyCouponInstances() throws ServerException, UserSessionNotValidException {
		Tools.Log(TAG, "getMyCouponInstances()");
		
		ProviderData<List<CouponInstance>> data = new ProviderData<List<CouponInstance>>(CouponsBackend.getMyCouponInstances(Tools.getBusinessId(), Tools.getUserId()));
			
		return data;
	}
	
	/**
	 * Returns at once; the outcome arrives later on the UI thread through exactly one of runnable,
	 * exceptionRunnable or the session handler. Every other public method in this class follows
	 * this same shape with a different worker and result type.
	 */
	public void getMyCouponInstances(final AppCompatActivity caller, final DataRunnable<List<CouponInstance>> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable()
		{
			public void run()
			{
		        // Android thread priorities above the default of 0 mean lower priority, so this
		        // fetch yields CPU to the UI thread; 9 sits just under the background level of 10.
		        Process.setThreadPriority(9);
		        
		        ProviderData<List<CouponInstance>> couponInstances;
		        
				try {
					couponInstances = getMyCouponInstances();
					
					// With a null caller or null runnable the fetched data is dropped and nothing
					// runs on the UI thread. setData is called before posting, so the value is
					// already in place when the runnable executes.
					if(runnable != null && caller != null) {
						// The passed DataRunnable is mutated. If one instance is shared by two
						// overlapping requests, it carries whichever value was set last when it
						// runs, so give each request its own.
						runnable.setData(couponInstances.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getMyCouponInstances()");
					// A failure with no caller or no exceptionRunnable is only printed and logged,
					// and the UI hears nothing.
					if(caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					// A session failure skips exceptionRunnable entirely, and the caller is passed
					// on even if it is null.
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		// Each call starts a fresh thread with no pooling or cancellation. Leaving the activity
		// does not stop the request, and the null checks above are the only guard against posting
		// to it.
		new Thread(r).start();
	}
	
	/**
	 * Not synchronized, unlike most workers here, so this count can be fetched while another
	 * synchronized backend call is in progress. Ids are again read from Tools on the worker
	 * thread.
	 */
	private ProviderData<Integer> getNumMyUnseenCouponInstances() throws ServerException, UserSessionNotValidException {
		Tools.Log(TAG, "getNumMyUnseenCouponInstances()");
		ProviderData<Integer> data = new ProviderData<Integer>(CouponsBackend.getNumMyUnseenCouponInstances(Tools.getBusinessId(), Tools.getUserId()));
			
		return data;
	}
	
	/**
	 * Same background-then-UI flow as getMyCouponInstances; the DataRunnable receives the Integer
	 * count as ProviderData returns it.
	 */
	public void getNumMyUnseenCouponInstances(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable()
		{
			public void run()
			{
		        Process.setThreadPriority(9);
		        
		        ProviderData<Integer> numUnseen;
		        
				try {
					numUnseen = getNumMyUnseenCouponInstances();
					
					if(runnable != null && caller != null) {
						runnable.setData(numUnseen.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getMyCouponInstances()");
					if(caller != null && exceptionRunnable != null) {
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
	 * Also not synchronized; the backend's Boolean is wrapped unchanged, so its meaning is
	 * whatever CouponsBackend returns for this instance id.
	 */
	private ProviderData<Boolean> setCouponInstanceFirstSeen(String couponInstanceId) throws ServerException, UserSessionNotValidException {
		Tools.Log(TAG, "setCouponInstanceFirstSeen()");
		ProviderData<Boolean> retVal = new ProviderData<Boolean>(CouponsBackend.setCouponInstanceFirstSeen(couponInstanceId));
			
		return retVal;
	}
	
	/**
	 * couponInstanceId is captured as final and used only on the worker thread; the Boolean result
	 * reaches runnable on the UI thread.
	 */
	public void setCouponInstanceFirstSeen(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final String couponInstanceId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable()
		{
			public void run()
			{
		        Process.setThreadPriority(9);
		        
		        ProviderData<Boolean> data;
		        
				try {
					data = setCouponInstanceFirstSeen(couponInstanceId);
					
					if(runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "setCouponInstanceFirstSeen()");
					if(caller != null && exceptionRunnable != null) {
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
	 * Synchronized, so overlapping requests for different purchase events queue on the provider
	 * instance rather than hitting the backend at the same time.
	 */
	private synchronized ProviderData<CouponBatchesResponse> getCouponBatchesForPurchaseEvent(String purchaseEventId) throws ServerException, UserSessionNotValidException {
		
Tools.Log(TAG, "getCouponBatchesForPurchaseEvent()");
		
		ProviderData<CouponBatchesResponse> resp = new ProviderData<CouponBatchesResponse>(CouponsBackend.getCouponBatchesForPurchaseEvent(purchaseEventId));

		return resp;
	}
	
	/**
	 * The whole CouponBatchesResponse is handed to runnable as is, with no filtering or unpacking
	 * here.
	 */
	public void getCouponBatchesForPurchaseEvent(final AppCompatActivity caller, final DataRunnable<CouponBatchesResponse> runnable, final String purchaseEventId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
		        
		        ProviderData<CouponBatchesResponse> resp;
		        
				try {
					resp = getCouponBatchesForPurchaseEvent(purchaseEventId);

					if(runnable != null && caller != null) {
						runnable.setData(resp.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getCouponBatchesForPurchaseEvent");
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Returns the backend's String-keyed map for one coupon instance, wrapped in ProviderData
	 * without copying.
	 */
	private synchronized ProviderData<Map<String,MenuItemOrderData>> getMenuItemOrderDatasForCouponInstance(String couponInstanceId) throws ServerException, UserSessionNotValidException {
		
Tools.Log(TAG, "getMenuItemOrderDatasForCouponInstance()");
		
		ProviderData<Map<String,MenuItemOrderData>> resp = new ProviderData<Map<String,MenuItemOrderData>>(CouponsBackend.getMenuItemOrderDatasForCouponInstance(couponInstanceId));

		return resp;
	}
	
	/**
	 * Same thread and callback flow; runnable receives the map on the UI thread.
	 */
	public void getMenuItemOrderDatasForCouponInstance(final AppCompatActivity caller, final DataRunnable<Map<String,MenuItemOrderData>> runnable, final String couponInstanceId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
		        
		        ProviderData<Map<String,MenuItemOrderData>> resp;
		        
				try {
					resp = getMenuItemOrderDatasForCouponInstance(couponInstanceId);

					if(runnable != null && caller != null) {
						runnable.setData(resp.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "getMenuItemOrderDatasForCouponInstance");
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Downloads the coupon's image by coupon id and attaches it to the given object, then returns
	 * that same object rather than a copy.
	 */
	private synchronized ProviderData<CouponInstance> loadImageForCoupon(CouponInstance couponInstance) throws ServerException, UserSessionNotValidException {
		
Tools.Log(TAG, "loadImageForCoupon()");
		
		ProviderData<CouponInstance> data;
		
		// Any missing link yields null data rather than an exception. For example, an instance
		// whose coupon has a null id reaches the DataRunnable as null, so UI code must check for
		// it.
		if(couponInstance != null && couponInstance.getCoupon() != null && couponInstance.getCoupon().getId() != null) {
			Drawable drawable = MediaBackend.getCouponDrawable(couponInstance.getCoupon().getId());
			
			// The caller's CouponInstance is modified on the background thread before the UI
			// thread is notified, so code reading it in between may not see the drawable yet.
			couponInstance.getCoupon().setDrawable(drawable);
			
			data = new ProviderData<CouponInstance>(couponInstance);
		}
		else {
			data = new ProviderData<CouponInstance>(null);
		}

		return data;
	}
		
	/**
	 * The runnable gets back the same CouponInstance reference that was passed in, now carrying
	 * its drawable, or null if it lacked a coupon or coupon id.
	 */
	public void loadImageForCoupon(final AppCompatActivity caller, final DataRunnable<CouponInstance> runnable, final CouponInstance couponInstance, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
		        
		        ProviderData<CouponInstance> data;
		        
				try {
					data = loadImageForCoupon(couponInstance);

					if(runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					Tools.Log(TAG, "loadImageForCoupon");
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Sends the donation object to the backend and wraps its Boolean reply. Unlike most workers it
	 * writes no log line.
	 */
	private synchronized ProviderData<Boolean> donateCouponInstance(CouponDonation donation) throws ServerException, UserSessionNotValidException {
		ProviderData<Boolean> ret = new ProviderData<Boolean>(CouponsBackend.donateCouponInstance(donation));
				
		return ret;
	}
	
	/**
	 * Result and errors follow the shared flow; a ServerException here is printed but not logged
	 * through Tools.
	 */
	public void donateCouponInstance(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final CouponDonation donation, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
				
				ProviderData<Boolean> ret;
				
				try {
					ret = donateCouponInstance(donation);
					
					if(runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
					
				} catch (ServerException e) {
					e.printStackTrace();
					if(caller != null && exceptionRunnable != null) {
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
	 * Counts shares made by the user whose id Tools holds when the worker runs.
	 */
	private synchronized ProviderData<Integer> getNumberOfShares() throws ServerException, UserSessionNotValidException {
		ProviderData<Integer> ret = new ProviderData<Integer>(CouponsBackend.getNumberOfSharesMadeByUser(Tools.getUserId()));
				
		return ret;
	}
	
	/**
	 * runnable receives the share count as an Integer on the UI thread.
	 */
	public void getNumberOfShares(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
				
				ProviderData<Integer> ret;
				
				try {
					ret = getNumberOfShares();
					
					if(runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
					
				} catch (ServerException e) {
					e.printStackTrace();
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Same as getNumberOfShares but asks the backend for donations made by the current user.
	 */
	private synchronized ProviderData<Integer> getNumberOfDonationsIMade() throws ServerException, UserSessionNotValidException {
		ProviderData<Integer> ret = new ProviderData<Integer>(CouponsBackend.getNumberOfDonationsMadeByUser(Tools.getUserId()));
				
		return ret;
	}
	
	/**
	 * The donation count reaches runnable on the UI thread; failures go to exceptionRunnable.
	 */
	public void getNumberOfDonationsIMade(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
				
				ProviderData<Integer> ret;
				
				try {
					ret = getNumberOfDonationsIMade();
					
					if(runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
					
				} catch (ServerException e) {
					e.printStackTrace();
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Counts donations for the given charity id, which is passed through unchanged and does not
	 * depend on the current user.
	 */
	private synchronized ProviderData<Integer> getNumberOfDonationsToCharity(String charityId) throws ServerException, UserSessionNotValidException {
		ProviderData<Integer> ret = new ProviderData<Integer>(CouponsBackend.getNumberOfDonationsToCharity(charityId));
				
		return ret;
	}
	
	/**
	 * charityId is captured for the worker thread; the count comes back through runnable.
	 */
	public void getNumberOfDonationsToCharity(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final String charityId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
				
				ProviderData<Integer> ret;
				
				try {
					ret = getNumberOfDonationsToCharity(charityId);
					
					if(runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
					
				} catch (ServerException e) {
					e.printStackTrace();
					
					if(caller != null && exceptionRunnable != null) {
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
	 * Returns the backend's Boolean for the share request directly wrapped, with no logging.
	 */
	private synchronized ProviderData<Boolean> shareCouponWithContact(CouponShare shareInfo) throws ServerException, UserSessionNotValidException {
		return new ProviderData<Boolean>(CouponsBackend.shareCouponWithContact(shareInfo));
	}
	
	/**
	 * The CouponShare is read on the worker thread after this method returns, so the caller should
	 * not change it while the request is running.
	 */
	public void shareCouponWithContact(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final CouponShare shareInfo, final ExceptionRunnable<ServerException> exceptionRunnable) {
		Runnable r = new Runnable() {
			public void run() {
		        Process.setThreadPriority(9);
				
				ProviderData<Boolean> ret;
				
				try {
					ret = shareCouponWithContact(shareInfo);
					
					if(runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
					
				} catch (ServerException e) {
					e.printStackTrace();
					
					if(caller != null && exceptionRunnable != null) {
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
}
