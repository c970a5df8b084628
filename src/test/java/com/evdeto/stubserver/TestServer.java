package com.evdeto.stubserver;

/** The one stand-in server of a test JVM, on a free port of 127.0.0.1; the app's server address setting points at it. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {}

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(null, 0);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty("server.address", server.url().replace("http://", ""));
        }
        return server;
    }
}
