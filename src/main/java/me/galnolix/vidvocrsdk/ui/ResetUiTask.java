package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/** Puts the capture screen back to its start: camera, frame and messages, no preview or checks. */
class ResetUiTask implements Runnable {
    private final CaptureIDFragment fragment;

    ResetUiTask(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.binding.vidvOcrPreviewLayout.getRoot().setVisibility(View.GONE);
        fragment.binding.vidvOcrCapturingLayout.setVisibility(View.VISIBLE);
        fragment.binding.vidvOcrCaptureInstructions.setVisibility(View.GONE);
        if (fragment.frameRes != 0) {
            fragment.idFrameView.setImageResource(fragment.frameRes);
        }
        fragment.idFrameView.setVisibility(View.VISIBLE);
        fragment.messageText.setVisibility(View.VISIBLE);
        fragment.descriptionText.setVisibility(View.VISIBLE);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.successImage.setVisibility(View.GONE);
        fragment.failureImage.setVisibility(View.GONE);
        fragment.updateCheckIcons(0);
    }
}
