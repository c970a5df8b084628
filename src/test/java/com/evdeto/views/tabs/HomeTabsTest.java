/*
 * Runs the tabs main screen (HomeActivity) under Robolectric and holds static helpers that other
 * test classes such as ScanTabTest reuse. startIntent builds the launcher, takes the activity it
 * starts and checks that it is HomeActivity; home opens a screen from that intent and records its
 * controller in OPEN, and closeAll later ends every recorded screen. shown, clickTab and checkTabs
 * read and drive the pager and its two tab strips. The tests set a tab configuration or a tracked
 * order id through AppTestSupport and AppWrapper, and tearDown clears both after closing the
 * screens.
 */
package com.evdeto.views.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.sahut.MainActivity;
import com.evdeto.views.tabs.fragments.CardFragment;
import com.evdeto.views.tabs.fragments.MapFragment;
import com.evdeto.views.tabs.fragments.ScanFragment;
import com.evdeto.views.tabs.fragments.coupons.CouponsMainFragment;
import com.evdeto.views.tabs.fragments.home.HomeSingleFragment;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.evdeto.views.tabs.manager.MultiBusinessTabManagerConfiguration;
import com.evdeto.views.tabs.manager.TabManagerConfiguration;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.evdeto.whitelabel.SettingsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The tabs main screen (HomeActivity) as the launcher opens it after login. */
@RunWith(AppRunner.class)
public class HomeTabsTest {

    @After
    public void tearDown() throws Exception {
        // The screens are ended first; then the tab configuration and tracked order id that a test
        // may have set are reset, so the next test opens the default tabs with no order tracked.
        closeAll();
        AppTestSupport.useTabConfiguration(null);
        AppWrapper.getAppWrapper().setOrderIdToCheck(null);
    }

    /** The launcher's intent after login, as the program starts HomeActivity. */
    public static Intent startIntent() throws Exception {
        return startIntent(null);
    }

    /** The same, when the launcher is started with the given intent (e.g. from a notification). */
    public static Intent startIntent(Intent launch) throws Exception {
        // setup() takes the launcher through create, start and resume; it is expected to start the
        // next screen on its own for a user who has signed up.
        Activity start = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the condition can be polled and the
        // next line can still take it.
        AppTestSupport.waitFor("the main screen", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        // Fails when the launcher goes anywhere other than HomeActivity, for example to a login
        // screen.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Each call builds a new HomeActivity from the intent, records its controller in OPEN so
     * closeAll can end it, and lets AppTestSupport.settle run before returning; the first test
     * calls it once per tab configuration with the same intent.
     */
    public static HomeActivity home(Intent intent) throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        OPEN.add(controller);
        AppTestSupport.settle();
        return controller.get();
    }

    /**
     * Static so that closeAll, called from this class and from other test classes, reaches every
     * screen that home opened; closeAll empties it.
     */
    private static final List<ActivityController<HomeActivity>> OPEN = new ArrayList<>();

    /** Ends the screens the test opened, so that their pages' background work ends with them. */
    public static void closeAll() {
        // Follows the lifecycle order pause, stop, destroy for each open screen.
        for (ActivityController<HomeActivity> controller : OPEN) controller.pause().stop().destroy();
        // Cleared so a later closeAll does not end the same controllers a second time.
        OPEN.clear();
    }

    /** The fragment of the page the pager shows. */
    public static Fragment shown(HomeActivity home) {
        // Null entries are skipped; the page the pager shows is the one whose menu is visible,
        // because the support library's pager adapters mark only the current page that way.
        // Returns null when no fragment qualifies.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isMenuVisible() && f.getView() != null) return f;
        }
        return null;
    }

    /**
     * The first child of a TabLayout is its strip of tab views, so the child at index is the tab
     * at that position; settling afterwards lets the pager follow the click.
     */
    public static void clickTab(HomeActivity home, int tabsId, int index) throws Exception {
        ((ViewGroup) ((TabLayout) home.findViewById(tabsId)).getChildAt(0)).getChildAt(index).performClick();
        AppTestSupport.settle();
    }

    /**
     * Both strips must hold one tab per page class, in order. Each page's title comes from a
     * static getName() on its class, invoked with a null receiver. The top strip shows the title
     * as plain tab text, while the bottom strip shows it in a custom view that also holds a
     * triangle, which must be visible on the selected tab.
     */
    private static void checkTabs(HomeActivity home, Class<?>... pages) throws Exception {
        TabLayout top = home.findViewById(R.id.home_tabs_top), bottom = home.findViewById(R.id.home_tabs_bottom);
        ViewPager pager = home.findViewById(R.id.home_vp);
        assertEquals(pages.length, top.getTabCount());
        assertEquals(pages.length, bottom.getTabCount());
        for (int i = pages.length - 1; i >= 0; i--) {
            // Even indexes are clicked on the bottom strip and odd ones on the top strip; with
            // four pages that is top 3, bottom 2, top 1, bottom 0. Each click must therefore also
            // move the other strip and the pager.
            clickTab(home, i % 2 == 0 ? R.id.home_tabs_bottom : R.id.home_tabs_top, i);
            String title = (String) pages[i].getMethod("getName").invoke(null);
            assertEquals(title, top.getTabAt(i).getText().toString());
            assertEquals(title, ((TextView) bottom.getTabAt(i).getCustomView().findViewById(R.id.home_tab_title_tv)).getText().toString());
            assertEquals(i, pager.getCurrentItem());
            assertEquals(i, top.getSelectedTabPosition());
            assertEquals(i, bottom.getSelectedTabPosition());
            assertEquals(View.VISIBLE, bottom.getTabAt(i).getCustomView().findViewById(R.id.triangle_iv).getVisibility());
            assertEquals(pages[i], shown(home).getClass());
        }
    }

    /**
     * Three configurations are checked: the default (null), TabManagerConfiguration and
     * MultiBusinessTabManagerConfiguration. A new screen is opened after each change, and each
     * configuration has its own page set and count.
     */
    @Test
    public void eachTabConfigurationShowsItsTabsAndSwitches() throws Exception {
        AppTestSupport.signUp("0591000001");
        Intent intent = startIntent();
        checkTabs(home(intent), HomeSingleFragment.class, CouponsMainFragment.class, OrderFragment.class, ScanFragment.class);
        AppTestSupport.useTabConfiguration(TabManagerConfiguration.class);
        checkTabs(home(intent), CardFragment.class, CouponsMainFragment.class, MapFragment.class, OrderFragment.class);
        AppTestSupport.useTabConfiguration(MultiBusinessTabManagerConfiguration.class);
        checkTabs(home(intent), CouponsMainFragment.class, OrderFragment.class);
    }

    @Test
    public void aCouponNotificationOpensTheCouponsTabWithItsCounterAndTheBannerShowsTheOrderStatus() throws Exception {
        String userId = AppTestSupport.signUp("0591000006");
        // The extras go on the launcher's intent; HomeActivity must receive them through the
        // launcher, open on the coupons page and show 2 on that tab's counter.
        Intent launch = new Intent(AppWrapper.getAppWrapper(), MainActivity.class).putExtra("fromCouponNotification", true)
                .putExtra("couponInstanceId", "ci-new").putExtra("numUnseen", 2);
        HomeActivity home = home(startIntent(launch));
        assertEquals(CouponsMainFragment.class, shown(home).getClass());
        // Bottom tab 1 is the coupons tab in the default configuration, which lists HomeSingle,
        // Coupons, Order and Scan.
        TextView counter = ((TabLayout) home.findViewById(R.id.home_tabs_bottom)).getTabAt(1).getCustomView().findViewById(R.id.home_tab_counter_tv);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("2", counter.getText().toString());

        // The server data is edited only while holding the server object's lock, as every edit of
        // it in these tests is.
        synchronized (AppTestSupport.server()) { // an order of the user's that the branch has seen
            JsonObject order = new JsonObject();
            order.addProperty("id", "o-home-" + userId);
            order.addProperty("userId", userId);
            // With status 4 the banner is expected to show order_wo_norification_sent; after
            // setOrderStatus(…, 5) it should show order_wo_norification_delivered.
            order.addProperty("status", 4);
            // The orders array is created if the server data lacks it, so the add below cannot hit
            // a null array.
            if (!AppTestSupport.server().data().has("orders")) AppTestSupport.server().data().add("orders", new JsonArray());
            AppTestSupport.server().data().getAsJsonArray("orders").add(order);
        }
        AppWrapper.getAppWrapper().setOrderIdToCheck("o-home-" + userId);
        clickTab(home, R.id.home_tabs_bottom, 0);
        // Leaving the coupons tab for tab 0 hides the counter (GONE), which is different from
        // INVISIBLE.
        assertEquals(View.GONE, counter.getVisibility());
        TextView banner = home.findViewById(R.id.home_order_status_tv);
        AppTestSupport.waitFor("the order banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.order_wo_norification_sent), banner.getText().toString());
        AppTestSupport.server().setOrderStatus("o-home-" + userId, 5);
        // The round trip through tab 3 and back to tab 0 comes after the status change, and the
        // test then waits for the banner to show the delivered text.
        clickTab(home, R.id.home_tabs_bottom, 3);
        clickTab(home, R.id.home_tabs_bottom, 0);
        AppTestSupport.waitFor("the ready order", () -> banner.getText().toString().equals(home.getString(R.string.order_wo_norification_delivered)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.header_ref).getVisibility());
        home.findViewById(R.id.header_hit_zone).performClick();
        // Clicking the header's hit zone must start SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.onBackPressed(); // the home page has no inner page to go back to
        assertTrue(home.isFinishing());
    }
}
