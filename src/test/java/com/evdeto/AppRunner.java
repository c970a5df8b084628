package com.evdeto;

import com.evdeto.stubserver.TestServer;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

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
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.evdeto.stubserver")
                .doNotAcquirePackage("com.google.gson") // one Gson on both sides, so tests can read server().data()
                .build();
    }
}
