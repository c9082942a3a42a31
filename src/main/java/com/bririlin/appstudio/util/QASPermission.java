/*
 * Checks and requests runtime permissions through the AndroidX compat helpers. hasPermissions
 * stops at the first permission that is not granted. requestPermissions needs an Activity: from
 * any other Context it only logs a warning, so no request is made and no result callback follows.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class QASPermission {

    private static final String TAG = "QASPermission";

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array counts as granted, because the loop never runs and true is returned.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the activity's onRequestPermissionsResult gets the answer.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        } else {
            Log.w(TAG, "Permissions can only be requested from an activity.");
        }
    }
}
