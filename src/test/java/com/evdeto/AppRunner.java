package com.evdeto;

import com.evdeto.stubserver.TestServer;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric with the stand-in server: the server starts once per JVM before the app's first
 * class loads (so NetworkTools.baseUrl points at it), and its package is shared with the sandbox so
 * that tests see the same server object as the app talks to.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        TestServer.get();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return AppTestLifecycle.class;
    }

    /** Before each test: the app's sounds play as on a device (Robolectric's media player must be told each source's length). */
    public static class AppTestLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        }

        /**
         * The app's background threads of a test end within that test, and what they post to the
         * main looper runs there, so that none reaches the next test's screens.
         */
        @Override
        public void afterTest(Method method) {
            long end = System.currentTimeMillis() + 3000;
            while (appThreadRunning() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            try {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            } catch (RuntimeException leftover) {
                // the test itself is over; work it left behind may fail on its closed screens
            }
            super.afterTest(method);
        }

        /** True while a thread other than this one runs app code; the two-minute notification timer, which posts nothing, aside. */
        public static boolean appThreadRunning() {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() == Thread.currentThread() || Arrays.toString(thread.getValue()).contains("CancelPurchaseEventTimer")) continue;
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.evdeto.") && !frame.getClassName().startsWith("com.evdeto.stubserver.")) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.evdeto.stubserver")
                .doNotAcquirePackage("com.google.gson") // one Gson on both sides, so tests can read server().data()
                .build();
    }
}
