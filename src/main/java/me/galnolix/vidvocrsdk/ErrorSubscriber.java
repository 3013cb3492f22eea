package me.galnolix.vidvocrsdk;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * A record could not be sent: it stays in the device's store for a later session to send. The
 * session has already ended, so nothing more is reported.
 */
class ErrorSubscriber implements Consumer<Throwable> {
    private final OCRHostActivity activity;

    ErrorSubscriber(OCRHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Throwable throwable) {
        Log.e(activity.getLocalClassName(), "Could not send a session record", throwable);
    }
}
