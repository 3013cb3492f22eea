package me.galnolix.vidvocrsdk.viewmodel;

import java.util.Date;

/** An event recorded during a session: its key, type, when, and at which step. */
public class VIDVEvent {
    private final String key;
    private final VIDVEventTypes type;
    private final Date date;
    private final String step;

    public VIDVEvent(String key, VIDVEventTypes type, Date date, String step) {
        this.key = key;
        this.type = type;
        this.date = date;
        this.step = step;
    }
}
