/*
 * Runs the till approval screen end to end. Each test gives a new user credit of 20 and creates a
 * purchase event on the server. It then opens the app the way a purchase notification does and
 * acts on the approval screen. Finally it checks the event's status and the card's used amount in
 * the server's data.
 */
package com.evdeto.views.tabs.fragments.pos;

import static com.evdeto.views.pos.PosFlowTest.number;
import static com.evdeto.views.pos.PosFlowTest.text;
import static com.evdeto.views.pos.PosFlowTest.userWithCredit;
import static com.evdeto.whitelabel.AppTestSupport.server;
import static com.evdeto.whitelabel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import com.evdeto.AppRunner;
import com.evdeto.sahut.MainActivity;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.PointOfSaleActivity;
import com.evdeto.whitelabel.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The tabs design's till purchase approval, opened from a purchase notification. */
@RunWith(AppRunner.class)
public class PosFragmentTest {

    /** The app opened from a purchase notification: launcher, home, then the approval. */
    private static Activity openFromNotification(String event) throws Exception {
        // The launcher receives these two extras. Robolectric starts no activities itself, so each
        // step builds the next activity from the intent its shadow recorded.
        Intent notification = new Intent().putExtra("fromNotification", true).putExtra("purchaseEventId", event);
        Activity launcher = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        // The launcher may start home only after background work, so this polls with peek, which
        // leaves the intent in place for getNextStartedActivity below.
        waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Lets home's startup work run so that it has started the approval intent before the
        // intent is read.
        AppTestSupport.settle();
        Intent approval = shadowOf(home).getNextStartedActivity();
        // Fails here if home opened some other screen instead of the approval.
        assertEquals(PointOfSaleActivity.class.getName(), approval.getComponent().getClassName());
        return Robolectric.buildActivity(PointOfSaleActivity.class, approval).setup().get();
    }

    /**
     * The fragment's views are looked up under the activity's content view.
     */
    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void aNotifiedPurchaseIsApprovedWithTheCouponBatch() throws Exception {
        String userId = userWithCredit("0514000021", 20);
        String event = server().createPurchaseEvent(userId, "br1", 8.0);
        Activity pos = openFromNotification(event);
        // The amount arrives from the server, so this waits. An 8.0 purchase is expected to show
        // "2.00".
        waitFor("the purchase with its coupons", () -> text(root(pos), R.id.fragment_pos_tab_amount_tv_text).equals("2.00"));
        assertEquals(pos.getString(R.string.approve), text(root(pos), R.id.fragment_pos_tab_accept_button_text));
        root(pos).findViewById(R.id.fragment_pos_tab_button).performClick();
        waitFor("the approval", pos::isFinishing);
        // A delta of 0 makes this an exact check: the event's status must be 1 after the approval.
        assertEquals(1, number("purchaseEvents", "id", event, "status"), 0);
        // 20 minus usedAmount must be 18, so the card's usedAmount must be 2, which matches the
        // "2.00" shown.
        assertEquals(18, 20 - number("cardInstances", "userId", userId, "usedAmount"), 0.001);
    }

    @Test
    public void aPurchaseAboveTheBalanceOffersTheLoadAndARejectIsKeptOnTheServer() throws Exception {
        String userId = userWithCredit("0514000022", 20);
        String event = server().createPurchaseEvent(userId, "br1", 50.0);
        Activity pos = openFromNotification(event);
        // A 50.0 purchase shows "44.00", and the button offers the load (load_title) instead of
        // approve.
        waitFor("the purchase", () -> text(root(pos), R.id.fragment_pos_tab_amount_tv_text).equals("44.00"));
        assertEquals(pos.getString(R.string.load_title), text(root(pos), R.id.fragment_pos_tab_accept_button_text));
        root(pos).findViewById(R.id.fragment_pos_tab_button).performClick();
        AppTestSupport.settle();
        // The shown-dialogs list can hold other dialogs, so this filters by type; it yields null
        // when no card dialog is shown.
        Dialog load = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CreditCardDialog).findFirst().orElse(null);
        assertTrue(load != null && load.isShowing());
        load.findViewById(R.id.card_creditcard_cancel).performClick(); // back from the load: the purchase again
        waitFor("the purchase again", () -> !load.isShowing()
                && text(root(pos), R.id.fragment_pos_tab_accept_button_text).equals(pos.getString(R.string.load_title)));
        // Cancelling the load must not close the approval screen.
        assertFalse(pos.isFinishing());

        root(pos).findViewById(R.id.fragment_pos_tab_reject).performClick();
        waitFor("the rejection", pos::isFinishing);
        // Rejecting gives status 2, and usedAmount stays exactly 0, so nothing was charged.
        assertEquals(2, number("purchaseEvents", "id", event, "status"), 0);
        assertEquals(0, number("cardInstances", "userId", userId, "usedAmount"), 0);
    }
}
