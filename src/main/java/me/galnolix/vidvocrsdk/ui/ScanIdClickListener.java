package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/** The flip prompt's scan button on the back side: starts its capture. */
class ScanIdClickListener implements View.OnClickListener {
    private final CaptureIDFragment fragment;

    ScanIdClickListener(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.binding.vidvOcrCaptureInstructions.setVisibility(View.GONE);
        fragment.processCaptureUi();
    }
}
