/*
 * Lazily created singleton that checks whether the backend server is reachable. isConnectionAlive
 * starts a new thread that waits one second and runs NetworkTools.checkServer through
 * isConnectionActive. It then hands the Boolean result to the supplied runnable and posts that
 * runnable to the caller's UI thread.
 */
package com.evdeto.data;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.NetworkTools;

public class NetworkProvider {

    static NetworkProvider instance = null;

    private NetworkProvider() {
    }

    public static NetworkProvider getInstance() {
        if (instance == null) {
            instance = new NetworkProvider();
        }
        return instance;
    }

    private ProviderData<Boolean> isConnectionActive() {
        return new ProviderData<>(NetworkTools.checkServer());
    }

    /**
     * Returns at once. If caller or runnable is null, the check still runs but its result is
     * dropped. If any exception occurs, including an interrupted sleep, it is logged and the
     * runnable is never posted.
     */
    public void isConnectionAlive(final BaseActivityAnalytics caller, final DataRunnable<Boolean> runnable) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(9);
                    // Waits one second before checking, so the result arrives at least that long
                    // after the call.
                    Thread.sleep(1000);

                    ProviderData<Boolean> ret = NetworkProvider.this.isConnectionActive();
                    if (caller != null && runnable != null) {
                        runnable.setData(ret.getData());
                        caller.runOnUiThread(runnable);
                    }
                }
                catch (Exception e)
                {
                    Tools.Log(e);
                }
            }
        };
        new Thread(r).start();

    }

}
