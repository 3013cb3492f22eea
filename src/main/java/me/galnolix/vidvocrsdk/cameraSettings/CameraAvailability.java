package me.galnolix.vidvocrsdk.cameraSettings;

import android.content.Context;
import android.content.pm.PackageManager;

/** Whether the device has a camera that automatic capture can use. */
public final class CameraAvailability {
    private CameraAvailability() {
    }

    public static boolean isSupported(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
