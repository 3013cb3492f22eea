package me.galnolix.vidvocrsdk.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import me.galnolix.vidvocrsdk.util.PreviewScaler;

/**
 * Once the capture screen is laid out: measures the preview, starts the camera, asks for the
 * verification token when the front is verified, and starts the capture from the tutorial's
 * start button, at once when the tutorial is not shown, or from the flip prompt on the back.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CaptureIDFragment fragment;
    private final View view;

    LayoutListener(CaptureIDFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        fragment.previewScaler = new PreviewScaler(fragment.binding.vidvOcrCameraView);
        fragment.startCamera(fragment.binding.vidvOcrCameraView);
        if (fragment.isFront && fragment.config.getDocumentVerification() && !fragment.config.getCaptureOnlyMode()) {
            fragment.sendCaptureRequest();
        }
        fragment.binding.vidvOcrStartButton.setOnClickListener(v -> {
            fragment.binding.vidvOcrTutorial.setVisibility(View.GONE);
            fragment.processCaptureUi();
        });
        if (!fragment.isFront) {
            fragment.onSideCaptured();
        } else if (fragment.binding.vidvOcrTutorial.getVisibility() != View.VISIBLE) {
            fragment.processCaptureUi();
        }
    }
}
