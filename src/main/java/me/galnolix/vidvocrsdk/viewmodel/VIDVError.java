package me.galnolix.vidvocrsdk.viewmodel;

import java.util.Date;

/** An error recorded during a session: its code and message, when, at which step, of which type. */
public class VIDVError {
    private final int code;
    private final String message;
    private final Date date;
    private final String step;
    private final VIDVErrorTypes type;

    public VIDVError(int code, String message, Date date, String step, VIDVErrorTypes type) {
        this.code = code;
        this.message = message;
        this.date = date;
        this.step = step;
        this.type = type;
    }
}
