package me.galnolix.vidvocrsdk.cameraSettings;

import android.graphics.Bitmap;

/** Receives the camera controller's reports, on the main thread. */
public interface CaptureStatusListener {
    void updateProgress(ProgressStatus.Stage stage);

    void updateStatus(StatusMessages message);

    /** The frame in which the card was held in the detection frame, or a manual capture. */
    void onCaptured(Bitmap frame);
}
