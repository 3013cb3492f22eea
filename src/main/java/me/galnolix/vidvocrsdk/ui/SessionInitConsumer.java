package me.galnolix.vidvocrsdk.ui;

import android.content.Context;

import io.reactivex.functions.Consumer;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;

/** Hands the server's answer to session init on to its decryption. */
class SessionInitConsumer implements Consumer<EncryptedPayload> {
    private final VIDVInitializeSession session;
    private final Context context;
    private final VIDVOCRConfig config;

    SessionInitConsumer(VIDVInitializeSession session, Context context, VIDVOCRConfig config) {
        this.session = session;
        this.context = context;
        this.config = config;
    }

    @Override
    public void accept(EncryptedPayload payload) throws Exception {
        session.decryptSessionResponse(payload, context, config);
    }
}
