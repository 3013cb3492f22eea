package me.galnolix.vidvocrsdk.yoloDetector;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** A card found by YoloClassifier: its box in the photo, confidence, label and centring. */
public class DetectionResult {
    private final Rect box;
    private final float confidence;
    private final String label;
    private final boolean centered;

    /** The crop is not kept: the capture crops the whole frame to its ID frame itself. */
    public DetectionResult(int left, int top, int right, int bottom, float confidence, String label,
                           Bitmap cropped, boolean centered) {
        this.box = new Rect(left, top, right, bottom);
        this.confidence = confidence;
        this.label = label;
        this.centered = centered;
    }

    public Rect getBox() {
        return box;
    }

    public float getConfidence() {
        return confidence;
    }

    public String getLabel() {
        return label;
    }

    public boolean isCentered() {
        return centered;
    }
}
