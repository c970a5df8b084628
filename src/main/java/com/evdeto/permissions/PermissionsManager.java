/*
 * Defines the four runtime permissions the app asks for, each paired with the request code
 * PermissionDialogST uses, and answers whether a permission is granted. The singleton holds no
 * state, so getInstance only avoids building new objects.
 */
package com.evdeto.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionsManager {

    public static final String PERMISSION_GPS_STR = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Each code must differ from the others, since PermissionDialogST stores the pairs in a
     * bidirectional map that rejects duplicate values.
     */
    public static final int PERMISSION_GPS_CODE = 84375;

    public static final String PERMISSION_READ_CONTACT_STR = android.Manifest.permission.READ_CONTACTS;
    public static final int PERMISSION_READ_CONTACT_CODE = 36217;

    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE_STR = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_CODE = 4234432;

    public static final String PERMISSION_READ_PHONE_STATE_STR = android.Manifest.permission.READ_PHONE_STATE;
    public static final int PERMISSION_READ_PHONE_STATE_CODE = 758943;

    private static PermissionsManager instance;


    protected PermissionsManager() {
    }

    public static PermissionsManager getInstance() {
        if (instance == null) {
           instance = new PermissionsManager();
        }
        return instance;
    }


    public boolean isPermissionGranted(Context activity, String permission) {
        // Before API 23 (M) permissions are granted at install, so the method returns true without
        // checking; from M on a null context yields false.
        boolean isPerSDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;


        return isPerSDK || (activity != null && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }


}
