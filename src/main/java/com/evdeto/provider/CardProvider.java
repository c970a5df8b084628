/*
 * Runs charge-card, history, recall and gift-card requests against CardBackend on worker threads
 * and hands results back to the screen that asked. Each public method builds a Runnable and starts
 * a new Thread. That thread calls a private synchronized twin, which wraps the backend reply in a
 * ProviderData. On success the reply goes into the caller's DataRunnable. A ServerException goes
 * into its ExceptionRunnable, and either one is posted back with runOnUiThread. A
 * UserSessionNotValidException is passed to UserSessionNotValidException.Handle, and the error
 * runnable is not called.
 */
package com.evdeto.provider;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.GiftCardPurchaseEvent;
import com.evdeto.model.MarkRequestResponse;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.history.HistoryChargeItem;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

/**
 * One shared instance per process holds the last fetched history and charge-card instance, so
 * every screen sees the same cached values.
 */
public class CardProvider {
    private static String TAG = CardProvider.class.getSimpleName();
    /**
     * Created lazily by getInstance on first use and never reset afterwards.
     */
    static CardProvider instance = null;

    /**
     * Last history list fetched by loadHistory, replaced on every call. It stays null until the
     * first successful load.
     */
    ProviderData<ArrayList<HistoryChargeItem>> mHistory = null;
    /**
     * Last charge-card instance fetched by either getOpenChargeCardInstance overload.
     * requestRecall and verifyZoozPaymntForGiftCard fill it first when it is still null.
     */
    ProviderData<OpenChargeCardInstance> mChargeCardInstance = null;


    /**
     * Private so that getInstance is the only way to obtain the provider.
     */
    private CardProvider() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static CardProvider getInstance() {
        if (instance == null) {
            instance = new CardProvider();
        }
        return instance;
    }



    /**
     * Being synchronized on the singleton, this and every other private backend call run one at a
     * time. For example, a recall and a history load started together wait for each other.
     */
    private synchronized ProviderData<Boolean> requestRecall(String openChargeCardPaymetnID) throws ServerException, UserSessionNotValidException {
        // Fetches and caches the charge-card instance before the recall when none is held yet. If
        // that fetch throws, the exception propagates and the recall request is never sent.
        if (mChargeCardInstance == null) {
            getOpenChargeCardInstance();
        }
        // Sends the user id from Tools together with the given payment id. The Boolean reply is
        // wrapped as-is, null included.
        ProviderData<Boolean> sendRecall = new ProviderData<Boolean>(CardBackend.requestRecall(Tools.getUserId(), openChargeCardPaymetnID));
        return sendRecall;
    }

    /**
     * Returns immediately; the outcome arrives later through runnable or exceptionRunnable on the
     * UI thread of caller.
     */
    public void requestRecall(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final ExceptionRunnable<ServerException> exceptionRunnable, final String openChargeCardPaymetnID) {

        Runnable r = new Runnable() {
            public void run() {
                // Android priority 9 sits below the default of 0 and just above the background
                // level of 10, so network work yields to the UI thread.
                android.os.Process.setThreadPriority(9);
                try {
                    ProviderData<Boolean> ret = requestRecall(openChargeCardPaymetnID);
                    // Both runnable and caller are needed to deliver the result. If either is
                    // null, the reply is silently dropped.
                    if (runnable != null && caller != null) {
                        runnable.setData(ret.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    // The error is logged and printed, then forwarded only when both caller and
                    // exceptionRunnable exist.
                    Tools.Log(TAG, "requestRecall");
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    // Session failures go to the shared handler rather than the error runnable, so
                    // exceptionRunnable never sees them.
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        // A fresh thread per call; calls made in a row may start together but queue on the
        // synchronized twin.
        new Thread(r).start();

    }


    /**
     * Unlike requestRecall, this needs no cached charge-card instance; the instance id comes
     * straight from the caller.
     */
    private synchronized ProviderData<MarkRequestResponse> markRequestResponseCharge(String openChargeCardInstanceId, float amount, String branchId) throws ServerException, UserSessionNotValidException {
        // Passes null as the second backend argument, along with the amount and branch id.
        ProviderData<MarkRequestResponse> markRequestResponse = new ProviderData<MarkRequestResponse>(CardBackend.requestChargeOpenChargeCard(openChargeCardInstanceId, null, amount, branchId));
        return markRequestResponse;
    }


    /**
     * Same thread, priority and callback pattern as requestRecall, carrying a MarkRequestResponse
     * back to the UI.
     */
    public void markRequestResponseCharge(final AppCompatActivity caller, final DataRunnable<MarkRequestResponse> runnable, final ExceptionRunnable<ServerException> exceptionRunnable, final String openChargeCardInstanceId, final float amount, final String branchId) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    ProviderData<MarkRequestResponse> markRequestResponse = markRequestResponseCharge(openChargeCardInstanceId, amount, branchId);
                    if (runnable != null && caller != null) {
                        runnable.setData(markRequestResponse.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "markRequestResponseCharge");
                    if (caller != null && exceptionRunnable != null) {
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
     * Asks the backend for a new code in place of lastCode for the given card instance and branch.
     */
    private synchronized ProviderData<MarkRequestResponse> markRequestResponseRefresh(String chargeCardInstanceId, String lastCode, String branchId) throws ServerException, UserSessionNotValidException {
        // The backend takes lastCode first and the instance id second, the reverse of this
        // method's parameter order.
        ProviderData<MarkRequestResponse> markRequestResponse = new ProviderData<MarkRequestResponse>(CardBackend.requestRefreshChargeCardCode(lastCode, chargeCardInstanceId, branchId));
        return markRequestResponse;
    }

    /**
     * Delivers the refreshed MarkRequestResponse through runnable on the UI thread, or the
     * ServerException through exceptionRunnable.
     */
    public void markRequestResponseRefresh(final AppCompatActivity caller, final DataRunnable<MarkRequestResponse> runnable, final ExceptionRunnable<ServerException> exceptionRunnable, final String chargeCardInstanceId, final String lastCode, final String branchId) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    ProviderData<MarkRequestResponse> markRequestResponse = markRequestResponseRefresh(chargeCardInstanceId, lastCode, branchId);
                    if (runnable != null && caller != null) {
                        runnable.setData(markRequestResponse.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "markRequestResponseRefresh");
                    if (caller != null && exceptionRunnable != null) {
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
     * Replaces mHistory with a fresh list for the current user and business. Because it runs under
     * the instance lock, readers on other threads see either the old or the new wrapper.
     */
    private synchronized ProviderData<ArrayList<HistoryChargeItem>> loadHistory() throws ServerException, UserSessionNotValidException {
        mHistory = new ProviderData<ArrayList<HistoryChargeItem>>(CardBackend.getHistoryItemsForUserByBusiness(Tools.getUserId(), Tools.getBusinessId()));
        return mHistory;
    }

    /**
     * The list handed to runnable is the same one now cached in mHistory, so changes the UI makes
     * to it also change the cache.
     */
    public void loadHistory(final AppCompatActivity caller, final DataRunnable<ArrayList<HistoryChargeItem>> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    // If the backend call throws, mHistory keeps its previous value because the
                    // assignment never happens.
                    ProviderData<ArrayList<HistoryChargeItem>> history = loadHistory();
                    if (runnable != null && caller != null) {
                        runnable.setData(history.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadHistory");
                    if (caller != null && exceptionRunnable != null) {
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
     * Reads the user id from the stored preference under pref_user_id instead of Tools.getUserId,
     * and uses the business id from Tools.
     */
    private synchronized ProviderData<OpenChargeCardInstance> getOpenChargeCardInstance() throws ServerException, UserSessionNotValidException {
        mChargeCardInstance = new ProviderData<OpenChargeCardInstance>(CardBackend.getOpenChargeCardInstanceByUserID(AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_user_id), Tools.getBusinessId()));
        return mChargeCardInstance;
    }

    /**
     * Same lookup as the overload without arguments, but for the given business. The cache is
     * overwritten either way, so it holds whichever business was asked for last.
     */
    private synchronized ProviderData<OpenChargeCardInstance> getOpenChargeCardInstance(String businessId) throws ServerException, UserSessionNotValidException {
        mChargeCardInstance = new ProviderData<OpenChargeCardInstance>(CardBackend.getOpenChargeCardInstanceByUserID(AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_user_id), businessId));
        return mChargeCardInstance;
    }

    /**
     * Asynchronous form for a chosen business. Unlike the calls above, the ServerException is not
     * passed to Tools.Log before it is forwarded.
     */
    public void getOpenChargeCardInstance(final String businessId, final AppCompatActivity caller, final DataRunnable<OpenChargeCardInstance> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    Tools.Log(TAG, "getOpenChargeCardInstance");
                    // Caches the fetched instance in mChargeCardInstance as a side effect, which
                    // later recalls and gift-card checks reuse.
                    ProviderData<OpenChargeCardInstance> cardInsatnce = getOpenChargeCardInstance(businessId);
                    if (runnable != null && caller != null) {
                        runnable.setData(cardInsatnce.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (exceptionRunnable != null && caller != null) {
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
     * Asynchronous form for the current business from Tools; it runs the same callback rules as
     * the overload above.
     */
    public void getOpenChargeCardInstance(final AppCompatActivity caller, final DataRunnable<OpenChargeCardInstance> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    Tools.Log(TAG, "getOpenChargeCardInstance");
                    ProviderData<OpenChargeCardInstance> cardInsatnce = getOpenChargeCardInstance();
                    if (runnable != null && caller != null) {
                        runnable.setData(cardInsatnce.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (exceptionRunnable != null && caller != null) {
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
     * Asks the backend whether the given card instance can be loaded now. The CanLoadReply is
     * passed on without inspection.
     */
    private synchronized ProviderData<CanLoadReply> canLoadChargeCard(String chargeCardInstanceId) throws ServerException, UserSessionNotValidException {
        ProviderData<CanLoadReply> clr = new ProviderData<CanLoadReply>(
                CardBackend.canLoadChargeCard(chargeCardInstanceId));
        return clr;
    }

    /**
     * Delivers the CanLoadReply on the UI thread. As with the other methods, nothing is delivered
     * when runnable or caller is null.
     */
    public void canLoadChargeCard(final AppCompatActivity caller, final DataRunnable<CanLoadReply> runnable, final ExceptionRunnable<ServerException> exceptionRunnable, final String chargeCardInstanceId) {

        Runnable r = new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(9);
                try {
                    Tools.Log(TAG, "canLoadChargeCard");
                    ProviderData<CanLoadReply> cardInsatnce = canLoadChargeCard(chargeCardInstanceId);
                    if (runnable != null && caller != null) {
                        runnable.setData(cardInsatnce.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (exceptionRunnable != null && caller != null) {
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
     * Sends the purchase event to CreateGiftCard and wraps the String it returns.
     */
    private synchronized ProviderData<String> createGiftPurchaseEvent(GiftCardPurchaseEvent gifCardPurchaseEvent) throws ServerException, UserSessionNotValidException {
        ProviderData<String> gcpe = new ProviderData<String>(CardBackend.CreateGiftCard(gifCardPurchaseEvent));
        return gcpe;
    }

    /**
     * Delivers the String returned for the new gift card, or the ServerException, back on the UI
     * thread of caller.
     */
    public void createGiftPurchaseEvent(final AppCompatActivity caller, final DataRunnable<String> runnable, final ExceptionRunnable<ServerException> exceptionRunnable, final GiftCardPurchaseEvent giftCardPurchaseEvent) {

        Runnable r = new Runnable() {
            // No priority change here, so this worker keeps the priority it was created with.
            public void run() {
                try {
                    Tools.Log(TAG, "createGiftPurchaseEvent");
                    ProviderData<String> res = createGiftPurchaseEvent(giftCardPurchaseEvent);
                    if (runnable != null && caller != null) {
                        runnable.setData(res.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (exceptionRunnable != null && caller != null) {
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
     * Resources.NotFoundException is declared because a missing boolean resource makes getBoolean
     * throw.
     */
    private synchronized ProviderData<Boolean> verifyZoozPaymntForGiftCard(String transId, String giftCardId) throws Resources.NotFoundException, ServerException, UserSessionNotValidException {
        // As in requestRecall, fills the cached charge-card instance first when it is null; a
        // failure there aborts the verification.
        if (mChargeCardInstance == null) {
            getOpenChargeCardInstance();
        }
        // The third argument is the RealZooz boolean resource, so its value comes from app
        // resources rather than from the caller.
        ProviderData<Boolean> verifyZoozPayment = new ProviderData<Boolean>(CardBackend.verifyChargeGiftCard(transId, giftCardId, AppWrapper.getAppWrapper().getResources().getBoolean(R.bool.RealZooz)));
        return verifyZoozPayment;
    }

    /**
     * Without a caller, the result or error runnable runs on a new thread instead of the UI thread.
     */
    public void verifyZoozPaymntForGiftCard(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final String transId, final String giftCardId, final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {
            public void run() {
                try {
                    ProviderData<Boolean> ret = verifyZoozPaymntForGiftCard(transId, giftCardId);
                    // Only runnable is required here. A null caller changes where it runs instead
                    // of dropping the result.
                    if (runnable != null) {
                        runnable.setData(ret.getData());

                        if (caller != null) {
                            caller.runOnUiThread(runnable);
                        } else {
                            // With no activity to post to, the result runs on yet another new
                            // thread, so UI code inside it must not assume the main thread.
                            new Thread(runnable).start();
                        }
                    }

                } catch (Resources.NotFoundException e) {
                    // A missing resource is only logged. Neither runnable nor exceptionRunnable is
                    // called, so the caller gets no reply at all.
                    Tools.Log(e);
                } catch (ServerException e) {
                    Tools.Log(TAG, "verifyZoozPaymntForGiftCard");
                    Tools.Log(e);
                    // The error reaches exceptionRunnable even without a caller, running it on a
                    // new thread in that case, just as results do.
                    if (exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        if (caller != null) {
                            caller.runOnUiThread(exceptionRunnable);
                        } else {
                            new Thread(exceptionRunnable).start();
                        }

                    }
                } catch (UserSessionNotValidException e) {
                    // Handle receives caller even when it is null, since this method allows a null
                    // caller.
                    UserSessionNotValidException.Handle(caller);
                }

            }

        };
        // The worker keeps the priority it inherits, like createGiftPurchaseEvent, and queues
        // behind other provider calls on the instance lock.
        new Thread(r).start();

    }

}
