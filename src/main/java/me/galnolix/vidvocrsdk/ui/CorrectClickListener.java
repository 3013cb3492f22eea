/*
 * Confirms a previewed capture by hiding the preview, showing the capturing layout, and passing
 * the cropped capture on to StatusCallback.
 */
package me.galnolix.vidvocrsdk.ui;

import android.graphics.Bitmap;
import android.view.View;

/** The previewed capture is confirmed: it is taken as StatusCallback takes a capture. */
class CorrectClickListener implements View.OnClickListener {
    private final CaptureIDFragment fragment;
    /**
     * The frame as captured, cropped to idFrameView only once the user confirms.
     */
    private final Bitmap uncroppedCapture;

    CorrectClickListener(CaptureIDFragment fragment, Bitmap uncroppedCapture) {
        this.fragment = fragment;
        this.uncroppedCapture = uncroppedCapture;
    }

    @Override
    public void onClick(View view) {
        fragment.binding.vidvOcrPreviewLayout.getRoot().setVisibility(View.GONE);
        fragment.binding.vidvOcrCapturingLayout.setVisibility(View.VISIBLE);
        StatusCallback.accept(fragment, fragment.cropToView(uncroppedCapture, fragment.idFrameView));
    }
}
