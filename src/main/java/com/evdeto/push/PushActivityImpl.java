/*
 * Sends the push registration id held in regid to the user backend. The id is wrapped together
 * with the current user id, the business id and the fixed OS tag "android".
 */
package com.evdeto.push;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.UserBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.PushNotificationIdentifier;

public class PushActivityImpl extends PushActivityInterface {

    public PushActivityImpl(AppCompatActivity activity, Context context) {
        super(activity, context);
    }

    @Override
    protected void sendRegistrationIdToBackend() {

        Tools.Log("sendRegistrationIdToBackend", regid + "");

        PushNotificationIdentifier pushNotificationIdentifier = new PushNotificationIdentifier();
        pushNotificationIdentifier.setPushIdentifier(regid);
        pushNotificationIdentifier.setUserId(Tools.getUserId());
        pushNotificationIdentifier.setOs("android");
        pushNotificationIdentifier.setBusinessId(Tools.getBusinessId());

        // A server error is only printed. An invalid session is handed to
        // UserSessionNotValidException.Handle with the hosting activity.
        try {
            boolean ret = UserBackend.addUserPushNotificationIdentifier(pushNotificationIdentifier);
            Tools.Log("sendRegistrationIdToBackend", "ret:" + ret);
        } catch (ServerException e) {
            e.printStackTrace();
        } catch (UserSessionNotValidException e) {
            UserSessionNotValidException.Handle(activity);
        }

    }
}
