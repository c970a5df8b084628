/*
 * Tests the old main screen's point-of-sale view against the AppTestSupport server. A purchase
 * event created on the server is either found by the screen's polling or named by the
 * "purchaseEventId" extra. It is shown on the POS tab with the amount after coupons, and then
 * approved, rejected, cancelled by the till, or turned into a card load. The public static helpers
 * (userWithCredit, find, number, text) read the server's JSON under its lock. start() builds the
 * activity, and page() answers the POS view only while that tab is displayed, so amount() answers
 * "" at any other time.
 */
package com.evdeto.views.pos;

import static com.evdeto.whitelabel.AppTestSupport.server;
import static com.evdeto.whitelabel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GiftCardActivity;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The old main screen's till purchase approval (PointOfSaleFlipperView): found by its polling or named by a notification. */
@RunWith(AppRunner.class)
public class PosFlowTest {

    /** Signs a user up and puts credit on the card the server opens for them. */
    public static String userWithCredit(String phone, double credit) throws Exception {
        String userId = AppTestSupport.signUp(phone);
        // Asks the backend for the user's open charge card, so the server has a card instance
        // before find looks it up.
        CardBackend.getOpenChargeCardInstanceByUserID(userId, Tools.getBusinessId());
        synchronized (server()) {
            // Sets the card's loaded amount; the tests count the remaining balance as this credit
            // minus usedAmount.
            find("cardInstances", "userId", userId).addProperty("loadedAmount", credit);
            for (JsonElement e : server().data().getAsJsonArray("couponInstances")) { // amounts that don't hang on the clock
                JsonObject ci = e.getAsJsonObject();
                if (userId.equals(field(ci, "userId")) && "cp-happyhour".equals(field(ci, "couponId"))) ci.addProperty("isRedeemed", true);
            }
        }
        return userId;
    }

    /**
     * Answers the first row of the table whose field, read as a string, equals value, or null when
     * no row matches. Java locks are reentrant, so callers that already hold the server's lock can
     * call this safely.
     */
    public static JsonObject find(String table, String key, String value) {
        synchronized (server()) {
            for (JsonElement e : server().data().getAsJsonArray(table)) {
                if (value.equals(field(e.getAsJsonObject(), key))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String field(JsonObject o, String key) {
        // A key that is missing or holds JSON null gives null, so rows without the key never
        // match. Numbers come back in their string form.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * Reads a numeric field from the first matching row; statuses are compared as doubles as well.
     */
    public static double number(String table, String key, String value, String field) {
        synchronized (server()) {
            return find(table, key, value).get(field).getAsDouble();
        }
    }

    public static String text(View in, int id) {
        // Answers "" when the container is null or lacks the id, so a wait can compare strings
        // before the page exists.
        View v = in == null ? null : in.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private MainActivity main;
    private StackFlipperView stack;
    private PointOfSaleFlipperView pos;

    private void start(Intent intent) throws Exception {
        // the card view plays a sound when the balance it shows changes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps the intent's extras and only sets its class to MainActivity.
        main = Robolectric.buildActivity(MainActivity.class, intent.setClass(AppWrapper.getAppWrapper(), MainActivity.class)).setup().get();
        stack = main.findViewById(R.id.main_vsf);
        // Takes the POS flipper from the stack by the POS tab's index.
        pos = (PointOfSaleFlipperView) stack.getChildAt(MainActivityTabs.POS_TAB.getValue());
    }

    private View page() {
        return stack.getDisplayedChild() == MainActivityTabs.POS_TAB.getValue() ? pos.getCurrentView() : null;
    }

    private String amount() {
        // Stays "" until the POS page and its card view exist; the waits poll on this value.
        View card = page() == null ? null : page().findViewById(R.id.pos_main_card);
        return text(card, R.id.card_tv_amount);
    }

    @Test
    public void aTillPurchaseShowsAndIsApprovedWithTheChosenCouponBatch() throws Exception {
        String userId = userWithCredit("0514000011", 20);
        String event = server().createPurchaseEvent(userId, "br1", 8.0);
        // The intent has no extras, so the screen must find the purchase by polling.
        start(new Intent());
        // the welcome coupons: batch 0 = brownie 3.50 + espresso 2.50, then each alone
        waitFor("the purchase with both coupons", () -> amount().equals("2.00"));
        // The 2.00 to pay is within the 20 of credit, so the button offers approval.
        assertEquals(main.getString(R.string.pos_approve_title), text(page(), R.id.button_line2_tv_title));
        ViewGroup cells = page().findViewById(R.id.coupons_batch_container);
        assertEquals(2, cells.getChildCount());
        cells.getChildAt(1).performClick(); // drop the espresso: the brownie alone
        // Without the espresso, 8.00 - 3.50 = 4.50.
        assertEquals("4.50", amount());

        page().findViewById(R.id.pos_main_button_ok).performClick();
        waitFor("the thanks view", () -> text(page(), R.id.card_thanks_thanks).equals(main.getString(R.string.pos_thanks)));
        // After approval the purchase status is 1, and the discount of 3.5 is the brownie alone.
        assertEquals(1, number("purchaseEvents", "id", event, "status"), 0);
        assertEquals(3.5, number("purchaseEvents", "id", event, "discountAmount"), 0.001);
        // 20 - 4.50 = 15.50 is left on the card.
        assertEquals(15.5, 20 - number("cardInstances", "userId", userId, "usedAmount"), 0.001);
        synchronized (server()) {
            for (JsonElement e : server().data().getAsJsonArray("couponInstances")) {
                JsonObject ci = e.getAsJsonObject();
                // Among this user's coupons other than happy hour, only the cp-flash instance is
                // expected to be redeemed.
                if (userId.equals(field(ci, "userId")) && !ci.get("couponId").getAsString().equals("cp-happyhour")) {
                    assertEquals(ci.get("couponId").getAsString().equals("cp-flash"), ci.get("isRedeemed").getAsBoolean());
                }
            }
        }

        page().findViewById(R.id.viral_flow_icons_gift).performClick();
        assertEquals(GiftCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        page().findViewById(R.id.viral_flow_icons_email).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // The thanks view's button returns the stack to the card tab.
        page().findViewById(R.id.pos_thanks_button_gotocard).performClick();
        AppTestSupport.settle();
        assertEquals(MainActivityTabs.CARD_TAB.getValue(), stack.getDisplayedChild());
    }

    @Test
    public void aNotifiedPurchaseIsRejectedOnTheServerAndATillCancelClosesTheNextOne() throws Exception {
        String userId = userWithCredit("0514000012", 20);
        String first = server().createPurchaseEvent(userId, "br1", 5.0);
        String notified = server().createPurchaseEvent(userId, "br2", 6.0);
        // The extra names the second purchase, so it is shown first even though the first was
        // created earlier.
        start(new Intent().putExtra("purchaseEventId", notified)); // as a purchase notification opens it
        waitFor("the notified purchase", () -> amount().equals("0.00")); // 6.00 less both coupons
        page().findViewById(R.id.pos_main_button_cancel).performClick();
        // Cancelling a shown purchase sets its status to 2 on the server.
        waitFor("the rejection", () -> number("purchaseEvents", "id", notified, "status") == 2);
        // back on the card tab, the polling finds the other pending purchase: 5.00 less the brownie
        waitFor("the other purchase", () -> amount().equals("1.50"));

        synchronized (server()) {
            // The status is changed directly on the server, under its lock, to act as the till's
            // cancellation.
            find("purchaseEvents", "id", first).addProperty("status", 3); // the till cancels it
        }
        // Advances the looper by the cancel-check interval from resources, so the view notices the
        // status change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.time_to_refrech_cancel_pe_ms)));
        waitFor("the view to close", () -> stack.getDisplayedChild() == MainActivityTabs.CARD_TAB.getValue());
        assertEquals(main.getString(R.string.cancel_by_pos_title), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title_tv));
        assertEquals(3, number("purchaseEvents", "id", first, "status"), 0);
        // Neither purchase took anything from the card.
        assertEquals(0, number("cardInstances", "userId", userId, "usedAmount"), 0);
    }

    @Test
    public void aPurchaseAboveTheBalanceLeadsToTheCardLoad() throws Exception {
        String userId = userWithCredit("0514000013", 20);
        String event = server().createPurchaseEvent(userId, "br1", 80.0);
        start(new Intent());
        // 80.00 less both coupons, 3.50 + 2.50, gives 74.00.
        waitFor("the purchase", () -> amount().equals("74.00"));
        // 74.00 is more than the 20 of credit, so the button offers a card load instead of
        // approval.
        assertEquals(main.getString(R.string.load_title), text(page(), R.id.button_line2_tv_title));
        page().findViewById(R.id.pos_main_button_ok).performClick();
        waitFor("the card load", () -> pos.getCurrentViewIdx() == 1 && page().findViewById(R.id.fragment_card_creditcard_dialog) != null);
        assertTrue(pos.getViews().get(1) instanceof CreditCardView);
        // Opening the card load leaves the purchase at status 0 and the card unused, and the
        // activity keeps running.
        assertEquals(0, number("purchaseEvents", "id", event, "status"), 0);
        assertEquals(0, number("cardInstances", "userId", userId, "usedAmount"), 0);
        assertFalse(main.isFinishing());
    }
}
