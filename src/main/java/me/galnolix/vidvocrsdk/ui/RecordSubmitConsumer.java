package me.galnolix.vidvocrsdk.ui;

import io.reactivex.functions.Consumer;
import me.galnolix.vidvocrsdk.local.OcrRecord;
import okhttp3.ResponseBody;

/** A record reached the server: it and its events and errors leave the device's store. */
class RecordSubmitConsumer implements Consumer<ResponseBody> {
    private final VIDVInitializeSession session;
    private final OcrRecord record;

    RecordSubmitConsumer(VIDVInitializeSession session, OcrRecord record) {
        this.session = session;
        this.record = record;
    }

    @Override
    public void accept(ResponseBody body) {
        session.sessionHolder.eventStore.deleteEvents(record.getId());
        session.sessionHolder.eventStore.deleteErrors(record.getId());
        session.sessionHolder.eventStore.deleteRecord(record.getId());
    }
}
