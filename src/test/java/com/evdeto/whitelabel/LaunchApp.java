/*
 * Runs the app from its manifest launcher activity against the server that AppTestSupport
 * provides, then prints every visible non-empty text and saves a screenshot. launch finds the
 * activity class through the package manager's launch intent rather than naming a class. print
 * walks the decor view tree depth first.
 */
package com.evdeto.whitelabel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evdeto.AppRunner;
import com.evdeto.stubserver.StubServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start: mvn -q test -Dtest=LaunchApp (surefire's default includes don't match it). Starts the
 * stand-in server, launches the activity the manifest marks MAIN/LAUNCHER, prints the texts shown
 * and saves a screenshot under target/screenshots.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubServer server = AppTestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no activity is marked MAIN/LAUNCHER, so the
        // check below turns that into a readable failure instead of a NullPointerException at
        // getComponent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views exist before the
        // settle and the dump.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        AppTestSupport.settle(5000);
        print(activity.getWindow().getDecorView());
        File png = Screenshots.save(activity, "launch");
        System.out.println("Launched " + launcher.getName() + " against " + server.url() + " -> " + png);
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE end the walk for the whole subtree, because children of a hidden
        // view are not on screen either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped so the output holds only what a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
