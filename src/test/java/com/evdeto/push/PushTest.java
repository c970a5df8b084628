/*
 * Drives the app's push handling end to end under Robolectric against the test server. A fake GCM
 * broadcast reaches the app, the GcmIntentService it starts is run by hand, and the test inspects
 * the posted notifications, presses their buttons and waits for the server's records to change.
 * The helpers share the application context, its shadow's queues of started intents and the
 * server's JSON data, which is read under the server's lock. setUp and tearDown reset the
 * broadcast manager, open screens and the factory meta-data, so each test starts alike.
 */
package com.evdeto.push;

import static com.evdeto.whitelabel.AppTestSupport.server;
import static com.evdeto.whitelabel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.UserBackend;
import com.evdeto.dialog.UserSessionNotValidDialog;
import com.evdeto.push.notificationhandle.INotificationHandle;
import com.evdeto.push.notificationhandle.NewsNotificationHandle;
import com.evdeto.push.notificationhandle.NotificationHandleFactory;
import com.evdeto.views.pos.PosFlowTest;
import com.evdeto.views.tabs.HomeTabsTest;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.LoginActivity;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages as GCM delivers them, their notifications and buttons, proximity alerts and the forced logout. */
@RunWith(AppRunner.class)
public class PushTest {

    /**
     * Manifest meta-data key naming the NotificationHandleFactory class; the Flash test replaces
     * it and tearDown puts the default back.
     */
    private static final String FACTORY = "com.evdeto.push.notificationfactory";

    /** Screens that earlier tests of the JVM left open would still get the app's local broadcasts: each test starts with a fresh manager. */
    @Before
    public void setUp() throws Exception {
        // Clears the LocalBroadcastManager singleton through its private mInstance field, so the
        // next getInstance builds a new manager with no receivers registered.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Restoring the factory name here keeps the FlashFactory set by one test from carrying
        // into the next.
        HomeTabsTest.closeAll();
        metaData().putString(FACTORY, NotificationHandleFactory.class.getName());
    }

    private static Context app() {
        return AppWrapper.getAppWrapper();
    }

    private static android.os.Bundle metaData() {
        // Reaches the manifest meta-data through the shadow package manager's mutable package
        // info, so a test can change it while the app runs.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    /** The next started component of the given class, skipping others. */
    private static Intent nextStarted(boolean service, Class<?> cls) {
        Application a = (Application) app();
        // Takes intents off the shadow application's queue of started services or activities until
        // one names the class; intents skipped on the way are consumed and not seen by later
        // calls.
        for (Intent i; (i = service ? shadowOf(a).getNextStartedService() : shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** Delivers a message as GCM does (an ordered broadcast to the app's receiver), then runs the service it starts. */
    private static void push(String... extras) throws Exception {
        // The c2dm RECEIVE action, with the package as category and target, mirrors how GCM
        // addresses a message to the app; the extras come as key, value pairs and become string
        // extras.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).setPackage(app().getPackageName());
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        // Sent ordered, as GCM sends it; settle then lets the receiver run and start the service.
        app().sendOrderedBroadcast(gcm, null);
        AppTestSupport.settle();
        Intent started = nextStarted(true, GcmIntentService.class);
        assertNotNull("the receiver starts GcmIntentService", started);
        // Robolectric does not run started services by itself, so the intent from the receiver is
        // handed to a built GcmIntentService and handled in place; the second settle lets the work
        // it posts finish.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        AppTestSupport.settle();
    }

    private static void purchasePush(String eventId, String amount, boolean enoughMoney) throws Exception {
        // The money flag and the amount travel as text, since every message extra here is a
        // string.
        push("type", "Purchase", "purchaseEventId", eventId, "isEnoughMoneyInCard", "" + enoughMoney, "amount", amount,
                "branch", "Sahut Downtown", "business", "Sahut Cafe", "currency", "1");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks up a notification by the id it was posted under; the tests use the hashCode of the
     * event, message, coupon instance or order id, or a fixed id.
     */
    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** The notification's own layout (RemoteViews) as the status bar shows it. */
    private static View view(Notification n) {
        // Applying the contentView to a throwaway parent gives real views, so tests can read the
        // texts and press the buttons in the layout.
        return n.contentView.apply(app(), new FrameLayout(app()));
    }

    private static String text(Notification n, int id) {
        return ((TextView) view(n).findViewById(id)).getText().toString();
    }

    /** A copy of the server's first record in the table whose fields (as JSON text) match, or null. */
    private static JsonObject record(String table, String... kv) {
        // The lock keeps the server's threads from changing the data during the scan, and the deep
        // copy lets the caller read the record after the lock is released.
        synchronized (server()) {
            JsonArray all = server().data().getAsJsonArray(table);
            for (JsonElement e : all == null ? new JsonArray() : all) {
                JsonObject o = e.getAsJsonObject();
                boolean match = true;
                for (int i = 0; i < kv.length; i += 2) {
                    JsonElement v = o.get(kv[i]);
                    // Primitive fields compare by their string value and others by their JSON
                    // text, so an array is matched as ["id"]; a field the record lacks never
                    // matches.
                    match &= v != null && kv[i + 1].equals(v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
                if (match) return o.deepCopy();
            }
        }
        return null;
    }

    private static void waitForReport(String userId, String type, String param) throws Exception {
        // The accept report stores its parameter as a one-element JSON array, matched here as
        // text; waitFor polls until the record appears.
        waitFor("the " + type + " receipt on the server", () -> record("pushAcceptReports", "userId", userId,
                "businessId", Tools.getBusinessId(), "pushNotificationType", type, "pushNotificationParams", "[\"" + param + "\"]") != null);
    }

    private static double status(String eventId) {
        // The tests expect 1 after approval, 2 after rejection, 3 when set by hand for a cancelled
        // event, and 0 while one is still waiting.
        return PosFlowTest.number("purchaseEvents", "id", eventId, "status");
    }

    @Test
    public void theRegistrationIdReachesTheServerAndAPurchaseIsApprovedOrRejectedFromItsNotification() throws Exception {
        String userId = PosFlowTest.userWithCredit("0581000001", 20);
        HomeTabsTest.home(HomeTabsTest.startIntent());
        // Opening the home screen registers the device. The test waits for an android identifier
        // for the user on the server and checks that it equals the id saved in preferences.
        waitFor("the registration id on the server", () -> record("pushIdentifiers", "userId", userId, "os", "android") != null);
        assertEquals(AppPreferences.getString(app(), R.string.pref_push_registration_id),
                record("pushIdentifiers", "userId", userId).get("pushIdentifier").getAsString());

        String approved = server().createPurchaseEvent(userId, "br1", 12.5);
        purchasePush(approved, "12.5", true);
        Notification n = notification(approved.hashCode());
        // The amount 12.5 is shown with two decimals and the currency sign, as 12.50$.
        assertEquals(app().getString(R.string.notification_msg, "12.50$", "Sahut Downtown"), text(n, R.id.notification_text));
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(approved, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("purchaseEventId"));
        waitForReport(userId, "PurchaseEvent", approved);
        // Pressing OK sets status 1 and adds 12.5 to the card's usedAmount. It also removes the
        // purchase notification and posts a thank-you under the fixed thanks_msg_id.
        view(n).findViewById(R.id.notification_ok).performClick();
        waitFor("the approval", () -> status(approved) == 1);
        assertNull(notification(approved.hashCode()));
        assertEquals(12.5, PosFlowTest.number("cardInstances", "userId", userId, "usedAmount"), 0.001);
        waitFor("the thank-you", () -> notification(BackgroundTasker.thanks_msg_id) != null);
        assertEquals(app().getString(R.string.notification_thank, app().getString(R.string.product_name)),
                text(notification(BackgroundTasker.thanks_msg_id), R.id.notification_text));

        String rejected = server().createPurchaseEvent(userId, "br1", 5);
        purchasePush(rejected, "5", true);
        // Cancel sets status 2 and likewise removes the notification.
        view(notification(rejected.hashCode())).findViewById(R.id.notification_cancel).performClick();
        waitFor("the rejection", () -> status(rejected) == 2);
        assertNull(notification(rejected.hashCode()));
    }

    @Test
    public void aPurchaseWaitsWhileTheShownOneIsPendingAndApprovingWithoutMoneyOpensTheApp() throws Exception {
        String userId = PosFlowTest.userWithCredit("0581000002", 0);
        HomeTabsTest.home(HomeTabsTest.startIntent());
        String first = server().createPurchaseEvent(userId, "br1", 30);
        purchasePush(first, "30", false);
        View v = view(notification(first.hashCode()));
        // With isEnoughMoneyInCard false the text uses the not-enough-money string and the OK
        // button is hidden, leaving only cancel.
        assertEquals(app().getString(R.string.notification_nem, "30.00$", "Sahut Downtown"), ((TextView) v.findViewById(R.id.notification_text)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.notification_ok).getVisibility());

        // while the app shows the first purchase (as the purchase screen saves it) a second one is held back
        AppPreferences.setString(app(), R.string.pref_payment, first);
        String second = server().createPurchaseEvent(userId, "br2", 4);
        purchasePush(second, "4", true);
        // The second purchase is not shown while pref_payment names the first, which is still
        // pending.
        assertNull(notification(second.hashCode()));
        synchronized (server()) {
            PosFlowTest.find("purchaseEvents", "id", first).addProperty("status", 3); // the till cancels it
        }
        // Once the first event has status 3 the same push is shown.
        purchasePush(second, "4", true);
        view(notification(second.hashCode())).findViewById(R.id.notification_ok).performClick();
        // Approving without enough money starts LoginActivity with the event id instead of
        // approving, so the event stays at status 0.
        waitFor("the app to open", () -> {
            Intent login = nextStarted(false, LoginActivity.class);
            return login != null && second.equals(login.getStringExtra("purchaseEventId"));
        });
        assertEquals(0, status(second), 0);
    }

    /** A factory that a build names in the manifest meta-data: it shows "Flash" messages as news. */
    public static class FlashFactory extends NotificationHandleFactory {
        /**
         * Returns a new factory on each call.
         */
        public static NotificationHandleFactory getInstance() {
            return new FlashFactory();
        }

        @Override
        public INotificationHandle getNotificationHandleForNotificationType(String type, Context context, Service caller) {
            // Any type other than Flash gets null, so this factory handles nothing else.
            return "Flash".equals(type) ? new NewsNotificationHandle(context, caller) : null;
        }
    }

    @Test
    public void newsCouponsCancelledPurchasesAndOrdersPostTheirNotifications() throws Exception {
        String userId = AppTestSupport.signUp("0581000003");
        HomeTabsTest.home(HomeTabsTest.startIntent());

        push("type", "News", "messageId", "msg2", "messageTitle", "Happy hour", "messageDetails", "Two for one from 5 pm");
        // News is posted under the messageId's hashCode, with the title and details in the layout.
        Notification news = notification("msg2".hashCode());
        assertEquals("Happy hour", text(news, R.id.notification_title));
        assertEquals("Two for one from 5 pm", text(news, R.id.notification_text));
        waitForReport(userId, "Message", "msg2");

        String instance = PosFlowTest.find("couponInstances", "userId", userId).get("id").getAsString();
        // The coupon notification's title is the app name, and its tap intent carries the instance
        // id.
        push("type", "Coupons", "couponInstanceId", instance, "couponId", "cp-welcome", "couponTitle", "Free espresso", "numUnseen", "1");
        Notification coupon = notification(instance.hashCode());
        assertEquals(app().getString(R.string.app_name), text(coupon, R.id.notification_title));
        assertEquals("Free espresso", text(coupon, R.id.notification_text));
        assertEquals(instance, shadowOf(coupon.contentIntent).getSavedIntent().getStringExtra("couponInstanceId"));
        waitForReport(userId, "Coupon", instance);

        push("type", "CancelPurchase", "businessName", "Sahut Cafe", "amount", "12", "curency", "1");
        // The cancel notification uses the service's fixed id and shows the amount without
        // decimals, as 12$.
        assertEquals(app().getString(R.string.notification_cancel, "12$", "Sahut Cafe"),
                text(notification(GcmIntentService.cancelPurchaseMessageId), R.id.notification_title));

        String orderId = "o-push-" + userId;
        // Adds the order straight to the server data under its lock, creating the orders table
        // first if it is absent.
        synchronized (server()) { // an order of the user's that the branch has got
            JsonObject order = new JsonObject();
            order.addProperty("id", orderId);
            order.addProperty("userId", userId);
            order.addProperty("status", 4);
            if (!server().data().has("orders")) server().data().add("orders", new JsonArray());
            server().data().getAsJsonArray("orders").add(order);
        }
        push("type", "OrderApprovalResult", "orderId", orderId, "transactionId", "1234", "status", "-1", "message", "Refused");
        assertNull(notification(orderId.hashCode())); // only an approval (status 1) is shown
        push("type", "OrderApprovalResult", "orderId", orderId, "transactionId", "1234", "status", "1", "message", "OK");
        assertEquals(app().getString(R.string.order_w_norification_sent), text(notification(orderId.hashCode()), R.id.notification_text));
        // Status 5 is set before the OrderReady push, whose notification replaces the text under
        // the same order id.
        server().setOrderStatus(orderId, 5);
        push("type", "OrderReady", "orderId", orderId, "transactionId", "1234");
        assertEquals(app().getString(R.string.order_w_norification_ready), text(notification(orderId.hashCode()), R.id.notification_text));

        // The count of all notifications shows that the Flash type posts nothing under the default
        // factory; once the meta-data names FlashFactory, the same push is shown as news.
        int shown = shadowOf(notifications()).size();
        push("type", "Flash", "messageId", "msg3", "messageTitle", "Flash sale", "messageDetails", "Now");
        assertEquals(shown, shadowOf(notifications()).size()); // a type the factory does not know
        metaData().putString(FACTORY, FlashFactory.class.getName());
        push("type", "Flash", "messageId", "msg3", "messageTitle", "Flash sale", "messageDetails", "Now");
        assertEquals("Flash sale", text(notification("msg3".hashCode()), R.id.notification_title));
    }

    @Test
    public void whileTheOldMainScreenRunsACouponPushUpdatesItsCounter() throws Exception {
        String userId = AppTestSupport.signUp("0581000004");
        // setup takes the activity through create, start and resume, so the screen is running when
        // the coupon push arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        AppTestSupport.settle();
        String instance = PosFlowTest.find("couponInstances", "userId", userId).get("id").getAsString();
        // numUnseen 7 makes the footer counter visible with the text 7.
        push("type", "Coupons", "couponInstanceId", instance, "couponId", "cp-welcome", "couponTitle", "Free espresso", "numUnseen", "7");
        View counter = main.findViewById(R.id.footer).findViewById(R.id.footer_news);
        assertEquals(View.VISIBLE, counter.findViewById(R.id.tab_indicator_rl_icon_counter_number).getVisibility());
        assertEquals("7", ((TextView) counter.findViewById(R.id.tab_indicator_tv_icon_counter_number)).getText().toString());
        // Ends the activity's lifecycle before the test returns.
        controller.pause().stop().destroy();
    }

    @Test
    public void nearABranchTheServerIsToldAndANotificationShows() throws Exception {
        String userId = AppTestSupport.signUp("0581000005");
        // Permission, an enabled GPS provider and a last known fix are in place before the home
        // screen starts, and the test then expects that screen to start the proximity service.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7991); // 14 m from Sahut Downtown
        here.setLongitude(-89.6441);
        // This speed is later expected in the server's record.
        here.setSpeed(1.5f);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        HomeTabsTest.home(HomeTabsTest.startIntent());
        Intent started = nextStarted(true, BranchProximityService.class);
        assertNotNull("the main screen starts the proximity service", started);
        // Created by hand from the intent the home screen started, since Robolectric does not
        // start services itself.
        Service service = Robolectric.buildService(BranchProximityService.class, started).create().get();

        // the alert the service gave the location manager, fired as the platform fires it on entering
        Intent alert = new Intent("com.beengome.wl.ProximityAlert:br1");
        // Waits for both a PendingIntent for this action (FLAG_NO_CREATE returns null until one
        // exists) and a registered BranchProximityReceiver whose filter has the action.
        waitFor("the proximity alert and its receiver", () -> PendingIntent.getBroadcast(service, 0, alert, PendingIntent.FLAG_NO_CREATE) != null
                && shadowOf((Application) app()).getRegisteredReceivers().stream()
                        .anyMatch(r -> r.broadcastReceiver instanceof BranchProximityReceiver && r.intentFilter.hasAction(alert.getAction())));
        // Fires the alert with KEY_PROXIMITY_ENTERING true, as the platform does on entering the
        // area.
        PendingIntent.getBroadcast(service, 0, alert, PendingIntent.FLAG_NO_CREATE)
                .send(app(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        waitFor("the notifier on the server", () -> record("branchNotifiers", "userId", userId, "branchId", "br1") != null);
        JsonObject notifier = record("branchNotifiers", "userId", userId, "branchId", "br1");
        // The reported distance must be 14 m within 1 m, and the speed 1.5 within 0.01.
        assertEquals(14, notifier.get("distanceFromBranch").getAsDouble(), 1);
        assertEquals(1.5, notifier.get("speed").getAsDouble(), 0.01);
        // The proximity notification is posted under the branch id's hashCode plus 1000.
        waitFor("the notification", () -> notification("br1".hashCode() + 1000) != null);
        assertEquals("Close to branch Sahut Downtown", text(notification("br1".hashCode() + 1000), R.id.notification_text));
    }

    @Test
    public void aSessionTheServerRefusesSignsTheUserOutAndRelaunchesTheApp() throws Exception {
        AppTestSupport.signUp("0581000006");
        Intent start = HomeTabsTest.startIntent();
        // The second sign-up happens before the home screen opens, so the home screen meets a
        // session the server refuses.
        UserBackend.addNewUser("0581000006", "02:00:00:00:00:01", "Android", "Sahut"); // the same phone signs up on another device
        UserBackend.approveNewUsersCodeWithResponse(server().lastSmsCode("0581000006"), "0581000006", Tools.getBusinessId());
        HomeActivity home = HomeTabsTest.home(start);
        waitFor("the signed-out dialog", () -> sessionDialog() != null);
        Dialog dialog = sessionDialog();
        assertEquals(app().getString(R.string.user_session_invalid_title), ((TextView) dialog.findViewById(R.id.dialog_title_tv)).getText().toString());
        assertEquals(app().getString(R.string.user_session_invalid_content), ((TextView) dialog.findViewById(R.id.dialog_title_content)).getText().toString());
        // Sign-out has already cleared the user id, the session id and the registered flag while
        // the dialog is still showing.
        assertNull(AppPreferences.getString(app(), R.string.pref_user_id));
        assertNull(AppPreferences.getString(app(), R.string.pref_session_id));
        assertFalse(AppPreferences.getBoolean(app(), R.string.pref_user_registered));

        // Back dismisses the dialog; the home screen finishes and an alarm is scheduled to
        // relaunch the app.
        dialog.onBackPressed();
        AppTestSupport.settle();
        assertTrue(home.isFinishing());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm reads the alarm without removing it; its PendingIntent's saved
        // intent names the activity to start.
        Intent relaunch = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(com.evdeto.sahut.MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Starting that activity from the saved intent must lead to a visible phone-number field.
        android.app.Activity launcher = Robolectric.buildActivity(com.evdeto.sahut.MainActivity.class, relaunch).setup().get();
        waitFor("the phone step", () -> launcher.findViewById(R.id.login_et_number) != null && launcher.findViewById(R.id.login_et_number).isShown());
    }

    private static Dialog sessionDialog() {
        // Only a UserSessionNotValidDialog that is still showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof UserSessionNotValidDialog && d.isShowing()) return d;
        }
        return null;
    }
}
