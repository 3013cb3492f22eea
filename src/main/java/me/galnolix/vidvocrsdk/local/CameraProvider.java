package me.galnolix.vidvocrsdk.local;

import android.content.Context;

/** Holds the event store that the SDK's parts share for the current session. */
public class CameraProvider {
    private static CameraProvider instance;

    public final EventStore eventStore;

    private CameraProvider(Context context) {
        eventStore = new EventStore(context);
    }

    public static synchronized CameraProvider getInstance(Context context) {
        if (instance == null) {
            instance = new CameraProvider(context);
        }
        return instance;
    }

    /** Drops the shared instance; the next getInstance reads the store from the device again. */
    public static synchronized void reset() {
        instance = null;
    }
}
