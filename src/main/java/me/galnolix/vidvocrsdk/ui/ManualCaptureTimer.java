package me.galnolix.vidvocrsdk.ui;

import android.os.CountDownTimer;
import android.view.View;

/** When automatic capture has not succeeded in time, switches the screen to manual capture. */
class ManualCaptureTimer extends CountDownTimer {
    private final CaptureIDFragment fragment;

    ManualCaptureTimer(CaptureIDFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        fragment.manualMode = true;
        fragment.messageText.setVisibility(View.INVISIBLE);
        fragment.messageImage.setVisibility(View.INVISIBLE);
        fragment.descriptionText.setVisibility(View.INVISIBLE);
        fragment.binding.vidvOcrCapture.setVisibility(View.VISIBLE);
        fragment.binding.vidvOcrManualText.setVisibility(View.VISIBLE);
    }
}
