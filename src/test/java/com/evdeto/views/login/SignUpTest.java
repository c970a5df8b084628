/*
 * Robolectric tests of the login flow on com.evdeto.sahut.MainActivity. A phone number is typed
 * and confirmed in a dialog, the code the server issued for it is read back from the server and
 * typed in, and the app must then start HomeActivity with the user stored as registered. The step
 * helper unwraps the login stack's current view when that view is itself a flipper, so every
 * lookup targets the visible step. assertTermsPage is public and static so other tests can check
 * that a terms address points at the configured server and that the server serves the terms page.
 */
package com.evdeto.views.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.evdeto.AppRunner;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.sahut.MainActivity;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.AppTestSupport;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class SignUpTest {

    private Activity start() throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once the phone step, the one holding the number field, is current.
        AppTestSupport.waitFor("the phone step", () -> step(activity).findViewById(R.id.login_et_number) != null);
        return activity;
    }

    /** The step the login stack shows now. */
    private static View step(Activity activity) {
        View flipper = ((StackFlipperView) activity.findViewById(R.id.login_vsf)).getCurrentView();
        // When the stack's current view is a flipper, its shown child is the step; otherwise the
        // view itself is.
        return flipper instanceof ViewFlipper ? ((ViewFlipper) flipper).getCurrentView() : flipper;
    }

    private static String title(Activity activity) {
        View step = step(activity);
        View title = step == null ? null : step.findViewById(R.id.title_tv_text);
        // An empty string stands for a missing step or title, so waits that compare titles keep
        // polling instead of throwing.
        return title == null ? "" : ((TextView) title).getText().toString();
    }

    private static void enter(Activity activity, String text) throws Exception {
        ((EditText) step(activity).findViewById(R.id.login_et_number)).setText(text);
        step(activity).findViewById(R.id.login_button).performClick();
        AppTestSupport.settle();
    }

    private static void pressPositive() throws Exception {
        // The right button of the latest dialog confirms the typed phone number.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_right_bg_ll).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void aPhoneNumberIsRegisteredAndTheServersCodeOpensTheMainScreen() throws Exception {
        Activity activity = start();
        enter(activity, "0541234567");
        pressPositive();
        // Taken from the server's record of codes sent to that number; null means none was sent.
        String code = AppTestSupport.server().lastSmsCode("0541234567");
        assertNotNull("the server issued a code", code);
        AppTestSupport.waitFor("the code step", () -> title(activity).equals(activity.getString(R.string.verification_title)));

        enter(activity, code);
        // peek leaves the started intent in place so that getNextStartedActivity can take it on
        // the next line.
        AppTestSupport.waitFor("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A successful code leaves the user registered with a stored session id, and the login
        // screen finishes.
        assertTrue(AppPreferences.getBoolean(activity, R.string.pref_user_registered));
        assertNotNull(AppPreferences.getString(activity, R.string.pref_session_id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        Activity activity = start();
        enter(activity, "0547654321");
        pressPositive();
        AppTestSupport.waitFor("the code step", () -> title(activity).equals(activity.getString(R.string.verification_title)));
        String code = AppTestSupport.server().lastSmsCode("0547654321");
        // Types a code sure to differ from the issued one: 22222 if the issued code is 11111,
        // otherwise 11111.
        enter(activity, code.equals("11111") ? "22222" : "11111");
        AppTestSupport.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.login_error_code_message),
                ((TextView) dialog.findViewById(R.id.dialog_title_content)).getText().toString());
        // A refused code starts no activity.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void theTermsOfUseOpenFromTheDisclaimer() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.login_tv_disclaimer_text).performClick();
        AppTestSupport.settle();
        StackFlipperView stack = (StackFlipperView) activity.findViewById(R.id.login_vsf);
        // The disclaimer pushes the terms flipper onto the login stack and loads the terms address
        // into its web view.
        assertTrue(stack.getCurrentView() instanceof TermsOfUseFlipperView);
        assertEquals(View.VISIBLE, stack.getCurrentView().getVisibility());
        assertTermsPage(shadowOf((WebView) stack.getCurrentView().findViewById(R.id.web_view_main)).getLastLoadedUrl(), "/docs/TermsOfUse");
    }

    /** The terms screen's address is on the configured server, which answers it with the terms page. */
    public static void assertTermsPage(String url, String path) throws Exception {
        // The address must be the server base plus the path; it is then fetched over HTTP.
        assertEquals(AppTestSupport.server().url() + path, url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // The \A delimiter makes the whole body one token, which must contain the terms text.
        assertTrue(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("Sahut terms of use"));
    }
}
