/*
 * Lists the runtime permissions the ID capture needs, which is only the camera, and checks whether
 * each one is granted for a context.
 */
package me.galnolix.vidvocrsdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** The permissions the ID capture needs, and whether they are granted. */
public class PermissionHelper {
    public final String[] requiredPermissions = {Manifest.permission.CAMERA};

    /**
     * Stops at the first permission that is not granted and returns false. An empty array returns
     * true because the loop never runs.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
