/*
 * Shows a Snackbar explaining a runtime permission and, when the user taps OK, asks the system for
 * it with the request code paired to that permission. A shared map records which permissions had
 * their prompt accepted so repeat calls stay silent, and hidePermissionDialog clears that record
 * when a result arrives for the matching code.
 */
package com.evdeto.permissions;

import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;

public class PermissionDialogST {

    private static HashMap<String, Object> permissionTODialog = null;
    /**
     * HashBiMap rejects a second key with an equal value, so the four request codes must stay
     * distinct.
     */
    private static HashBiMap<String, Integer> permissionsToResultCode = null;

    private static PermissionDialogST instance = null;

    protected PermissionDialogST() {
        permissionTODialog = new HashMap<>();

        permissionsToResultCode = HashBiMap.create();
        permissionsToResultCode.put(PermissionsManager.PERMISSION_GPS_STR, PermissionsManager.PERMISSION_GPS_CODE);
        permissionsToResultCode.put(PermissionsManager.PERMISSION_READ_CONTACT_STR, PermissionsManager.PERMISSION_READ_CONTACT_CODE);
        permissionsToResultCode.put(PermissionsManager.PERMISSION_WRITE_EXTERNAL_STORAGE_STR, PermissionsManager.PERMISSION_WRITE_EXTERNAL_STORAGE_CODE);
        permissionsToResultCode.put(PermissionsManager.PERMISSION_READ_PHONE_STATE_STR, PermissionsManager.PERMISSION_READ_PHONE_STATE_CODE);

    }

    public static PermissionDialogST getInstance() {
        if (instance == null) {
            instance = new PermissionDialogST();
        }
        return instance;
    }


    public void displayPermissionDialog(final String permission, final BaseActivityAnalytics activity, final View mainView, int stringResource) {
        if (!permissionTODialog.containsKey(permission)) {
            // -2 is Snackbar.LENGTH_INDEFINITE, so the bar stays until dismissed; the permission
            // is recorded only inside the click handler, so a second call before OK shows another
            // bar.
            Snackbar.make(mainView, stringResource, -2).setAction("OK",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] pers = {permission};
                        if (Build.VERSION.SDK_INT >= 23) {
                            // get returns null for a permission outside the four pairs, and
                            // unboxing that to int throws, so callers may pass only those
                            // permissions.
                            activity.requestPermissions(pers, permissionsToResultCode.get(permission));
                        }


                        // Recorded on every API level, so below 23, where no request is made, the
                        // bar never appears again for this permission.
                        permissionTODialog.put(permission, new Object());
                    }
                }).show();


        }
    }

    public void hidePermissionDialog(int resultCode, final BaseActivityAnalytics activity) {
        // Maps the result code back to its permission name; an unknown code yields null, which has
        // no entry here, so nothing is removed.
        if (permissionTODialog.containsKey(permissionsToResultCode.inverse().get(resultCode))) {
            permissionTODialog.remove(permissionsToResultCode.inverse().get(resultCode));
        }
    }


}
