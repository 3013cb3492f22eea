package me.galnolix.vidvocrsdk.ui;

import android.util.Log;

import io.reactivex.functions.Consumer;
import me.galnolix.vidvocrsdk.local.KeyLookup;

/**
 * A pending record could not be sent: it stays in the device's store for a later session to send,
 * and the session's own course does not change, so this is only logged.
 */
class RecordSubmitErrorConsumer implements Consumer<Throwable> {
    RecordSubmitErrorConsumer(VIDVInitializeSession session) {
    }

    @Override
    public void accept(Throwable throwable) {
        Log.e(KeyLookup.decode(""), KeyLookup.decode(""), throwable);
    }
}
