/*
 * Fetches, approves and rejects purchase events through PointOfSaleBackend, each request on its
 * own background thread with the result delivered to an activity's UI thread. Public methods build
 * a Runnable that calls a private synchronized overload. Because those overloads lock the shared
 * instance, backend calls from several workers run one at a time, while the public methods return
 * at once. Success data goes through a DataRunnable, a ServerException is logged with Tools.Log
 * and passed through an ExceptionRunnable, and a UserSessionNotValidException goes to its Handle
 * method. loadPurchases and getPurchaseEventItemsForPayment read the user id (and loadPurchases
 * the business id) from Tools at run time rather than from the caller.
 */
package com.evdeto.provider;

import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.PointOfSaleBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.model.history.PurchaseEventItem;

import java.util.ArrayList;
import java.util.List;

public class PointOfSaleProvider {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    static PointOfSaleProvider instance = null;


    /**
     * Replaced by each successful loadPurchases call, so it always refers to the most recent
     * pending-events result; it stays null until the first load succeeds.
     */
    private ProviderData<ArrayList<PurchaseEvent>> mPurchasesEvent = null;
    /**
     * The simple class name, used as the log tag in the failure branches.
     */
    private static String TAG = PointOfSaleProvider.class.getSimpleName();

    private PointOfSaleProvider() {
        mPurchasesEvent = null;
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static PointOfSaleProvider getInstance() {
        if (instance == null) {
            instance = new PointOfSaleProvider();
        }
        return instance;
    }

    // GetPurchaseEvent
    private synchronized ProviderData<PurchaseEvent> getPurchaseEvent(String purchaseEventId)
            throws ServerException, UserSessionNotValidException {
        ProviderData<PurchaseEvent> purchaseEvent;

        // Runs under the instance lock, so it waits while another worker is inside any
        // synchronized overload of this class.
        purchaseEvent = new ProviderData<PurchaseEvent>(
                PointOfSaleBackend.getPurchaseEvent(purchaseEventId));

        return purchaseEvent;
    }

    /**
     * Returns immediately; the event arrives later through runnable on the UI thread.
     */
    public void getPurchaseEvent(final AppCompatActivity caller, final DataRunnable<PurchaseEvent> runnable,
                                 final String purchaseEventId, final ExceptionRunnable<ServerException> runnableException) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A positive niceness value lowers the worker's priority below the default of 0,
                // leaving the UI thread favoured.
                Process.setThreadPriority(9);
                try {
                    ProviderData<PurchaseEvent> p = getPurchaseEvent(purchaseEventId);
                    // Delivery needs both caller and runnable; if either is null the fetched event
                    // is discarded.
                    if (caller != null && runnable != null) {
                        runnable.setData(p.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {

                    // Logs only the operation name, not the exception, before posting the
                    // exception to the UI thread.
                    Tools.Log(TAG, "getPurchaseEvent");
                    if (caller != null && runnableException != null) {
                        runnableException.setException(e);
                        caller.runOnUiThread(runnableException);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        // One new thread per request, with no queue, so the order of UI callbacks follows backend
        // completion order.
        Thread thread = new Thread(r);
        thread.start();
    }

    // loadPurchases
    private synchronized ProviderData<ArrayList<PurchaseEvent>> loadPurchases()
            throws ServerException, UserSessionNotValidException {

        // The field is reassigned before returning, so a ServerException here leaves the previous
        // result in place.
        mPurchasesEvent = new ProviderData<ArrayList<PurchaseEvent>>(
                PointOfSaleBackend.getPendingPurchaseEvents(Tools.getUserId(),
                        Tools.getBusinessId()));

        return mPurchasesEvent;
    }

    /**
     * The user and business ids come from Tools when the worker runs, so a change made after this
     * call but before the thread starts is picked up.
     */
    public void loadPurchases(final AppCompatActivity caller,
                              final DataRunnable<ArrayList<PurchaseEvent>> runnable, final ExceptionRunnable<ServerException> runnableException) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(9);
                try {
                    // The same ProviderData instance is now also held in mPurchasesEvent.
                    ProviderData<ArrayList<PurchaseEvent>> p = loadPurchases();
                    if (runnable != null && caller != null) {
                        runnable.setData(p.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    // Unlike the other failure branches in this class, this one logs the exception
                    // object itself.
                    Tools.Log(e);
                    if (caller != null && runnableException != null) {
                        runnableException.setException(e);
                        caller.runOnUiThread(runnableException);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    // approvePurchaseEvent
    private synchronized ProviderData<Integer> approvePurchaseEvent(
            PurchaseEventApprovalRequest pear) throws ServerException,
            UserSessionNotValidException, NumberFormatException, ServerException {
        // Returns the backend's Integer result wrapped for delivery; NumberFormatException is
        // declared alongside the session and server exceptions.
        return new ProviderData<Integer>(PointOfSaleBackend.approvePurchaseEvent(pear));
    }

    /**
     * If the backend throws NumberFormatException, the empty catch below ends the task with
     * neither runnable posted.
     */
    public void approvePurchaseEvent(final AppCompatActivity caller,
                                     final DataRunnable<Integer> runnable, final PurchaseEventApprovalRequest pear,
                                     final ExceptionRunnable<ServerException> runnableException) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<Integer> p = approvePurchaseEvent(pear);
                    if (caller != null && runnable != null) {
                        runnable.setData(p.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    // Only the operation name is logged; the exception itself reaches the UI
                    // through runnableException.
                    Tools.Log(TAG, "approvePurchaseEvent");
                    if (caller != null && runnableException != null) {
                        runnableException.setException(e);
                        caller.runOnUiThread(runnableException);
                    }
                } catch (NumberFormatException e) {
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    // rejectPurchaseEvent
    private synchronized ProviderData<Boolean> rejectPurchaseEvent(
            PurchaseEventApprovalRequest pear) throws ServerException,
            UserSessionNotValidException {
        // The same approval request type is used for rejection, and the backend answers with a
        // Boolean.
        return new ProviderData<Boolean>(PointOfSaleBackend.rejectPurchaseEvent(pear));
    }

    /**
     * Same delivery rules as approvePurchaseEvent, including the silent end on
     * NumberFormatException.
     */
    public void rejectPurchaseEvent(final AppCompatActivity caller,
                                    final DataRunnable<Boolean> runnable, final PurchaseEventApprovalRequest pear,
                                    final ExceptionRunnable<ServerException> runnableException) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(9);
                try {
                    // Runs under the instance lock, so it cannot overlap an approval or load on
                    // this instance.
                    ProviderData<Boolean> p = rejectPurchaseEvent(pear);
                    if (caller != null && runnable != null) {
                        runnable.setData(p.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    Tools.Log(TAG, "rejectPurchaseEvent");
                    if (caller != null && runnableException != null) {
                        runnableException.setException(e);
                        caller.runOnUiThread(runnableException);
                    }
                } catch (NumberFormatException e) {
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    // getPurchaseEventItemsForPayment
    private synchronized ProviderData<List<PurchaseEventItem>> getPurchaseEventItemsForPayment(String user_id, String purchase_event_id)
            throws ServerException, UserSessionNotValidException {
        // The user id is passed first, then the purchase event id, matching the backend's
        // parameter order.
        return new ProviderData<List<PurchaseEventItem>>(PointOfSaleBackend.getPurchaseEventItemsForPayment(user_id ,purchase_event_id));
    }

    /**
     * Only the event id comes from the caller; the user id is filled in on the worker thread.
     */
    public void getPurchaseEventItemsForPayment(final AppCompatActivity caller,
            final DataRunnable<List<PurchaseEventItem>> runnable, final String purchase_event_id,
            final ExceptionRunnable<ServerException> runnableException) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<List<PurchaseEventItem>> p =
                            getPurchaseEventItemsForPayment(Tools.getUserId(), purchase_event_id);
                    if (caller != null && runnable != null) {
                        runnable.setData(p.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    // The event id is included in the log message so the failing request can be
                    // identified.
                    Tools.Log(TAG, "getPurchaseEventItemsForPayment failed "+purchase_event_id);
                    if (caller != null && runnableException != null) {
                        runnableException.setException(e);
                        caller.runOnUiThread(runnableException);
                    }
                } catch (NumberFormatException e) {
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        // Started immediately; the caller gets no handle to the thread and cannot wait for or
        // cancel it.
        Thread thread = new Thread(r);
        thread.start();
    }
}
