package me.galnolix.vidvocrsdk.viewmodel;

/** Whether an event is a user's action or a server's response. */
public enum VIDVEventTypes {
    ACTION_EVENT,
    RESPONSE_EVENT
}
