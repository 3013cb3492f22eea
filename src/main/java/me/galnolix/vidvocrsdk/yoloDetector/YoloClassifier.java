/*
 * Finds card regions in a photo with a LiteRT model and returns one cropped result per confident
 * box. The shared compiled model is loaded once in the constructor, and every detect call reuses
 * it. The image is letterboxed to 640x640 normalized RGB floats and run through the model. The
 * flat output is split into six-float rows, and each box is mapped back to original pixels,
 * labelled, cropped with a margin and checked for being centered. Any failure inside detect is
 * logged and returns an empty list rather than throwing.
 */
package me.galnolix.vidvocrsdk.yoloDetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.ai.edge.litert.CompiledModel;
import com.google.ai.edge.litert.LiteRtException;
import com.google.ai.edge.litert.TensorBuffer;

import java.util.ArrayList;
import java.util.List;

public class YoloClassifier {
    private static final String TAG = "YOLO_LITERT";
    private static final int INPUT_SIZE = 640;
    private final CompiledModel model;

    /**
     * A missing or unloadable asset fails construction at once with an unchecked exception, so a
     * built instance always holds a model.
     */
    public YoloClassifier(Context context) {
        try {
            model = CompiledModel.create(context.getAssets(), "model32.tflite");
        } catch (Exception e) {
            throw new RuntimeException("Failed to load LiteRT model", e);
        }
    }

    public List<DetectionResult> detect(Bitmap bitmap) {
        List<TensorBuffer> inputBuffers = new ArrayList<>();
        List<TensorBuffer> outputBuffers = new ArrayList<>();
        try {
            float[] input = preprocessImageToFloatArray(bitmap);

            inputBuffers = model.createInputBuffers();
            outputBuffers = model.createOutputBuffers();

            // Only the first input and output buffers are used below, so an empty list here would
            // otherwise throw on get(0).
            if (inputBuffers.isEmpty() || outputBuffers.isEmpty()) {
                Log.e(TAG, "No input or output buffer available in model");
                return new ArrayList<>();
            }

            inputBuffers.get(0).writeFloat(input);
            model.run(inputBuffers, outputBuffers);

            float[] flatOutput = outputBuffers.get(0).readFloat();

            // Each detection row: x1, y1, x2, y2, confidence, classId
            int numDetections = flatOutput.length / 6;
            // Integer division drops any trailing floats that do not fill a whole six-value row.
            float[][] detections = new float[numDetections][6];

            for (int i = 0; i < numDetections; i++) {
                System.arraycopy(flatOutput, i * 6, detections[i], 0, 6);
            }

            return postprocess(detections, bitmap, INPUT_SIZE);

        } catch (LiteRtException e) {
            Log.e(TAG, "LiteRT exception: " + e.getMessage(), e);
            return new ArrayList<>();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in detect()", e);
            return new ArrayList<>();
        } finally {
            for (TensorBuffer buffer : inputBuffers) buffer.close();
            for (TensorBuffer buffer : outputBuffers) buffer.close();
        }
    }

    /**
     * Scales the bitmap to fit inside 640x640 with its aspect ratio kept, then centers it on
     * black. For example, 1280x720 gives scale min(0.5, 0.889)=0.5, a 640x360 image, dx=0 and
     * dy=140.
     */
    private float[] preprocessImageToFloatArray(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float scale = Math.min((float) INPUT_SIZE / originalWidth, (float) INPUT_SIZE / originalHeight);
        int newWidth = Math.round(originalWidth * scale);
        int newHeight = Math.round(originalHeight * scale);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        Bitmap letterboxed = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(letterboxed);
        canvas.drawColor(Color.BLACK);
        float dx = (INPUT_SIZE - newWidth) / 2f;
        float dy = (INPUT_SIZE - newHeight) / 2f;
        canvas.drawBitmap(resizedBitmap, dx, dy, null);


        // Values are interleaved per pixel (R,G,B) in row-major order, giving 640*640*3 =
        // 1,228,800 floats, each in 0..1.
        float[] floatArray = new float[INPUT_SIZE * INPUT_SIZE * 3];
        int idx = 0;
        for (int y = 0; y < INPUT_SIZE; y++) {
            for (int x = 0; x < INPUT_SIZE; x++) {
                int pixel = letterboxed.getPixel(x, y);
                floatArray[idx++] = ((pixel >> 16) & 0xFF) / 255.0f; // R
                floatArray[idx++] = ((pixel >> 8) & 0xFF) / 255.0f;  // G
                floatArray[idx++] = (pixel & 0xFF) / 255.0f;         // B
            }
        }
        return floatArray;
    }

    /**
     * Must rebuild exactly the scale and offsets used in preprocessing so that letterbox
     * coordinates map back onto the original bitmap.
     */
    private List<DetectionResult> postprocess(float[][] detections, Bitmap originalBitmap, int INPUT_SIZE) {
        List<DetectionResult> results = new ArrayList<>();

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        float scale = Math.min((float) INPUT_SIZE / originalWidth, (float) INPUT_SIZE / originalHeight);
        int newWidth = Math.round(originalWidth * scale);
        int newHeight = Math.round(originalHeight * scale);
        float dx = (INPUT_SIZE - newWidth) / 2f;
        float dy = (INPUT_SIZE - newHeight) / 2f;

        for (float[] det : detections) {
            float confidence = det[4];
            // The threshold is strict, so a confidence of exactly 0.2 is dropped.
            if (confidence <= 0.2f) continue;
            // Box values are treated as fractions of the 640 input and scaled to letterbox pixels.
            float x1 = det[0] * INPUT_SIZE;
            float y1 = det[1] * INPUT_SIZE;
            float x2 = det[2] * INPUT_SIZE;
            float y2 = det[3] * INPUT_SIZE;

            // Removes the letterbox offset, then undoes the scale. In the 1280x720 case, x1=0.1
            // gives 64 and then left=128, and y1=0.3 gives 192-140=52 and then top=104.
            int left = Math.max(0, Math.min(originalWidth - 1, Math.round((x1 - dx) / scale)));
            int top = Math.max(0, Math.min(originalHeight - 1, Math.round((y1 - dy) / scale)));
            int right = Math.max(0, Math.min(originalWidth, Math.round((x2 - dx) / scale)));
            int bottom = Math.max(0, Math.min(originalHeight, Math.round((y2 - dy) / scale)));

            int classId = (int) det[5];
            String label = classId == 0 ? "egy_front_nid" : (classId == 1 ? "egy_back_nid" : "Unknown");

            // Crop with padding around the box; the reported box stays unpadded
            int padding = 20;
            int paddedLeft = Math.max(0, left - padding);
            int paddedTop = Math.max(0, top - padding);

            // Caps the crop so it never runs past the right or bottom edge of the original bitmap.
            int width = Math.min(originalWidth - paddedLeft, right - left + 2 * padding);
            int height = Math.min(originalHeight - paddedTop, bottom - top + 2 * padding);
            Bitmap cropped = Bitmap.createBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, true), paddedLeft, paddedTop, width, height);

            // The center is taken from the padded crop rectangle, not from the unpadded box.
            float documentCenterX = paddedLeft + (width / 2f);
            float documentCenterY = paddedTop + (height / 2f);
            float imageCenterX = originalWidth / 2f;
            float imageCenterY = originalHeight / 2f;

            float toleranceX = 0.04f * originalWidth;
            float toleranceY = 0.04f * originalHeight;

            // The crop counts as centered only if both center coordinates lie within 4% of the
            // image size from the image center, for example ±51.2 px horizontally on a 1280-wide
            // image.
            boolean isCentered = (documentCenterX >= imageCenterX - toleranceX && documentCenterX <= imageCenterX + toleranceX) &&
                    (documentCenterY >= imageCenterY - toleranceY && documentCenterY <= imageCenterY + toleranceY);
            results.add(new DetectionResult(left, top, right, bottom, confidence, label, cropped, isCentered));
        }
        return results;
    }

}
