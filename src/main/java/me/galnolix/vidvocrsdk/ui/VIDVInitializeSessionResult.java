package me.galnolix.vidvocrsdk.ui;

/** Told once whether the session started, and with which session data. */
public interface VIDVInitializeSessionResult {
    void onResult(boolean success, VIDVInitializeSessionData sessionData);
}
