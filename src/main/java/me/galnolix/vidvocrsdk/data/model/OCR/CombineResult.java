package me.galnolix.vidvocrsdk.data.model.OCR;

import com.google.gson.JsonObject;

/** The decrypted answer to combining the front and back captures: the ID's data. */
public class CombineResult {
    private String combinationId;
    private JsonObject ocrResponse;

    public String getCombinationId() {
        return combinationId;
    }

    public JsonObject getOcrResponse() {
        return ocrResponse;
    }
}
