package me.galnolix.vidvocrsdk.ui;

/** An error of the call is handled as every error of the session's calls. */
class CaptureSessionErrorConsumer extends SessionRequestErrorConsumer {
    CaptureSessionErrorConsumer(VIDVInitializeSession session) {
        super(session);
    }
}
