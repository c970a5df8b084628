package com.evdeto.views.card;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.whitelabel.AppTestSupport;
import com.google.gson.JsonObject;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps shared by the prepaid card tests of both generations. */
public final class CardTestSupport {
    private CardTestSupport() {}

    /** The user's card on the server (the server opens it on the first load), with loaded minus used as balance. */
    public static JsonObject setBalance(String userId, double loaded, double used) throws Exception {
        String id = CardBackend.getOpenChargeCardInstanceByUserID(userId, Tools.getBusinessId()).getId();
        synchronized (AppTestSupport.server()) {
            JsonObject card = card(id);
            card.addProperty("loadedAmount", loaded);
            card.addProperty("usedAmount", used);
            return card;
        }
    }

    /** An order of the user's on the server, in the given OrderStatus, made now. */
    public static void addOrder(String orderId, String userId, int status) {
        synchronized (AppTestSupport.server()) {
            JsonObject order = new JsonObject();
            order.addProperty("id", orderId);
            order.addProperty("userId", userId);
            order.addProperty("status", status);
            order.addProperty("creationDate", System.currentTimeMillis());
            if (!AppTestSupport.server().data().has("orders")) AppTestSupport.server().data().add("orders", new com.google.gson.JsonArray());
            AppTestSupport.server().data().getAsJsonArray("orders").add(order);
        }
    }

    /** The server's record of what the user's chosen payment method is guarded by, or null. */
    public static JsonObject tokenHash(String userId) {
        JsonObject found = null;
        synchronized (AppTestSupport.server()) {
            for (com.google.gson.JsonElement e : AppTestSupport.server().data().getAsJsonArray("tokenHashes")) {
                if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) found = e.getAsJsonObject().deepCopy();
            }
        }
        return found;
    }

    public static JsonObject card(String cardId) {
        for (com.google.gson.JsonElement e : AppTestSupport.server().data().getAsJsonArray("cardInstances")) {
            if (cardId.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The payment the app opened with the server for this card (the last one), or null. */
    public static JsonObject openPayment(String cardId) {
        JsonObject found = null;
        synchronized (AppTestSupport.server()) {
            for (com.google.gson.JsonElement e : AppTestSupport.server().data().getAsJsonArray("openPayments")) {
                if (cardId.equals(e.getAsJsonObject().get("chargeCardInstanceId").getAsString())) found = e.getAsJsonObject().deepCopy();
            }
        }
        return found;
    }

    /** The showing dialog of this class, or null. */
    public static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) found = type.cast(d);
        }
        return found;
    }

    /**
     * Like AppTestSupport.waitFor, but runs the main looper a bounded number of tasks at a time: the
     * code screen's cup animation posts itself with no delay until it is first drawn, so the looper
     * is never idle while it runs.
     */
    public static void pumpUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            for (int i = 0; i < 300 && !looper.isIdle(); i++) looper.runOneTask();
            Thread.sleep(25);
        }
    }
}
