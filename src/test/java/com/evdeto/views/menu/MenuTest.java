/*
 * Robolectric test of the old Menu tab with ordering off. It rates dishes and checks the rates
 * reach the server, reopens the screen to see them read back, takes a rate back, switches a
 * price-only category to rating, and leaves with two back presses. The screen is opened and the
 * configuration restored through OldMainScreenTest. Because MenuProvider keeps a static instance
 * across tests and caches rates per category, that field is cleared by reflection before each test
 * and again before the screen is reopened.
 */
package com.evdeto.views.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.adapters.MenuPanelAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.design.MenuListView;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.provider.MenuProvider;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.OldMainScreenTest;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The old Menu footer tab (ordering off): the server's menu and categories, rating dishes. */
@RunWith(AppRunner.class)
public class MenuTest {
    private MainActivity main;

    /** The menu cache lives across the tests of the JVM and keeps rates per category, not per user: start it afresh. */
    @Before
    public void freshMenuCache() throws Exception {
        // Setting the static instance field to null makes the next MenuProvider use build a new
        // cache.
        Field instance = MenuProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Undoes the configuration changes that OldMainScreenTest.open made.
        OldMainScreenTest.restoreConfiguration();
    }

    private MenuListView list() {
        return OldMainScreenTest.flipper(main).findViewById(R.id.menu2_main_elv);
    }

    private MenuPanelAdapter adapter() {
        return (MenuPanelAdapter) list().getExpandableListAdapter();
    }

    /** Opens the menu tab; the first category (Hot Drinks, rated) opens by itself. */
    private void openMenu() throws Exception {
        main.findViewById(R.id.footer_menu).performClick();
        AppTestSupport.waitFor("the menu", () -> list().getExpandableListAdapter() != null);
        // Each poll first advances the main looper's clock by 100 ms, past the 50 ms delay, then
        // checks that group 1 is expanded.
        AppTestSupport.waitFor("the first category", () -> { // it opens 50 ms after its dishes arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list().isGroupExpanded(1);
        });
    }

    private View dish(int child) {
        // Builds a new row view for a dish of group 1 on each call, so it reflects the adapter's
        // current state.
        return adapter().getChildView(1, child, false, null, list());
    }

    private ImageView thumb(int child, int id) {
        return dish(child).findViewById(id);
    }

    private int serverRate(String itemId) {
        synchronized (AppTestSupport.server()) {
            JsonObject rates = AppTestSupport.server().data().getAsJsonObject("rates");
            // Rates are keyed rate-<userId>-<itemId>; a missing record gives MIN_VALUE, which
            // cannot be confused with a rate of 1, 0 or -1.
            JsonObject rate = rates == null ? null : rates.getAsJsonObject("rate-" + Tools.getUserId() + "-" + itemId);
            return rate == null ? Integer.MIN_VALUE : rate.get("rate").getAsInt();
        }
    }

    private boolean tinted(ImageView thumb, int color) {
        // Compares against a new filter of the same color and mode, relying on
        // PorterDuffColorFilter equality.
        return new PorterDuffColorFilter(main.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP).equals(thumb.getColorFilter());
    }

    @Test
    public void aDishesRateIsStoredOnTheServerAndShowsAgain() throws Exception {
        main = OldMainScreenTest.open("0517200001", null, "orderingEnabled");
        assertEquals("Menu", OldMainScreenTest.footerTitle(main, R.id.footer_menu));
        openMenu();
        // Six groups, with the first category, Hot Drinks, at index 1 holding three dishes.
        assertEquals(6, adapter().getGroupCount());
        assertEquals("Cafe Menu", adapter().getMenus().get(0).getName());
        assertEquals("Hot Drinks", ((MenuCategory) adapter().getGroup(1)).getName());
        assertEquals(3, adapter().getChildrenCount(1));
        assertEquals("Espresso", ((TextView) dish(0).findViewById(R.id.menu2_item_panel_tv_name)).getText().toString());
        assertEquals(View.VISIBLE, dish(0).findViewById(R.id.menu2_item_panel_thumbs).getVisibility());

        // Thumb up on the first dish should store 1, thumb down on the second -1.
        thumb(0, R.id.menu2_item_panel_thumbup).performClick();
        thumb(1, R.id.menu2_item_panel_thumbdown).performClick();
        AppTestSupport.waitFor("the rates on the server", () -> serverRate("mi-espresso") == 1 && serverRate("mi-latte") == -1);

        // a new screen reads the rates back from the server
        freshMenuCache();
        // The reopened screen has an empty cache, so the tints below must come from the server.
        main = OldMainScreenTest.start(null);
        openMenu();
        // Rated dishes take the up or down color, and the unrated third dish keeps the filter
        // color.
        assertTrue(tinted(thumb(0, R.id.menu2_item_panel_thumbup), R.color.MenuItemRateUp));
        assertTrue(tinted(thumb(1, R.id.menu2_item_panel_thumbdown), R.color.MenuItemRateDown));
        assertTrue(tinted(thumb(2, R.id.menu2_item_panel_thumbup), R.color.MenuItemRateFilter));

        // the same thumb again takes the rate back
        thumb(0, R.id.menu2_item_panel_thumbup).performClick();
        // A second click on the same thumb stores 0 rather than removing the record.
        AppTestSupport.waitFor("the rate taken back", () -> serverRate("mi-espresso") == 0);
        assertTrue(tinted(thumb(0, R.id.menu2_item_panel_thumbup), R.color.MenuItemRateFilter));

        // a category without rating shows prices until the user switches it to rating
        int desserts = list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(4));
        list().performItemClick(null, desserts, 4);
        AppTestSupport.waitFor("the desserts", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list().isGroupExpanded(4);
        });
        assertFalse(list().isGroupExpanded(1));
        View cheesecake = adapter().getChildView(4, 0, false, null, list());
        // A category without rating shows the price and hides the thumbs.
        assertEquals("5.50", ((TextView) cheesecake.findViewById(R.id.menu2_item_panel_tv_amount)).getText().toString());
        assertEquals(View.GONE, cheesecake.findViewById(R.id.menu2_item_panel_thumbs).getVisibility());
        // The header's rate/prices switch turns on the thumbs; the child view is built again so
        // that it shows the change.
        adapter().getGroupView(4, true, null, list()).findViewById(R.id.menu2_subheader_panel_category_panel_rate_prices).performClick();
        cheesecake = adapter().getChildView(4, 0, false, null, list());
        assertEquals(View.VISIBLE, cheesecake.findViewById(R.id.menu2_item_panel_thumbs).getVisibility());
        cheesecake.findViewById(R.id.menu2_item_panel_thumbup).performClick();
        AppTestSupport.waitFor("the cheesecake's rate", () -> serverRate("mi-cheesecake") == 1);

        // back twice leaves the screen
        main.onBackPressed();
        // The first back press only shows a toast and keeps the screen open, while the second
        // finishes it.
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
