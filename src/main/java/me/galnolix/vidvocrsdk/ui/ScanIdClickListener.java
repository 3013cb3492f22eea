package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/** The flip prompt's scan button: goes to the back side, or, on the back, starts its capture. */
class ScanIdClickListener implements View.OnClickListener {
    private final CaptureIDFragment fragment;

    ScanIdClickListener(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.isFront) {
            fragment.navigateToBackSide();
        } else {
            fragment.binding.vidvOcrCaptureInstructions.setVisibility(View.GONE);
            fragment.processCaptureUi();
        }
    }
}
