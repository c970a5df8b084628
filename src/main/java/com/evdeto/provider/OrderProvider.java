/*
 * Runs order, payment, serving-option, menu-item and image requests on background threads and
 * delivers each result back to an activity's UI thread. Every public method wraps the work in a
 * Runnable, starts a new thread at lowered priority and calls a private overload of the same or a
 * similar name. That overload calls OrderBackend or MediaBackend and wraps the result in
 * ProviderData. On success the value is stored on the DataRunnable, which is then posted with
 * runOnUiThread; a ServerException is printed and posted to the exception runnable, and an invalid
 * session goes to UserSessionNotValidException.Handle. All public methods return void, so results
 * reach callers only through these callbacks.
 */
package com.evdeto.provider;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.DelayedServingOptions;
import com.evdeto.model.order.DeliveryOptionsRequest;
import com.evdeto.model.order.DeliveryOptionsResponse;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.ServingOption;
import com.evdeto.model.payments.OneTimePaymentOrderApprovalRequest;

import java.util.ArrayList;
import java.util.List;

public class OrderProvider {
	/**
	 * The one shared instance, created on first use by getInstance; the class has no other fields,
	 * so any instance behaves the same way.
	 */
	static OrderProvider instance = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private OrderProvider() {

	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static OrderProvider getInstance() {
		if (instance == null)
			instance = new OrderProvider();
		return instance;
	}

	/**
	 * Blocks the calling thread until the backend returns; the public overload calls it only from
	 * its worker thread, and both checked exceptions pass through unchanged.
	 */
	private ProviderData<Order> beginPaymentforOrder(String orderId,String userId) throws ServerException,
			UserSessionNotValidException {
		ProviderData<Order> data = new ProviderData<Order>(
				OrderBackend.beginPaymentForOrder(orderId,userId));
		return data;
	}

	/**
	 * The synchronized lock covers only creating and starting the thread and is released as soon
	 * as start returns, so backend calls from several invocations still run at the same time and
	 * may finish in any order.
	 */
	public synchronized void beginPaymentforOrder(final AppCompatActivity caller,
			final DataRunnable<Order> runnable, final String orderId,final String userId,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				// A positive Android thread priority is lower than the default of 0, so this
				// worker yields CPU time to the UI thread.
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<Order> data = beginPaymentforOrder(orderId,userId);
					// The result is delivered only when both caller and runnable are non-null;
					// otherwise the fetched order is dropped without notice. A null order from the
					// backend is still passed on to the runnable.
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						// setData runs before the post, so the runnable sees the value when it
						// runs on the UI thread; because the value is stored on the runnable
						// itself, overlapping requests should each get their own DataRunnable.
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					// The trace is printed on the worker thread, and the exception is then handed
					// to the UI thread only if there is somewhere to send it.
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					// Session failures bypass the exception runnable entirely; Handle receives the
					// caller even when it is null.
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		// Each call starts its own unpooled thread, and no handle is returned, so the request
		// cannot be cancelled or awaited.
		Thread t = new Thread(r);
		t.start();
	}

	private ProviderData<OrderApprovalResult> approveOrder(OrderApprovalRequest orderApprovalRequest)
			throws ServerException, UserSessionNotValidException {
		ProviderData<OrderApprovalResult> data = new ProviderData<OrderApprovalResult>(
				OrderBackend.approveOrder(orderApprovalRequest));
		return data;
	}

	/**
	 * Unlike beginPaymentforOrder this method is not synchronized, but since it only starts a
	 * thread, that difference affects only the brief startup.
	 */
	public void approveOrder(final AppCompatActivity caller,
			final DataRunnable<OrderApprovalResult> runnable, final OrderApprovalRequest orderApprovalRequest,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<OrderApprovalResult> data = approveOrder(orderApprovalRequest);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Same flow as approveOrder, but it takes a one-time-payment request and calls the matching
	 * one-time backend method; the result type is still OrderApprovalResult.
	 */
	private ProviderData<OrderApprovalResult> approveOrderOneTimePayment(OneTimePaymentOrderApprovalRequest orderApprovalRequest)
			throws ServerException, UserSessionNotValidException {
		ProviderData<OrderApprovalResult> data = new ProviderData<OrderApprovalResult>(
				OrderBackend.approveOneTimePaymentOrder(orderApprovalRequest));
		return data;
	}

	public void approveOrderOneTimePayment(final AppCompatActivity caller,
			final DataRunnable<OrderApprovalResult> runnable, final OneTimePaymentOrderApprovalRequest orderApprovalRequest,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<OrderApprovalResult> data = approveOrderOneTimePayment(orderApprovalRequest);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	private ProviderData<Order> getOrder(String orderId)
			throws ServerException, UserSessionNotValidException {
		// The user id is read from Tools when the worker thread runs, not when the public method
		// is called.
		ProviderData<Order> data = new ProviderData<Order>(
				OrderBackend.getOrder(orderId,Tools.getUserId()));
		return data;
	}

	public synchronized void getOrder(final AppCompatActivity caller,
			final DataRunnable<Order> runnable, final String orderId,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<Order> data = getOrder(orderId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Fetches the orders one at a time, in list order, with one backend call per id. If any call
	 * throws, the loop stops and the orders fetched so far are discarded, because the exception
	 * leaves the method. An empty id list gives an empty result with no backend calls.
	 */
	private ProviderData<ArrayList<Order>> getOrderList(ArrayList<String> orderId)
			throws ServerException, UserSessionNotValidException {
		// Starting from an empty list means the callback always receives a non-null list, even
		// when no order was found.
		ProviderData<ArrayList<Order>> allData = new ProviderData<ArrayList<Order>>(
				new ArrayList<Order>());
		for(String id : orderId){
			ProviderData<Order> data = new ProviderData<Order>(
				OrderBackend.getOrder(id,Tools.getUserId()));
			// Orders returned as null are skipped, so the list can be shorter than the id list and
			// positions do not line up. For example, ids [a, b, c] with b returning null give
			// [orderA, orderC].
			if(data.getData() != null){
				allData.getData().add(data.getData());
			}

		}
		return allData;
	}

	public synchronized void getOrderList(final AppCompatActivity caller,
			final DataRunnable<ArrayList<Order>> runnable, final ArrayList<String> orderId,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<ArrayList<Order>> data = getOrderList(orderId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	private ProviderData<DeliveryOptionsResponse>
		getDeliveryOptions(DeliveryOptionsRequest request)
			throws ServerException, UserSessionNotValidException {
		ProviderData<DeliveryOptionsResponse> data = new ProviderData<DeliveryOptionsResponse>(
				OrderBackend.getDeliveryOptions(request));
		return data;
	}

	public synchronized void getDeliveryOptions(final AppCompatActivity caller,
			final DataRunnable<DeliveryOptionsResponse> runnable,
			final DeliveryOptionsRequest request,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					// This overwrites the business id on the caller's own request object with the
					// value from Tools, so any id the caller set is replaced. The change is made
					// on the worker thread and stays on the object after the call.
					request.setBusinessId(Tools.getBusinessId());
					ProviderData<DeliveryOptionsResponse> data = getDeliveryOptions(request);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}


	/**
	 * The backend reply for an update has the type OrderCreationReply, and that is what the
	 * DataRunnable receives.
	 */
	private ProviderData<OrderCreationReply> updateOrder(Order order)
			throws ServerException, UserSessionNotValidException {
		ProviderData<OrderCreationReply> data = new ProviderData<OrderCreationReply>(
				OrderBackend.updateOrder(order));
		return data;
	}

	public synchronized void updateOrder(final AppCompatActivity caller,
			final DataRunnable<OrderCreationReply> runnable, final Order order,
			final ExceptionRunnable<ServerException> exceptionRunnable) {

		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<OrderCreationReply> data = updateOrder(order);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	// ***********************************************************************************************
	// MENU ITEM ORDER DATA
	// ***********************************************************************************************

	private ProviderData<MenuItemOrderData> loadMenuItemOrderDataForMenuItemId(
			String itemId) throws ServerException,
			UserSessionNotValidException {
		ProviderData<MenuItemOrderData> data = new ProviderData<MenuItemOrderData>(
				OrderBackend.loadMenuItemOrderDataForMenuItemId(itemId));
		return data;
	}

	/**
	 * Sends the item id together with a branch id; the user part comes from the backend call, not
	 * from any argument here.
	 */
	private ProviderData<MenuItemOrderData> loadMenuItemOrderDataForMenuItemIdUserAndBranch(
			String itemId,String branchId) throws ServerException,
			UserSessionNotValidException {
		ProviderData<MenuItemOrderData> data = new ProviderData<MenuItemOrderData>(
				OrderBackend.loadMenuItemOrderDataForMenuItemIdUserAndBranch(itemId,branchId));
		return data;
	}


	/**
	 * Same delivery as getMenuItemOrderDataForMenuItemId; it differs only in also sending the
	 * branch id to the backend.
	 */
	public synchronized void getMenuItemOrderDataForMenuItemIdUserAndBranch(final AppCompatActivity caller,
			final DataRunnable<MenuItemOrderData> runnable, final String itemId,final String branchId,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);
				try {
					ProviderData<MenuItemOrderData> data = loadMenuItemOrderDataForMenuItemIdUserAndBranch(itemId,branchId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * This item-only lookup sends no branch id and calls the single-argument backend method.
	 */
	public synchronized void getMenuItemOrderDataForMenuItemId(
			final AppCompatActivity caller,
			final DataRunnable<MenuItemOrderData> runnable,
			final String itemId,
			final ExceptionRunnable<ServerException> exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);
				try {
					ProviderData<MenuItemOrderData> data = 
					       loadMenuItemOrderDataForMenuItemId(itemId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}


    /**
     * The business id is passed straight through; unlike the delayed-serving lookups, no user id
     * is sent.
     */
    private ProviderData<ArrayList<ServingOption>>
    getServingOptionsForBusiness(String businessId)
            throws ServerException, UserSessionNotValidException {
        ProviderData<ArrayList<ServingOption>> data = new ProviderData<>(
                OrderBackend.getServingOptionsForBusiness(businessId));
        return data;
    }

    /**
     * Asks for delayed options tied to one order, sending the current user id from Tools along
     * with the business, branch and order ids.
     */
    private ProviderData<DelayedServingOptions>
    getDelayedServingOptionsForBusinessForOrder(String businessId,String branchId,String orderId)
            throws ServerException, UserSessionNotValidException {
        ProviderData<DelayedServingOptions> data = new ProviderData<>(
                OrderBackend.getDelayedServingOptionsForBranchForOrder(
                		Tools.getUserId(), businessId,branchId,orderId));
        return data;
    }

    /**
     * Branch-level delayed options; the same as the order-specific helper without the order id.
     */
    private ProviderData<DelayedServingOptions>
    getDelayedServingOptionsForBusiness(String businessId,String branchId)
            throws ServerException, UserSessionNotValidException {
        ProviderData<DelayedServingOptions> data = new ProviderData<>(
                OrderBackend.getDelayedServingOptionsForBranch(
                		Tools.getUserId(), businessId,branchId));
        return data;
    }

	/**
	 * Picks one of three paths from the arguments, and businessId is not checked on any of them.
	 * With branchId null, no backend call is made and the runnable receives null. With branchId
	 * "b1" and orderId "o1", the order-specific lookup is used; with branchId "b1" and orderId
	 * null, the branch-level lookup runs.
	 */
	public void getDelayedServingOptionsForBusiness(final BaseActivityAnalytics caller,
                                        final DataRunnable<DelayedServingOptions> runnable,
                                        final String businessId, final String branchId, final String orderId,
                                        final DefaultServerExceptionRunnable exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
                    ProviderData<DelayedServingOptions> data = null;
                    // A null branch still produces a ProviderData, so the delivery step below
                    // posts a null value instead of skipping the callback.
                    if (branchId == null)
                        data = new ProviderData<>(null);
					else if (orderId != null)
                        data = getDelayedServingOptionsForBusinessForOrder(businessId,branchId,orderId);
					else
                        data = getDelayedServingOptionsForBusiness(businessId,branchId);
					// Every path assigns data or throws before this point, so getData is never
					// called on a null holder.
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * The private helper yields an ArrayList, which is passed to a runnable typed for List, so the
	 * receiver should not depend on the concrete list class.
	 */
	public void getServingOptionsForBusiness(final BaseActivityAnalytics caller,
			final DataRunnable<List<ServingOption>> runnable,
			final String businessId,
			final DefaultServerExceptionRunnable exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<ArrayList<ServingOption>> data = getServingOptionsForBusiness(businessId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Images come from MediaBackend rather than OrderBackend, but checked exceptions are handled
	 * the same way.
	 */
	private ProviderData<Drawable> loadImageForMenuItem(
			String menuItemId) throws ServerException,
			UserSessionNotValidException {
		ProviderData<Drawable> data = new ProviderData<Drawable>(
				MediaBackend.GetMenuItemDrawable(menuItemId));
		return data;
	}
	public void loadImageForMenuItem(final BaseActivityAnalytics caller,
			final DataRunnable<Drawable> runnable, final String menuItemId,
			final DefaultServerExceptionRunnable exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					ProviderData<Drawable> data = loadImageForMenuItem(menuItemId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	/**
	 * Fetches the image for the given MenuItem and stores it on that object on the worker thread,
	 * then posts the same object back. The item is changed even when caller or runnable is null,
	 * and a null drawable replaces any drawable already set.
	 */
	public void loadImageForMenuItemObj(final BaseActivityAnalytics caller,
			final DataRunnable<MenuItem> runnable, final MenuItem menuItem,
			final DefaultServerExceptionRunnable exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					// A null menuItem throws NullPointerException here, which neither catch clause
					// handles, so the worker thread ends without any callback.
					ProviderData<Drawable> data = loadImageForMenuItem(menuItem.getId());
					// The write happens off the UI thread, before the post, so UI code reading
					// this item before its runnable runs may still see the old drawable.
					menuItem.setDrawable(data.getData());
					if (runnable != null && caller != null) {
						runnable.setData(menuItem);
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * The backend returns the menu id as a plain String, and a null value is passed on to the
	 * runnable as it is.
	 */
	private ProviderData<String> getPosInnerMenuIdForBranch(
			String branchId) throws ServerException,
			UserSessionNotValidException {
		ProviderData<String> data = new ProviderData<String>(
				OrderBackend.getPosInnerMenuIdForBranch(branchId));

		return data;
	}
	public void getPosInnerMenuIdForBranch(final BaseActivityAnalytics caller,
			final DataRunnable<String> runnable, final String branchId,
			final DefaultServerExceptionRunnable exceptionRunnable) {
		java.lang.Runnable r = new java.lang.Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(9);

				try {
					// Unlike getDeliveryOptions, nothing is added to the request here; only the
					// given branch id is sent.
					ProviderData<String> data = getPosInnerMenuIdForBranch(branchId);
					if (runnable != null && caller != null) {
						runnable.setData(data.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					// throw exception on main thread
					if (caller != null && exceptionRunnable != null) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

}
