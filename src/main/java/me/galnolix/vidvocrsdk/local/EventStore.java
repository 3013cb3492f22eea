package me.galnolix.vidvocrsdk.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.galnolix.vidvocrsdk.viewmodel.VIDVError;
import me.galnolix.vidvocrsdk.viewmodel.VIDVEvent;

/**
 * The session records with the events and errors recorded for each, kept in the app's
 * preferences so that a later session can send the records of earlier ones.
 */
public class EventStore {
    private static final String PREFERENCES = "vidv_ocr_event_store";
    private static final String STATE = "state";

    /** What is kept on the device, as JSON. */
    private static class State {
        ArrayList<OcrRecord> records = new ArrayList<>();
        Map<String, List<VIDVEvent>> events = new HashMap<>();
        Map<String, List<VIDVError>> errors = new HashMap<>();
        String sessionId;
    }

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final State state;

    EventStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        State saved = gson.fromJson(preferences.getString(STATE, null), State.class);
        state = saved != null ? saved : new State();
    }

    /** Starts a new record under the given id; the value after it is not kept. */
    public void addRecord(String deviceId, String platform, String deviceModel, String osVersion,
                          String sdkVersion, String recordId, String unused, long createdAt) {
        state.records.add(new OcrRecord(recordId, deviceId, platform, deviceModel,
                osVersion, sdkVersion, createdAt));
        saveSession();
    }

    public ArrayList<OcrRecord> getRecords() {
        return new ArrayList<>(state.records);
    }

    /** The record that the entries logged now belong to: the newest, or null. */
    public OcrRecord getCurrentRecord() {
        return state.records.isEmpty() ? null : state.records.get(state.records.size() - 1);
    }

    public List<VIDVEvent> getEvents(String recordId) {
        List<VIDVEvent> events = state.events.get(recordId);
        return events != null ? events : new ArrayList<>();
    }

    public List<VIDVError> getErrors(String recordId) {
        List<VIDVError> errors = state.errors.get(recordId);
        return errors != null ? errors : new ArrayList<>();
    }

    public void addEvent(String recordId, VIDVEvent event) {
        state.events.computeIfAbsent(recordId, id -> new ArrayList<>()).add(event);
        saveSession();
    }

    public void addError(String recordId, VIDVError error) {
        state.errors.computeIfAbsent(recordId, id -> new ArrayList<>()).add(error);
        saveSession();
    }

    public void deleteRecord(String recordId) {
        state.records.removeIf(record -> record.getId().equals(recordId));
        saveSession();
    }

    public void deleteEvents(String recordId) {
        state.events.remove(recordId);
        saveSession();
    }

    public void deleteErrors(String recordId) {
        state.errors.remove(recordId);
        saveSession();
    }

    public void setSessionId(String sessionId) {
        state.sessionId = sessionId;
    }

    /** Writes the store to the device. */
    public void saveSession() {
        preferences.edit().putString(STATE, gson.toJson(state)).apply();
    }
}
