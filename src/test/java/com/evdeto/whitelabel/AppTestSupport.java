package com.evdeto.whitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.evdeto.stubserver.StubServer;
import com.evdeto.stubserver.TestServer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared steps of the app's tests: the stand-in server, and letting background work and the main looper settle. */
public final class AppTestSupport {

    private AppTestSupport() {}

    public static StubServer server() {
        return TestServer.get();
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

    /** Runs the main looper until the app's background pools are quiet and nothing is left to run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (quiet(AppWrapper.getAppWrapper().getCachedThreadPool())
                    && quiet(AppWrapper.getAppWrapper().getFixedThreadPool())
                    && quiet(android.os.AsyncTask.THREAD_POOL_EXECUTOR)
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
