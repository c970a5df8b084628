/*
 * Runs each payments backend call on a new background thread and hands the result back to an
 * activity's UI thread. Each public request method wraps its arguments in a Runnable that calls a
 * private overload, and that overload wraps the PaymentsBackend return value in ProviderData. On
 * success the data is set on the DataRunnable and posted with runOnUiThread. On ServerException
 * the exception is set on the ExceptionRunnable and posted the same way, except in
 * getBusinessPaymentType, which posts a fixed fallback value instead. On
 * UserSessionNotValidException the caller is passed to UserSessionNotValidException.Handle, and
 * the public methods return before the backend call finishes.
 */
package com.evdeto.provider;

import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.backend.PaymentsBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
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

/**
 * Holds no request state, so one shared instance serves every screen; results reach callers only
 * through the runnables they pass in.
 */
public class PaymentsProvider {
	/**
	 * Created lazily by getInstance on first use and reused afterwards.
	 */
	static PaymentsProvider instance = null;

	private PaymentsProvider() {

	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static PaymentsProvider getInstance() {
		if (instance == null) {
			instance = new PaymentsProvider();
		}
		return instance;
	}

	// ----==== OpenPayment ====----
	private ProviderData<OpenPaymentResponse> openPayment(OpenPaymentRequest data) throws ServerException,
			UserSessionNotValidException {
		// Runs on the worker thread, so the blocking backend call never occupies the UI thread;
		// backend exceptions propagate to the catch blocks in the public overload.
		return new ProviderData<OpenPaymentResponse>(PaymentsBackend.openPayment(data));
	}

	/**
	 * The synchronized lock is held only while the thread is created and started, so two requests
	 * can still run their backend calls at the same time.
	 */
	public synchronized void openPayment(final AppCompatActivity caller, final DataRunnable<OpenPaymentResponse> runnable,
                                         final OpenPaymentRequest data, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// A positive niceness value lowers this worker's scheduling priority below the
				// default of 0, leaving the UI thread favoured.
				Process.setThreadPriority(9);
				try {
					ProviderData<OpenPaymentResponse> p = openPayment(data);
					// Both caller and runnable must be non-null for a result to be delivered; if
					// either is null the response is fetched and then dropped.
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						// The data is stored on the runnable before posting, so its run method on
						// the UI thread reads the value set here.
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					// Logged first, so the failure is recorded even when no exception runnable is
					// supplied and nothing is posted.
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					// Session failures skip both runnables; Handle receives the caller, which may
					// be null.
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		// A fresh thread per request means there is no queue, so responses can reach the UI in a
		// different order than the requests were made.
		Thread openPayment = new Thread(r);
		openPayment.start();
	}

	// ----==== getPaymentMethods ====----
	private ProviderData<List<PaymentMethod>> getPaymentMethods(GetPaymentMethodsRequest data) throws ServerException,
			UserSessionNotValidException {
		// Same flow as openPayment, but the backend result is a bare list of payment methods
		// rather than a response object.
		return new ProviderData<List<PaymentMethod>>(PaymentsBackend.getPaymentMethods(data));
	}

	public synchronized void getPaymentMethods(final AppCompatActivity caller, final DataRunnable<List<PaymentMethod>> runnable,
			final GetPaymentMethodsRequest data, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					ProviderData<List<PaymentMethod>> p = getPaymentMethods(data);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread getPaymentMethods = new Thread(r);
		getPaymentMethods.start();
	}
	
	// ----==== getPaymentMethodsWithResponse ====----
	private ProviderData<GetPaymentMethodsResponse> getPaymentMethodsWithResponse(GetPaymentMethodsRequest data) throws ServerException,
	UserSessionNotValidException {
		return new ProviderData<GetPaymentMethodsResponse>(PaymentsBackend.getPaymentMethodsWithResponse(data));
	}
	
	/**
	 * Differs from getPaymentMethods only in delivering the whole GetPaymentMethodsResponse
	 * instead of just the list.
	 */
	public synchronized void getPaymentMethodsWithResponse(final AppCompatActivity caller, final DataRunnable<GetPaymentMethodsResponse> runnable,
			final GetPaymentMethodsRequest data, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					// The response object is passed to the DataRunnable unchanged.
					ProviderData<GetPaymentMethodsResponse> p = getPaymentMethodsWithResponse(data);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread getPaymentMethods = new Thread(r);
		getPaymentMethods.start();
	}

	// ----====confirmPayment====----
	private ProviderData<ConfirmPaymentResponse> confirmPayment(ConfirmPaymentRequest cpr) throws ServerException,
			UserSessionNotValidException {
		// Delivers the backend's ConfirmPaymentResponse for the given request object.
		return new ProviderData<ConfirmPaymentResponse>(PaymentsBackend.confirmPayment(cpr));
	}

	/**
	 * The request object is captured by the Runnable and read later on the worker thread, so
	 * changing it after this call returns can affect what is sent.
	 */
	public synchronized void confirmPayment(final AppCompatActivity caller, final DataRunnable<ConfirmPaymentResponse> runnable,
			final ConfirmPaymentRequest cpr, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					ProviderData<ConfirmPaymentResponse> p = confirmPayment(cpr);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread getPaymentMethods = new Thread(r);
		getPaymentMethods.start();
	}

	// ----==== get business payment type ====----
	private ProviderData<String> getBusinessPaymentType(String businessId, String userId) throws ServerException,
			UserSessionNotValidException {
		return new ProviderData<String>(PaymentsBackend.getBusinessPaymentType(businessId, userId));
	}

	/**
	 * The business and user ids are forwarded as given to PaymentsBackend.getBusinessPaymentType.
	 */
	public synchronized void getBusinessPaymentType(final AppCompatActivity caller, final DataRunnable<String> runnable, final String businessId,
			final String userId, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					ProviderData<String> p = getBusinessPaymentType(businessId, userId);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// A server failure posts the fixed string "zoozSDK" through the success
					// runnable instead of the exception runnable, so the UI always receives a
					// payment type; runnableException is never used by this method.
					runnable.setData("zoozSDK");
					caller.runOnUiThread(runnable);
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread getPaymentMethods = new Thread(r);
		getPaymentMethods.start();
	}

	
	// ----==== add_user_token_hash ====----
	private ProviderData<Boolean> addUserTokenHash(UserTokenHash data) throws ServerException,
			UserSessionNotValidException {
		// The Boolean from the backend is delivered as-is to the DataRunnable.
		return new ProviderData<Boolean>
			(PaymentsBackend.addUserTokenHash(data));
	}

	/**
	 * Same threading and delivery rules as openPayment, applied to adding a user token hash.
	 */
	public synchronized void addUserTokenHash(final AppCompatActivity caller, final DataRunnable<Boolean> runnable,
			final UserTokenHash data, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					ProviderData<Boolean> p = addUserTokenHash(data);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread addUserTokenHash = new Thread(r);
		addUserTokenHash.start();
	}
	
	
	// ----==== remove_user_token_hash ====----
	private ProviderData<Boolean> removeUserTokenHash(UserTokenHash data) throws ServerException,
			UserSessionNotValidException {
		// Mirrors addUserTokenHash but calls the backend removal endpoint.
		return new ProviderData<Boolean>(PaymentsBackend.removeUserTokenHash(data));
	}

	public synchronized void removeUserTokenHash(final AppCompatActivity caller, final DataRunnable<Boolean> runnable,
			final UserTokenHash data, final ExceptionRunnable<ServerException> runnableException) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(9);
				try {
					ProviderData<Boolean> p = removeUserTokenHash(data);
					if (runnable != null && caller != null) {
						runnable.setData(p.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && runnableException != null) {
						runnableException.setException(e);
						caller.runOnUiThread(runnableException);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		// Each call starts its own thread, so overlapping add and remove requests for the same
		// hash run independently.
		Thread removeUserTokenHash = new Thread(r);
		removeUserTokenHash.start();
	}
}
