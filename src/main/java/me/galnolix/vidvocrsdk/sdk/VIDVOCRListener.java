package me.galnolix.vidvocrsdk.sdk;

import androidx.annotation.NonNull;

/** Receives each set of captured images and the final result of an OCR session. */
public interface VIDVOCRListener {
    void onOCRResult(@NonNull VIDVOCRResponse response);
}
