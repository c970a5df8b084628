package com.evdeto.push;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Push registration for an activity, driven by the activity's onCreate and onResume. The
 * registration id is asked from Google Cloud Messaging once and kept in the preferences; each
 * onCreate hands it again to sendRegistrationIdToBackend, which subclasses implement and which
 * runs on a background thread with regid set.
 */
public abstract class PushActivityInterface {
    private static final String TAG = PushActivityInterface.class.getSimpleName();

    protected AppCompatActivity activity;
    protected Context context;
    protected String regid;
    private boolean registering = false;

    public PushActivityInterface(AppCompatActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void onCreate() {
        regid = AppPreferences.getString(context, R.string.pref_push_registration_id);
        registering = true;
        new RegisterInBackground().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
    }

    /**
     * Tries again when no id could be had so far (e.g. no network at creation).
     */
    public void onResume() {
        if (Tools.isStringEmpty(regid) && !registering) {
            registering = true;
            new RegisterInBackground().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
        }
    }

    protected abstract void sendRegistrationIdToBackend();

    class RegisterInBackground extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String id = regid;
            try {
                if (Tools.isStringEmpty(id)) {
                    id = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.gcm_sender_id));
                }
                regid = id;
                sendRegistrationIdToBackend();
            } catch (IOException e) {
                Tools.Log(TAG, "register failed");
                Tools.Log(e);
                id = null;
            }
            return id;
        }

        @Override
        protected void onPostExecute(String id) {
            registering = false;
            if (id != null) {
                AppPreferences.setString(context, R.string.pref_push_registration_id, id);
            }
        }
    }
}
