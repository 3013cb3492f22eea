package me.galnolix.vidvocrsdk.sdk;

/** The parts of the custom UI. */
public final class UI {
    private UI() {
    }

    /** The views of the capture tutorial, which UIConfig can put in order. */
    public enum View {
        ICON,
        TITLE,
        DESCRIPTION
    }
}
