package me.galnolix.vidvocrsdk.sdk;

import me.galnolix.vidvocrsdk.viewmodel.VIDVOCRData;

/** The session ended with the OCR data gathered. */
public class Success extends VIDVOCRResponse {
    private final VIDVOCRData data;

    public Success(VIDVOCRData data) {
        this.data = data;
    }

    public VIDVOCRData getData() {
        return data;
    }
}
