/*
 * Drives the old main screen's News footer tab with Robolectric against the AppTestSupport server,
 * then checks both the views and the server's JSON data. Each test first calls open() with its own
 * phone number, which stores the activity and the user id that forms the server's message-state
 * keys ("userId-messageId"). The helpers read the footer badge, the flipper's current page, its
 * list and freshly built rows, while state() and shared() read server data only while holding the
 * server's lock. tearDown restores the configuration OldMainScreenTest changes, after every test.
 */
package com.evdeto.views.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.apptools.Tools;
import com.evdeto.model.MessageForUser;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.OldMainScreenTest;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The old News footer tab (coupons off): the server's messages, read, saved, removed, shared; the empty view. */
@RunWith(AppRunner.class)
public class NewsTest {
    /**
     * Set by open(); every helper reads views from it, so open() must run before any of them.
     */
    private MainActivity main;
    /**
     * Read once the screen is open; state() builds its keys from it and shared() filters the
     * shared records by it.
     */
    private String userId;

    /** Stands in for the contacts the picker returns: one phone number, one e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets a one-column cursor with exactly one row, and projection, selection and
         * sort order are ignored. The value is the phone number when the URI path contains
         * "phones" and the e-mail address otherwise, under the Phone.NUMBER column name in both
         * cases. For example, Phone.CONTENT_URI with "/1" appended yields the number, and
         * Email.CONTENT_URI with "/1" appended yields the address.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
            c.addRow(new Object[] { uri.getPath().contains("phones") ? "0529990000" : "friend@example.com" });
            return c;
        }
        /**
         * The remaining operations do nothing; the tests rely only on query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // Runs after each test, including failing ones, so the next test starts from the restored
        // configuration.
        OldMainScreenTest.restoreConfiguration();
    }

    private void open(String phone) throws Exception {
        // Passes no second argument and the "couponsEnabled" name through to
        // OldMainScreenTest.open.
        main = OldMainScreenTest.open(phone, null, "couponsEnabled");
        userId = Tools.getUserId();
    }

    /**
     * Answers "" while the counter layout is not VISIBLE, so the tests compare against "" for "no
     * badge" and against "3" or "1" for a count.
     */
    private String badge() {
        View counter = main.findViewById(R.id.footer_news).findViewById(R.id.tab_indicator_rl_icon_counter_number);
        return counter.getVisibility() != View.VISIBLE ? ""
                : ((TextView) main.findViewById(R.id.footer_news).findViewById(R.id.tab_indicator_tv_icon_counter_number)).getText().toString();
    }

    private View page() {
        // The current view can be null before the tab has built a page, which is why the waits
        // check page() != null first.
        return ((NewsFlipperView) OldMainScreenTest.flipper(main)).getCurrentView();
    }

    private ListView list() {
        // Looks the ListView up again on each call, so it always follows whichever page is
        // current.
        return page().findViewById(R.id.news_lv);
    }

    private View row(int position) {
        // Builds a new row view with no convertView, so it shows the adapter's current data even
        // for a position that is scrolled off screen. Clicks on it only have an effect through the
        // listeners the adapter sets on the row it builds.
        return list().getAdapter().getView(position, null, list());
    }

    private JsonObject state(String messageId) {
        synchronized (AppTestSupport.server()) {
            // The key is the user id and the message id joined by "-". A missing state yields an
            // empty object, so is() reads every flag as false. The deep copy lets the caller
            // inspect the state after the lock is released, while the server keeps writing to its
            // own copy.
            JsonObject s = AppTestSupport.server().data().getAsJsonObject("messageStates").getAsJsonObject(userId + "-" + messageId);
            return s == null ? new JsonObject() : s.deepCopy();
        }
    }

    private boolean shared(String messageId, String to) {
        synchronized (AppTestSupport.server()) {
            JsonElement all = AppTestSupport.server().data().get("sharedMessages");
            // With no "sharedMessages" array yet, the loop runs over an empty array and the method
            // answers false.
            for (JsonElement e : all == null ? new com.google.gson.JsonArray() : all.getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                // A record only counts when its identifiers serialise to exactly a one-element
                // array. For example, to = "0529990000" must equal ["0529990000"], so a share to
                // two recipients does not match.
                if (userId.equals(s.get("userId").getAsString()) && messageId.equals(s.get("messageId").getAsString())
                        && s.getAsJsonArray("identifiers").toString().equals("[\"" + to + "\"]")) return true;
            }
            return false;
        }
    }

    /** Share row 0 by the given way, pick the contact, and return the chooser's intent. */
    private Intent share(int way, Uri contacts) throws Exception {
        // Uses a row built by the adapter, so the share always applies to the message at position
        // 0, whatever is on screen.
        row(0).findViewById(R.id.news_op_panel_share).performClick();
        // way is the id of the SMS or e-mail button in the share dialog that the click opened.
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        // The contact picker must have been started for a result, and its data URI must be the
        // contacts table for the chosen way.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(contacts, pick.getData());
        // Returns the picked contact as the table URI with "/1" appended. The Contacts provider
        // registered by the test resolves this URI, and its path decides whether a phone number or
        // an address comes back.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(contacts, "1")));
        AppTestSupport.settle();
        // After settling, the next started activity is the chooser; the intent it wraps carries
        // the actual SMS or mail.
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static boolean is(JsonObject state, String flag) {
        // A flag that is absent counts as false; a flag that is present is read as a JSON boolean.
        return state.has(flag) && state.get(flag).getAsBoolean();
    }

    @Test
    public void theServersMessagesAreSavedRemovedSharedAndMarkedRead() throws Exception {
        // Registered before the screen opens, so the picker's result can be resolved under the
        // contacts authority.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open("0517100001");
        assertEquals("News", OldMainScreenTest.footerTitle(main, R.id.footer_news));
        // The badge shows all three seeded messages as unseen before the tab is ever opened.
        AppTestSupport.waitFor("the unseen badge", () -> badge().equals("3"));
        main.findViewById(R.id.footer_news).performClick();
        AppTestSupport.waitFor("the messages", () -> page() != null && list().getAdapter() != null && list().getAdapter().getCount() == 3);
        assertEquals("Welcome to Sahut", ((TextView) row(0).findViewById(R.id.news_item_tv_title_line1)).getText().toString());
        assertEquals("Riverside opening hours", ((TextView) row(2).findViewById(R.id.news_item_tv_title_line1)).getText().toString());
        // The images appear asynchronously, so the test waits for both rows instead of asserting
        // at once.
        AppTestSupport.waitFor("the images", () -> row(0).findViewById(R.id.news_item_iv).getVisibility() == View.VISIBLE
                && row(2).findViewById(R.id.news_item_iv).getVisibility() == View.VISIBLE);

        row(0).findViewById(R.id.news_op_panel_save).performClick();
        // The star is selected at once; the server's wasSaved flag is only awaited after the tab
        // is left.
        assertTrue(row(0).findViewById(R.id.news_op_panel_save_iv).isSelected());

        // Scrolls so that position 1 becomes the first child. After the frames, getChildAt(0) is
        // the real row on screen, whose remove button is tapped.
        list().setSelection(1);
        OldMainScreenTest.frames(main);
        View second = list().getChildAt(0);
        assertEquals("Oat milk is here", ((TextView) second.findViewById(R.id.news_item_tv_title_line1)).getText().toString());
        second.findViewById(R.id.news_op_panel_remove).performClick();
        // Confirms the removal with the dialog's right button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right_bg_ll).performClick();
        AppTestSupport.waitFor("the removal on the server", () -> is(state("msg2"), "wasRemoved"));
        // The count drops to 2 only after these frames, once the removed row has finished leaving
        // the list.
        OldMainScreenTest.frames(main);
        assertEquals(2, list().getAdapter().getCount());
        // The message that was at position 2 has moved up to position 1.
        assertEquals("Riverside opening hours", ((MessageForUser) list().getAdapter().getItem(1)).getMessage().getTitle());

        // The phone table's path contains "phones", so the provider answers the number and the SMS
        // is addressed to it.
        Intent sms = share(R.id.share_with_sms, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        assertEquals("smsto:0529990000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("/evdeto/messages/msg1"));
        AppTestSupport.waitFor("the SMS share on the server", () -> shared("msg1", "0529990000"));
        // The e-mail table's path does not contain "phones", so the provider answers the address.
        Intent mail = share(R.id.share_with_email, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        assertEquals("mailto:friend@example.com", mail.getDataString());
        AppTestSupport.waitFor("the e-mail share on the server", () -> shared("msg1", "friend@example.com"));

        // leaving the tab marks the newest message read and stores the saved one
        main.findViewById(R.id.footer_card).performClick();
        AppTestSupport.waitFor("read and saved on the server, the badge gone",
                () -> is(state("msg1"), "isRead") && is(state("msg1"), "wasSaved") && badge().isEmpty());
        // Advances the main looper by the tab's refresh interval from resources, so the periodic
        // news refresh runs and updates the badge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.time_to_refrech_news_ms)));
        // Of the three seeded messages, msg1 is now read and msg2 removed, which leaves one
        // unseen.
        AppTestSupport.waitFor("one unseen message left", () -> badge().equals("1"));

        // back on the tab: the saved star stays, and a new message from the server joins the list
        JsonObject news = AppTestSupport.server().data().getAsJsonArray("messages").get(2).getAsJsonObject().deepCopy();
        news.addProperty("id", "msg-old-main");
        news.addProperty("title", "Late opening");
        synchronized (AppTestSupport.server()) {
            AppTestSupport.server().data().getAsJsonArray("messages").add(news);
        }
        // The finally block removes the added message from the shared server data, even when an
        // assertion fails.
        try {
            main.findViewById(R.id.footer_news).performClick();
            // The count is 3 again: msg1, msg3 and the new message, since msg2 stays removed.
            AppTestSupport.waitFor("the messages again", () -> list().getAdapter().getCount() == 3);
            // The star comes back selected, based on the wasSaved state now held on the server.
            assertTrue(row(0).findViewById(R.id.news_op_panel_save_iv).isSelected());
            assertEquals("Late opening", ((TextView) row(2).findViewById(R.id.news_item_tv_title_line1)).getText().toString());
        } finally {
            synchronized (AppTestSupport.server()) {
                AppTestSupport.server().data().getAsJsonArray("messages").remove(news);
            }
        }
    }

    @Test
    public void aRemovedMessageKeepsItsRowUntilItHasSlidOut() throws Exception {
        // A different phone number gives this user separate message states, untouched by the first
        // test.
        open("0517100003");
        main.findViewById(R.id.footer_news).performClick();
        AppTestSupport.waitFor("the messages", () -> page() != null && list().getAdapter() != null && list().getAdapter().getCount() == 3);
        // The frames lay the list out, so getChildAt(0) exists before the remove button on it is
        // tapped.
        OldMainScreenTest.frames(main);
        list().getChildAt(0).findViewById(R.id.news_op_panel_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right_bg_ll).performClick();
        // Right after the removal is confirmed, the adapter still holds the first message at row
        // 0.
        assertEquals("Welcome to Sahut", ((TextView) row(0).findViewById(R.id.news_item_tv_title_line1)).getText().toString());
        OldMainScreenTest.frames(main);
        // Only after the frames, once the row has slid out, does the adapter hold 2 messages.
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void withNoMessagesTheEmptyViewLeadsToTheBusinessPage() throws Exception {
        open("0517100002");
        // Marks all three seeded messages as removed for this user before the tab opens, so the
        // list has nothing to show.
        synchronized (AppTestSupport.server()) {
            JsonObject states = AppTestSupport.server().data().getAsJsonObject("messageStates");
            for (String id : new String[] { "msg1", "msg2", "msg3" }) {
                JsonObject removed = new JsonObject();
                removed.addProperty("wasRemoved", true);
                states.add(userId + "-" + id, removed);
            }
        }
        main.findViewById(R.id.footer_news).performClick();
        // The empty view is built asynchronously; the test waits until its button exists on the
        // current page.
        AppTestSupport.waitFor("the empty view", () -> page() != null && page().findViewById(R.id.news_empty_button) != null);
        page().findViewById(R.id.news_empty_button).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        // The button opens the business page through an ACTION_VIEW intent with the expected
        // address.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://sahut.example", web.getDataString());
    }
}
