package me.galnolix.vidvocrsdk;

import io.reactivex.functions.Consumer;
import me.galnolix.vidvocrsdk.local.OcrRecord;
import okhttp3.ResponseBody;

/** A record reached the server: it and its events and errors leave the device's store. */
class ResultSubscriber implements Consumer<ResponseBody> {
    private final OCRHostActivity activity;
    private final OcrRecord record;

    ResultSubscriber(OCRHostActivity activity, OcrRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void accept(ResponseBody body) {
        activity.storeProvider.eventStore.deleteEvents(record.getId());
        activity.storeProvider.eventStore.deleteErrors(record.getId());
        activity.storeProvider.eventStore.deleteRecord(record.getId());
    }
}
