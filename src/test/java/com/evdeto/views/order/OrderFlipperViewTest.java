/*
 * Drives the old main screen's order tab from start to finish with Robolectric against the
 * AppTestSupport server. The flow moves through the flipper's views by index: the menu, the item
 * (1), the overview (2) and the payment (3). Along the way the test checks the saved order, the
 * card's amounts and the status the card tab shows. The helpers row() and find() only search child
 * views that are laid out, which the @Config screen size affects. Each test sets branch br1's
 * hours through hoursOfTheBranch and keeps the old values, and branchHoursBack puts them back
 * after the test.
 */
package com.evdeto.views.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The old main screen's order footer tab: menu, item with size, option and remark, overview, payment from the card. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OrderFlipperViewTest {

    /**
     * Assigned by openTheLatte; the tests read its current view and its current view index.
     */
    private OrderFlipperView order;

    /** The server's hours of br1 before the test opened it around the clock. */
    private int[] hoursBefore;

    /**
     * Sets the hours of the branch the test orders from (br1), so that the order doesn't hang on the
     * clock, and answers the hours it had.
     */
    private static int[] hoursOfTheBranch(int opensAt, int closesAt) {
        // The branch data is read and changed under the server's lock, so the two hours are never
        // seen half written.
        synchronized (AppTestSupport.server()) {
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("branches")) {
                JsonObject branch = e.getAsJsonObject();
                if (branch.get("id").getAsString().equals("br1")) {
                    // The old hours are captured before they are overwritten, so that @After can
                    // restore them.
                    int[] before = {branch.get("opensAt").getAsInt(), branch.get("closesAt").getAsInt()};
                    branch.addProperty("opensAt", opensAt);
                    branch.addProperty("closesAt", closesAt);
                    return before;
                }
            }
        }
        // If the server has no br1, the test fails here instead of going on with the wrong hours.
        throw new AssertionError("no branch br1");
    }

    @After
    public void branchHoursBack() {
        // Only restores when a test changed the hours; hoursBefore stays null otherwise.
        if (hoursBefore != null) hoursOfTheBranch(hoursBefore[0], hoursBefore[1]);
    }

    @Test
    public void anItemWithSizeOptionAndRemarkIsPricedByTheServerAndPaidFromTheCard() throws Exception {
        // Opens br1 for hours 0 to 24, so the order does not depend on the time the test runs.
        hoursBefore = hoursOfTheBranch(0, 24);
        String userId = AppTestSupport.signUp("0581000011");
        MainActivity main = openTheLatte();

        // The item view's list of rows; the id is spelled "oredr" in the layout as well.
        ListView rows = order.getCurrentView().findViewById(R.id.oredr_item_main_lv);
        row(rows, "Size");
        pick("Large");
        row(rows, "Milk");
        pick("Oat milk");
        row(rows, "Remark");
        // Tapping the Remark row opened a dialog; its text field receives the remark.
        EditText remark = ShadowDialog.getLatestDialog().findViewById(R.id.order_remark_dialog_remarktext);
        remark.setText("Extra hot please");
        // The IME "done" action submits the remark. After settling, the remark shows as a row.
        remark.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.settle();
        assertNotNull(find(rows, "Extra hot please"));
        order.getCurrentView().findViewById(R.id.order_item_additem).performClick();
        // Lets the change to the overview view finish before its index is checked.
        step(1000);

        // overview: the branch chosen in the header saves the order on the server
        assertEquals(2, order.getCurrentViewIdx());
        Spinner branches = order.getCurrentView().findViewById(R.id.order_tab_header_branch_spinner);
        // The spinner gets a touch before its selection changes, as it would from a user. The
        // saved order is awaited only after both steps.
        branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        branches.setSelection(1);
        AppTestSupport.waitFor("the saved order", () -> order(userId) != null);
        JsonObject saved = order(userId);
        JsonObject line = saved.getAsJsonArray("orderItems").get(0).getAsJsonObject();
        assertEquals("Extra hot please", line.get("remark").getAsString());
        // The server's final price must be 4.8 + 0.6 = 5.4, within 0.001. The overview below shows
        // the same amount as "5.40".
        assertEquals(4.8 + 0.6, saved.get("finalPrice").getAsDouble(), 0.001);
        assertEquals("5.40", ((TextView) order.getCurrentView().findViewById(R.id.order_overview_approve_ll).findViewById(R.id.order_item_sum_sum)).getText().toString());

        // payment from a card holding enough: pickup is checked against the user's location
        synchronized (AppTestSupport.server()) {
            // Gives this user's card a loaded amount of 20.0, which covers the 5.40 order.
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("cardInstances")) {
                if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) e.getAsJsonObject().addProperty("loadedAmount", 20.0);
            }
        }
        // The first approve opens the choice dialog and "Pickup" is picked; approving again then
        // starts the pickup check.
        order.getCurrentView().findViewById(R.id.order_overview_approve).performClick();
        AppTestSupport.settle();
        pick("Pickup");
        order.getCurrentView().findViewById(R.id.order_overview_approve).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.799);
        here.setLongitude(-89.644);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A current GPS fix is fed to the location service. Per the test's own comment, the pickup
        // is checked against this location before the payment view opens.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The payment view is index 3, and its button must show the prepaid approval title.
        AppTestSupport.waitFor("the payment view", () -> order.getCurrentViewIdx() == 3
                && ((TextView) order.getCurrentView().findViewById(R.id.button_line2_tv_title)).getText().toString()
                        .equals(main.getString(R.string.order_approve_prepaid)));
        order.getCurrentView().findViewById(R.id.order_payment_approve).performClick();
        // Payment counts as done once the saved order carries a POS transaction id.
        AppTestSupport.waitFor("the payment", () -> order(userId).has("posTransactionId"));
        synchronized (AppTestSupport.server()) {
            // card() takes no lock of its own, so it is called inside this synchronized block. The
            // balance is loaded minus used: 20.0 - 5.4 = 14.6.
            assertEquals(20.0 - 5.4, card(userId).get("loadedAmount").getAsDouble() - card(userId).get("usedAmount").getAsDouble(), 0.001);
        }

        // the card tab lists the order with the status the server holds
        String orderId = order(userId).get("id").getAsString();
        seeOrderStatusOnCard(main, R.string.order_w_norification_sent);
        // The server's status is changed directly. The menu tab is opened so that
        // seeOrderStatusOnCard can return to the card tab and show the new status.
        AppTestSupport.server().setOrderStatus(orderId, 5); // ORDER_READY
        main.findViewById(R.id.footer_menu).performClick();
        seeOrderStatusOnCard(main, R.string.order_w_norification_ready);
    }

    @Test
    public void aPickupOrderFromAClosedBranchSaysSoAndTheScreenStaysUsable() throws Exception {
        // Sets br1's hours to 0 and 0, the closed branch the test name refers to.
        hoursBefore = hoursOfTheBranch(0, 0);
        String userId = AppTestSupport.signUp("0581000012");
        MainActivity main = openTheLatte();
        row(order.getCurrentView().findViewById(R.id.oredr_item_main_lv), "Milk");
        pick("Oat milk");
        order.getCurrentView().findViewById(R.id.order_item_additem).performClick();
        step(1000);
        Spinner branches = order.getCurrentView().findViewById(R.id.order_tab_header_branch_spinner);
        branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        branches.setSelection(1);
        AppTestSupport.waitFor("the saved order", () -> order(userId) != null);

        order.getCurrentView().findViewById(R.id.order_overview_approve).performClick();
        AppTestSupport.settle();
        pick("Pickup");
        order.getCurrentView().findViewById(R.id.order_overview_approve).performClick();
        AppTestSupport.settle();
        assertEquals(main.getString(R.string.order_branch_not_valid_close_content),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_content)).getText().toString());
        // The full-screen loading dialog must not be left showing, so the screen can still be used
        // after the message.
        assertEquals(false, FullScreenDialogLoading.getInstance(main, "").isShowing());
    }

    /** Starts the old main screen with location allowed and opens Caffe Latte on the order tab. */
    private MainActivity openTheLatte() throws Exception {
        // Location is granted up front, since the pickup flow reads the user's location.
        shadowOf(AppWrapper.getAppWrapper()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the card's sounds
        // setup() takes the activity through create, start and resume before the screen is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(AppWrapper.getAppWrapper(), MainActivity.class)).setup().get();
        AppTestSupport.settle(1000);
        main.findViewById(R.id.footer_menu).performClick();
        // After the menu footer is tapped, the stack's current view is the order flipper.
        order = (OrderFlipperView) ((StackFlipperView) main.findViewById(R.id.main_vsf)).getCurrentView();
        ExpandableListView menu = order.findViewById(R.id.ordermenu_main_elv);
        // The menu loads asynchronously; the test waits until it has at least one group.
        AppTestSupport.waitFor("the menu", () -> menu.getChildCount() > 0);

        menu.performItemClick(menu.getChildAt(0), 0, 0); // Hot Drinks
        // Lets the group expansion finish, so the items become laid-out children that find() can
        // reach.
        step(1000);
        View latte = find(menu, "Caffe Latte");
        // The click uses the item's adapter position, which is looked up from the view found by
        // its text.
        menu.performItemClick(latte, menu.getPositionForView(latte), 0);
        // Opening the item moves the flipper to index 1.
        AppTestSupport.waitFor("the item", () -> order.getCurrentViewIdx() == 1);
        return main;
    }

    /** Opens the card footer tab and waits for the one order it lists to show this status. */
    private static void seeOrderStatusOnCard(MainActivity main, int status) throws Exception {
        main.findViewById(R.id.footer_card).performClick();
        ListView orders = main.findViewById(R.id.full_card_order_list);
        // The status text also serves as the wait's description. The wait only passes when the
        // list is visible, holds exactly one order, and that row's title equals the status.
        AppTestSupport.waitFor(main.getString(status), () -> orders.getVisibility() == View.VISIBLE && orders.getCount() == 1
                && ((TextView) orders.getAdapter().getView(0, null, orders).findViewById(R.id.button_line2_tv_title)).getText().toString()
                        .equals(main.getString(status)));
    }

    /** Lets the views' own short delays (list expansion) pass. */
    private static void step(long millis) throws Exception {
        // Settles for the given time, advances the main looper by 500 ms so delayed posts run, and
        // settles again for the work those posts start.
        AppTestSupport.settle(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.settle();
    }

    private static View find(View v, String text) {
        // Searches depth first and returns the first TextView whose trimmed text equals text
        // exactly, or null when none does. A view that is not a ViewGroup ends the loop at once.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the item's row with this title. */
    private static void row(ListView rows, String title) throws Exception {
        // Only the rows currently laid out as children are searched. A match is turned into its
        // adapter position and item id for performItemClick; no match fails with an
        // AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), title) != null) {
                int position = rows.getPositionForView(rows.getChildAt(i));
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                AppTestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the entry in the open choice dialog, which closes it. */
    private static void pick(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.order_component_dialog_lv);
        // Builds each entry of the latest dialog's list from the adapter and clicks every entry
        // whose text matches, not only the first one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (find(v, text) != null) list.performItemClick(v, i, list.getAdapter().getItemId(i));
        }
        AppTestSupport.settle();
    }

    /**
     * Answers the user's first order, or null before one is saved; the waits use the null to tell
     * when the order exists.
     */
    private static JsonObject order(String userId) {
        synchronized (AppTestSupport.server()) {
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("orders")) {
                if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) return e.getAsJsonObject();
            }
            return null;
        }
    }

    /**
     * Takes no lock of its own; the caller must hold the server's lock, as the payment check does.
     */
    private static JsonObject card(String userId) {
        for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("cardInstances")) {
            if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }
}
