package com.evdeto.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.UserBackend;
import com.evdeto.model.payments.ApproveNewUserCodeResponse;
import com.evdeto.stubserver.StubServer;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.stubserver.TestServer;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared steps of the app's tests: the stand-in server, and letting background work and the main looper settle. */
public final class AppTestSupport {

    static {
        // -Dapplog=1 prints the app's log
        if (System.getProperty("applog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    private AppTestSupport() {}

    public static StubServer server() {
        return TestServer.get();
    }

    /**
     * Signs a new user up with the server through the app's own backend calls and saves what the
     * verification step saves, so a test starts "after login". Returns the user id.
     */
    public static String signUp(String phone) throws Exception {
        StubServer server = server();
        UserBackend.addNewUser(phone, "02:00:00:00:00:00", "Android", "Sahut");
        ApproveNewUserCodeResponse reply =
                UserBackend.approveNewUsersCodeWithResponse(server.lastSmsCode(phone), phone, Tools.getBusinessId());
        Context context = AppWrapper.getAppWrapper();
        AppPreferences.setString(context, R.string.pref_user_id, reply.getUserId());
        AppPreferences.setBoolean(context, R.string.pref_user_registered, true);
        AppPreferences.setString(context, R.string.pref_session_id, reply.getSecretGUID());
        return reply.getUserId();
    }

    /**
     * Names another tab configuration in the manifest meta-data, as a build of the app would, and
     * has TabManager read it again; null goes back to the one the manifest names. Tests that change
     * it put it back afterwards.
     */
    public static void useTabConfiguration(Class<?> configuration) throws Exception {
        Context context = AppWrapper.getAppWrapper();
        android.os.Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        if (manifestTabConfiguration == null) {
            manifestTabConfiguration = metaData.getString(TAB_CONFIGURATION);
        }
        metaData.putString(TAB_CONFIGURATION,
                configuration == null ? manifestTabConfiguration : configuration.getName());
        java.lang.reflect.Constructor<TabManager> constructor = TabManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        java.lang.reflect.Field instance = TabManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    private static final String TAB_CONFIGURATION = "com.evdeto.views.tabs.manager.tabmanagerconfiguration";
    private static String manifestTabConfiguration;

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        settle();
    }

    /** Runs the main looper for at least the given time (for the app's own delays), then settles. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        settle();
    }

    /** Runs the main looper until the app's background pools and threads are quiet and nothing is left to run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet(AppWrapper.getAppWrapper().getCachedThreadPool())
                    && quiet(AppWrapper.getAppWrapper().getFixedThreadPool())
                    && quiet(android.os.AsyncTask.THREAD_POOL_EXECUTOR)
                    && !com.evdeto.AppRunner.AppTestLifecycle.appThreadRunning()
                    && shadowOf(Looper.getMainLooper()).isIdle() && i > 2) {
                return;
            }
            Thread.sleep(25);
        }
    }

    private static boolean quiet(Object executor) {
        if (!(executor instanceof ThreadPoolExecutor)) return true;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
}
