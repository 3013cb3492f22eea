package me.galnolix.vidvocrsdk.ui;

import android.view.View;

/**
 * A side is captured: on the front, the frame turns to success and the check icons fill; on the
 * back, which starts from here, the prompt to flip the ID shows.
 */
class UiUpdateTask implements Runnable {
    private final CaptureIDFragment fragment;

    UiUpdateTask(CaptureIDFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isFront) {
            if (fragment.successFrameRes != 0) {
                fragment.idFrameView.setImageResource(fragment.successFrameRes);
            }
            fragment.updateCheckIcons(fragment.completedCaptures);
        } else {
            fragment.binding.vidvOcrCaptureInstructions.setVisibility(View.VISIBLE);
        }
    }
}
