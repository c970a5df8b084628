/*
 * Tests the settings menu reached from the home screen's header gear and each screen it opens,
 * checking both the views and the rows in the server's JSON data. openSettings signs up, builds
 * the launcher activity, follows its started intent into HomeActivity and waits for the user's
 * rows. It then taps the gear with real touch events and keeps the home and settings controllers
 * and the userId in fields for the helpers. Moves between screens go through next, which takes the
 * last started intent and builds that activity, and open finds a menu row by its localized title.
 * pay and gift create history entries through the app's backends, and StubServer.paymentsPaid goes
 * back to false after each test.
 */
package com.evdeto.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.PaymentsBackend;
import com.evdeto.backend.PointOfSaleBackend;
import com.evdeto.model.GiftCardPurchaseEvent;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.Price;
import com.evdeto.model.PurchaseEventApprovalRequest;
import com.evdeto.model.payments.ConfirmPaymentRequest;
import com.evdeto.model.payments.OpenPaymentRequest;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The settings menu and its screens, from the main screen's header after login. */
@RunWith(AppRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings. Tests cycle these controllers through pause, stop, restart, start and
     * resume so a screen rebuilds after a language or configuration change.
     */
    private ActivityController<HomeActivity> home;
    private ActivityController<SettingsActivity> settings;
    private String userId;

    @After
    public void paymentsBackToUnpaid() {
        // paymentsPaid is static, so a test that fails between pay's setting it true and false
        // would otherwise leave later tests seeing paid payments.
        StubServer.paymentsPaid = false;
    }

    /** Signs up, starts the app as the launcher does and opens the settings from the header. */
    private SettingsActivity openSettings(String phone) throws Exception {
        userId = AppTestSupport.signUp(phone);
        // The launcher class lives in another package and is a different class from this package's
        // MainActivity. Its started intent becomes HomeActivity's intent, so any extras it carries
        // reach the home screen.
        Activity launcher = Robolectric.buildActivity(com.evdeto.sahut.MainActivity.class).setup().get();
        // peek leaves the intent in place, so getNextStartedActivity on the next line still
        // returns it.
        AppTestSupport.waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Waits for the home screen to store the phone and for the server to hold the user's
        // userInfos and pushIdentifiers rows, so later checks on those rows don't race the home
        // screen's own calls.
        AppTestSupport.waitFor("the main screen's read of the user", () -> AppPreferences.getString(home.get(), R.string.pref_user_phone) != null
                && serverFind("userInfos", "userId", userId) != null && serverFind("pushIdentifiers", "userId", userId) != null);
        // A finger on the gear itself, through the window as a touch arrives.
        View gear = home.get().findViewById(R.id.header_ref).findViewById(R.id.header_ib_set);
        // getLocationInWindow gives the gear's top-left corner in window coordinates, and adding
        // half its width and height aims at its centre. A down and an up at the same point and
        // time 0 make a tap that goes through the decor view's hit testing.
        int[] at = new int[2];
        gear.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            home.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + gear.getWidth() / 2f, at[1] + gear.getHeight() / 2f, 0));
        }
        AppTestSupport.settle();
        // next fails with a class-name mismatch if the tap started anything but SettingsActivity.
        settings = next(home.get(), SettingsActivity.class);
        return settings.get();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity removes the intent it returns, so calling next twice for one
        // start would see the following start or null. The class is checked before building, so a
        // wrong screen fails clearly.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        AppTestSupport.settle();
        return screen;
    }

    private static List<String> rows(Activity menu) {
        // The settings menu's list has the id settings_lang_lv, and its items are compared as
        // String.valueOf of each adapter item.
        ListAdapter adapter = ((ListView) menu.findViewById(R.id.settings_lang_lv)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    private static View row(Activity screen, int list, int position) {
        ListView lv = screen.findViewById(list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void click(Activity screen, int list, int position) {
        ListView lv = screen.findViewById(list);
        // The row is built fresh by getView and passed with its position as both position and id.
        lv.performItemClick(row(screen, list, position), position, position);
    }

    private <T extends Activity> T open(int title, Class<T> type) throws Exception {
        // The title is looked up through getString, so the search follows the current locale. A
        // title missing from the menu gives indexOf -1, and the click on it fails.
        click(settings.get(), R.id.settings_lang_lv, rows(settings.get()).indexOf(settings.get().getString(title)));
        return next(settings.get(), type).get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Finds the first row whose key holds a string equal to value, skipping rows where the key is
     * missing or JSON null. It returns a deep copy taken under the lock, or null when the table
     * does not exist or nothing matches.
     */
    private JsonObject serverFind(String table, String key, String value) {
        synchronized (AppTestSupport.server()) {
            JsonElement rows = AppTestSupport.server().data().get(table);
            for (JsonElement e : rows == null ? new JsonArray() : rows.getAsJsonArray()) {
                JsonElement v = e.getAsJsonObject().get(key);
                if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject().deepCopy();
            }
            return null;
        }
    }

    private static Dialog shownDialog() throws Exception {
        // The latest dialog must also be showing, so an earlier dialog that was dismissed does not
        // satisfy the wait.
        AppTestSupport.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachScreenOpensFromTheSettingsMenu() throws Exception {
        SettingsActivity menu = openSettings("0516000001");
        assertEquals(menu.getString(R.string.sidepanel_settings), text(menu.findViewById(R.id.settings_lang_main_title), R.id.title_tv_text));
        // Order matters here: the menu's six rows in this sequence, with "Payment cards" present
        // because the business has the prepaid card or ordering.
        assertEquals(Arrays.asList("Personal info", "Notifications", "Language", "Payment cards", "History", "Terms of use"), rows(menu));
        // The three arrays run in parallel by index: menu title, screen class, and the view
        // holding that screen's title. Terms of use is checked apart because its page is a WebView
        // URL.
        int[] titles = {R.string.settings_personal_info_title, R.string.settings_notification_title, R.string.settings_langaugh_title,
                R.string.settings_payment_chooser_title, R.string.settings_history_title};
        Class<?>[] screens = {SettingsPersonalInfoActivity.class, SettingsNotifications.class, SettingsLangaughActivity.class,
                SettingsPaymentMethodManagerActivity.class, SettingsHistoryActivity.class};
        int[] titleViews = {R.id.settings_main_title, R.id.settings_lang_main_title, R.id.settings_lang_main_title,
                R.id.settings_payment_manager_title, R.id.settings_history_main_title};
        for (int i = 0; i < titles.length; i++) {
            Activity screen = open(titles[i], screens[i].asSubclass(Activity.class));
            assertEquals(menu.getString(titles[i]), text(screen.findViewById(titleViews[i]), R.id.title_tv_text));
            ((View) screen.findViewById(R.id.header_ib_set)).performClick();
            // On each screen the header's header_ib_set button acts as back, so it must leave the
            // screen finishing before the next row is opened.
            assertTrue("the header's back closes " + screens[i].getSimpleName(), screen.isFinishing());
        }
        TermsOfUseActivity terms = open(R.string.settings_ui_terms_of_use, TermsOfUseActivity.class);
        // The WebView's last loaded URL must be the terms page at /app/docs/TermsOfUse, as
        // SignUpTest checks it.
        com.evdeto.views.login.SignUpTest.assertTermsPage(shadowOf((WebView) terms.findViewById(R.id.tou_wv)).getLastLoadedUrl(), "/app/docs/TermsOfUse");

        // The saved cards row is there only when the business has the prepaid card or ordering.
        AppWrapper.getAppWrapper().getBusinessAppConfiguration().setPrePaymentEnabled(false);
        AppWrapper.getAppWrapper().getBusinessAppConfiguration().setOrderingEnabled(false);
        // Stopping and restarting the controller rebuilds the menu rows from the changed
        // configuration, and with both flags off "Payment cards" drops out, leaving five rows.
        settings.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("Personal info", "Notifications", "Language", "History", "Terms of use"), rows(menu));
    }

    /** Pays (paid, as only a test may make it) for a card load or a gift card through the app's backend calls. */
    private void pay(String target, Price amount, boolean gift) throws Exception {
        // Opens a payment for the target with the given amount, then confirms it under the
        // paymentId the server returned. target is either a card instance id or an id from gift,
        // and gift marks which one it is.
        OpenPaymentRequest open = new OpenPaymentRequest();
        open.setUserId(userId);
        open.setBusinessId(Tools.getBusinessId());
        open.setChargeCardInstanceId(target);
        open.setAmount(amount);
        ConfirmPaymentRequest confirm = new ConfirmPaymentRequest();
        confirm.setPaymentId(PaymentsBackend.openPayment(open).getPaymentId());
        confirm.setChargeCardInstanceId(target);
        confirm.setIsGiftCard(gift);
        // paymentsPaid is true only around the confirm call, so the server confirms this payment
        // and later payment calls in the test see the unpaid answer again.
        StubServer.paymentsPaid = true;
        assertTrue(PaymentsBackend.confirmPayment(confirm).getWasConfirmed());
        StubServer.paymentsPaid = false;
    }

    private String gift(String fromId, String fromName, String toPhone, String toName) throws Exception {
        // Builds a gift on charge card occ1 from one user to a phone number. CreateGiftCard's
        // result is what pay takes as the target for the gift's payment.
        GiftCardPurchaseEvent gift = new GiftCardPurchaseEvent();
        gift.setBusinessId(Tools.getBusinessId());
        gift.setChargeCardId("occ1");
        gift.setFromUserId(fromId);
        gift.setFromUserName(fromName);
        gift.setToUserPhoneNumber(toPhone);
        gift.setToUserName(toName);
        return CardBackend.CreateGiftCard(gift);
    }

    /** The history rows by their title. */
    private static Map<String, View> historyRows(Activity history) throws Exception {
        // Waits for the adapter, then keys each freshly built row by its title. Two rows with the
        // same title would leave only the last one, so the entries created here all have distinct
        // titles.
        ListView lv = history.findViewById(R.id.settings_history_lv);
        AppTestSupport.waitFor("the history", () -> lv.getAdapter() != null);
        Map<String, View> rows = new HashMap<String, View>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = row(history, R.id.settings_history_lv, i);
            rows.put(text(row, R.id.settings_history_item_tv_title), row);
        }
        return rows;
    }

    @Test
    public void anEmptyHistoryTakesItsLoadingIndicatorAway() throws Exception {
        openSettings("0516000007");
        View content = open(R.string.settings_history_title, SettingsHistoryActivity.class).findViewById(android.R.id.content);
        // With nothing to list, the load is over once no view tagged "Tools.loading" remains under
        // the content view.
        AppTestSupport.waitFor("the empty history's load", () -> content.findViewWithTag("Tools.loading") == null);
    }

    @Test
    public void historyListsTheServersEntriesOpensAnInvoiceAndRecallsACharge() throws Exception {
        // A second user signs up first so that one gift has a recipient and another gift can come
        // back to the user under test.
        String friendId = AppTestSupport.signUp("0516000012");
        openSettings("0516000002");
        // Real entries of each kind: a card load, gifts sent and received, a card purchase at the till.
        OpenChargeCardInstance card = CardBackend.getOpenChargeCardInstanceByUserID(userId, Tools.getBusinessId());
        // Four entries are made: a card load, a gift sent, a gift received, and an approved
        // purchase of 12.5 at branch br1; the first three use the card's price.
        pay(card.getId(), card.getChargeCard().getPrice(), false);
        pay(gift(userId, "Dana", "0516000012", "Noa"), card.getChargeCard().getPrice(), true);
        pay(gift(friendId, "Noa", "0516000002", "Dana"), card.getChargeCard().getPrice(), true);
        PurchaseEventApprovalRequest approve = new PurchaseEventApprovalRequest();
        approve.setPurchaseEventId(AppTestSupport.server().createPurchaseEvent(userId, "br1", 12.5));
        approve.setUserId(userId);
        assertEquals(3, PointOfSaleBackend.approvePurchaseEvent(approve)); // SUCCESSFUL

        SettingsHistoryActivity history = open(R.string.settings_history_title, SettingsHistoryActivity.class);
        Map<String, View> rows = historyRows(history);
        // Compared as a set, so the four titles must all be there with nothing else, in any order.
        assertEquals(new HashSet<String>(Arrays.asList("Sahut Downtown", "Card load", "Gift to Noa", "Gift from Noa")), rows.keySet());
        View purchase = rows.get("Sahut Downtown"), load = rows.get("Card load");
        // The purchase row's amount ends in 12.5, and its receipt line shows the total with two
        // decimals. The load row's amount ends in 50, while its receipt line contains 45.00.
        assertTrue(text(purchase, R.id.settings_history_item_tv_amount).endsWith("12.5"));
        assertEquals("Receipt total: $12.50", text(purchase, R.id.settings_history_amount_receipt));
        assertTrue(text(load, R.id.settings_history_item_tv_amount).endsWith("50"));
        assertTrue(text(load, R.id.settings_history_amount_receipt).contains("45.00"));
        assertTrue(text(rows.get("Gift from Noa"), R.id.settings_history_item_tv_amount).endsWith("50"));

        purchase.performClick();
        SettingsHistoryInvoiceActivity invoice = next(history, SettingsHistoryInvoiceActivity.class).get();
        ListView items = invoice.findViewById(R.id.settings_history_lv);
        // The invoice list holds two rows: a header at position 0 with the branch name and one
        // line item at position 1.
        AppTestSupport.waitFor("the invoice", () -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
        assertEquals("Sahut Downtown", text(row(invoice, R.id.settings_history_lv, 0), R.id.setings_history_invoice_header_branch));
        View item = row(invoice, R.id.settings_history_lv, 1);
        assertEquals("1 Purchase at Sahut Downtown", text(item, R.id.settings_history_invoice_item_name));
        assertTrue(text(item, R.id.settings_history_invoice_price).endsWith("12.50"));

        // Charge recall: the explanation, then a tap on the purchase asks for a picture of the receipt.
        shadowOf(history.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two passes. The first cancels the camera and expects the not-sent dialog with the
        // payment still uncancelled. The second returns a 4x4 bitmap and follows the chooser to
        // the mail.
        for (boolean pictureTaken : new boolean[] {false, true}) {
            history.findViewById(R.id.settings_history_tv_recall).performClick();
            Dialog explain = shownDialog();
            assertEquals(history.getString(R.string.set_hist_popup), text(explain.getWindow().getDecorView(), R.id.dialog_title_content));
            // The right button of the explanation dialog enters recall mode, in which the purchase
            // row must show its recall icon with a drawable.
            explain.findViewById(R.id.dialog_button_right_bg_ll).performClick();
            // historyRows builds new row views on each pass, so the icon state is read as it is
            // after the dialog, not as it was earlier.
            View recallRow = historyRows(history).get("Sahut Downtown");
            assertEquals(View.VISIBLE, recallRow.findViewById(R.id.settings_history_item_iv_recall).getVisibility());
            assertTrue(((ImageView) recallRow.findViewById(R.id.settings_history_item_iv_recall)).getDrawable() != null);
            recallRow.performClick();
            // Tapping the row in recall mode must ask for a picture through ACTION_IMAGE_CAPTURE,
            // started for a result.
            IntentForResult camera = shadowOf(history).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            if (!pictureTaken) {
                shadowOf(history).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
                assertEquals(history.getString(R.string.set_hist_recall_email_not_sent),
                        text(shownDialog().getWindow().getDecorView(), R.id.dialog_title_content));
                ShadowDialog.getLatestDialog().dismiss();
                AppTestSupport.settle(300);
                // The wait of 300 lets any server call settle before checking that a cancelled
                // picture left the payment uncancelled.
                assertFalse(serverFind("payments", "userId", userId).get("canceled").getAsBoolean());
                continue;
            }
            shadowOf(history).receiveResult(camera.intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
            IntentForResult chooser = shadowOf(history).getNextStartedActivityForResult();
            // The chooser carries the send intent in EXTRA_INTENT. Its first recipient is the
            // address in set_hist_recall_email, and its text must contain the payment's server id.
            Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(history.getString(R.string.set_hist_recall_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            String paymentId = serverFind("payments", "userId", userId).get("id").getAsString();
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(paymentId));
            // The chooser's RESULT_OK is what the recalls row follows, matched by the same payment
            // id.
            shadowOf(history).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            AppTestSupport.waitFor("the recall", () -> serverFind("recalls", "openChargeCardInstancePaymentId", paymentId) != null);
        }
        // The server took the charge back: the purchase is cancelled and the card holds the full load again.
        assertTrue(serverFind("payments", "userId", userId).get("canceled").getAsBoolean());
        // usedAmount back at 0 means the 12.5 purchase was returned to the card.
        assertEquals(0.0, serverFind("cardInstances", "id", card.getId()).get("usedAmount").getAsDouble(), 0.001);
        // The header button leaves history and it is opened again, so the purchase row is drawn
        // from new data and must show its cross line.
        history.findViewById(R.id.header_ib_set).performClick();
        SettingsHistoryActivity again = open(R.string.settings_history_title, SettingsHistoryActivity.class);
        assertEquals(View.VISIBLE, historyRows(again).get("Sahut Downtown").findViewById(R.id.settings_history_cross_line).getVisibility());
    }

    @Test
    public void aChosenLanguageIsSavedAppliedAndToldToTheServer() throws Exception {
        SettingsActivity menu = openSettings("0516000003");
        // A new user's server row says english before anything is chosen.
        assertEquals("english", serverFind("userInfos", "userId", userId).get("preferedLanguage").getAsString());
        SettingsLangaughActivity language = open(R.string.settings_langaugh_title, SettingsLangaughActivity.class);
        assertEquals("Hebrew", text(row(language, R.id.settings_lang_lv, 0), R.id.settings_lang_item_tv_title));
        // Choosing German makes the screen's title "Sprache" and keeps the layout left to right.
        click(language, R.id.settings_lang_lv, 2); // Deutsch
        AppTestSupport.settle();
        assertEquals("Sprache", text(language.findViewById(R.id.settings_lang_main_title), R.id.title_tv_text));
        assertEquals(View.LAYOUT_DIRECTION_LTR, language.getWindow().getDecorView().getLayoutDirection());

        click(language, R.id.settings_lang_lv, 0);
        AppTestSupport.settle();
        // Hebrew is stored as language 0; OldMainScreenTest maps 1 to english and any other value
        // to hebrew.
        assertEquals(0, AppPreferences.getInteger(language, R.string.pref_user_langaugh));
        assertTrue(row(language, R.id.settings_lang_lv, 0).findViewById(R.id.settings_lang_item_cb).isSelected());
        assertFalse(row(language, R.id.settings_lang_lv, 1).findViewById(R.id.settings_lang_item_cb).isSelected());
        // Java's Locale may report Hebrew as the older code "iw", so either code is accepted.
        assertTrue(Arrays.asList("he", "iw").contains(language.getResources().getConfiguration().getLocales().get(0).getLanguage()));
        assertEquals(View.LAYOUT_DIRECTION_RTL, language.getWindow().getDecorView().getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_RTL, language.findViewById(R.id.settings_lang_lv).getLayoutDirection());

        // Back in the menu and on the main screen, both right to left; the main screen tells the server.
        language.findViewById(R.id.header_ib_set).performClick();
        // The cycle rebuilds the menu in the new locale, which is why its title and direction are
        // checked only after it.
        settings.pause().stop().restart().start().resume();
        AppTestSupport.settle();
        assertEquals(View.LAYOUT_DIRECTION_RTL, menu.findViewById(R.id.settings_lang_lv).getLayoutDirection());
        assertEquals("הגדרות", text(menu.findViewById(R.id.settings_lang_main_title), R.id.title_tv_text));
        SettingsPersonalInfoActivity info = open(R.string.settings_personal_info_title, SettingsPersonalInfoActivity.class);
        assertEquals(View.LAYOUT_DIRECTION_RTL, info.findViewById(R.id.info_name).getLayoutDirection());
        // The server's preferedLanguage is expected to turn hebrew only after the home screen is
        // cycled here, as the wait below checks.
        home.pause().stop().restart().start().resume();
        AppTestSupport.waitFor("the server's language", () -> "hebrew".equals(serverFind("userInfos", "userId", userId).get("preferedLanguage").getAsString()));
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.get().getWindow().getDecorView().getLayoutDirection());
        TabLayout tabs = home.get().findViewById(R.id.home_tabs_bottom);
        // Tab 1 of the home screen's bottom tabs is the coupons tab, now titled in Hebrew.
        assertEquals("קופונים", text(tabs.getTabAt(1).getCustomView(), R.id.home_tab_title_tv));
    }

    @Test
    public void notificationSwitchesReachTheServerAndReadBack() throws Exception {
        openSettings("0516000004");
        SettingsNotifications screen = open(R.string.settings_notification_title, SettingsNotifications.class);
        // The main screen read the server's settings (both on) into the preferences the switches show.
        assertTrue(screen.findViewById(R.id.set_first).findViewById(R.id.settings_lang_item_cb).isSelected());
        assertTrue(screen.findViewById(R.id.set_second).findViewById(R.id.settings_lang_item_cb).isSelected());
        assertEquals(screen.getString(R.string.set_notification_buy), text(screen.findViewById(R.id.set_first), R.id.settings_lang_item_tv_title));

        // Meanwhile the purchase setting changes on the server; switching news off reads it back.
        synchronized (AppTestSupport.server()) {
            // Only the server's row changes; the device still holds the old purchase setting until
            // something reads it back.
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("pushIdentifiers")) {
                if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) e.getAsJsonObject().addProperty("isApprovedPushNotificationsForPurchase", false);
            }
        }
        // The news checkbox flips at once. The reply then brings the purchase setting back from
        // the server, so pref_user_buy_notification turns false without its switch being touched.
        screen.findViewById(R.id.set_second).performClick();
        assertFalse(screen.findViewById(R.id.set_second).findViewById(R.id.settings_lang_item_cb).isSelected());
        AppTestSupport.waitFor("the read back", () -> !AppPreferences.getBoolean(screen, R.string.pref_user_buy_notification));
        assertFalse(serverFind("pushIdentifiers", "userId", userId).get("isApprovedPushNotificationsForNews").getAsBoolean());
        assertFalse(AppPreferences.getBoolean(screen, R.string.pref_user_news_notification));

        screen.findViewById(R.id.set_first).performClick(); // the switch still showed on: the click sends off
        AppTestSupport.settle();
        assertFalse(serverFind("pushIdentifiers", "userId", userId).get("isApprovedPushNotificationsForPurchase").getAsBoolean());
        // Sound stays on the device.
        JsonObject before = serverFind("pushIdentifiers", "userId", userId);
        // The row before the sound toggle is kept so the equality check at the end proves the
        // toggle sends nothing to the server.
        assertEquals("Notification sounds", text(screen.findViewById(R.id.set_third), R.id.settings_lang_item_tv_title));
        assertTrue(screen.findViewById(R.id.set_third).findViewById(R.id.settings_lang_item_cb).isSelected());
        screen.findViewById(R.id.set_third).performClick();
        AppTestSupport.settle();
        // pref_user_sound_alarms true means silent, so it is the opposite of the checkbox's
        // selected state.
        assertTrue(AppPreferences.getBoolean(screen, R.string.pref_user_sound_alarms)); // silent
        assertFalse(screen.findViewById(R.id.set_third).findViewById(R.id.settings_lang_item_cb).isSelected());
        assertEquals(before, serverFind("pushIdentifiers", "userId", userId));
    }

    @Test
    public void personalInfoReachesTheServerAndReadsBack() throws Exception {
        openSettings("0516000005");
        SettingsPersonalInfoActivity info = open(R.string.settings_personal_info_title, SettingsPersonalInfoActivity.class);
        EditText phone = info.findViewById(R.id.info_phone).findViewById(R.id.settings_iten_et_details);
        assertEquals("0516000005", phone.getText().toString());
        // The phone from sign-up is shown but cannot take focus, so it cannot be edited.
        assertFalse(phone.isFocusable());
        ((EditText) info.findViewById(R.id.info_name).findViewById(R.id.settings_iten_et_details)).setText("Dana Levi");
        ((EditText) info.findViewById(R.id.info_email).findViewById(R.id.settings_iten_et_details)).setText("dana@example.com");
        ((EditText) info.findViewById(R.id.info_birthday).findViewById(R.id.settings_iten_et_details)).setText("04/05/1990");
        // Going back is what saves: the screen finishes, and the name, email and birthday are
        // awaited on the server's users row.
        info.onBackPressed();
        assertTrue(info.isFinishing());
        AppTestSupport.waitFor("the server's user", () -> "Dana Levi".equals(serverFind("users", "id", userId).get("name").getAsString()));
        JsonObject user = serverFind("users", "id", userId);
        assertEquals("dana@example.com", user.get("email").getAsString());
        assertEquals("04/05/1990", user.get("birthday").getAsString());

        // Read back from the server into the screen; a saved birthday can no longer be changed.
        AppTestSupport.settle(300);
        // Opening the screen again shows the values read from the server, and a saved birthday no
        // longer takes focus.
        SettingsPersonalInfoActivity again = open(R.string.settings_personal_info_title, SettingsPersonalInfoActivity.class);
        assertEquals("Dana Levi", text(again.findViewById(R.id.info_name), R.id.settings_iten_et_details));
        assertEquals("dana@example.com", text(again.findViewById(R.id.info_email), R.id.settings_iten_et_details));
        EditText birthday = again.findViewById(R.id.info_birthday).findViewById(R.id.settings_iten_et_details);
        assertEquals("04/05/1990", birthday.getText().toString());
        assertFalse(birthday.isFocusable());
    }

    private static Dialog creditCardDialog() {
        // Searches every shown dialog rather than the latest, because a message dialog can open on
        // top of the card form.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CreditCardDialog && d.isShowing()) return d;
        }
        throw new AssertionError("no card dialog");
    }

    private SettingsPaymentMethodManagerActivity openCards() throws Exception {
        SettingsPaymentMethodManagerActivity cards = open(R.string.settings_payment_chooser_title, SettingsPaymentMethodManagerActivity.class);
        // A non-null adapter on the list is the sign that the saved cards have loaded.
        AppTestSupport.waitFor("the cards", () -> ((ListView) cards.findViewById(R.id.settings_payment_manager_lv)).getAdapter() != null);
        return cards;
    }

    @Test
    public void savedCardsListTheServersMethodsAndAddingAnswersUnpaid() throws Exception {
        openSettings("0516000006");
        // Two payment methods for the user are added under the lock, creating the paymentMethods
        // array if it is missing. Each token is "tok-" plus the digits, and the display string is
        // the digits that "Card ending in" shows.
        synchronized (AppTestSupport.server()) { // the user's cards kept by the payment service
            JsonObject data = AppTestSupport.server().data();
            if (!data.has("paymentMethods")) data.add("paymentMethods", new JsonArray());
            for (String digits : new String[] {"1111", "4242"}) {
                JsonObject pm = new JsonObject();
                pm.addProperty("userId", userId);
                pm.addProperty("token", "tok-" + digits);
                pm.addProperty("displayString", digits);
                data.getAsJsonArray("paymentMethods").add(pm);
            }
        }
        SettingsPaymentMethodManagerActivity cards = openCards();
        assertEquals(2, ((ListView) cards.findViewById(R.id.settings_payment_manager_lv)).getAdapter().getCount());
        assertEquals("Card ending in 1111", text(row(cards, R.id.settings_payment_manager_lv, 0), R.id.credit_card_manager_line_item_name));
        assertEquals("Card ending in 4242", text(row(cards, R.id.settings_payment_manager_lv, 1), R.id.credit_card_manager_line_item_name));

        // Ticking a card's checkbox stores its token in pref_pm_token and leaves only that row
        // selected.
        row(cards, R.id.settings_payment_manager_lv, 1).findViewById(R.id.credit_card_manager_line_chekcbox).performClick();
        assertEquals("tok-4242", AppPreferences.getString(cards, R.string.pref_pm_token));
        assertTrue(row(cards, R.id.settings_payment_manager_lv, 1).findViewById(R.id.credit_card_manager_line_chekcbox).isSelected());
        assertFalse(row(cards, R.id.settings_payment_manager_lv, 0).findViewById(R.id.credit_card_manager_line_chekcbox).isSelected());
        cards.findViewById(R.id.header_ib_set).performClick();
        cards = openCards(); // the chosen card is marked again from the stored token
        assertTrue(row(cards, R.id.settings_payment_manager_lv, 1).findViewById(R.id.credit_card_manager_line_chekcbox).isSelected());
        assertFalse(row(cards, R.id.settings_payment_manager_lv, 0).findViewById(R.id.credit_card_manager_line_chekcbox).isSelected());

        // Removing goes through the payment service first; unpaid, it refuses and the card stays.
        row(cards, R.id.settings_payment_manager_lv, 0).findViewById(R.id.credit_card_manager_line_trash).performClick();
        // The trash tap calls the payment service first. While unpaid it refuses, so both cards
        // remain and no tokenHashes row exists for the user.
        AppTestSupport.settle(300);
        assertEquals(2, ((ListView) cards.findViewById(R.id.settings_payment_manager_lv)).getAdapter().getCount());
        assertEquals(null, serverFind("tokenHashes", "userId", userId));

        cards.findViewById(R.id.settings_payment_manager_add).performClick();
        AppTestSupport.settle();
        Dialog add = creditCardDialog();
        // The load button gets its listener only when the form is ready, so clicking before then
        // would do nothing.
        AppTestSupport.waitFor("the card form", () -> add.findViewById(R.id.card_creditcard_load_b).hasOnClickListeners());
        ((EditText) add.findViewById(R.id.card_creditcard_email)).setText("dana@example.com");
        ((EditText) add.findViewById(R.id.card_creditcard_creditnum)).setText("4580000000000000");
        ((EditText) add.findViewById(R.id.card_creditcard_valid)).setText("12/40");
        ((EditText) add.findViewById(R.id.card_creditcard_cvv)).setText("123");
        // The cardholder name is left empty on purpose, so the first click must stop at the
        // missing-name dialog, which is then cancelled.
        add.findViewById(R.id.card_creditcard_load_b).performClick();
        Dialog noName = shownDialog();
        assertEquals(cards.getString(R.string.payment_name_is_missing), text(noName.getWindow().getDecorView(), R.id.dialog_title_content));
        noName.cancel();
        AppTestSupport.settle();

        ((EditText) add.findViewById(R.id.card_creditcard_name)).setText("Dana Levi");
        add.findViewById(R.id.card_creditcard_load_b).performClick();
        // Waits for a latest dialog that is neither the name dialog nor the card form and has a
        // dialog_title_content view, which is the payment service's answer.
        AppTestSupport.waitFor("the payment service's answer", () -> ShadowDialog.getLatestDialog() != noName && ShadowDialog.getLatestDialog() != add
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_content) != null);
        // While unpaid the answer is the not-approved message, and still no tokenHashes row is
        // stored for the user.
        assertEquals(cards.getString(R.string.payment_was_not_approve),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title_content));
        assertEquals(null, serverFind("tokenHashes", "userId", userId));
    }
}
