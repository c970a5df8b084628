/*
 * Robolectric tests of the home page sign up a user, seed the stub server's JSON tables with
 * addRows or direct edits under the server's lock, start HomeActivity through HomeTabsTest, and
 * wait until the views show the seeded values. The widget test swaps the tab configuration and,
 * through useWidgetConfiguration, the widget configuration named in the manifest meta-data.
 * tearDown closes the activities and resets both configurations so later tests see the defaults.
 * sendFeedback serves two tests: it fills the dialog the caller's click just opened and polls the
 * server's feedback table until the message arrives.
 */
package com.evdeto.views.tabs.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.tabs.HomeTabsTest;
import com.evdeto.views.tabs.fragments.home.manager.CouponsAndSocialWidgetManagerConfiguration;
import com.evdeto.views.tabs.fragments.home.manager.WidgetManager;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabType;
import com.evdeto.views.tabs.manager.HomeWidgetsTabManagerConfiguration;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GiftCardActivity;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The home page (HomeSingleFragment) and the widget home page (HomeFragment + WidgetManager). */
@RunWith(AppRunner.class)
public class HomePageTest {

    /**
     * Meta-data key under which the manifest names the widget configuration class;
     * useWidgetConfiguration writes the class name under it or removes the key.
     */
    private static final String WIDGETS = "com.evdeto.views.tabs.fragments.home.manager.widgetmanagerconfiguration";

    /**
     * Runs after every test, so the tab and widget configurations chosen in
     * theWidgetsShowTheServersData do not carry over; the widget one lives in WidgetManager's
     * static instance and would otherwise outlast the test.
     */
    @After
    public void tearDown() throws Exception {
        HomeTabsTest.closeAll();
        AppTestSupport.useTabConfiguration(null);
        useWidgetConfiguration(null);
    }

    /** Names a widget configuration in the manifest meta-data (null: none) and has WidgetManager read it again. */
    private static void useWidgetConfiguration(Class<?> configuration) throws Exception {
        Context context = AppWrapper.getAppWrapper();
        // Robolectric's package manager shadow hands out the internal mutable application info, so
        // this bundle is the one any later read of the manifest meta-data sees.
        android.os.Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        if (configuration == null) metaData.remove(WIDGETS);
        else metaData.putString(WIDGETS, configuration.getName());
        // The constructor is not public, so reflection builds a fresh WidgetManager and stores it
        // in the static field ourInstance in place of the one created under the earlier meta-data.
        java.lang.reflect.Constructor<WidgetManager> constructor = WidgetManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        java.lang.reflect.Field instance = WidgetManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Adds rows to a table of the server's data; each row from key/value pairs. */
    private static void addRows(String table, int count, Object... kv) {
        // Taken under the server's monitor, the same lock the tests take around every read or
        // change of the server's data.
        StubServer server = AppTestSupport.server();
        synchronized (server) {
            // A missing table is first created as an empty array, so rows can be added to tables
            // the seed data lacks.
            if (!server.data().has(table)) server.data().add(table, new JsonArray());
            for (int n = 0; n < count; n++) {
                JsonObject row = new JsonObject();
                // kv alternates key and value; each value must be a Boolean or a String, as any
                // other type fails the String cast. Example: addRows("payments", 2, "userId", id,
                // "canceled", false) appends two identical rows {userId: id, canceled: false}.
                for (int i = 0; i < kv.length; i += 2) row.add((String) kv[i], kv[i + 1] instanceof Boolean
                        ? new JsonPrimitive((Boolean) kv[i + 1]) : new JsonPrimitive((String) kv[i + 1]));
                server.data().getAsJsonArray(table).add(row);
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The social, special and coupons widgets all reuse the ids of one layout, so this lookup and
     * the title and content ids work on any of them.
     */
    private static Drawable image(View widget) {
        return ((ImageView) widget.findViewById(R.id.widget_facebook_wv)).getDrawable();
    }

    /** Sends text through the feedback dialog now showing and waits until the server holds it. */
    private static void sendFeedback(String userId, String message) throws Exception {
        // The latest dialog shown is taken as the feedback dialog, so this must run right after
        // the click that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.tell_us_dialog_text)).setText(message);
        dialog.findViewById(R.id.tell_us_dialog_send).performClick();
        // The first feedback row carrying this exact message decides the poll: it passes only if
        // that row's userId is the expected one.
        AppTestSupport.waitFor("the feedback on the server", () -> {
            synchronized (AppTestSupport.server()) {
                JsonArray all = AppTestSupport.server().data().getAsJsonArray("feedback");
                // A missing feedback table counts as no rows yet, so the poll keeps waiting
                // instead of throwing.
                for (JsonElement e : all == null ? new JsonArray() : all) {
                    JsonObject f = e.getAsJsonObject();
                    if (message.equals(f.get("message").getAsString())) return userId.equals(f.get("userId").getAsString());
                }
                return false;
            }
        });
        // A successful send is expected to close the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void theHomePageShowsTheUsersCountsAndFirstMessageWhoseActionPutsTheItemInTheBag() throws Exception {
        String userId = AppTestSupport.signUp("0591000002");
        // Two payments, one share and three donations for this user; the panels must show exactly
        // these counts, with the payments shown as visits.
        addRows("payments", 2, "userId", userId, "businessId", "b1", "canceled", false);
        addRows("shares", 1, "fromUserId", userId, "businessId", "b1");
        addRows("donations", 3, "fromUserId", userId, "businessId", "b1");
        HomeActivity home = HomeTabsTest.home(HomeTabsTest.startIntent());
        View page = HomeTabsTest.shown(home).getView();
        View visits = page.findViewById(R.id.user_statics_panel_visits), shares = page.findViewById(R.id.user_statics_panel_shares);
        View donations = page.findViewById(R.id.user_statics_panel_donations);
        // The counts arrive asynchronously, so all three panels are polled together before the
        // labels are checked.
        AppTestSupport.waitFor("the counts", () -> text(visits, R.id.user_statics_element_number).equals("2")
                && text(shares, R.id.user_statics_element_number).equals("1") && text(donations, R.id.user_statics_element_number).equals("3"));
        assertEquals("Visits", text(visits, R.id.user_statics_element_text));
        assertEquals("Donations", text(donations, R.id.user_statics_element_text));

        AppTestSupport.waitFor("the message card", () -> page.findViewById(R.id.fragment_home_single_card).getVisibility() == View.VISIBLE);
        assertEquals("Welcome to Sahut", text(page, R.id.fragment_home_single_card_news_title));
        assertEquals("Thanks for joining! Your welcome espresso is waiting in My Coupons.", text(page, R.id.fragment_home_single_card_news_desc));
        assertEquals(home.getString(R.string.order_call_to_action), text(page, R.id.fragment_home_single_card_action));

        // The checks below are relative to this count: the action must add exactly one item, at
        // index before.
        int before = AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().size(); // the app's order, kept across screens
        page.findViewById(R.id.fragment_home_single_card_action).performClick();
        AppTestSupport.waitFor("the order tab", () -> HomeTabsTest.shown(home) instanceof OrderFragment);
        List<OrderMenuItem> bag = AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems();
        assertEquals(before + 1, bag.size());
        assertEquals("mi-espresso", bag.get(before).getConfiguredMenuItemOrderData().getMenuItemId());
        // After the action the home header is hidden and the order pager sits on the BAG page,
        // whose index comes from OrderTabManager.
        assertEquals(View.GONE, home.findViewById(R.id.header_ref).getVisibility());
        assertEquals((int) OrderTabManager.getInstance().getIndexForTabType(OrderTabType.BAG),
                ((ViewPager) HomeTabsTest.shown(home).getView().findViewById(R.id.fragment_order_tab_flipperview)).getCurrentItem());
    }

    @Test
    public void aLinkMessageOpensItsAddressAndFeedbackReachesTheServer() throws Exception {
        String userId = AppTestSupport.signUp("0591000003");
        synchronized (AppTestSupport.server()) { // the user removed the first message from the news
            JsonObject state = new JsonObject();
            state.addProperty("wasRemoved", true);
            // messageStates is keyed by userId plus message id; marking msg1 removed for this user
            // makes the next message the one shown on the card.
            if (!AppTestSupport.server().data().has("messageStates")) AppTestSupport.server().data().add("messageStates", new JsonObject());
            AppTestSupport.server().data().getAsJsonObject("messageStates").add(userId + "-msg1", state);
        }
        HomeActivity home = HomeTabsTest.home(HomeTabsTest.startIntent());
        View page = HomeTabsTest.shown(home).getView();
        AppTestSupport.waitFor("the message card", () -> page.findViewById(R.id.fragment_home_single_card).getVisibility() == View.VISIBLE);
        assertEquals("Oat milk is here", text(page, R.id.fragment_home_single_card_news_title));
        assertEquals(home.getString(R.string.open_call_to_action), text(page, R.id.fragment_home_single_card_action));
        page.findViewById(R.id.fragment_home_single_card_action).performClick();
        // Robolectric records the started activity instead of launching it, so the recorded intent
        // carries the link's action and address.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://sahut.example/oat", link.getDataString());

        // Opens the feedback dialog that sendFeedback then fills.
        page.findViewById(R.id.fragment_home_single_talk_to_us).performClick();
        sendFeedback(userId, "The oat latte is great");
    }

    @Test
    public void theWidgetsShowTheServersData() throws Exception {
        String userId = AppTestSupport.signUp("0591000004");
        addRows("payments", 4, "userId", userId, "businessId", "b1", "canceled", false);
        // Set before the activity starts, so the first tab shown is HomeFragment; tearDown resets
        // it.
        AppTestSupport.useTabConfiguration(HomeWidgetsTabManagerConfiguration.class);
        Intent intent = HomeTabsTest.startIntent();
        HomeActivity home = HomeTabsTest.home(intent);
        assertTrue(HomeTabsTest.shown(home) instanceof HomeFragment);
        // In the default widget configuration the top-left slot holds the counter, the top-right
        // the social widget, the bottom-left the special message and the bottom-right the feedback
        // widget.
        View counter = home.findViewById(R.id.fragment_home_tab_widget_top_left), facebook = home.findViewById(R.id.fragment_home_tab_widget_top_right);
        View special = home.findViewById(R.id.fragment_home_tab_widget_bottom_left), feedback = home.findViewById(R.id.fragment_home_tab_widget_bottom_right);
        // One condition per widget: the counter shows the four seeded payments, the social widget
        // its title, and the special widget some title.
        AppTestSupport.waitFor("the widgets", () -> text(counter, R.id.widget_counter_number).equals("4")
                && text(facebook, R.id.widget_facebook_title).equals("Facebook") && !text(special, R.id.widget_facebook_title).isEmpty());
        assertEquals("Our new seasonal menu starts Monday!", text(facebook, R.id.widget_facebook_content));
        assertNotNull(image(facebook)); // no image loaded: the placeholder shows
        assertEquals("Welcome to Sahut", text(special, R.id.widget_facebook_title));
        assertEquals("Thanks for joining! Your welcome espresso is waiting in My Coupons.", text(special, R.id.widget_facebook_content));
        ((android.view.ViewGroup) feedback).getChildAt(0).performClick();
        sendFeedback(userId, "Four widgets, nice");

        // the other widgets, by a widget configuration the manifest names
        synchronized (AppTestSupport.server()) { // one coupon disabled, two redeemed: one is left to use
            // Only this user's coupon instances are changed; the coupon ids come from the server's
            // seed data.
            for (JsonElement e : AppTestSupport.server().data().getAsJsonArray("couponInstances")) {
                JsonObject ci = e.getAsJsonObject();
                if (!userId.equals(ci.get("userId").getAsString())) continue;
                String coupon = ci.get("couponId").getAsString();
                if (coupon.equals("cp-dessert")) ci.addProperty("isEnabled", false);
                if (coupon.equals("cp-happyhour") || coupon.equals("cp-flash")) ci.addProperty("isRedeemed", true);
            }
        }
        // Set before the second activity is built from the same start intent, so its widgets come
        // from the new configuration.
        useWidgetConfiguration(CouponsAndSocialWidgetManagerConfiguration.class);
        HomeActivity other = HomeTabsTest.home(intent);
        View coupons = other.findViewById(R.id.fragment_home_tab_widget_top_left), gift = other.findViewById(R.id.fragment_home_tab_widget_top_right);
        View instagram = other.findViewById(R.id.fragment_home_tab_widget_bottom_left), twitter = other.findViewById(R.id.fragment_home_tab_widget_bottom_right);
        AppTestSupport.waitFor("the coupons widget", () -> !text(coupons, R.id.widget_facebook_title).isEmpty());
        // The title is the count format filled with 1, the single usable coupon, and the content
        // names that coupon.
        assertEquals(other.getString(R.string.widget_coupons_count, 1), text(coupons, R.id.widget_facebook_title));
        assertEquals("Free espresso", text(coupons, R.id.widget_facebook_content));
        assertEquals("Instagram", text(instagram, R.id.widget_facebook_title));
        assertEquals("Twitter", text(twitter, R.id.widget_facebook_title));
        assertNotNull(image(instagram));
        assertNotNull(image(twitter));

        ((android.view.ViewGroup) gift).getChildAt(0).performClick();
        // getNextStartedActivity takes each recorded intent off Robolectric's queue, so each check
        // reads the intent of the click just before it.
        assertEquals(GiftCardActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        ((android.view.ViewGroup) instagram).getChildAt(0).performClick();
        assertEquals(other.getString(R.string.instagram_page), shadowOf(other).getNextStartedActivity().getDataString());
        ((android.view.ViewGroup) coupons).getChildAt(0).performClick();
        // The coupons widget turns the home pager to its second page; settle lets that change run
        // before the index is checked.
        AppTestSupport.settle();
        assertEquals(1, ((ViewPager) other.findViewById(R.id.home_vp)).getCurrentItem());
    }
}
