/*
 * Stand-in for LiteRT's CompiledModel (the API is not served, and no trained card model can be
 * had). create opens the named asset and fails as the runtime does when it is missing. run does
 * not run the asset: it reads the input as a square RGB image of floats (0..1) and writes one
 * detection row [x1, y1, x2, y2, confidence, class] in fractions of the image, for the box around
 * its light pixels (mean of the channels above 0.5), with class 0 and as confidence the share of
 * light pixels within that box; no row when no pixel is light.
 */
package com.google.ai.edge.litert;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class CompiledModel {
    private CompiledModel() {
    }

    public static CompiledModel create(AssetManager assets, String assetName) throws LiteRtException {
        try (InputStream model = assets.open(assetName)) {
            return new CompiledModel();
        } catch (IOException e) {
            throw new LiteRtException("Failed to load model " + assetName, e);
        }
    }

    public List<TensorBuffer> createInputBuffers() throws LiteRtException {
        return Collections.singletonList(new TensorBuffer());
    }

    public List<TensorBuffer> createOutputBuffers() throws LiteRtException {
        return Collections.singletonList(new TensorBuffer());
    }

    public void run(List<TensorBuffer> inputs, List<TensorBuffer> outputs) throws LiteRtException {
        float[] image = inputs.get(0).readFloat();
        int side = (int) Math.round(Math.sqrt(image.length / 3.0));
        int left = side, top = side, right = -1, bottom = -1;
        boolean[] light = new boolean[side * side];
        for (int i = 0; i < light.length; i++) {
            light[i] = (image[3 * i] + image[3 * i + 1] + image[3 * i + 2]) / 3 > 0.5f;
            if (light[i]) {
                left = Math.min(left, i % side);
                right = Math.max(right, i % side);
                top = Math.min(top, i / side);
                bottom = Math.max(bottom, i / side);
            }
        }
        if (right < 0) {
            outputs.get(0).writeFloat(new float[0]);
            return;
        }
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (light[y * side + x]) count++;
            }
        }
        float confidence = count / (float) ((right - left + 1) * (bottom - top + 1));
        outputs.get(0).writeFloat(new float[]{
                left / (float) side, top / (float) side, (right + 1) / (float) side, (bottom + 1) / (float) side,
                confidence, 0f});
    }
}
