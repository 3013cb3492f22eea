package me.galnolix.vidvocrsdk.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.cameraSettings.CaptureStatusListener;
import me.galnolix.vidvocrsdk.cameraSettings.DetectionPosition;
import me.galnolix.vidvocrsdk.cameraSettings.ProgressStatus;
import me.galnolix.vidvocrsdk.cameraSettings.StatusMessages;

/**
 * Shows the camera controller's reports on the capture screen and takes each captured frame:
 * cropped to the ID frame, it is processed at once or, in preview mode, shown for confirmation.
 */
class StatusCallback implements CaptureStatusListener {
    private final CaptureIDFragment fragment;

    StatusCallback(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void updateProgress(ProgressStatus.Stage stage) {
        fragment.progressBar.setVisibility(stage == ProgressStatus.Stage.HOLDING ? View.VISIBLE : View.GONE);
        fragment.failureImage.setVisibility(stage == ProgressStatus.Stage.FAILED ? View.VISIBLE : View.GONE);
        fragment.successImage.setVisibility(stage == ProgressStatus.Stage.CAPTURED ? View.VISIBLE : View.GONE);
        int frame = stage == ProgressStatus.Stage.FAILED ? fragment.failureFrameRes
                : stage == ProgressStatus.Stage.CAPTURED ? fragment.successFrameRes : fragment.frameRes;
        if (frame != 0) {
            fragment.idFrameView.setImageResource(frame);
        }
        if (stage == ProgressStatus.Stage.CAPTURED && fragment.successPlayer != null) {
            fragment.successPlayer.start();
        }
    }

    @Override
    public void updateStatus(StatusMessages message) {
        fragment.statusMessage = message;
        switch (message) {
            case MOVE_CLOSER:
                fragment.messageText.setText(R.string.vidv_ocr_move_closer);
                break;
            case MOVE_AWAY:
                fragment.messageText.setText(R.string.vidv_ocr_move_away);
                break;
            case HOLD_STILL:
                fragment.messageText.setText(R.string.vidv_ocr_hold_still);
                break;
            case PROCESSING:
                fragment.messageText.setText(R.string.vidv_ocr_analyzing1);
                break;
            default:
                fragment.messageText.setText(R.string.vidv_ocr_move_id_whithin_frame);
        }
    }

    @Override
    public void onCaptured(Bitmap frame) {
        fragment.detectionPaused = true;
        Bitmap capture = fragment.cropToView(frame, fragment.idFrameView);
        if (fragment.config.isPreviewCapturedImage()) {
            fragment.setupPreviewButtons(frame, capture);
        } else {
            accept(fragment, capture);
        }
    }

    /**
     * Takes the capture of the current position: keeps it as the side's image (the front's from
     * its centred position), processes it, ticks its check icon and moves to the next position.
     */
    static void accept(CaptureIDFragment fragment, Bitmap capture) {
        DetectionPosition position = CaptureIDFragment.detectionOrder.get(fragment.captureIndex - 1);
        if (!fragment.isFront) {
            fragment.backCapturedBitmap = capture;
        } else if (fragment.capturedBitmap == null || position == DetectionPosition.CENTER) {
            fragment.capturedBitmap = capture;
        }
        try {
            fragment.processCapture(capture, fragment.captureIndex, position);
        } catch (Exception e) {
            Log.e("StatusCallback", "Could not process the capture", e);
        }
        fragment.updateCheckIcons(fragment.captureIndex);
        if (fragment.isFront && fragment.captureIndex >= CaptureIDFragment.captureCount) {
            fragment.onSideCaptured();
        }
        fragment.startNextCapture();
    }
}
