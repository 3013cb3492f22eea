/*
 * Stand-in for LiteRT (not served): a tensor's float values.
 */
package com.google.ai.edge.litert;

public class TensorBuffer {
    private float[] values = new float[0];

    public void writeFloat(float[] values) {
        this.values = values.clone();
    }

    public float[] readFloat() {
        return values.clone();
    }

    public void close() {
        values = new float[0];
    }
}
