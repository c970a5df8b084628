/*
 * Drives the gift card flow from the old main screen's drawer: pick a contact, fill the form, pay
 * by card, and reach the exit step. The flow runs inside a flipper view whose index is 0 on the
 * contact list, 2 on the card payment step and 3 on the exit step. A registered provider supplies
 * the phone's contacts. Two static flags decide whether a payment comes back paid. Gift records
 * are read from the server's JSON data and matched by the sender's phone.
 */
package com.evdeto.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.design.ButtonWText;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.giftcard.GiftCardFlipperView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zooz.api.external.requests.AbstractPaymentMethod;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test signs up a different phone number, so its gift record on the shared server can be
 * found by that number.
 */
@RunWith(AppRunner.class)
public class GiftCardTest {

    /** The phone's address book as the contacts provider serves its phone rows; Ben has no number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as ready to serve queries.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection and selection, and returns the same three rows in this order
         * (Dana, adam, Ben). The sorted, sectioned order asserted later therefore comes from the
         * app.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            c.addRow(new Object[] {"Dana Levi", "0559112233"});
            c.addRow(new Object[] {"adam Cohen", "0559445566"});
            // Ben's null number lets the first test check that a contact with no number leads
            // nowhere.
            c.addRow(new Object[] {"Ben", null});
            return c;
        }
        /**
         * The flow only reads contacts, so the other operations do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The second test sets both flags to true. Resetting them after every test keeps a later
     * test's payment from coming back paid.
     */
    @After
    public void unpaidAgain() {
        StubServer.paymentsPaid = false;
        AbstractPaymentMethod.PAID = false;
    }

    /** Signs up, opens the old main screen and starts the gift flow from the drawer's "Gifts" entry. */
    private static GiftCardActivity open(String phone) throws Exception {
        // Saving the user and session preferences lets the main screen open signed in.
        AppTestSupport.signUp(phone);
        // Registers the provider under the contacts authority so that the app's phone queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.main_navdraw);
        // The drawer's adapter is set after the screen starts, so this waits for it.
        AppTestSupport.waitFor("the drawer", () -> drawer.getAdapter() != null);
        // Drawer position 1 must be the "Gifts" entry; the assertion below guards that.
        View gifts = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Gifts", text(gifts, R.id.sidepanel_tv));
        drawer.performItemClick(gifts, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent the drawer click recorded is built into the gift activity by hand.
        GiftCardActivity gift = Robolectric.buildActivity(GiftCardActivity.class, intent).setup().get();
        AppTestSupport.settle();
        return gift;
    }

    private static GiftCardFlipperView flipper(GiftCardActivity gift) throws Exception {
        // The activity's stack flipper shows the gift flipper, whose own current view is the
        // active step.
        GiftCardFlipperView flipper = (GiftCardFlipperView) ((StackFlipperView) gift.findViewById(R.id.giftcard_vsf)).getCurrentView();
        // The list gets its adapter only once the contacts have been read, which needs the
        // permission.
        AppTestSupport.waitFor("the contacts", () -> list(flipper).getAdapter() != null);
        return flipper;
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given one, or null
     * if none does.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static ListView list(GiftCardFlipperView flipper) {
        return flipper.getCurrentView().findViewById(R.id.giftcard_contact_list_lv);
    }

    /** The texts of the contact list's rows (section letters and contacts), headers left out. */
    private static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        // Starts after the header views. getCount includes the headers, so each i is an adapter
        // position.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            rows.add(text(lv.getAdapter().getView(i, null, lv), R.id.giftcard_contact_item_name));
        }
        return rows;
    }

    private static void pick(GiftCardFlipperView flipper, String name) throws Exception {
        ListView lv = list(flipper);
        // An index among the rows plus the header count gives the adapter position to click.
        int i = rows(lv).indexOf(name) + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
        AppTestSupport.settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /**
     * Returns the latest dialog only while it is showing and has the app's title view; otherwise
     * it returns null, so callers can poll on it.
     */
    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_title_tv) != null ? d : null;
    }

    /** Picks Dana, fills the form and sends it; returns the payment step's view. */
    private static View sendToDana(GiftCardFlipperView flipper) throws Exception {
        pick(flipper, "Dana Levi");
        View form = flipper.getCurrentView();
        // The form's texts fill in asynchronously, so this waits for the mandatory line before
        // checking it.
        AppTestSupport.waitFor("the form", () -> !text(form, R.id.giftcard_form_new_textmandatory).isEmpty());
        assertEquals("A gift for Dana Levi", text(form, R.id.title_tv_text));
        assertEquals("They will get a $50 Sahut gift card", text(form, R.id.giftcard_form_new_textmandatory));
        // The price sits on the action button's second line.
        assertEquals("You pay $45, they get $50", ((ButtonWText) form.findViewById(R.id.giftcard_form_new_action)).getSecondLine().getText().toString());
        type(form, R.id.giftcard_form_new_textbox, "Happy birthday!");
        type(form, R.id.giftcard_form_new_sneder, "Moshe");
        form.findViewById(R.id.giftcard_form_new_action).performClick();
        AppTestSupport.waitFor("the payment step", () -> flipper.getCurrentViewIdx() == 2 // payment opened: the card fields open up
                && flipper.getCurrentView().findViewById(R.id.card_creditcard_creditnum).isEnabled());
        assertEquals("Enter your card details", text(flipper.getCurrentView(), R.id.card_creditcard_title));
        return flipper.getCurrentView();
    }

    private static JsonObject giftFrom(String phone) {
        // Iterates the server's gift array under the server's monitor and returns a deep copy, so
        // later changes on the server can't alter what the test asserts.
        synchronized (AppTestSupport.server()) {
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("giftCards")) {
                JsonObject g = e.getAsJsonObject();
                // The message ends with the sender's name and "(phone)", as the first test's full
                // message shows.
                if (g.get("message").getAsString().contains("(" + phone + ")")) return g.deepCopy();
            }
        }
        return null;
    }

    private static void fillCard(View card, String holder) {
        type(card, R.id.card_creditcard_name, holder);
        type(card, R.id.card_creditcard_email, "moshe@example.com");
        type(card, R.id.card_creditcard_creditnum, "4580123412341234");
        type(card, R.id.card_creditcard_valid, "1230");
        type(card, R.id.card_creditcard_cvv, "123");
        // Clicking load submits the card. The answer arrives later as a dialog or as a step
        // change.
        card.findViewById(R.id.card_creditcard_load_b).performClick();
    }

    @Test
    public void aContactIsPickedTheGiftIsCreatedAndThePaymentIsNotApproved() throws Exception {
        // Granting the permission before opening lets the list load without the permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        GiftCardActivity activity = open("0551000001");
        GiftCardFlipperView flipper = flipper(activity);
        assertEquals("Who is the gift for?", text(flipper.getCurrentView(), R.id.giftcard_contact_list_title));
        // Section letters come before their contacts, and "adam" sorts under "A" despite its
        // lowercase letter.
        assertEquals(java.util.Arrays.asList("A", "adam Cohen", "B", "Ben", "D", "Dana Levi"), rows(list(flipper)));

        pick(flipper, "Ben"); // no phone number: not a choice
        // The flipper stays on the contact list.
        assertEquals(0, flipper.getCurrentViewIdx());

        View card = sendToDana(flipper);
        JsonObject gift = giftFrom("0551000001");
        assertEquals("Dana Levi", gift.get("toUserName").getAsString());
        assertEquals("0559112233", gift.get("toUserPhoneNumber").getAsString());
        assertEquals("Moshe", gift.get("fromUserName").getAsString());
        assertEquals("occ1", gift.get("chargeCardId").getAsString());
        // The message joins the typed text, the mandatory line and the sender with phone, each
        // followed by a newline.
        assertEquals("Happy birthday!\nThey will get a $50 Sahut gift card\nMoshe (0551000001)\n", gift.get("message").getAsString());
        // The gift exists before any card is sent, still unpaid.
        assertFalse(gift.get("paid").getAsBoolean());

        // the card holder's name is required
        fillCard(card, "");
        // An empty holder name is refused in a dialog.
        AppTestSupport.waitFor("the refusal", () -> shownDialog() != null);
        assertEquals("Please enter the card holder's name.", text(shownDialog().getWindow().getDecorView(), R.id.dialog_title_content));
        // The refusal is dismissed and the looper settled before the next attempt, so shownDialog
        // doesn't find the old dialog.
        shownDialog().cancel();
        AppTestSupport.settle();

        // the payment service answers unpaid
        fillCard(card, "Moshe Cohen");
        AppTestSupport.waitFor("the payment's answer", () -> shownDialog() != null);
        assertEquals(card.getResources().getString(R.string.payment_was_not_approve), text(shownDialog().getWindow().getDecorView(), R.id.dialog_title_content));
        // An unapproved payment keeps the flow on the payment step, and the gift stays unpaid.
        assertEquals(2, flipper.getCurrentViewIdx());
        assertFalse(giftFrom("0551000001").get("paid").getAsBoolean());

        // back leaves the payment for the contacts, and the contacts close the flow
        shownDialog().cancel();
        // The first back goes from the payment step straight to the contacts (index 0) and keeps
        // the activity open; the second back finishes it.
        activity.onBackPressed();
        AppTestSupport.settle();
        assertEquals(0, flipper.getCurrentViewIdx());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContactsAreReadOnceAllowedAndAPaidGiftEndsTheFlow() throws Exception {
        // no earlier request for the contacts is left pending in the app's permission dialogs
        PermissionDialogST.getInstance().hidePermissionDialog(PermissionsManager.PERMISSION_READ_CONTACT_CODE, null);
        // No permission is granted here, so the app prompts for it first.
        GiftCardActivity gift = open("0551000002");
        // the contacts permission is asked for first
        assertNull(((ListView) gift.findViewById(R.id.giftcard_contact_list_lv)).getAdapter());
        // The app's own permission dialog is found by its "OK" text.
        View ok = withText(gift.getWindow().getDecorView(), "OK");
        ok.performClick();
        // Clicking OK leads to a platform permission request, which the shadow records.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(gift).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric delivers no permission result, so the test grants the permission and calls
        // the callback itself with the recorded request code.
        gift.onRequestPermissionsResult(shadowOf(gift).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        GiftCardFlipperView flipper = flipper(gift);

        // Both flags make the payment come back paid; unpaidAgain clears them afterwards.
        StubServer.paymentsPaid = true;
        AbstractPaymentMethod.PAID = true;
        fillCard(sendToDana(flipper), "Moshe Cohen");
        // Stops waiting as soon as either the exit step or an error dialog appears.
        AppTestSupport.waitFor("the exit step", () -> flipper.getCurrentViewIdx() == 3 || shownDialog() != null);
        // Passing the dialog's text to assertNull puts any error message in the failure report.
        assertNull(shownDialog() == null ? null : text(shownDialog().getWindow().getDecorView(), R.id.dialog_title_content));
        View exit = flipper.getCurrentView();
        assertEquals("Your gift was sent!", text(exit, R.id.giftcard_exit_message1));
        assertEquals("Dana Levi will get your gift by SMS", text(exit, R.id.giftcard_exit_message2));
        JsonObject paid = giftFrom("0551000002");
        assertTrue(paid.get("paid").getAsBoolean());
        // The paid amount is 45, the same as the "You pay $45" shown on the form.
        assertEquals(45.0, paid.get("amountPaid").getAsDouble(), 0.001);

        exit.findViewById(R.id.giftcard_exit_action).performClick();
        // The exit step's action closes the flow.
        assertTrue(gift.isFinishing());
    }
}
