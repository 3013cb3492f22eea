package me.galnolix.vidvocrsdk.sdk;

import me.galnolix.vidvocrsdk.viewmodel.CapturedImageData;

/** An image captured during the session, handed over before the final result. */
public class CapturedImages extends VIDVOCRResponse {
    private final CapturedImageData images;

    public CapturedImages(CapturedImageData images) {
        this.images = images;
    }

    public CapturedImageData getImages() {
        return images;
    }
}
