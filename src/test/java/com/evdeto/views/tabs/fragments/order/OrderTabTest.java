/*
 * Robolectric tests walk the ORDER tab by tapping visible text and view ids, then compare the
 * screen and the stub server's orders with prices computed from the server's own menu, discount
 * and branch rows. start signs up, opens the launcher and HomeActivity, and selects the tab. The
 * screen helpers find the current page fragment of the order pager and tap or read views on it,
 * settling after each tap. The server helpers read JSON rows that the tests access under the
 * server's lock. restore turns cash payments back on and puts back the manifest's order
 * configuration after each test.
 */
package com.evdeto.views.tabs.fragments.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.dialog.DeliveryAddressDialog;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.sahut.MainActivity;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.tabs.HomeTabsTest;
import com.evdeto.views.tabs.design.CreditCardDialog;
import com.evdeto.views.tabs.fragments.order.manager.MultiBusinessesOrderTabManagerConfiguration;
import com.evdeto.views.tabs.fragments.order.manager.OrderTabManager;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The ORDER tab from the start after login: menu, item, bag, payment and the order's status banner. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OrderTabTest {

    /**
     * Set by start and replaced when a test reopens the home screen; every screen helper reads
     * views through whichever activity it holds.
     */
    private HomeActivity home;

    /**
     * Runs after every test whatever it changed, so a test that turns off cash payments or swaps
     * the order configuration cannot affect the next one.
     */
    @After
    public void restore() throws Exception {
        synchronized (server()) {
            businessConfiguration().addProperty("hasCashPayments", true);
        }
        useOrderConfiguration(null);
    }

    @Test
    public void twoItemsArePricedFromTheServersMenuPaidInCashAndTheirStatusShowsInTheBanner() throws Exception {
        start("0581000001");
        // Category pictures load asynchronously; waiting for a bitmap on the first category keeps
        // the first tap from racing the menu's loading.
        AppTestSupport.waitFor("the category pictures", () -> picture("Hot Drinks") instanceof BitmapDrawable);

        // a first cash order: the bag loads the welcome coupon, which makes the espresso free, and Pay goes on
        tap("Hot Drinks");
        tap("Espresso");
        tap(quantityTitle());
        // The bag counts as ready only once the order has an id, which the server checks below
        // rely on.
        AppTestSupport.waitFor("the bag", () -> current() instanceof BagFragment && orderId() != null);
        tap(R.id.order_tab_bag_pay);
        AppTestSupport.waitFor("the payment page", () -> current() instanceof PaymentFragment);
        assertEquals("0.00", text(page(), R.id.card_simple_amount));
        // Read before approval so the same order row can be checked on the server afterwards.
        String first = orderId();
        tap(R.id.order_payment_approve);
        assertEquals(3, status(first)); // SENT_TO_POS
        assertEquals(home.getString(R.string.order_wo_norification_sent), banner().getText().toString());
        assertNull(showing(FullScreenDialogLoading.class));

        // Reselecting the ORDER tab brings back the menus page, where addLatte begins.
        home.selectTab(TabType.ORDER);
        addLatte(2);
        tap("Continue shopping");
        tap("Sandwiches");
        tap("Club Sandwich");
        tap("Choose Bread");
        pick("Ciabatta");
        tap(quantityTitle().getText().toString());

        // bag: two lines priced by size and option, the business's discount, and the server's total
        double latte = price("mi-latte", "sz-l", "opt-oat"), club = price("mi-club", "sz-one", "opt-ciabatta");
        // Two lattes and a club, discounted and rounded to cents. Example: latte 4.50, club 9.75
        // and 10 percent give 18.75 × 90 = 1687.5, rounded to 1688 and divided by 100 to 16.88.
        double pickup = Math.round((2 * latte + club) * (100 - percent())) / 100.0;
        assertEquals(pickup, finalPrice(orderId()), 0.001);
        assertNotNull(find(page(), "2 Caffe Latte - Large"));
        assertNotNull(find(page(), "Ciabatta"));
        assertEquals(money(pickup), sumOf(page().findViewById(R.id.order_tab_bag_total)));
        // Before delivery is chosen, the delivery fee line is hidden but keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, page().findViewById(R.id.order_tab_bag_total_delivery).getVisibility());

        // delivery: the address entered in the header brings the branch's delivery fee
        find(page(), "Delivery").performClick();
        tap(R.id.order_tab_header_card_address);
        // The address dialog is found among the shown dialogs; city, street and number are all
        // filled before saving.
        Dialog address = showing(DeliveryAddressDialog.class);
        ((TextView) address.findViewById(R.id.delivery_address_dialog_city)).setText("Springfield");
        ((TextView) address.findViewById(R.id.delivery_address_dialog_street)).setText("Market Street");
        ((TextView) address.findViewById(R.id.delivery_address_dialog_number)).setText("3");
        tap(address.findViewById(R.id.delivery_address_dialog_save_btn));
        // The delivery total is the discounted pickup total plus the branch fee, which is not
        // discounted; the wait covers both the server's new price and the fee line becoming
        // visible.
        double fee = deliveryFee("br1"), expected = pickup + fee;
        AppTestSupport.waitFor("the delivery fee", () -> Math.abs(finalPrice(orderId()) - expected) < 0.001
                && page().findViewById(R.id.order_tab_bag_total_delivery).getVisibility() == View.VISIBLE);
        assertEquals(money(fee), sumOf(page().findViewById(R.id.order_tab_bag_total_delivery)));
        assertEquals(money(expected), sumOf(page().findViewById(R.id.order_tab_bag_total)));

        tap(R.id.order_tab_bag_pay);
        AppTestSupport.waitFor("the payment page", () -> current() instanceof PaymentFragment);
        // The payment page prints the amount with Locale.US and no currency sign, unlike the bag
        // lines checked through money.
        assertEquals(String.format(Locale.US, "%2.2f", expected), text(page(), R.id.card_simple_amount));
        String orderId = orderId();
        tap(R.id.order_payment_approve);
        AppTestSupport.waitFor("the order to be sent", () -> banner().getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.order_wo_norification_sent), banner().getText().toString());
        assertEquals(3, status(orderId)); // SENT_TO_POS
        assertEquals(expected, finalPrice(orderId), 0.001);
        assertNull(showing(FullScreenDialogLoading.class));

        // opened from the order-ready notification, the HOME tab shows the ready banner
        server().setOrderStatus(orderId, 5); // ORDER_READY
        // A new HomeActivity replaces home, so banner() afterwards reads the reopened screen
        // started from the notification extras.
        home = HomeTabsTest.home(HomeTabsTest.startIntent(new Intent(home, MainActivity.class)
                .putExtra("fromNotification", true).putExtra("orderId", orderId)));
        AppTestSupport.waitFor("the ready banner", () -> banner().getText().toString()
                .equals(home.getString(R.string.order_wo_norification_delivered)));
    }

    @Test
    public void anOrderIsPaidFromTheCardBalanceOnceTheCardHoldsEnough() throws Exception {
        // With cash payments off, only card payment is offered; restore turns cash back on.
        synchronized (server()) {
            businessConfiguration().addProperty("hasCashPayments", false);
        }
        String userId = start("0581000002");
        addLatte(1);
        tap(R.id.order_tab_bag_pay);
        AppTestSupport.waitFor("the payment page", () -> current() instanceof PaymentFragment);

        // an empty card: the button offers a top-up; the one-time card payment is not confirmed
        assertEquals(home.getString(R.string.load_title), firstLine(R.id.order_payment_approve));
        // The one-time payment button opens the credit card form; a loading dialog covers it until
        // the form can be filled.
        tap(R.id.order_payment_approve_otp);
        Dialog cardForm = showing(CreditCardDialog.class);
        AppTestSupport.waitFor("the card form", () -> showing(FullScreenDialogLoading.class) == null);
        ((TextView) cardForm.findViewById(R.id.card_creditcard_name)).setText("Dana Levi");
        ((TextView) cardForm.findViewById(R.id.card_creditcard_email)).setText("dana@example.com");
        ((TextView) cardForm.findViewById(R.id.card_creditcard_creditnum)).setText("4580123412341234");
        ((TextView) cardForm.findViewById(R.id.card_creditcard_valid)).setText("1230");
        ((TextView) cardForm.findViewById(R.id.card_creditcard_cvv)).setText("123");
        ((TextView) cardForm.findViewById(R.id.card_creditcard_idnum)).setText("123456782");
        cardForm.findViewById(R.id.card_creditcard_load_b).performClick();
        // The card payment comes back with a WLDialog whose title holds the not-approved message.
        AppTestSupport.waitFor("the card's answer", () -> showing(WLDialog.class) != null);
        assertEquals(home.getString(R.string.payment_was_not_approve), text(showing(WLDialog.class).getWindow().getDecorView(), R.id.dialog_title_content));
        showing(WLDialog.class).cancel();
        cardForm.cancel();
        AppTestSupport.settle();
        // Both dialogs are closed and the looper settled first; a missing posTransactionId shows
        // no payment was recorded for the order.
        assertNull(str(order(orderId()), "posTransactionId"));

        synchronized (server()) {
            // Loading the card directly on the server; going back to the bag and on to payment
            // again makes the payment page read the new balance.
            card(userId).addProperty("loadedAmount", 20.0);
        }
        tap(page().findViewById(R.id.order_tab_payment_inner_header).findViewById(R.id.order_tab_inner_header_back));
        assertTrue(current() instanceof BagFragment);
        tap(R.id.order_tab_bag_pay);
        AppTestSupport.waitFor("the payment page", () -> current() instanceof PaymentFragment);
        // With enough balance the button's first line offers prepaid approval instead of a top-up.
        assertEquals(home.getString(R.string.order_approve_prepaid), firstLine(R.id.order_payment_approve));
        String orderId = orderId();
        tap(R.id.order_payment_approve);
        AppTestSupport.waitFor("the approval", () -> banner().getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.order_w_norification_pending), banner().getText().toString());
        double latte = price("mi-latte", "sz-l", "opt-oat");
        synchronized (server()) {
            // usedAmount must equal one latte's menu price, so the whole order came out of the
            // card balance.
            assertEquals(latte, card(userId).get("usedAmount").getAsDouble(), 0.001);
        }
        assertEquals(3, status(orderId));
        assertNotNull(str(order(orderId), "posTransactionId"));
    }

    @Test
    public void anItemWithTooFewMandatoryOptionsIsRefused() throws Exception {
        start("0581000003");
        tap("Sandwiches");
        tap("Club Sandwich");
        // The button's title names the missing mandatory component, and tapping it leaves the item
        // page open with the bag still empty.
        assertEquals(home.getString(R.string.order_tab_bag_item_missing_option) + " Bread", quantityTitle().getText().toString());
        tap(quantityTitle());
        assertTrue(current() instanceof ItemFragment);
        assertEquals(0, AppWrapper.getAppWrapper().getOrderTabData().getOrder().getOrderItems().size());

        tap("Choose Bread");
        pick("White");
        // Once a bread is chosen, the title shows the add-to-bag text with the club's price for
        // that bread.
        assertEquals(String.format(home.getString(R.string.order_tab_item_add_to_card), money(price("mi-club", "sz-one", "opt-white"))),
                quantityTitle().getText().toString());
    }

    @Test
    public void twoIngredientsTappedTogetherAreBothTakenOff() throws Exception {
        start("0581000005");
        tap("Salads");
        tap("Greek Salad");
        tap("Feta");
        tap("Olives");
        // idleFor advances the main looper's clock by three seconds, running any tasks posted with
        // a delay up to then, before both ingredients are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(find(page(), "Feta"));
        assertNull(find(page(), "Olives"));
    }

    @Test
    public void theMultiBusinessConfigurationOrdersFromTheChosenBusiness() throws Exception {
        // Set before start, so the order tab that start opens uses the multi-business
        // configuration.
        useOrderConfiguration(MultiBusinessesOrderTabManagerConfiguration.class);
        // The first page here lists businesses, so start waits for the bakery's name instead of a
        // category.
        start("0581000004", "Sahut Bakery");
        tap("Sahut Bakery");
        AppTestSupport.waitFor("the bakery's menu", () -> find(page(), "Pastries") != null);
        assertEquals("Sahut Bakery", text(page().findViewById(R.id.fragment_order_inner_header), R.id.order_tab_inner_header_title));
        tap("Pastries");
        tap("Butter Croissant");
        // A null option leaves only the price of the item's single size.
        double croissant = price("mi-croissant", "sz-one", null);
        assertEquals(String.format(home.getString(R.string.order_tab_item_add_to_card), money(croissant)), quantityTitle().getText().toString());
        tap(quantityTitle());
        AppTestSupport.waitFor("the bag", () -> current() instanceof BagFragment && orderId() != null);
        // The server's order must carry the chosen business and its branch, with ids from the seed
        // data.
        assertEquals("b2", str(order(orderId()), "businessId"));
        assertEquals("br4", str(order(orderId()), "branchId"));
        assertEquals(croissant, finalPrice(orderId()), 0.001);
        assertEquals(money(croissant), sumOf(page().findViewById(R.id.order_tab_bag_total)));
    }

    // ---- steps ----

    private String start(String phone) throws Exception {
        // With the default configuration the order tab's first page shows the Hot Drinks category.
        return start(phone, "Hot Drinks");
    }

    /** Signs up, opens the main screen from the launcher and the ORDER tab, and waits for its first page. */
    private String start(String phone, String firstPageText) throws Exception {
        String userId = AppTestSupport.signUp(phone);
        // The launcher starts HomeActivity by itself; the recorded intent is then used to build
        // the home screen.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        AppTestSupport.settle(); // the ORDER tab loads behind the HOME tab
        home.selectTab(TabType.ORDER);
        AppTestSupport.waitFor("the order tab", () -> find(page(), firstPageText) != null);
        return userId;
    }

    /** Names another order tab configuration in the manifest meta-data and has OrderTabManager read it; null = the manifest's. */
    private static void useOrderConfiguration(Class<?> configuration) throws Exception {
        android.os.Bundle metaData = shadowOf(AppWrapper.getAppWrapper().getPackageManager())
                .getInternalMutablePackageInfo(AppWrapper.getAppWrapper().getPackageName()).applicationInfo.metaData;
        String key = "com.evdeto.views.tabs.fragments.order.manager.ordertabmanagerconfiguration";
        // The manifest's own value is saved on the first call in a static field, so a later call
        // with null can put it back; it is kept for the whole process, not per test.
        if (manifestOrderConfiguration == null) manifestOrderConfiguration = metaData.getString(key);
        metaData.putString(key, configuration == null ? manifestOrderConfiguration : configuration.getName());
        // The constructor is not public, so reflection builds a fresh OrderTabManager and stores
        // it in the static ourInstance in place of the cached one.
        java.lang.reflect.Constructor<OrderTabManager> constructor = OrderTabManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        java.lang.reflect.Field instance = OrderTabManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /**
     * Null until the first useOrderConfiguration call, then the manifest's configuration name.
     */
    private static String manifestOrderConfiguration;

    /** A large Caffe Latte with oat milk, quantity n, into the bag. */
    private void addLatte(int n) throws Exception {
        tap("Hot Drinks");
        tap("Caffe Latte");
        tap("Small");
        pick("Large");
        tap("Choose Milk");
        pick("Oat milk");
        // The quantity starts at one, so n - 1 taps on plus give n; the title must show n times
        // the latte's price, e.g. 2 × 4.50 gives $9.00.
        for (int i = 1; i < n; i++) tap(R.id.order_tab_quantity_control_plus);
        double latte = price("mi-latte", "sz-l", "opt-oat");
        assertEquals(String.format(home.getString(R.string.order_tab_item_add_to_card), money(n * latte)), quantityTitle().getText().toString());
        tap(quantityTitle());
        AppTestSupport.waitFor("the bag", () -> current() instanceof BagFragment && orderId() != null);
    }

    // ---- screen ----

    private Fragment current() {
        // Uses the first OrderFragment whose view exists and asks its adapter for the fragment
        // registered at the pager's current page; null when no such fragment has a view yet.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderFragment && f.getView() != null) {
                ViewPager pager = f.getView().findViewById(R.id.fragment_order_tab_flipperview);
                return ((OrderFragment) f).getOrderPageAdapter().getRegisteredFragment(pager.getCurrentItem());
            }
        }
        return null;
    }

    /** The order tab's page on screen. */
    private View page() {
        Fragment f = current();
        // Null passes through, so find(page(), text) simply finds nothing while no page is shown.
        return f == null ? null : f.getView();
    }

    private TextView quantityTitle() {
        return page().findViewById(R.id.order_tab_quantity_control_title);
    }

    /** The picture of the category's row on the menus page. */
    private Drawable picture(String category) {
        View row = find(page(), category);
        // The category's label sits in a row whose parent holds the picture; null when the label
        // is not visible.
        return row == null ? null : ((ImageView) ((View) row.getParent()).findViewById(R.id.order_tab_category_item_image)).getDrawable();
    }

    private TextView banner() {
        return home.findViewById(R.id.home_order_status_tv);
    }

    private static View find(View v, String text) {
        // Views that are not VISIBLE are skipped with their children, so only text on screen
        // matches; text is trimmed and compared exactly, and the first match in depth-first order
        // is returned.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void tap(String text) throws Exception {
        View v = find(page(), text);
        // Fails with the missing text in the message when nothing visible shows it.
        assertNotNull("on screen: " + text, v);
        tap(v);
    }

    private void tap(int id) throws Exception {
        tap(page().findViewById(id));
    }

    /** Taps the view, or the nearest parent that listens for taps. */
    private static void tap(View v) throws Exception {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The loop above climbs from the matched view to the nearest ancestor with a click
        // listener; settle then runs the work the click posted.
        v.performClick();
        AppTestSupport.settle();
    }

    /** Picks a label in the item's choice dialog and saves it. */
    private static void pick(String label) throws Exception {
        // Every list entry equal to the label is clicked, then Save is pressed and the looper
        // settled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.order_tab_item_ingredient_dialog_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) shadowOf(list).performItemClick(i);
        }
        dialog.findViewById(R.id.order_tab_item_ingredient_dialog_card_save).performClick();
        AppTestSupport.settle();
    }

    /**
     * Of the dialogs shown, the last one of this type that is still showing is returned; null when
     * none.
     */
    private static Dialog showing(Class<? extends Dialog> type) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) found = d;
        }
        return found;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A bag sum line shows its amount in a child text view with this id.
     */
    private static String sumOf(View sumLine) {
        return text(sumLine, R.id.order_tab_bag_sum_line_sum);
    }

    private String firstLine(int buttonId) {
        return text(page().findViewById(buttonId), R.id.button_line2_tv_title);
    }

    private static String money(double amount) {
        // The minimum width of 2 never pads a two-decimal value, so 9.5 becomes $9.50; the format
        // uses the default locale.
        return String.format("$%2.2f", amount);
    }

    // ---- server ----

    private static StubServer server() {
        return AppTestSupport.server();
    }

    private static String orderId() {
        // Null until the order has been given an id, which is what the bag waits check.
        return AppWrapper.getAppWrapper().getOrderTabData().getOrder().getId();
    }

    private static JsonObject row(String table, String key, String value) {
        // Linear scan returning the first row whose value under the key matches as a string; it
        // takes no lock itself, so callers hold the server's lock.
        for (JsonElement e : server().data().getAsJsonArray(table)) {
            if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        // A null object, an absent key and a JSON null all read as null, which lets tests assert
        // that a field such as posTransactionId is unset.
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static JsonObject order(String id) {
        synchronized (server()) {
            return row("orders", "id", id);
        }
    }

    private static double finalPrice(String orderId) {
        return order(orderId).get("finalPrice").getAsDouble();
    }

    private static int status(String orderId) {
        return order(orderId).get("status").getAsInt();
    }

    private static JsonObject businessConfiguration() {
        // The configuration row of business b1, where hasCashPayments is switched.
        return row("appConfigurations", "businessId", "b1");
    }

    private static JsonObject card(String userId) {
        return row("cardInstances", "userId", userId);
    }

    /** The menu's price of the item in this size with this component option. */
    private static double price(String itemId, String sizeId, String optionId) {
        // Adds the price of the matching size to the price of the matching option in any
        // component; with a null option only the size counts. Example: a size at 4.00 and an
        // option at 0.50 give 4.50.
        synchronized (server()) {
            JsonObject item = row("items", "id", itemId);
            double price = 0;
            for (JsonElement size : item.getAsJsonArray("sizes")) {
                if (sizeId.equals(str(size.getAsJsonObject(), "menuSizeId"))) price += size.getAsJsonObject().get("price").getAsDouble();
            }
            // Items without components add nothing for options.
            for (JsonElement component : item.has("components") ? item.getAsJsonArray("components") : new com.google.gson.JsonArray()) {
                for (JsonElement option : component.getAsJsonObject().getAsJsonArray("componentOptions")) {
                    if (optionId != null && optionId.equals(str(option.getAsJsonObject(), "id"))) price += option.getAsJsonObject().get("price").getAsDouble();
                }
            }
            return price;
        }
    }

    private static double deliveryFee(String branchId) {
        synchronized (server()) {
            // The fee is the price field of the branch's delivery object.
            return row("branches", "id", branchId).getAsJsonObject("delivery").get("price").getAsDouble();
        }
    }

    /** The business's discount in percent for orders of three items or more. */
    private static double percent() {
        synchronized (server()) {
            return row("discountRules", "businessId", "b1").get("percent").getAsDouble();
        }
    }
}
