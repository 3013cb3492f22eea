package me.galnolix.vidvocrsdk.sdk;

import me.galnolix.vidvocrsdk.viewmodel.VIDVOCRData;

/** The session failed with a VIDVOCRConstants error code; data is what was gathered, or null. */
public class ServiceFailure extends VIDVOCRResponse {
    private final int code;
    private final String message;
    private final VIDVOCRData data;

    public ServiceFailure(int code, String message, VIDVOCRData data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public VIDVOCRData getData() {
        return data;
    }
}
