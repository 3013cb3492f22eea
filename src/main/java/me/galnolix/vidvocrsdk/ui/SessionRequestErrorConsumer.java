package me.galnolix.vidvocrsdk.ui;

import io.reactivex.functions.Consumer;

/** Hands an error of one of the session's calls to the session's error handling. */
class SessionRequestErrorConsumer implements Consumer<Throwable> {
    private final VIDVInitializeSession session;

    SessionRequestErrorConsumer(VIDVInitializeSession session) {
        this.session = session;
    }

    @Override
    public void accept(Throwable throwable) {
        session.handleRequestError(throwable, "");
    }
}
