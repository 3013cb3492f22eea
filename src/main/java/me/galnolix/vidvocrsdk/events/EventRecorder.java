/*
 * Sends each SDK event or error to two places. It is appended to the event store under the newest
 * record's id, and each add saves the store to the device. It is also passed to the logs listener
 * of the config started last. Both paths are independent, so either can run without the other.
 */
package me.galnolix.vidvocrsdk.events;

import android.content.Context;

import me.galnolix.vidvocrsdk.local.EventStore;
import me.galnolix.vidvocrsdk.local.OcrRecord;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;
import me.galnolix.vidvocrsdk.viewmodel.VIDVLogListener;

/**
 * Records the session's events and errors: each is stored for the current record and handed to
 * the config's logs listener when one is set.
 */
public class EventRecorder {
    private final EventStore eventStore;

    public EventRecorder(Context context, EventStore eventStore) {
        this.eventStore = eventStore;
    }

    public void logEvent(VIDVEvent event) {
        OcrRecord record = eventStore.getCurrentRecord();
        // Before any record exists, the entry is not stored but still reaches the listener.
        if (record != null) {
            eventStore.addEvent(record.getId(), event);
        }
        // Looked up on every call rather than kept, so a session started later reports to its own
        // listener.
        VIDVLogListener listener = logsListener();
        if (listener != null) {
            listener.onLog(event);
        }
    }

    public void logError(VIDVError error) {
        OcrRecord record = eventStore.getCurrentRecord();
        if (record != null) {
            eventStore.addError(record.getId(), error);
        }
        VIDVLogListener listener = logsListener();
        if (listener != null) {
            listener.onLog(error);
        }
    }

    /**
     * Null both when no config has been started yet and when the started one has no logs listener.
     */
    private static VIDVLogListener logsListener() {
        VIDVOCRConfig config = VIDVOCRConfig.getInstance();
        return config != null ? config.getLogsListener() : null;
    }
}
