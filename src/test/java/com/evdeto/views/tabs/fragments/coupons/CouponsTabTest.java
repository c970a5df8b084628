/*
 * Tests the coupons tab of HomeActivity against the server that AppTestSupport provides. The
 * helpers add coupons and coupon instances to the server's JSON data while holding its lock, and
 * read back instances, shares and donations. start goes from the launcher to the main screen,
 * opens the coupons tab and waits for the "Free espresso" row. The other lookups search nested
 * fragments, laid-out RecyclerView rows, showing dialogs and the texts of visible views. The tests
 * cover listing, redeeming with ordering on or off, sharing to a contact and donating to a
 * charity; the After method turns ordering for business b1 back on after each one.
 */
package com.evdeto.views.tabs.fragments.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.design.TwoSidedFlipView;
import com.evdeto.dialog.BranchDialogFromCoupons;
import com.evdeto.dialog.FullScreenEditTextDailog;
import com.evdeto.dialog.WLDialog;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.sahut.MainActivity;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.tabs.design.ChooseOrderMenuItemDialog;
import com.evdeto.views.tabs.fragments.order.OrderFragment;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/** The COUPONS tab of the tabs main screen, from the start after login, against the stand-in server. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CouponsTabTest {

    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the arithmetic in long, and 10 * DAY is
     * used for ten-day spans.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private HomeActivity home;
    /**
     * Each test sets userId from signUp before giveCoupon, instance or records rely on it.
     */
    private String userId;

    /** The phone's address book as the contacts provider serves it (one row per number). */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1"});
            c.addRow(new Object[] {"Zoe Adams", "0591199001"});
            c.addRow(new Object[] {"Dana Cohen", "0591199002"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void orderingBackOn() {
        synchronized (server()) {
            // Ordering for b1 is turned back on after every test, because one test turns it off.
            config().addProperty("orderingEnabled", true);
        }
    }

    private static StubServer server() {
        return AppTestSupport.server();
    }

    private static JsonObject config() {
        // Returns the first configuration whose businessId is "b1", and fails the test if none has
        // it.
        for (JsonElement c : server().data().getAsJsonArray("appConfigurations")) {
            if (c.getAsJsonObject().get("businessId").getAsString().equals("b1")) return c.getAsJsonObject();
        }
        throw new AssertionError("no configuration of b1");
    }

    /** Starts the app from the launcher (after login) into the main screen and opens the COUPONS tab. */
    private void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        AppTestSupport.settle();
        TabLayout tabs = home.findViewById(R.id.home_tabs_bottom);
        ((View) tabs.getTabAt(TabManager.getInstance().getIndexForTabType(TabType.COUPONS)).view).performClick();
        // Every user signed up here is expected to hold the welcome coupon (cp-welcome), whose row
        // is titled "Free espresso".
        AppTestSupport.waitFor("the coupons", () -> row("Free espresso") != null);
    }

    /** The fragment of this type the main screen shows, nested ones included. */
    private <T extends Fragment> T tab(Class<T> type) {
        T found = find(home.getSupportFragmentManager().getFragments(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // A depth-first search: a fragment of the type is returned as it is; otherwise its
            // child fragments are searched, and the first match in list order wins.
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager().getFragments(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The inner page the COUPONS tab shows. */
    private int page() {
        // The tests expect these inner pages: 0 list, 1 policy, 2 share contact, 3 share message,
        // 4 share thanks, 5 donate choice, 6 donate thanks.
        return ((ViewPager) tab(CouponsMainFragment.class).getView().findViewById(R.id.fragment_order_tab_flipperview)).getCurrentItem();
    }

    private View row(String title) {
        RecyclerView list = home.findViewById(R.id.my_coupons_lv);
        // Only rows the RecyclerView has laid out as children are searched, and the class's
        // tall-screen qualifier gives room for more of them. Returns null when the list is absent
        // or has no row with that title.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.my_coupons_item_title_label);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    private void click(View row, int id) throws Exception {
        row.findViewById(id).performClick();
        AppTestSupport.settle();
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last dialog of the type that is still showing, so an older closed dialog
            // of the same class is never returned.
            if (type.isInstance(d) && d.isShowing()) found = type.cast(d);
        }
        return found;
    }

    /** Taps the row of the dialog's list whose text contains the given words. */
    private static void pick(Dialog dialog, int listId, String words) throws Exception {
        ListView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(words)) {
                // The child index is offset by the first visible position to get the adapter
                // position. When no row matches, the error message lists the whole list's text.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                AppTestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no row " + words + " in " + texts(list));
    }

    private static String texts(View v) {
        // Hidden subtrees add nothing. Each visible TextView adds its text and a "|", depth first,
        // so a row with a visible title "A" and a gone label gives "A|".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** A coupon of the business on the server, valid between the two times. */
    private static void addCoupon(String id, String title, long begin, long expire) {
        synchronized (server()) {
            // Gson's JsonParser parses leniently, so single quotes are accepted. The title is put
            // in double quotes so that titles with an apostrophe, such as "Tomorrow's muffin",
            // still parse. Each coupon offers one item 402, has no condition, and has no time
            // frames or branch limits.
            server().data().getAsJsonArray("coupons").add(JsonParser.parseString(String.format("{'id':'%s','businessId':'b1','title':\"%s\","
                    + "'description':'A test coupon','isShareable':false,'isDonateable':false,'couponValue':{'offeredItems':[{'posItemId':'402','amount':1}],"
                    + "'condition':{'type':'NO_CONDITION'}},'couponValidity':{'beginDate':%d,'expireDate':%d,'timeFrames':[],'relevantBranchesIds':[]}}",
                    id, title, begin, expire)));
        }
    }

    /** Gives the user an instance of the coupon on the server. */
    private void giveCoupon(String couponId, boolean enabled, boolean redeemed) {
        synchronized (server()) {
            // The id joins the coupon id, the user id and the two flags, for example
            // cp-t-gone-<user>-falsefalse and cp-t-gone-<user>-truetrue, so two instances of one
            // coupon get distinct ids; %1$s and %2$s reuse the first two arguments.
            server().data().getAsJsonArray("couponInstances").add(JsonParser.parseString(String.format("{'id':'%s-%s-%s%s','couponId':'%1$s',"
                    + "'userId':'%2$s','businessId':'b1','isEnabled':%3$s,'redeemableForUser':true,'isRedeemed':%4$s}", couponId, userId, enabled, redeemed)));
        }
    }

    /** The server's coupon instance with this id, or of this coupon held by the user. */
    private JsonObject instance(String idOrCoupon) {
        synchronized (server()) {
            for (JsonElement e : server().data().getAsJsonArray("couponInstances")) {
                JsonObject ci = e.getAsJsonObject();
                // && binds tighter than ||, so an entry matches either by its own id, or by its
                // couponId together with this test's userId; the first match is returned.
                if (ci.get("id").getAsString().equals(idOrCoupon)
                        || ci.get("couponId").getAsString().equals(idOrCoupon) && new JsonPrimitive(userId).equals(ci.get("userId"))) return ci;
            }
        }
        throw new AssertionError("no instance " + idOrCoupon);
    }

    private List<JsonObject> records(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (server()) {
            // A table the server data does not hold gives an empty list. The value is compared as
            // a JSON string, so only fields stored as strings can match.
            if (!server().data().has(table)) return out;
            for (JsonElement e : server().data().getAsJsonArray(table)) {
                if (new JsonPrimitive(value).equals(e.getAsJsonObject().get(key))) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    @Test
    public void theUsersCouponsShowWithTheirRedeemState() throws Exception {
        long now = System.currentTimeMillis();
        // The four instances cover a coupon not yet started, one already expired, one disabled and
        // one redeemed; the last two must not appear in the list.
        addCoupon("cp-t-later", "Tomorrow's muffin", now + DAY, now + 10 * DAY);
        addCoupon("cp-t-expired", "Yesterday's muffin", now - 10 * DAY, now - DAY);
        addCoupon("cp-t-gone", "Gone muffin", now - DAY, now + 10 * DAY);
        userId = AppTestSupport.signUp("0591100001");
        giveCoupon("cp-t-later", true, false);
        giveCoupon("cp-t-expired", true, false);
        giveCoupon("cp-t-gone", false, false);
        giveCoupon("cp-t-gone", true, true);
        start();

        View espresso = row("Free espresso");
        assertEquals(View.VISIBLE, espresso.findViewById(R.id.my_coupons_item_container_button_redeem).getVisibility());
        assertTrue(texts(espresso).contains("Valid until "));
        View later = row("Tomorrow's muffin");
        assertEquals(View.GONE, later.findViewById(R.id.my_coupons_item_container_button_redeem).getVisibility());
        assertTrue(texts(later), texts(later).contains("Available from "));
        View expired = row("Yesterday's muffin");
        assertEquals(View.GONE, expired.findViewById(R.id.my_coupons_item_container_button_redeem).getVisibility());
        // An expired coupon hides its redeem button (GONE) and its validity label (INVISIBLE).
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.my_coupons_item_validity_label).getVisibility());
        // This coupon comes from the server's own data, not from this test.
        assertNotNull(row("Dessert with your sandwich"));
        assertNull("disabled and redeemed coupons are dropped", row("Gone muffin"));

        // flip the card for its details, then open the policy page
        click(espresso, R.id.my_coupons_item_iv_bg);
        TwoSidedFlipView card = espresso.findViewById(R.id.my_coupons_item_container_flipview);
        // After the tap, the card must be showing its back side.
        assertEquals(card.getBackView(), card.getCurrentView());
        assertTrue(texts(card).contains("Welcome to Sahut! An espresso on us."));
        click(card.getBackView(), R.id.my_coupons_item_backside_fulldetails_label);
        assertEquals(1, page());
        WebView web = tab(CouponsPolicyDetailsFragment.class).getView().findViewById(R.id.web_view_main);
        // The policy page must load the couponinfo address for the coupon instance that the tab's
        // data holds.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .contains("/evdeto/coupons/couponinfo?id=" + AppWrapper.getAppWrapper().getCouponsTabData().getCouponInstance().getId() + "&"));
        // Back from the policy page returns to the list.
        home.onBackPressed();
        AppTestSupport.settle();
        assertEquals(0, page());
    }

    @Test
    public void redeemingACouponPutsItsItemsInTheBag() throws Exception {
        userId = AppTestSupport.signUp("0591100002");
        start();
        click(row("Free espresso"), R.id.my_coupons_item_container_button_redeem);
        AppTestSupport.waitFor("the free item", () -> dialog(ChooseOrderMenuItemDialog.class) != null);
        pick(dialog(ChooseOrderMenuItemDialog.class), R.id.order_component_dialog_lv, "Espresso");
        AppTestSupport.settle();
        assertTrue(home.checkTabIsOnTop(TabType.ORDER));
        View orderTab = tab(OrderFragment.class).getView();
        // Redeeming must bring the ORDER tab to the top on its inner page 3, with the free item
        // already in the bag.
        assertEquals(3, ((ViewPager) orderTab.findViewById(R.id.fragment_order_tab_flipperview)).getCurrentItem());
        assertTrue(texts(orderTab), texts(orderTab).contains("1 Espresso"));

        // a coupon limited to branches, with an item to buy first: branch, then the paid item, then the free one
        home.selectTab(TabType.COUPONS);
        AppTestSupport.settle();
        click(row("Dessert with your sandwich"), R.id.my_coupons_item_container_button_redeem);
        AppTestSupport.waitFor("the branches", () -> dialog(BranchDialogFromCoupons.class) != null);
        String branches = texts(dialog(BranchDialogFromCoupons.class).findViewById(R.id.order_component_dialog_lv));
        // Sahut Airport must be missing from the branches offered for this coupon.
        assertFalse(branches, branches.contains("Sahut Airport"));
        pick(dialog(BranchDialogFromCoupons.class), R.id.order_component_dialog_lv, "Sahut Riverside");
        // Choosing Sahut Riverside makes br2 the branch of the current order, and then the item to
        // buy and the free item are picked.
        assertEquals("br2", AppWrapper.getAppWrapper().getBranchIdToCurrentOrder());
        pick(dialog(ChooseOrderMenuItemDialog.class), R.id.order_component_dialog_lv, "Club Sandwich");
        pick(dialog(ChooseOrderMenuItemDialog.class), R.id.order_component_dialog_lv, "Cheesecake");
        List<String> names = new ArrayList<>();
        for (OrderMenuItem item : AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems()) {
            names.add(item.getConfiguredMenuItemOrderData().getItemName());
        }
        // The Espresso from the first redemption must still be in the order alongside the two new
        // items.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Espresso", "Club Sandwich", "Cheesecake")));
        assertTrue(home.checkTabIsOnTop(TabType.ORDER));
        assertTrue(texts(orderTab).contains("Cheesecake"));
    }

    @Test
    public void aCouponIsRedeemedAlsoWhenTheMainScreenIsNotTheRootOfItsTask() throws Exception {
        userId = AppTestSupport.signUp("0591100006");
        start();
        shadowOf(home).setIsTaskRoot(false); // e.g. opened again from the launcher on top of the first one
        click(row("Free espresso"), R.id.my_coupons_item_container_button_redeem);
        AppTestSupport.waitFor("the free item", () -> dialog(ChooseOrderMenuItemDialog.class) != null);
    }

    @Test
    public void withOrderingOffACouponIsRedeemedManually() throws Exception {
        synchronized (server()) {
            // Ordering is switched off before sign-up and start, so the screen loads the changed
            // configuration; orderingBackOn restores it.
            config().addProperty("orderingEnabled", false);
        }
        userId = AppTestSupport.signUp("0591100003");
        start();
        click(row("Free espresso"), R.id.my_coupons_item_container_button_redeem);
        assertEquals(home.getString(R.string.my_coupons_redeem_manually_msg),
                ((TextView) dialog(WLDialog.class).findViewById(R.id.dialog_title_content)).getText().toString());
        // With ordering off there must be only the manual-redemption message: no item dialog, and
        // the order stays empty.
        assertNull(dialog(ChooseOrderMenuItemDialog.class));
        assertTrue(AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().isEmpty());
    }

    @Test
    public void sharingSendsTheCouponToTheContactWithTheMessage() throws Exception {
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        // The friend signs up with the number of the first contact row, so the shared instance can
        // be moved to that user.
        String friendId = AppTestSupport.signUp("0591199001");
        userId = AppTestSupport.signUp("0591100004");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone used by touch
        start();
        String espressoId = instance("cp-welcome").get("id").getAsString();
        click(row("Free espresso"), R.id.my_coupons_item_container_button_share);
        // Share opens inner page 2.
        assertEquals(2, page());
        View choose = tab(CouponsShareChooseFragment.class).getView();
        // the app asks for the contacts first; the user allows it
        home.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result passes the request code with 0, which is PackageManager.PERMISSION_GRANTED,
        // for the contacts permission.
        home.onRequestPermissionsResult(36217, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {0});
        AppTestSupport.waitFor("the contacts", () -> texts(choose).contains("Zoe Adams"));
        // The provider returns Zoe Adams first, yet Dana Cohen must appear above Zoe Adams in the
        // list.
        assertTrue(texts(choose).indexOf("Dana Cohen") < texts(choose).indexOf("Zoe Adams"));
        ListView contacts = choose.findViewById(R.id.coupon_share_contact_chooser_lv);
        // Child 1 is the second row after sorting, the contact whose number the friend signed up
        // with.
        contacts.performItemClick(contacts.getChildAt(1), 1, 0);
        AppTestSupport.settle();
        assertEquals(3, page());
        View message = tab(CouponsShareMessageFragment.class).getView();
        AppTestSupport.waitFor("the message page", () -> texts(message).contains("A gift for Zoe"));
        ((EditText) message.findViewById(R.id.coupon_share_message_input)).setText("Enjoy it!");
        message.findViewById(R.id.coupon_share_message_button).performClick();
        // The share record is matched by the instance id.
        AppTestSupport.waitFor("the share", () -> !records("shares", "couponInstanceId", espressoId).isEmpty());
        JsonObject share = records("shares", "couponInstanceId", espressoId).get(0);
        assertEquals("0591199001", share.get("toUserPhonenumber").getAsString());
        assertEquals("Zoe Adams", share.get("toUserName").getAsString());
        assertEquals("Enjoy it!", share.get("personalMessage").getAsString());
        assertEquals(userId, share.get("fromUserId").getAsString());
        // After the share, the instance belongs to the friend's user id.
        assertEquals(friendId, instance(espressoId).get("userId").getAsString());
        assertEquals(4, page());
        assertTrue(texts(tab(CouponsShareThanksFragment.class).getView()).contains("Zoe Adams will get your coupon by SMS"));

        // an empty typed number: the server refuses it and the coupon stays with the user
        tab(CouponsShareThanksFragment.class).getView().findViewById(R.id.coupon_share_thank_exit_action).performClick();
        // The exit action on the thanks page returns to the list; the test then waits for the
        // cp-flash row to be laid out.
        AppTestSupport.waitFor("the list again", () -> page() == 0 && row("24-hour brownie") != null);
        String brownieId = instance("cp-flash").get("id").getAsString();
        click(row("24-hour brownie"), R.id.my_coupons_item_container_button_share);
        // a search typed and cleared: the first back shows "Enter a number" again, the second leaves
        View search = tab(CouponsShareChooseFragment.class).getView();
        EditText searchField = search.findViewById(R.id.coupon_share_contact_chooser_et);
        AppTestSupport.waitFor("the contacts", () -> texts(search).contains("Zoe Adams"));
        searchField.requestFocus();
        searchField.setText("Zo");
        searchField.setText("");
        // Typing and then clearing the search keeps the headers hidden; the first back must clear
        // the focus and show them again.
        assertEquals(View.GONE, search.findViewById(R.id.coupon_share_contact_chooser_headers_container).getVisibility());
        home.onBackPressed();
        AppTestSupport.settle();
        assertFalse(searchField.hasFocus());
        assertEquals(View.VISIBLE, search.findViewById(R.id.coupon_share_contact_chooser_headers_container).getVisibility());
        home.onBackPressed();
        AppTestSupport.settle();
        // The second back leaves the share pages for the list.
        assertEquals(0, page());
        click(row("24-hour brownie"), R.id.my_coupons_item_container_button_share);
        tab(CouponsShareChooseFragment.class).getView().findViewById(R.id.coupon_share_contact_chooser_phone_number_enter).performClick();
        AppTestSupport.settle();
        FullScreenEditTextDailog typed = dialog(FullScreenEditTextDailog.class);
        // The number dialog is sent with nothing typed, and the flow still goes on to the message
        // page.
        typed.findViewById(R.id.dialog_send).performClick();
        AppTestSupport.settle();
        assertEquals(3, page());
        tab(CouponsShareMessageFragment.class).getView().findViewById(R.id.coupon_share_message_button).performClick();
        // The test waits until the ShareWithContact tag has two log entries; the second one must
        // read "false". No share is recorded, and the coupon stays with the user.
        AppTestSupport.waitFor("the server's answer", () -> ShadowLog.getLogsForTag("ShareWithContact").size() == 2);
        assertEquals("false", ShadowLog.getLogsForTag("ShareWithContact").get(1).msg);
        assertTrue(records("shares", "couponInstanceId", brownieId).isEmpty());
        assertEquals(userId, instance(brownieId).get("userId").getAsString());
    }

    @Test
    public void donatingGivesTheCouponToTheNearestCharity() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        userId = AppTestSupport.signUp("0591100005");
        start();
        String espressoId = instance("cp-welcome").get("id").getAsString();
        // Donations already recorded for ch2 are counted first, so the checks below look only at
        // the new one.
        int before = records("donations", "toCharityId", "ch2").size();
        click(row("Free espresso"), R.id.my_coupons_item_container_button_donate);
        // Donate opens inner page 5.
        assertEquals(5, page());
        View choose = tab(CouponDonateChooseFragment.class).getView();
        AppTestSupport.waitFor("the charities", () -> texts(choose).contains("Paws Animal Shelter"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.771);
        here.setLongitude(-89.631);
        // After the simulated fix, the charity list must start with Paws Animal Shelter; its row's
        // donate button is tapped.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppTestSupport.settle();
        ListView charities = choose.findViewById(R.id.coupon_donate_charities_lv);
        assertTrue(texts(charities), texts(charities).startsWith("Paws Animal Shelter"));
        charities.getChildAt(0).findViewById(R.id.coupon_donate_charity_donate).performClick();
        // A successful donation moves the tab to page 6.
        AppTestSupport.waitFor("the thanks page", () -> page() == 6);
        List<JsonObject> donations = records("donations", "toCharityId", "ch2");
        assertEquals(before + 1, donations.size());
        assertEquals(espressoId, donations.get(donations.size() - 1).get("couponInstanceId").getAsString());
        assertEquals(userId, donations.get(donations.size() - 1).get("fromUserId").getAsString());
        View thanks = tab(CouponDonateThanksFragment.class).getView();
        // The thanks page shows the new total, one more than before.
        AppTestSupport.waitFor("the count", () -> texts(thanks).contains((before + 1) + " donations made with"));
        assertTrue(texts(thanks).contains("The dogs say woof."));
        // The video fragment is looked up through the framework FragmentManager, not the support
        // one; it must be playing the charity's video.
        YouTubePlayerFragment video = (YouTubePlayerFragment) home.getFragmentManager().findFragmentById(R.id.youtube_fragment);
        assertEquals("paws123", video.getPlayer().getVideoId());
        // The donated instance's owner becomes "charity:" followed by the charity id.
        assertEquals("charity:ch2", instance(espressoId).get("userId").getAsString());
    }
}
