package me.galnolix.vidvocrsdk.sdk;

import me.galnolix.vidvocrsdk.viewmodel.VIDVOCRData;

/** The user left the session at the given step. */
public class UserExit extends VIDVOCRResponse {
    private final String step;
    private final VIDVOCRData data;

    public UserExit(String step, VIDVOCRData data) {
        this.step = step;
        this.data = data;
    }

    public String getStep() {
        return step;
    }

    public VIDVOCRData getData() {
        return data;
    }
}
