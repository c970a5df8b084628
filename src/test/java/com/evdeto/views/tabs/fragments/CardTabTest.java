/*
 * Tests the card tab of HomeActivity under TabManagerConfiguration, which setUp selects and
 * tearDown clears. open signs up a user, sets the server card's balance through CardTestSupport,
 * goes from the launcher to HomeActivity and waits until the tab shows the balance with two
 * decimals. fillLoadForm opens the credit-card dialog and fills in every field. The tests cover
 * the balance changing while an order is tracked, an unapproved load that leaves the balance as it
 * was, and an approved load with a saved card. The static PAID flags are reset after each test
 * because they outlive it.
 */
package com.evdeto.views.tabs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.evdeto.AppRunner;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.sahut.MainActivity;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.card.CardTestSupport;
import com.evdeto.views.creditcard.CreditCardCodeDialog;
import com.evdeto.views.creditcard.CreditCardViewLogic;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.views.tabs.manager.TabManagerConfiguration;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonObject;
import com.zooz.api.external.requests.AbstractPaymentMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The CARD tab (CardFragment on HomeActivity): the balance, its polling, loading money. */
@RunWith(AppRunner.class)
public class CardTabTest {
    /**
     * The fields are set by open: userId comes from the sign-up, and cardId is the "id" of the
     * card object that CardTestSupport.setBalance returns.
     */
    private HomeActivity home;
    private String userId;
    private String cardId;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useTabConfiguration(TabManagerConfiguration.class);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.useTabConfiguration(null);
        AppWrapper.getAppWrapper().setOrderIdToCheck(null);
        // Only the approved-load test sets these two static flags; clearing them keeps every other
        // test on the unapproved path.
        AbstractPaymentMethod.PAID = false;
        StubServer.paymentsPaid = false;
    }

    /** A new user whose card holds the balance, from the launcher into the tabs screen (the card tab opens first). */
    private void open(String phone, double balance) throws Exception {
        userId = AppTestSupport.signUp(phone);
        cardId = CardTestSupport.setBalance(userId, balance, 0).get("id").getAsString();
        Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("the main screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // String.format("%.2f", 40.0) gives "40.00", the form that balance() is compared with.
        AppTestSupport.waitFor("the balance", () -> balance().equals(String.format("%.2f", balance)));
    }

    private String balance() {
        // The amount sits in a ViewFlipper. The child it shows holds either text_1 or text_2, and
        // balance() reads whichever of the two exists in it.
        View shown = ((ViewFlipper) home.findViewById(R.id.fragment_card_tab_amount)).getCurrentView();
        TextView amount = shown.findViewById(R.id.fragment_card_tab_amount_tv_text_1);
        return (amount != null ? amount : (TextView) shown.findViewById(R.id.fragment_card_tab_amount_tv_text_2)).getText().toString();
    }

    /** Opens the load dialog from the card tab and fills in a new credit card. */
    private CreditCardDialog fillLoadForm() throws Exception {
        home.findViewById(R.id.fragment_card_tab_load_button_text_container).performClick();
        // The wait ends only when the card dialog is shown and the full-screen loading dialog is
        // gone, so the fields can be filled without anything on top of them.
        AppTestSupport.waitFor("the card form", () -> CardTestSupport.shown(CreditCardDialog.class) != null
                && CardTestSupport.shown(FullScreenDialogLoading.class) == null);
        CreditCardDialog form = CardTestSupport.shown(CreditCardDialog.class);
        // The title must be the fill-cc title, the one shown for entering a new card.
        assertEquals(home.getString(R.string.creditcard_title_fillcc), ((TextView) form.findViewById(R.id.card_creditcard_title)).getText().toString());
        ((EditText) form.findViewById(R.id.card_creditcard_name)).setText("Dana Tester");
        ((EditText) form.findViewById(R.id.card_creditcard_email)).setText("dana@example.com");
        ((EditText) form.findViewById(R.id.card_creditcard_creditnum)).setText("4580000000000000");
        ((EditText) form.findViewById(R.id.card_creditcard_valid)).setText("1230");
        ((EditText) form.findViewById(R.id.card_creditcard_cvv)).setText("123");
        return form;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title_content)).getText().toString();
    }

    @Test
    public void theCardTabShowsTheServersBalanceAndFollowsItWhileAnOrderIsTracked() throws Exception {
        open("0510100011", 40);
        // With a balance of 40 the button offers pay 45 and get 50; the later tests see those two
        // numbers as the payment amount (45) and the credit (90 = 40 + 50).
        assertEquals("Pay $45, get $50", ((TextView) home.findViewById(R.id.fragment_card_tab_load_button_text)).getText().toString());

        // an order paid from the card is being tracked: the tab polls the card and the order
        String orderId = "o-card-" + userId;
        // Status 4 gives the order_wo_norification_sent banner text, as in HomeTabsTest.
        CardTestSupport.addOrder(orderId, userId, 4);
        synchronized (AppTestSupport.server()) {
            // A usedAmount of 12.5 on a card holding 40 gives 40 − 12.5 = 27.50, the balance the
            // next wait expects.
            CardTestSupport.card(cardId).addProperty("usedAmount", 12.5);
        }
        AppWrapper.getAppWrapper().setOrderIdToCheck(orderId);
        AppTestSupport.waitFor("the balance after the next poll", () -> balance().equals("27.50"));
        AppTestSupport.waitFor("the order status", () -> ((TextView) home.findViewById(R.id.home_order_status_tv)).getText().toString()
                .equals(home.getString(R.string.order_wo_norification_sent)));
    }

    @Test
    public void loadingMoneyReachesThePaymentServiceAndShowsTheUnpaidAnswer() throws Exception {
        open("0510100012", 40);
        CreditCardDialog form = fillLoadForm();
        ((EditText) form.findViewById(R.id.card_creditcard_name)).setText("");
        form.findViewById(R.id.card_creditcard_load_b).performClick();
        WLDialog missing = CardTestSupport.shown(WLDialog.class);
        assertEquals(home.getString(R.string.payment_name_is_missing), message(missing));
        // That dialog is cancelled so that the next dialog lookup finds the payment answer
        // instead.
        missing.cancel();
        AppTestSupport.settle();

        ((EditText) form.findViewById(R.id.card_creditcard_name)).setText("Dana Tester");
        form.findViewById(R.id.card_creditcard_load_b).performClick();
        AppTestSupport.waitFor("the answer", () -> CardTestSupport.shown(WLDialog.class) != null);
        WLDialog answer = CardTestSupport.shown(WLDialog.class);
        assertEquals(home.getString(R.string.payment_error_title), ((TextView) answer.findViewById(R.id.dialog_title_tv)).getText().toString());
        assertEquals(home.getString(R.string.payment_was_not_approve), message(answer));
        // The unapproved load still leaves an open payment on the server for 45, not confirmed,
        // and the shown balance stays at 40.00.
        JsonObject payment = CardTestSupport.openPayment(cardId);
        assertEquals(45.0, payment.get("amount").getAsDouble(), 0.001);
        assertFalse(payment.get("confirmed").getAsBoolean());
        assertEquals("40.00", balance());
    }

    @Test
    public void aPaidLoadAddsTheCardsCreditAndTheBalanceRises() throws Exception {
        // Both flags are set before open so that the payment is approved both in the payment
        // library and on the server.
        AbstractPaymentMethod.PAID = true;
        StubServer.paymentsPaid = true;
        open("0510100013", 40);
        CreditCardDialog form = fillLoadForm();
        form.findViewById(R.id.card_creditcard_saveme_cb).performClick(); // keep the card, behind a 4-digit code
        form.findViewById(R.id.card_creditcard_load_b).performClick();
        AppTestSupport.waitFor("the code dialog", () -> CardTestSupport.shown(CreditCardCodeDialog.class) != null);
        CreditCardCodeDialog code = CardTestSupport.shown(CreditCardCodeDialog.class);
        code.getCodeET().setText("2468");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // it closes itself 200 ms after the 4th digit
        // An approved load of 45 adds 50 to the balance of 40, giving 90.00 on screen and a
        // loadedAmount of 90 on the server card; both dialogs must have closed by then.
        AppTestSupport.waitFor("the new balance", () -> !code.isShowing() && !form.isShowing() && balance().equals("90.00"));
        synchronized (AppTestSupport.server()) {
            assertEquals(90.0, CardTestSupport.card(cardId).get("loadedAmount").getAsDouble(), 0.001);
        }
        JsonObject hash = CardTestSupport.tokenHash(userId);
        // The saved card's hash must equal CreditCardViewLogic.md5 of the chosen payment token
        // followed by the code "2468".
        assertEquals(CreditCardViewLogic.md5(hash.get("chosenPaymentMethodToken").getAsString() + "2468"), hash.get("hash").getAsString());
    }
}
