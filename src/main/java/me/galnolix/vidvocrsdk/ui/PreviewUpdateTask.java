package me.galnolix.vidvocrsdk.ui;

import android.graphics.Bitmap;
import android.view.View;

/** Shows the cropped capture for the user to confirm or rescan. */
class PreviewUpdateTask implements Runnable {
    private final CaptureIDFragment fragment;
    private final Bitmap capture;

    PreviewUpdateTask(CaptureIDFragment fragment, Bitmap capture) {
        this.fragment = fragment;
        this.capture = capture;
    }

    @Override
    public void run() {
        fragment.binding.vidvOcrPreviewLayout.vidvOcrPreviewImage.setImageBitmap(capture);
        fragment.binding.vidvOcrPreviewLayout.getRoot().setVisibility(View.VISIBLE);
        fragment.binding.vidvOcrCapturingLayout.setVisibility(View.INVISIBLE);
    }
}
