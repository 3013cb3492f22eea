package me.galnolix.vidvocrsdk.cameraSettings;

/** What the user is told while the camera looks for the card. */
public enum StatusMessages {
    NO_CARD,
    MOVE_INTO_FRAME,
    MOVE_CLOSER,
    MOVE_AWAY,
    HOLD_STILL,
    PROCESSING
}
