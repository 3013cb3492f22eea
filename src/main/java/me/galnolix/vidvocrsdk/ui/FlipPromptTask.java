package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/**
 * After the front is captured, prompts to flip the ID while the front's result comes, unless the
 * screen has moved on; the front's result, not the prompt, takes the user to the back.
 */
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
    }
}
