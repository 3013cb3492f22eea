/*
 * Handles the two buttons of an ExitConfirmDialog for OCRHostActivity, through that activity's
 * cameraLauncher, eventReporter and finishWithServiceFailure. The first button leads to the
 * settings screen. The second button logs the camera-denied failure and then ends the session with
 * it.
 */
package me.galnolix.vidvocrsdk;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Date;

import me.galnolix.vidvocrsdk.data.TextLookup;
import me.galnolix.vidvocrsdk.dialog.ExitConfirmDialog;
import me.galnolix.vidvocrsdk.local.KeyLookup;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes;

/**
 * The camera permission was denied for good: settings opens the app's settings (the host checks
 * the permission again on return); exit ends the session with the camera-denied failure.
 */
class CameraPermissionDialogListener implements ExitConfirmDialog.Listener {
    private final OCRHostActivity activity;

    CameraPermissionDialogListener(OCRHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFirstButtonClicked() {
        // The settings screen is launched through the host's cameraLauncher, so the return from
        // settings arrives in that launcher's result callback. The package URI built from the
        // app's own package name opens this app's details page.
        activity.cameraLauncher.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    @Override
    public void onSecondButtonClicked() {
        // The same step string goes into both the logged error and the failure result, so both
        // name the same screen.
        String step = activity.getString(R.string.vidv_ocr_host_screen_step);
        activity.eventReporter.logError(new VIDVError(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED,
                KeyLookup.lookup(""), new Date(), step, VIDVErrorTypes.GENERAL_ERROR));
        activity.finishWithServiceFailure(VIDVOCRConstants.VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED, TextLookup.lookup(""), step);
    }
}
