package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/** The previewed capture is refused: the side's capture starts again. */
class RescanClickListener implements View.OnClickListener {
    private final CaptureIDFragment fragment;

    RescanClickListener(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.retakeRequested = true;
        fragment.resetCapture();
        fragment.processCaptureUi();
    }
}
