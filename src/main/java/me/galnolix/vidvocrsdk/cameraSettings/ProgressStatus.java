package me.galnolix.vidvocrsdk.cameraSettings;

/** The progress of holding the card in the detection frame. */
public final class ProgressStatus {
    private ProgressStatus() {
    }

    public enum Stage {
        /** Nothing held yet. */
        RESET,
        /** The card is held in place; the capture follows when it stays there. */
        HOLDING,
        /** The card was seen, but not in place. */
        FAILED,
        /** The card stayed in place and its frame was handed back. */
        CAPTURED
    }
}
