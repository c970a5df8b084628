package com.evdeto.whitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.login.LoginFlipperView;
import com.evdeto.views.login.TermsOfUseFlipperView;
import com.evdeto.views.login.WelcomeFlipperView;

/**
 * Hosts the login stack: the welcome splash, then registration, then the terms of use, in that
 * order, since each flipper's finishWork moves the stack to the next one. The intent is left as
 * started, so WelcomeView reads the notification extras from getIntent().
 */
public class LoginActivity extends BaseActivityAnalytics {
    private static final String TAG = "LoginActivity";
    protected StackFlipperView stackFlipperView = null;
    protected WelcomeFlipperView welcomeFlipperView = null;
    protected LoginFlipperView loginFlipperView = null;
    protected TermsOfUseFlipperView termsOfUseFlipperView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The saved language is applied before any layout is inflated.
        Tools.setLanguageNoReset(this);
        Tools.Log(TAG, "onCreate");

        setContentView(R.layout.activity_login);
        // The flippers show, hide and restyle this header through R.id.login_header.
        getLayoutInflater().inflate(R.layout.header, (ViewGroup) findViewById(R.id.login_header), true);

        stackFlipperView = (StackFlipperView) findViewById(R.id.login_vsf);
        welcomeFlipperView = new WelcomeFlipperView(getApplicationContext(), this, stackFlipperView);
        loginFlipperView = new LoginFlipperView(getApplicationContext(), this, stackFlipperView);
        termsOfUseFlipperView = new TermsOfUseFlipperView(getApplicationContext(), this, stackFlipperView);

        // Added in step order: showNext and showPrevious walk the stack by position.
        stackFlipperView.addView(welcomeFlipperView);
        stackFlipperView.addView(loginFlipperView);
        stackFlipperView.addView(termsOfUseFlipperView);

        // Shows the welcome first; it checks the server, then moves on or opens the main screen.
        stackFlipperView.setDisplayedChild(0);
    }

    /**
     * Once the user is sent on to a main screen, the login screens end, so back from there leaves
     * the app instead of coming back here.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            if (HomeActivity.class.getName().equals(className) || MainActivity.class.getName().equals(className)) {
                Tools.Log(TAG, "on to " + className);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.Log(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        stackFlipperView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        // Back is handed entirely to the stack; the welcome flipper finishes the activity itself.
        stackFlipperView.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        PermissionDialogST.getInstance().hidePermissionDialog(requestCode, this);
        stackFlipperView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
