/*
 * Robolectric tests of the old card footer tab on the whitelabel main screen, run against the
 * server returned by AppTestSupport.server(). Each test signs up a new user, seeds that user's
 * card balance on the server through CardTestSupport, builds MainActivity, and waits until the
 * card step shows that balance. Helpers read the flipper's current step and its text views, type
 * an amount and press pay, and read this card's charge codes from the server. Only the order test
 * sets orderToShow, and tearDown takes that id back out of the app-wide list so later tests do not
 * see it.
 */
package com.evdeto.views.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.evdeto.AppRunner;
import com.evdeto.dialog.WLDialog;
import com.evdeto.model.Branch;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The old card footer tab (CardFlipperView on whitelabel.MainActivity): paying at the till with a code, loading. */
@RunWith(AppRunner.class)
public class CardFlowTest {
    private MainActivity main;
    /**
     * First child of the main stack; its current view is the step under test.
     */
    private CardFlipperView card;
    /**
     * Id of the user's card instance on the server, used to pick out this card's codes, payments
     * and record.
     */
    private String cardId;

    /**
     * Non-null only after the order test has registered an order id with the app.
     */
    private String orderToShow;

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
        if (orderToShow != null) AppWrapper.getAppWrapper().removeOrderIdToShowStatus(orderToShow);
    }

    /** The (new) user, whose card holds the balance, on the old main screen as the verification step starts it. */
    private void open(String userId, double balance) throws Exception {
        // Seeds loaded = balance and used = 0, so the balance the screen shows should equal
        // balance; e.g. 32.5 should show as "32.50".
        cardId = CardTestSupport.setBalance(userId, balance, 0).get("id").getAsString();
        // setup() drives the activity through create, start and resume, so its first requests to
        // the server go out here.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(AppWrapper.getAppWrapper(), MainActivity.class)).setup().get();
        // Relies on the card tab being child 0 of main_vsf.
        card = (CardFlipperView) ((StackFlipperView) main.findViewById(R.id.main_vsf)).getChildAt(0);
        // The expected text is formatted in the default locale; the wait ends only when the card
        // step is current and the server's balance has been drawn.
        AppTestSupport.waitFor("the balance", () -> step() instanceof CardView && balance().equals(String.format("%.2f", balance)));
    }

    private BaseView<?> step() {
        // Null while the flipper holds no steps, otherwise the step at the current index, which
        // the tests check by its class.
        return card.getViews().isEmpty() ? null : card.getViews().get(card.getCurrentViewIdx());
    }

    private String balance() {
        // The amount sits inside an animation flipper, so the text is taken from whichever of its
        // children is shown.
        ViewFlipper flipper = card.getCurrentView().findViewById(R.id.card_animation_vf);
        return ((TextView) flipper.getCurrentView().findViewById(R.id.card_tv_amount)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) card.getCurrentView().findViewById(id)).getText().toString();
    }

    private Dialog payAmount(String amount) throws Exception {
        ((EditText) card.getCurrentView().findViewById(R.id.card_et_tv_amount)).setText(amount);
        // settle runs the pending work so that any dialog the click opens exists before it is
        // looked up.
        card.getCurrentView().findViewById(R.id.pay_button).performClick();
        AppTestSupport.settle();
        // The latest dialog created may already be dismissed, so callers check isShowing where
        // that matters.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title_content)).getText().toString();
    }

    private List<JsonObject> codes() {
        List<JsonObject> out = new ArrayList<>();
        // Reads under the server's monitor, like the other helpers, and deep-copies each match so
        // the returned objects stay fixed after the lock is released.
        synchronized (AppTestSupport.server()) {
            JsonElement all = AppTestSupport.server().data().get("chargeCodes");
            // A missing chargeCodes entry counts as no codes rather than failing on null.
            for (JsonElement e : all == null ? new com.google.gson.JsonArray() : all.getAsJsonArray()) {
                if (cardId.equals(e.getAsJsonObject().get("cardInstanceId").getAsString())) out.add(e.getAsJsonObject().deepCopy());
            }
        }
        return out;
    }

    private JsonObject activeCode() {
        // The first active code in server order, or null when none is active.
        for (JsonObject c : codes()) if (c.get("active").getAsBoolean()) return c;
        return null;
    }

    @Test
    public void theCardShowsTheServersBalanceAndTheOrdersWaitingToBeShown() throws Exception {
        String userId = AppTestSupport.signUp("0510100004");
        orderToShow = "o-oldcard-" + userId;
        // The order is on the server and registered with the app before the screen opens, so the
        // first load lists it.
        CardTestSupport.addOrder(orderToShow, userId, 5); // the branch has made it ready
        AppWrapper.getAppWrapper().addOrderIdToShowStatus(orderToShow);
        open(userId, 32.5);
        ListView orders = card.getCurrentView().findViewById(R.id.full_card_order_list);
        AppTestSupport.waitFor("the order", () -> orders.getVisibility() == View.VISIBLE && orders.getCount() == 1);
        View row = orders.getAdapter().getView(0, null, orders);
        // The expected first line depends on the UseOrderApprovalNotification flag of the built
        // configuration.
        assertEquals(main.getString(main.getResources().getBoolean(R.bool.UseOrderApprovalNotification)
                ? R.string.order_w_norification_ready : R.string.order_wo_norification_ready),
                ((com.evdeto.design.ButtonWText) row.findViewById(R.id.full_card_order)).getFirstLine().getText().toString());
        // Clicking the row takes the order out of the app's list of orders to show.
        orders.performItemClick(row, 0, 0);
        assertFalse(AppWrapper.getAppWrapper().getOrderdIdToShowStatus().contains(orderToShow));
    }

    @Test
    public void payingAnAmountAtAChosenBranchShowsTheServersCodeAndItsRefresh() throws Exception {
        open(AppTestSupport.signUp("0510100001"), 40);
        card.getCurrentView().findViewById(R.id.full_card_use_credit).performClick();
        AppTestSupport.settle();
        assertTrue(step() instanceof AmountView);
        // The confirm text shows 12.5 to two places; the right button confirms and the flow moves
        // on to choosing a branch.
        Dialog confirm = payAmount("12.5");
        assertEquals("Pay 12.50 $ with your card?", message(confirm));
        confirm.findViewById(R.id.dialog_button_right_bg_ll).performClick();
        AppTestSupport.waitFor("the branches", () -> step() instanceof BranchesView
                && ((ListView) card.getCurrentView().findViewById(R.id.branch_chooser_lv)).getCount() == 3);

        ListView branches = card.getCurrentView().findViewById(R.id.branch_chooser_lv);
        // Finds the branch by name, so the order of the server's branches does not matter.
        int riverside = 0;
        while (!((Branch) branches.getItemAtPosition(riverside)).getName().equals("Sahut Riverside")) riverside++;
        branches.performItemClick(branches.getAdapter().getView(riverside, null, branches), riverside, riverside);
        // pumpUntil instead of waitFor because the code screen keeps the looper busy; the code
        // text stays empty until the server answers.
        CardTestSupport.pumpUntil("the code", 10000, () -> step() instanceof CodeView && !text(R.id.card_tv_amount).isEmpty());
        // The shown code must be the server's active one, issued for br2 at the typed amount.
        JsonObject issued = activeCode();
        assertEquals(issued.get("code").getAsString(), text(R.id.card_tv_amount));
        assertEquals("br2", issued.get("branchId").getAsString());
        assertEquals(12.5, issued.get("amount").getAsDouble(), 0.001);
        assertEquals("12.50", text(R.id.charge_amount_amount));

        // the code is renewed every time_to_refresh_code_ms, and the old one stops working
        String first = issued.get("code").getAsString();
        // The timeout is the refresh period plus 10 seconds, so waiting for the first renewal
        // cannot end early.
        CardTestSupport.pumpUntil("a new code", main.getResources().getInteger(R.integer.time_to_refresh_code_ms) + 10000,
                () -> !text(R.id.card_tv_amount).equals(first));
        // After one renewal the card has two codes on the server, and the new one is the active
        // one.
        assertEquals(activeCode().get("code").getAsString(), text(R.id.card_tv_amount));
        assertEquals(2, codes().size());

        // The code button leads back to the card step.
        card.getCurrentView().findViewById(R.id.code_button).performClick();
        AppTestSupport.waitFor("the card", () -> step() instanceof CardView);
    }

    @Test
    public void amountsAboveTheBalanceOrUnderTheMinimumAreRefused() throws Exception {
        open(AppTestSupport.signUp("0510100002"), 40);
        card.getCurrentView().findViewById(R.id.full_card_use_credit).performClick();
        AppTestSupport.settle();

        // 50 is above the balance of 40, so the error dialog shows; its right button closes it.
        Dialog refused = payAmount("50");
        assertEquals(main.getString(R.string.error_amount_gt_amount_left), message(refused));
        refused.findViewById(R.id.dialog_button_right_bg_ll).performClick();
        assertFalse(refused.isShowing());
        assertFalse(payAmount("").isShowing()); // a cleared field charges nothing
        // 3 is under the minimum that the message names.
        assertEquals("The amount is too low. The minimum is 5.00 $", message(payAmount("3")));
        // None of the refused amounts left the amount step or created a code on the server.
        assertTrue(step() instanceof AmountView);
        assertTrue(codes().isEmpty());
    }

    @Test
    public void loadingFromTheCardReachesThePaymentServiceAndShowsTheUnpaidAnswer() throws Exception {
        open(AppTestSupport.signUp("0510100003"), 40);
        card.getCurrentView().findViewById(R.id.full_card_buy_credit).performClick();
        // The wait also lets the full-screen loading dialog close before the form is filled.
        AppTestSupport.waitFor("the card form", () -> step() instanceof CreditCardView
                && CardTestSupport.shown(com.evdeto.dialog.FullScreenDialogLoading.class) == null);
        View form = card.getCurrentView();
        ((EditText) form.findViewById(R.id.card_creditcard_name)).setText("Dana Tester");
        ((EditText) form.findViewById(R.id.card_creditcard_email)).setText("dana@example.com");
        ((EditText) form.findViewById(R.id.card_creditcard_creditnum)).setText("4580000000000000");
        ((EditText) form.findViewById(R.id.card_creditcard_valid)).setText("1230");
        ((EditText) form.findViewById(R.id.card_creditcard_cvv)).setText("123");
        form.findViewById(R.id.card_creditcard_load_b).performClick();
        // The payment service answers unpaid, so the app shows the not-approved message while the
        // server keeps an open payment for this card.
        AppTestSupport.waitFor("the answer", () -> CardTestSupport.shown(WLDialog.class) != null);
        assertEquals(main.getString(R.string.payment_was_not_approve), message(CardTestSupport.shown(WLDialog.class)));
        assertEquals(45.0, CardTestSupport.openPayment(cardId).get("amount").getAsDouble(), 0.001);
        synchronized (AppTestSupport.server()) {
            // The loaded amount stays at the seeded 40 because the payment was not approved.
            assertEquals(40.0, CardTestSupport.card(cardId).get("loadedAmount").getAsDouble(), 0.001);
        }
    }

    @Test
    public void aDecimalAmountTypedUnderACommaLocaleStaysAsTyped() throws Exception {
        open(AppTestSupport.signUp("0510100005"), 40);
        card.getCurrentView().findViewById(R.id.full_card_use_credit).performClick();
        AppTestSupport.settle();
        java.util.Locale before = java.util.Locale.getDefault();
        // Switches to a locale with a comma decimal separator while the amount is typed; the field
        // must keep the dot as typed.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            ((EditText) card.getCurrentView().findViewById(R.id.card_et_tv_amount)).setText("12.5");
            assertEquals("12.5", text(R.id.card_et_tv_amount));
        } finally {
            // Restored in finally so the following tests run in their usual locale even if the
            // assertion fails.
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void afterPayingIsRefusedUnderTheMinimumTheCardCanStillBeLoaded() throws Exception {
        // A balance of 3 is under the minimum, so pressing pay shows the no-money dialog instead
        // of the amount step.
        open(AppTestSupport.signUp("0510100006"), 3);
        View pay = card.getCurrentView().findViewById(R.id.full_card_use_credit);
        pay.performClick();
        AppTestSupport.settle();
        assertEquals(main.getString(R.string.no_mony_in_card), message(CardTestSupport.shown(WLDialog.class)));
        // Both buttons stay enabled after the refusal, so loading the card remains possible.
        assertTrue(card.getCurrentView().findViewById(R.id.full_card_buy_credit).isEnabled());
        assertTrue(pay.isEnabled());
    }
}
