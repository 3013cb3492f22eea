package me.galnolix.vidvocrsdk.viewmodel;

/** The services whose responses are kept with their HMAC. */
public enum ServiceID {
    OCR("ocr");

    public final String value;

    ServiceID(String value) {
        this.value = value;
    }
}
