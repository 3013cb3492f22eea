package me.galnolix.vidvocrsdk.viewmodel;

/** A captured image: which side it shows and the image as Base64 JPEG. */
public class CapturedImageData {
    private final String imageType;
    private final String image;

    public CapturedImageData(String imageType, String image) {
        this.imageType = imageType;
        this.image = image;
    }
}
