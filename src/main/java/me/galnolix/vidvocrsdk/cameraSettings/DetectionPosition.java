package me.galnolix.vidvocrsdk.cameraSettings;

/** Where the ID frame stands on the screen; a strict position takes a tighter card size range. */
public enum DetectionPosition {
    CENTER(true),
    TOP(false),
    BOTTOM(false),
    UPPER_MIDDLE(false),
    LOWER_MIDDLE(false);

    public final boolean strict;

    DetectionPosition(boolean strict) {
        this.strict = strict;
    }
}
