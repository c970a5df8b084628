/*
 * Tests the older MainActivity screen in this package against the server's JSON data. open edits
 * the business's configuration entry so the named features are off, signs a user up, loads the
 * configuration again and builds the activity. After each test, restoreConfiguration writes back
 * the first snapshot. The tests check which flipper view each footer tab shows, which activities
 * the drawer rows start, and that an intent with a messageId opens the news view while the user's
 * rows appear on the server. flipper, footerTitle, start and frames are public static so other
 * tests can drive the same screen.
 */
package com.evdeto.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.push.BranchProximityService;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.card.CardFlipperView;
import com.evdeto.views.coupons.CouponsFlipperView;
import com.evdeto.views.map.MapFlipperView;
import com.evdeto.views.news.NewsFlipperView;
import com.evdeto.views.order.OrderFlipperView;
import com.evdeto.views.pos.PointOfSaleFlipperView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The old main screen (whitelabel.MainActivity): footer tabs, side panel, background sync, notification start. */
@RunWith(AppRunner.class)
public class OldMainScreenTest {

    /**
     * Static snapshot that the first open takes and that is never reset, so every restore goes
     * back to the values seen before any test here changed them.
     */
    private static JsonObject savedConfiguration;

    /** The business's configuration on the server (b1). */
    private static JsonObject configuration() {
        // Returns the appConfigurations entry whose businessId matches the app's, and open and
        // restoreConfiguration make their changes through that object; with no match the test
        // fails at once.
        for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("appConfigurations")) {
            if (Tools.getBusinessId().equals(e.getAsJsonObject().get("businessId").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no configuration");
    }

    /**
     * A new user after login, with the named features turned off in the server's configuration (the
     * verification step loads it), on the old main screen built with the intent the app starts it with.
     */
    public static MainActivity open(String phone, Intent intent, String... featuresOff) throws Exception {
        // The server object is the lock for every read or edit of its data here, as it is in row.
        synchronized (AppTestSupport.server()) {
            JsonObject configuration = configuration();
            // Only the first call copies, so a later open with other features off still restores
            // to untouched values rather than to a half-edited snapshot.
            if (savedConfiguration == null) savedConfiguration = configuration.deepCopy();
            // Each named key is set to false and the others keep their current value, so features
            // an earlier open in the same test turned off stay off until the restore.
            for (String feature : featuresOff) configuration.addProperty(feature, false);
        }
        AppTestSupport.signUp(phone);
        // The configuration is loaded again after sign-up and settled before the screen is built,
        // so the screen is built with the edited flags.
        AppWrapper.getAppWrapper().loadBusinessAppConfiguration();
        AppTestSupport.settle();
        return start(intent);
    }

    /** The old main screen built with the given intent, or with the one the app starts it with. */
    public static MainActivity start(Intent intent) throws Exception {
        // With a null intent the screen starts from a plain explicit intent; a test passes its own
        // intent to check what extras such as messageId do.
        if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.settle();
        return main;
    }

    /** Puts the server's configuration back (tests that call open call this in @After). */
    public static void restoreConfiguration() {
        synchronized (AppTestSupport.server()) {
            if (savedConfiguration == null) return;
            // add replaces the value for each saved key, so every key the snapshot holds gets its
            // saved value back; keys the snapshot lacks are left as they are.
            for (Map.Entry<String, JsonElement> e : savedConfiguration.entrySet()) configuration().add(e.getKey(), e.getValue());
        }
    }

    @After
    public void tearDown() {
        restoreConfiguration();
    }

    public static View flipper(MainActivity main) {
        // The current child of the main_vsf stack is the view the selected footer tab shows.
        return ((StackFlipperView) main.findViewById(R.id.main_vsf)).getCurrentView();
    }

    public static String footerTitle(MainActivity main, int tab) {
        // tab is a footer view id, not a position, and the title is read from that footer's
        // tab_indicator_tv_title.
        return ((TextView) main.findViewById(tab).findViewById(R.id.tab_indicator_tv_title)).getText().toString();
    }

    private static void tap(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void eachFooterTabOpensTheFlipperViewTheBusinessConfigurationNames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = open("0517000001", null);
        String userId = Tools.getUserId();
        StackFlipperView stack = main.findViewById(R.id.main_vsf);
        // One stack child per tab, five in all, and POS_TAB's value is the point-of-sale view's
        // index; the card view is the one shown on opening.
        assertEquals(5, stack.getChildCount());
        assertTrue(stack.getChildAt(MainActivityTabs.POS_TAB.getValue()) instanceof PointOfSaleFlipperView);
        assertTrue(flipper(main) instanceof CardFlipperView);
        // footer_news carries the "Coupons" title and footer_menu the "Order" title, and the taps
        // below show CouponsFlipperView and OrderFlipperView for them.
        assertEquals("Coupons", footerTitle(main, R.id.footer_news));
        assertEquals("Order", footerTitle(main, R.id.footer_menu));

        tap(main, R.id.footer_location);
        assertTrue(flipper(main) instanceof MapFlipperView);

        tap(main, R.id.footer_news);
        assertTrue(flipper(main) instanceof CouponsFlipperView);
        ListView list = flipper(main).findViewById(R.id.my_coupons_lv);
        // A non-null adapter is the sign that the coupon list is filled, so the counting waits for
        // it.
        AppTestSupport.waitFor("the coupons", () -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>(), onServer = new ArrayList<>();
        // Only CouponInstance items are taken, so any other kind of row in the list does not count
        // against the server's ids.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof CouponInstance) shown.add(((CouponInstance) list.getItemAtPosition(i)).getId());
        }
        for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("couponInstances")) {
            if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) onServer.add(e.getAsJsonObject().get("id").getAsString());
        }
        // Both lists are sorted, so the check ignores order but still counts each id: a coupon
        // shown twice or left out fails.
        Collections.sort(shown);
        Collections.sort(onServer);
        assertEquals(onServer, shown);

        tap(main, R.id.footer_menu);
        assertTrue(flipper(main) instanceof OrderFlipperView);

        tap(main, R.id.footer_card);
        assertTrue(flipper(main) instanceof CardFlipperView);
    }

    /** Lets a second of frames run (the drawer's slide and row animations move on as the window is drawn). */
    public static void frames(MainActivity main) {
        // Draws into an off-screen bitmap the size of the decor view. There are 50 rounds, and
        // each advances the looper by 20 ms and then draws, giving 1000 ms of frames for
        // animations that move forward as the window is drawn.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    @Test
    public void theSidePanelOpensSettingsGiftsAndHistory() throws Exception {
        MainActivity main = open("0517000002", null);
        DrawerLayout drawer = main.findViewById(R.id.main_dl);
        // header_ib_set_new opens the drawer, and frames lets the slide finish before isDrawerOpen
        // is checked.
        main.findViewById(R.id.header_ib_set_new).performClick();
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView panel = main.findViewById(R.id.main_navdraw);
        Class<?>[] expected = { SettingsActivity.class, GiftCardActivity.class, SettingsHistoryActivity.class };
        String[] titles = { "Settings", "Gifts", "History" };
        // Three rows in a fixed order. getNextStartedActivity removes the intent it returns, so
        // each round checks only the start its own click caused, and after the loop the drawer
        // must be closed.
        assertEquals(3, panel.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView builds a new row, so its title can be read without
            // the list being laid out.
            View row = panel.getAdapter().getView(i, null, panel);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.sidepanel_tv)).getText().toString());
            shadowOf(panel).performItemClick(i);
            frames(main);
            assertEquals(expected[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // without gift cards the panel holds settings and history only
        main = open("0517000003", null, "giftCardsEnabled");
        // A new user is opened with giftCardsEnabled off. The panel then holds two rows, so
        // position 1 is History.
        panel = main.findViewById(R.id.main_navdraw);
        assertEquals(2, panel.getAdapter().getCount());
        shadowOf(panel).performItemClick(1);
        assertEquals(SettingsHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns a copy of the first row in table with this userId, or null when the table is absent
     * or has no match. The copy is made inside the lock, so callers read it outside the lock
     * without holding it.
     */
    private static JsonObject row(String table, String userId) {
        synchronized (AppTestSupport.server()) {
            JsonElement rows = AppTestSupport.server().data().get(table);
            for (JsonElement e : rows == null ? new com.google.gson.JsonArray() : rows.getAsJsonArray()) {
                if (userId.equals(e.getAsJsonObject().get("userId").getAsString())) return e.getAsJsonObject().deepCopy();
            }
            return null;
        }
    }

    @Test
    public void theBackgroundSyncReachesTheServerAndANotificationOpensTheNewsTab() throws Exception {
        // Setting forOrder false on the first menu leaves the business with no menu to order from.
        // The finally block sets it to true whatever the test's outcome.
        JsonObject orderMenu = AppTestSupport.server().data().getAsJsonArray("menus").get(0).getAsJsonObject();
        orderMenu.addProperty("forOrder", false);
        try {
            // A messageId extra is what makes the screen open on NewsFlipperView; couponsEnabled
            // is turned off for this user.
            Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("messageId", "msg2");
            MainActivity main = open("0517000004", fromNotification, "couponsEnabled");
            assertTrue(flipper(main) instanceof NewsFlipperView);
            String userId = Tools.getUserId();
            // Waits for the phone to be saved on the device and for the server to hold userInfos
            // and pushIdentifiers rows for the user, the latter with a pushIdentifier field; each
            // row call takes a new copy.
            AppTestSupport.waitFor("the user's details and settings", () -> "0517000004".equals(AppPreferences.getString(main, R.string.pref_user_phone))
                    && row("userInfos", userId) != null && row("pushIdentifiers", userId) != null
                    && row("pushIdentifiers", userId).has("pushIdentifier"));
            // The stored language preference 1 means "english" and any other value "hebrew", and
            // the server's preferedLanguage must say the same.
            String language = AppPreferences.getInteger(main, R.string.pref_user_langaugh) == 1 ? "english" : "hebrew";
            assertEquals(language, row("userInfos", userId).get("preferedLanguage").getAsString());
            assertTrue(AppPreferences.getBoolean(main, R.string.pref_user_news_notification));
            boolean proximity = false;
            // Drains every started service. getNextStartedService removes each intent and gives
            // null when none are left, and proximity ends true if any intent was for
            // BranchProximityService.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                proximity |= BranchProximityService.class.getName().equals(service.getComponent().getClassName());
            }
            assertTrue(proximity);
            // the business has no menu to order from: the menu tab goes
            assertEquals(View.GONE, main.findViewById(R.id.footer_menu).getVisibility());
        } finally {
            orderMenu.addProperty("forOrder", true);
        }
    }
}
