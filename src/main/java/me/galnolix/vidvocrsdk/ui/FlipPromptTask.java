package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/** After the front is captured, prompts to flip the ID, unless the screen has moved on. */
class FlipPromptTask implements Runnable {
    private final CaptureIDFragment fragment;

    FlipPromptTask(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        fragment.binding.vidvOcrCaptureInstructions.setVisibility(View.VISIBLE);
        fragment.binding.vidvOcrScanIdButton.setOnClickListener(new ScanIdClickListener(fragment));
    }
}
