package me.galnolix.vidvocrsdk.util;

import android.view.View;

import me.galnolix.vidvocrsdk.cameraSettings.DetectionPosition;

/**
 * The size of the camera preview on screen, by which the capture maps the ID frame onto the
 * camera's image, and the position the frame stands at.
 */
public class PreviewScaler {
    private final View preview;
    private DetectionPosition position = DetectionPosition.CENTER;

    public PreviewScaler(View preview) {
        this.preview = preview;
    }

    public int getPreviewWidth() {
        return Math.max(1, preview.getWidth());
    }

    public int getPreviewHeight() {
        return Math.max(1, preview.getHeight());
    }

    public void setPosition(DetectionPosition position) {
        this.position = position;
    }
}
